/*
 * Bridges the Maps SDK initialization callback into a suspended coroutine. When the SDK reports
 * its renderer, it logs which renderer was chosen and the time elapsed since startTime, then
 * resumes the waiting continuation with Unit.
 */
package ru.obmeto.mocklocations.ui

import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import ru.obmeto.mocklocations.core2016.Logger

internal class MapsInitCallback(
    private val startTime: Long,
    private val continuation: Continuation<Unit>
) : OnMapsSdkInitializedCallback {

    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        when (renderer) {
            MapsInitializer.Renderer.LATEST -> Logger.log("The latest version of the renderer is used..")
            MapsInitializer.Renderer.LEGACY -> Logger.log("The legacy version of the renderer is used..")
        }
        Logger.log("init Maps time = ${System.currentTimeMillis() - startTime}")
        continuation.resume(Unit)
    }
}
