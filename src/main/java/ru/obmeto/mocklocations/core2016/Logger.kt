/*
 * Sends debug and error messages to Android's log under one tag; @JvmStatic lets Java call them as
 * static methods.
 */
package ru.obmeto.mocklocations.core2016

import android.util.Log

/** The app's log, one tag for all: Java calls it as Logger.log, Kotlin as an object. */
object Logger {
    private const val TAG = "MockLocations"

    @JvmStatic
    fun log(message: String?) {
        // toString on a null String? gives "null", so a null message is logged as that word
        // instead of failing.
        Log.d(TAG, message.toString())
    }

    @JvmStatic
    fun logError(message: String?) {
        Log.e(TAG, message.toString())
    }
}
