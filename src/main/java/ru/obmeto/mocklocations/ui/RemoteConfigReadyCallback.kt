/*
 * Resumes a suspended coroutine with Unit once the remote config helper reports loading finished,
 * letting the preload sequence continue.
 */
package ru.obmeto.mocklocations.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import ru.obmeto.mocklocations.core2016.RemoteConfigHelper

class RemoteConfigReadyCallback(
    private val continuation: Continuation<Unit>
) : RemoteConfigHelper.RemoteConfigLoadListener {

    override fun onLoaded() {
        continuation.resume(Unit)
    }
}
