/*
 * Reacts to drag state changes of the route settings panel. When the open flag flips, it slides
 * the draggable container, swaps which buttons are shown, then refreshes the route summary. A
 * Boolean ref owned by the caller keeps the last applied state between emissions.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import android.view.View
import ru.obmeto.mocklocations.databinding.FragmentMainMapBinding
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import model.DragState
import util.slide

// Slides the route settings panel and toggles its buttons whenever the open state changes.
internal class LayoutVisibilityCollector(
    private val lastOpen: Ref.BooleanRef,
    private val views: FragmentMainMapBinding,
    private val clean: MainMapFragmentClean,
) : FlowCollector<DragState> {
    override suspend fun emit(value: DragState) {
        val isOpen = value.isOpen
        // Repeated states are skipped: if the ref starts at false, the states open, open, closed
        // act only on the first open and on closed.
        if (lastOpen.element == isOpen) return
        lastOpen.element = isOpen
        if (isOpen) {
            views.layoutDraggableContainer.slide(132)
        } else {
            views.layoutDraggableContainer.slide(-132)
        }
        views.buttonShowRouteSettings.visibility = if (isOpen) View.GONE else View.VISIBLE
        views.buttonHideRouteSettings.visibility = if (!isOpen) View.GONE else View.VISIBLE
        views.stopPointSettingsButton.visibility = if (!isOpen) View.GONE else View.VISIBLE

        // Suspends until the summary flow emits once.
        val routeSummary = clean.mapViewModel.routeSummaryFlow().first()
        if (routeSummary != null) {
            clean.updateRouteSummary(routeSummary, views)
        }
    }
}
