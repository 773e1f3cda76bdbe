/*
 * Wraps one MapManager for screens that set listeners and options through a single object. The
 * constructor registers the manager's state listener, which records the zoom, redraws the centre
 * marker when it is on, and then calls the three camera callbacks in a fixed order. Camera moves
 * made here also redraw the marker. The zoom remembered from either path is what moveCamera
 * without a zoom reuses.
 */
package ru.obmeto.mocklocations.provider

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import map.CameraPosition2
import ru.obmeto.mocklocations.Files

/**
 * The map as the core2025 screens use it: the MapManager that MapSwitcher hands over (Google map
 * or osmdroid), with the listeners and settings those screens set.
 */
class GoogleMapHolder(private val manager: MapManager) {
    private var files: Files? = null
    private var onCameraChanged: (() -> Unit)? = null
    private var onCameraChange: ((CameraPosition2) -> Unit)? = null
    private var onCameraMove: ((CameraPosition2) -> Unit)? = null
    private var onIdSubmitted: ((String?) -> Unit)? = null
    private var centerMarkerVisible = false
    /**
     * 15 applies only until the first camera report or the first explicit zoom.
     */
    private var zoom = 15f

    init {
        manager.setMapStateListener { camera ->
            zoom = camera.zoom
            // drawCenterMarker first calls clearOverlays, the same call clearMarkers makes, so
            // with the marker on, each camera change also removes whatever that call removes.
            if (centerMarkerVisible) drawCenterMarker(camera.target)
            onCameraChanged?.invoke()
            onCameraChange?.invoke(camera)
            onCameraMove?.invoke(camera)
        }
    }

    fun setFileStore(files: Files) {
        this.files = files
    }

    /** Applies the stored map settings. */
    fun load() {
        // Does nothing until setFileStore has been called.
        files?.let { manager.setMapType(it.getMapType()) }
    }

    fun moveCamera(latLng: LatLng, zoom: Float) {
        this.zoom = zoom
        manager.moveCamera(latLng, zoom)
        if (centerMarkerVisible) drawCenterMarker(latLng)
    }

    fun moveCamera(latLng: LatLng) = moveCamera(latLng, zoom)

    /**
     * Keeps the current target and changes only the zoom.
     */
    fun setZoom(zoom: Float) = moveCamera(manager.cameraState.target, zoom)

    fun clearMarkers() = manager.clearOverlays()

    fun addMarker(options: MyMarkerOptions) = manager.addMarker(options)

    fun addPolyline(options: MyPolylineOptions) = manager.addPolyline(options)

    fun setMyLocationEnabled(enabled: Boolean) = manager.setMyLocationButtonEnabled(enabled)

    fun setOnLocationChanged(listener: (Location?) -> Unit) = manager.startLocationTracking { listener(it) }

    fun setCompassEnabled(enabled: Boolean) {
        // Takes effect only when the manager exposes a GoogleMap; with a null one, both this and
        // setTiltEnabled do nothing.
        manager.googleMap?.uiSettings?.isCompassEnabled = enabled
    }

    fun setTiltEnabled(enabled: Boolean) {
        manager.googleMap?.uiSettings?.isTiltGesturesEnabled = enabled
    }

    fun setZoomControlsEnabled(enabled: Boolean) = manager.setZoomControlsEnabled(enabled)

    fun setOnCameraChanged(listener: () -> Unit) {
        onCameraChanged = listener
    }

    fun setOnCameraChangeListener(listener: (CameraPosition2) -> Unit) {
        onCameraChange = listener
    }

    fun setOnCameraMoveListener(listener: (CameraPosition2) -> Unit) {
        onCameraMove = listener
    }

    fun setOnMapClickListener(listener: (LatLng?) -> Unit) = manager.setMapClickListener { listener(it) }

    fun setOnMapLongClickListener(listener: (LatLng?) -> Unit) = manager.setMapLongClickListener { listener(it) }

    fun setOnIdSubmitted(listener: (String?) -> Unit) {
        onIdSubmitted = listener
    }

    /** A marker that stays at the centre of the map while the camera moves. */
    fun setCenterMarkerVisible(visible: Boolean) {
        centerMarkerVisible = visible
        // Hiding calls clearOverlays, which removes more than the centre marker.
        if (visible) drawCenterMarker(manager.cameraState.target) else manager.clearOverlays()
    }

    private fun drawCenterMarker(target: LatLng) {
        manager.clearOverlays()
        manager.addMarker(MyMarkerOptions().setPosition(target).setTitle(""))
    }
}
