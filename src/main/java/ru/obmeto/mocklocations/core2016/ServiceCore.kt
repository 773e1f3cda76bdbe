/*
 * start hands the service to a new ServiceNotifier, whose showStart puts up its notification;
 * every call builds a fresh notifier.
 */
package ru.obmeto.mocklocations.core2016

import android.app.Service
import android.content.Context

/** The shared start of a mocking service: it runs in the foreground with the app's notification. */
class ServiceCore(private val context: Context, private val service: Service) {
    fun start() {
        ServiceNotifier(context, service).showStart()
    }
}
