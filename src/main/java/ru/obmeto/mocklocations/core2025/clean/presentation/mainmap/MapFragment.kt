/*
 * Shows a map bound to an activity-scoped SetPathViewModel. onCreateView inflates the layout and
 * starts three collectors, for camera updates, route state and the location-enabled flag, that
 * draw onto the map while the view is at least STARTED. In onViewCreated the map provider attaches
 * to the map view; its callback sets up the holder, wires click, camera, location and id callbacks
 * back to the view model, and only then stores the holder in `map`. Until then, every map call
 * made by the collectors does nothing, because each one goes through a safe call.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.gms.maps.model.LatLng
import ru.obmeto.mocklocations.databinding.FragmentMapBinding
import kotlinx.coroutines.launch
import mapprovider.MapProvider
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import route.PointType
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.core2016.Logger
import ru.obmeto.mocklocations.provider.GoogleMapHolder
import ru.obmeto.mocklocations.provider.MyMarkerOptions
import ru.obmeto.mocklocations.provider.MyPolylineOptions
import util.AppDispatchers
import util.CoordinateFormatter
import util.formatTimeString

class MapFragment : Fragment() {

    private lateinit var mFiles: Files
    private lateinit var mMapProvider: MapProvider

    /**
     * Null until the attach callback in onViewCreated sets it.
     */
    private var map: GoogleMapHolder? = null

    /**
     * Resolved from the host activity's scope, so the same view-model instance is shared with that
     * activity.
     */
    private val viewModel by activityViewModel<SetPathViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding =
            DataBindingUtil.inflate<FragmentMapBinding>(
                inflater,
                R.layout.fragment_map,
                container,
                false,
            )
        // Both are created here, before onViewCreated reads them.
        mFiles = Files(requireContext())
        mMapProvider = MapProvider(requireActivity() as AppCompatActivity)
        // The collectors draw on the map, so they run on the main thread.
        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.main()) {
            // Collection is cancelled when the view drops below STARTED and restarts from the
            // flow's current value when it returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.cameraUpdates
                    .collect {
                        // Null updates are skipped. A non-null update records its target even
                        // while the map is still null.
                        it?.let {
                            map?.moveCamera(it.point.latLng, it.zoom)
                            viewModel.setTarget(it.point.latLng)
                        }
                    }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.main()) {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.routeState.collect {
                    // Each emission clears the markers and rebuilds them from the full list of
                    // points.
                    map?.clearMarkers()
                    for ((i, uiModel) in it.points.withIndex()) {
                        Logger.log("$i $uiModel")
                        val markerOptions = MyMarkerOptions()

                        markerOptions.setAlpha(0.8f)
                        markerOptions.setPosition(uiModel.latLng)

                        if (uiModel.isRoutePoint) {
                            // Stacking order: the first point is drawn above intermediate points,
                            // and those above the finish. Non-route markers get 0 and sit lowest.
                            val zIndex =
                                when (uiModel.type) {
                                    PointType.First -> 3
                                    PointType.Intermidiate -> 2
                                    PointType.Finish -> 1
                                }
                            markerOptions.setZIndex(zIndex)
                            // The number is one-based, so the point at index 0 is titled with the
                            // Point string followed by 1.
                            markerOptions.setTitle(
                                getString(R.string.Point) + (i + 1),
                            )
                            markerOptions.snippet(
                                getString(R.string.time) +
                                    "\n" +
                                    uiModel.time.formatTimeString(
                                        requireContext(),
                                    ),
                            )
                            // The info window opens only when showInfo is set, the time is
                            // non-zero and index 0 is also the last index. That means the list
                            // holds exactly one point (size 1 gives lastIndex 0).
                            if (it.showInfo && i == 0 && uiModel.time != 0L) {
                                if (i == it.points.lastIndex) {
                                    markerOptions.showInfoWindow(true)
                                }
                            }
                        } else {
                            markerOptions.setZIndex(0)
                            markerOptions.setTitle(getString(R.string.Start))
                            markerOptions.snippet(
                                CoordinateFormatter.format(
                                    uiModel.latLng.latitude,
                                    uiModel.latLng.longitude,
                                    true,
                                    requireContext(),
                                ),
                            )
                        }
                        // The marker's tag holds the point id as text.
                        markerOptions.tag(uiModel.id.toString())

                        map?.addMarker(markerOptions)
                    }

                    // Each segment becomes its own polyline, 15 wide, built from its points'
                    // coordinates.
                    for (segment in it.segments) {
                        val polyline = segment.map { it.latLng }

                        val polylineOptions = MyPolylineOptions()
                        polylineOptions.setWidth(15)
                        polylineOptions.addPointList(ArrayList(polyline))
                        map?.addPolyline(polylineOptions)
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch(AppDispatchers.main()) {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.myLocationEnabled.collect {
                    // Only true is acted on, so a false emission leaves the location layer as it
                    // was.
                    if (it) {
                        Logger.log("mMap?.setMyLocationEnabled(true)")
                        Logger.log("mMap != null = " + (map != null).toString())
                        map?.setMyLocationEnabled(true)
                        // This replaces the location listener set in onViewCreated with one that
                        // forwards to the view model in the same way.
                        map?.setOnLocationChanged { location ->
                            location?.let {
                                viewModel.onLocationChanged(it)
                            }
                        }
                    }
                }
            }
        }

        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Loading is cleared here and set again once the holder is ready, just before load() is
        // called.
        viewModel.setLoading(false)
        mMapProvider.attach(
            requireView().findViewById(R.id.map),
        ) { mapHolder ->
            val holder = mapHolder!!
            holder.setFileStore(mFiles)
            holder.setCompassEnabled(false)
            holder.setMyLocationEnabled(true)
            holder.setTiltEnabled(false)
            holder.setZoomControlsEnabled(true)
            // Camera movement is reported as user interaction through onMapTouched.
            holder.setOnCameraChanged { onMapTouched() }
            holder.setOnLocationChanged { location ->
                location?.let {
                    viewModel.onLocationChanged(it)
                }
            }
            holder.setOnMapClickListener { latLng: LatLng? ->
                viewModel.onMapInteracted()
                latLng?.let { viewModel.onMapClick(it) }
            }
            // A long click only counts as interaction. Its position is ignored.
            holder.setOnMapLongClickListener { latLng: LatLng? ->
                viewModel.onMapInteracted()
            }

            // The target is recorded first, then passed on together with the zoom.
            holder.setOnCameraChangeListener { camera ->
                viewModel.setTarget(camera.target)
                viewModel.onTargetSet(camera.target, camera.zoom)
            }

            holder.load()

            // The submitted text must be non-null. Text such as "42" becomes id 42, while text
            // that does not parse as a Long, such as "abc", is ignored.
            holder.setOnIdSubmitted { query ->
                query!!.toLongOrNull()?.let { id ->
                    viewModel.onIdChanged(id)
                }
            }
            // The holder is published only after it is fully configured, so the collectors never
            // draw onto a half-set-up map.
            map = holder
            viewModel.setLoading(true)
            viewModel.load()
        }
    }

    /**
     * Called for every camera change, not only for touches.
     */
    private fun onMapTouched() {
        Logger.log("Пользователь подвинул карту")
        viewModel.onMapInteracted()
    }
}
