package ru.obmeto.mocklocations.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import ru.obmeto.mocklocations.core2016.ConfigStore

class RemoteConfigReadyCallback(
    private val continuation: Continuation<Unit>
) : ConfigStore.RemoteConfigLoadListener {

    /**
     * Only signals completion; values are then read from the store.
     */
    override fun onLoaded() {
        continuation.resume(Unit)
    }
}
