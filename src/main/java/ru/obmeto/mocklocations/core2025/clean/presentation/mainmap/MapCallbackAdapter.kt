/*
 * Event callback that flushes the fragment's tutorial each time the event source fires.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import events.EventSource

/**
 * Адаптер EventSource.Callback, который выполняет flush.
 */
class MapCallbackAdapter(
    private val clean: MainMapFragmentClean,
) : EventSource.Callback {
    override fun onEvent() {
        clean.tutorial.flush()
    }
}
