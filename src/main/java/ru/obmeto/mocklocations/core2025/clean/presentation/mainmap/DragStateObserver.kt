/*
 * Feeds the map view model's drag-state flow to the panel: each emitted DragState goes to a
 * LayoutVisibilityCollector, which updates the views and records the applied state in lastOpen.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import ru.obmeto.mocklocations.databinding.FragmentMainMapBinding
import kotlin.jvm.internal.Ref

/**
 * Keeps the panel in step with drag state; lastOpen is shared with the collector so the last
 * applied state is kept across calls.
 */
internal class DragStateObserver(
    private val clean: MainMapFragmentClean,
    private val lastOpen: Ref.BooleanRef,
    private val views: FragmentMainMapBinding,
) {
    /**
     * Suspends for as long as the drag state flow keeps emitting.
     */
    suspend fun observe() {
        // Returns only when the flow completes; cancelling the caller's coroutine stops it.
        clean.mapViewModel.dragStateFlow()
            .collect(LayoutVisibilityCollector(lastOpen, views, clean))
    }
}
