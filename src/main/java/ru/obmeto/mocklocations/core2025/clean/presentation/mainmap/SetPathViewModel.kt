/*
 * Holds the route being edited as one state flow of points, beside the map target and the running
 * flag. Every screen value (route state, summary, trip info, panel state) is derived from these
 * with combine and map. Each edit of the list passes through timed, which recomputes every point's
 * type and arrival time, so the derived flows agree. The speed form is published again after each
 * setter. Starting a run writes one step per leg to Files and starts ServFL; a receiver registered
 * in init feeds progress, stop and finish back until onCleared removes it.
 */
package ru.obmeto.mocklocations.core2025.clean.presentation.mainmap

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.DragState
import model.PathState
import model.RouteSummary
import model.SpeedFormState
import model.TripInfo
import model.UiFinishState
import route.PointType
import ru.obmeto.mocklocations.Files
import ru.obmeto.mocklocations.MockLocationChecker
import ru.obmeto.mocklocations.PurchaseActivity
import ru.obmeto.mocklocations.ServFL
import ru.obmeto.mocklocations.StepPoints
import ru.obmeto.mocklocations.core2016.DistanceUnits
import ru.obmeto.mocklocations.core2016.SettingsStore
import ru.obmeto.mocklocations.core2025.database.AppDatabase
import tutorial.Tutorial
import util.DistanceFormatter

/**
 * The route editor of the main map (MainMapFragmentClean, MapFragment, SetPathFragment): the points
 * added at the map's target with their speed and stop time, the route summary, and the simulation,
 * which the program's ServFL runs from the steps saved in Files as MainActivity does.
 * Speeds are km/h, stop times minutes in the forms and milliseconds on the points.
 */
class SetPathViewModel(application: Application, private val tutorial: Tutorial) : AndroidViewModel(application) {

    enum class InputMode { BottomSpeedInput, SeparateSpeedInput }
    /**
     * Chosen in setPathStateFlow: Play while running, Active with two or more points, Inactive
     * otherwise.
     */
    enum class Mode { Active, Inactive, Play }

    sealed class DistanceState {
        /**
         * setPathStateFlow fills it with the route length in metres, the unit setting and an
         * accuracy of 3.
         */
        class Known(private val distance: Double, val isMetric: Boolean, val accuracy: Int) : DistanceState() {
            fun distance() = distance
        }

        object Unknown : DistanceState()
    }

    sealed class UiEvent {
        object RouteBuilding : UiEvent()
        object RouteReady : UiEvent()
    }

    /**
     * Reload goes out once per finished route.
     */
    sealed class AdsEvent {
        object Reload : AdsEvent()
    }

    /** Points on the route and whether the simulation runs. */
    class State(private val count: Int, private val active: Boolean) {
        fun count() = count
        fun isActive() = active
    }

    /**
     * isPathVisible is true only in SeparateSpeedInput mode.
     */
    class SetPathState(val isPathVisible: Boolean, private val mode: Mode, private val distance: DistanceState) {
        fun mode() = mode
        fun distance() = distance
    }

    /** A route point (or, with isRoutePoint false, the map's target); time = arrival in ms from the start. */
    data class RoutePoint(
        val id: Long,
        val latLng: LatLng,
        val isRoutePoint: Boolean = true,
        val type: PointType = PointType.First,
        val time: Long = 0,
        val stopTime: Long = 0,
        val speed: Float = 0f,
        val speedDeviation: Float = 0f,
        val altitude: Float = 0f,
        val altitudeDeviation: Float = 0f,
    )

    /**
     * points may end with the target marker (id 0, isRoutePoint false); segments never contain it.
     */
    data class RouteState(
        val points: List<RoutePoint>,
        val segments: List<List<RoutePoint>>,
        val showInfo: Boolean,
        val inputMode: InputMode,
    )

    data class CameraUpdate(val point: RoutePoint, val zoom: Float)

    private val app: Application get() = getApplication()
    private val settings = SettingsStore(application)
    private val files = Files(application)
    /**
     * Starts at 1 and only grows, even after removals or clearing, so route ids never repeat and
     * never equal the 0 used for target markers.
     */
    private var nextId = 1L
    /**
     * The last zoom seen by onTargetSet, reused for the camera moves in load and
     * onLocationChanged.
     */
    private var zoom = 15f
    private var loading = false
    private var inputsEnabled = true
    /**
     * Taken from elapsedRealtime, which wall-clock changes don't affect, so the finish duration
     * holds.
     */
    private var startedAt = 0L

    private val route = MutableStateFlow<List<RoutePoint>>(emptyList())
    private val target = MutableStateFlow<LatLng?>(null)
    private val running = MutableStateFlow(false)
    /**
     * The last position reported by ServFL; null until the first report after a start.
     */
    private val progress = MutableStateFlow<LatLng?>(null)
    private val drag = MutableStateFlow(DragState(false))
    /**
     * Non-null while a finish dialog waits to be shown.
     */
    private val finish = MutableStateFlow<UiFinishState?>(null)
    private val _inputMode = MutableStateFlow(InputMode.BottomSpeedInput)
    private val _pathState = MutableStateFlow(PathState())
    private val _cameraUpdates = MutableStateFlow<CameraUpdate?>(null)
    /**
     * With no collector, tryEmit drops the command; a slow collector can fall up to 8 behind
     * before emits are refused.
     */
    private val _commands = MutableSharedFlow<MapCommand>(extraBufferCapacity = 8)
    private val _uiEvents = MutableSharedFlow<UiEvent>(extraBufferCapacity = 8)
    private val _adsEvents = MutableSharedFlow<AdsEvent>(extraBufferCapacity = 8)

    // The speed form re-emits a refused value's old state, so a shared flow rather than a state flow.
    private val _speedForm = MutableSharedFlow<SpeedFormState>(replay = 1)
    /**
     * The form's values: speed in km/h with limits 1..200, stopTime in minutes with limits 0..60.
     */
    private var speed = 5f
    private var speedDeviation = 0f
    private var stopTime = 0f
    private var speedLimits = 1f to 200f
    private var stopTimeLimits = 0f to 60f
    /**
     * separateSpeed changes how legs are timed; separateSpeedEnabled only switches the input mode
     * and the form flag.
     */
    private var separateSpeed = false
    private var separateSpeedEnabled = false

    val inputMode: StateFlow<InputMode> = _inputMode
    val pathState: StateFlow<PathState> = _pathState
    val speedFormState: Flow<SpeedFormState> = _speedForm
    val commands: Flow<MapCommand> = _commands
    val uiEvents: Flow<UiEvent> = _uiEvents
    val cameraUpdates: Flow<CameraUpdate?> = _cameraUpdates
    val myLocationEnabled = MutableStateFlow(true)

    /**
     * The target is appended as a marker with id 0; segments pair neighbours, so points A, B, C
     * give [A,B] and [B,C].
     */
    val routeState: StateFlow<RouteState> = combine(route, target, _inputMode) { points, target, mode ->
        val marks = if (target != null) points + RoutePoint(0, target, isRoutePoint = false) else points
        // showInfo is true only for a one-point route.
        RouteState(marks, points.zipWithNext { a, b -> listOf(a, b) }, points.size == 1, mode)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, RouteState(emptyList(), emptyList(), false, InputMode.BottomSpeedInput))

    /**
     * Eagerly keeps the summary current even with no collector, so routeSummaryFlow always has the
     * latest value.
     */
    private val summary: StateFlow<RouteSummary?> = route.map { summaryOf(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The summary for the main map's text; an empty route reads as nothing yet. */
    val markerUpdates: Flow<RouteSummary> = summary.map { it ?: RouteSummary(0.0, 0L, speed) }

    /**
     * While running this is the last progress report, or the target before the first one;
     * filterNotNull holds everything back until a target exists.
     */
    val coordinates: Flow<LatLng> = combine(target, progress, running) { target, progress, running ->
        if (running) progress ?: target else target
    }.filterNotNull()

    val tripInfo: Flow<TripInfo> = combine(route, target, _pathState) { points, target, path ->
        val last = points.lastOrNull()
        if (last == null || target == null) {
            // With no point or no target, only the start stand counts, its minutes turned into
            // milliseconds.
            TripInfo(0.0, true, ((path.parkingStartSpeed ?: 0f) * 60000).toLong())
        } else {
            val distance = distanceBetween(last.latLng, target)
            val legSpeed = path.speed ?: speed
            // Metres divided by km/h, times 3600, gives milliseconds: 1000 m at 5 km/h gives
            // 720,000 ms, twelve minutes.
            val moving = if (legSpeed > 0) (distance / legSpeed * 3600).toLong() else 0L
            // The end stand's minutes are added to the moving time.
            TripInfo(distance, false, moving + ((path.parkingInEnd ?: 0f) * 60000).toLong())
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts outside a run are ignored, so a late finish can't open a dialog.
            if (!running.value) return
            // Checked in this order: a stop message wins over a finish, and a finish over a
            // position.
            if (intent.getIntExtra("msg", 0) == 5) {
                stopSimulation() // the notification's Stop, as MainActivity hands it on
            } else if (intent.getBooleanExtra("endroute", false)) {
                onRouteFinished(intent.getDoubleExtra("enddist", 0.0))
            } else if (intent.hasExtra("lat")) {
                // A missing lng reads as 0.0.
                progress.value = LatLng(intent.getDoubleExtra("lat", 0.0), intent.getDoubleExtra("lng", 0.0))
            }
        }
    }

    init {
        // Gives the replayed form its first value before any screen collects.
        publishForm()
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; both the app's own
        // action and ServFL's are accepted.
        ContextCompat.registerReceiver(
            application, receiver, IntentFilter("ru.obmeto.mocklocations.sendbr").apply {
                addAction("com.example.fakegpsrouteandlocation.ServFL")
            }, ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCleared() {
        // The receiver is registered on the Application, which outlives this view model, so it has
        // to be removed here.
        app.unregisterReceiver(receiver)
    }

    /**
     * Each call builds a new cold combine; its collector gets a fresh State whenever the points or
     * the running flag change.
     */
    fun stateFlow(): Flow<State> = combine(route, running) { points, running -> State(points.size, running) }

    fun adsEvents(): Flow<AdsEvent> = _adsEvents

    fun routeSummaryFlow(): Flow<RouteSummary?> = summary

    fun dragStateFlow(): Flow<DragState> = drag

    /**
     * Emits one DistanceUnits, read when collection starts, and then completes.
     */
    fun measureUnitFlow(): Flow<DistanceUnits> = flowOf(DistanceUnits(app))

    fun finishDialogFlow(): Flow<UiFinishState?> = finish

    fun setPathStateFlow(): Flow<SetPathState> = combine(_inputMode, route, running) { mode, points, running ->
        val distance = if (points.isEmpty()) DistanceState.Unknown
        else DistanceState.Known(summaryOf(points)!!.distance, DistanceUnits(app).isKilometers(), 3)
        // A run shows Play whatever the point count.
        val pathMode = when {
            running -> Mode.Play
            points.size >= 2 -> Mode.Active
            else -> Mode.Inactive
        }
        SetPathState(mode == InputMode.SeparateSpeedInput, pathMode, distance)
    }

    // ---- the map

    fun setTarget(latLng: LatLng) {
        target.value = latLng
        // The parking-start flags depend on whether a target exists.
        refreshPathState()
        // With automatic altitude on, every new target triggers a database lookup.
        if (_pathState.value.useAltitude) loadAltitude()
    }

    fun onTargetSet(latLng: LatLng, zoom: Float) {
        this.zoom = zoom
        // An unchanged target only records the zoom, so no altitude lookup runs again.
        if (target.value != latLng) setTarget(latLng)
    }

    fun onMapClick(latLng: LatLng) = setTarget(latLng)

    /** Touching the map closes the route-settings panel. */
    fun onMapInteracted() {
        drag.value = DragState(false)
    }

    /** The map's first own position becomes the target while nothing else was chosen. */
    fun onLocationChanged(location: Location) {
        // Only the first fix matters; once any target exists, later fixes leave it alone.
        if (target.value != null) return
        val here = LatLng(location.latitude, location.longitude)
        // The camera update is set first, with the last known zoom, so the map moves to the place
        // it is about to mark.
        _cameraUpdates.value = CameraUpdate(RoutePoint(0, here, isRoutePoint = false), zoom)
        setTarget(here)
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /** The map is ready: it shows the route the editor holds. */
    fun load() {
        // An empty route leaves the camera where it is.
        route.value.lastOrNull()?.let { _cameraUpdates.value = CameraUpdate(it, zoom) }
        loading = false
    }

    /** A point chosen by its id: asks for its stop time. */
    fun onIdChanged(id: Long) {
        // An unknown id does nothing; the stop time passed on is in milliseconds.
        route.value.firstOrNull { it.id == id }?.let { _commands.tryEmit(MapCommand.ShowStopDuration(it.stopTime, id)) }
    }

    fun setMapActive(active: Boolean) {
        myLocationEnabled.value = active
    }

    // ---- points

    /** Adds the map's target as the next route point, with the form's speed and stop time. */
    fun addPoint() {
        target.value?.let { addPointAt(it) }
    }

    /**
     * The defaults take the form's values; stopMinutes becomes milliseconds, so 2.5 minutes is
     * stored as 150,000.
     */
    fun addPointAt(latLng: LatLng, pointSpeed: Float = speed, deviation: Float = speedDeviation, stopMinutes: Float = stopTime) {
        // Emitted on every call, before the point is added.
        _uiEvents.tryEmit(UiEvent.RouteBuilding)
        val path = _pathState.value
        val point = RoutePoint(
            nextId++, latLng, stopTime = (stopMinutes * 60000).toLong(), speed = pointSpeed, speedDeviation = deviation,
            altitude = path.altitude ?: 0f, altitudeDeviation = path.altitudeDeviation ?: 0f,
        )
        // timed gives the old last point the Intermidiate type, and gives the new point Finish and
        // its arrival time.
        route.value = timed(route.value + point)
        refreshPathState()
    }

    fun removeLastPoint() {
        // On an empty route dropLast yields an empty list; nextId is not stepped back.
        route.value = timed(route.value.dropLast(1))
        refreshPathState()
    }

    fun clearPoints() {
        route.value = emptyList()
        refreshPathState()
    }

    fun setPointStopTime(pointId: Long, duration: Long) {
        // duration is in milliseconds; timed shifts the arrival time of this point and every later
        // one.
        route.value = timed(route.value.map { if (it.id == pointId) it.copy(stopTime = duration) else it })
    }

    /** A searched place: the camera goes there and it becomes the target. */
    fun showSearchResult(latLng: LatLng) {
        // Zoom 16 is used for this move only and is not stored in zoom.
        _cameraUpdates.value = CameraUpdate(RoutePoint(0, latLng, isRoutePoint = false), 16f)
        setTarget(latLng)
    }

    // ---- the speed form of the main map

    /** A speed outside the speed limits is refused: the form shows the old one again. */
    fun setSpeed(value: Float) {
        // The limits are inclusive: with 1..200, a value of 200 is accepted and 200.5 refused.
        if (value in speedLimits.first..speedLimits.second) {
            speed = value
            // Without separate speed, every point takes the new speed and the route is retimed;
            // with it, existing points keep theirs and only new points get the value.
            if (!separateSpeed) route.value = timed(route.value.map { it.copy(speed = value) })
        }
        publishForm()
    }

    fun setSpeedDeviation(value: Float) {
        // A percentage, accepted from 0 to 100 inclusive.
        if (value in 0f..100f) speedDeviation = value
        publishForm()
    }

    /** A stop time outside the stop-time limits is refused: the form shows the old one again. */
    fun setStopTime(value: Float) {
        if (value in stopTimeLimits.first..stopTimeLimits.second) stopTime = value
        publishForm()
    }

    fun setMinSpeedLimit(value: Float) = setSpeedLimits(value, speedLimits.second)
    fun setMaxSpeedLimit(value: Float) = setSpeedLimits(speedLimits.first, value)
    fun setMinStopTimeLimit(value: Float) = setStopTimeLimits(value, stopTimeLimits.second)
    fun setMaxStopTimeLimit(value: Float) = setStopTimeLimits(stopTimeLimits.first, value)

    /** Limits with the minimum at or over the maximum are refused; a value outside new limits is moved in. */
    private fun setSpeedLimits(min: Float, max: Float) {
        // Example: with limits 1..200, setMinSpeedLimit(250) is refused; setMinSpeedLimit(10) is
        // accepted and a speed of 5 becomes 10.
        if (min >= 0 && min < max) {
            speedLimits = min to max
            speed = speed.coerceIn(min, max)
        }
        publishForm()
    }

    private fun setStopTimeLimits(min: Float, max: Float) {
        if (min >= 0 && min < max) {
            stopTimeLimits = min to max
            stopTime = stopTime.coerceIn(min, max)
        }
        publishForm()
    }

    fun resetSpeed() {
        // The default 5 km/h is clamped into the limits, so with limits 10..200 it becomes 10.
        speed = 5f.coerceIn(speedLimits.first, speedLimits.second)
        speedDeviation = 0f
        publishForm()
    }

    /** Separate speed: each leg keeps the speed it was added with; else all share the form's speed. */
    fun setSeparateSpeed(enabled: Boolean) {
        separateSpeed = enabled
        // Turning it off copies the form's speed onto every point and retimes; turning it on keeps
        // the current speeds and only changes how legs are timed.
        if (!enabled) route.value = timed(route.value.map { it.copy(speed = speed) })
        publishForm()
    }

    /** The separate-speed switch: the route-settings panel replaces the bottom speed inputs. */
    fun setSeparateSpeedEnabled(enabled: Boolean) {
        separateSpeedEnabled = enabled
        _inputMode.value = if (enabled) InputMode.SeparateSpeedInput else InputMode.BottomSpeedInput
        publishForm()
    }

    fun openStopTimeInput() {
        _inputMode.value = InputMode.BottomSpeedInput
    }

    fun setRouteSettingsOpen(open: Boolean) {
        drag.value = DragState(open)
    }

    private fun publishForm() {
        val path = _pathState.value
        val stopText = util.DurationFormat.format((stopTime * 60000).toLong(), app)
        // The minimum and maximum speeds come from the deviation: 40 km/h with 10% gives 36 and
        // 44.
        _speedForm.tryEmit(
            SpeedFormState(
                speedDeviation, stopTime, speed, speed, stopTime,
                speed * (1 - speedDeviation / 100), speed * (1 + speedDeviation / 100),
                separateSpeedEnabled, path.isLoadingAltitude, path.isAltitudeError,
                stopTimeLimits, speedLimits, stopText, separateSpeed,
            )
        )
    }

    // ---- the route-settings panel (SetPathFragment)

    fun setInputsEnabled(enabled: Boolean) {
        inputsEnabled = enabled
    }

    /**
     * Both values are minutes; tripInfo and the stand times multiply them by 60,000.
     */
    fun setParkingInStart(value: Float) = _pathState.update { it.copy(parkingStartSpeed = value) }

    fun setParkingInEnd(value: Float) = _pathState.update { it.copy(parkingInEnd = value) }

    /**
     * "Add point" (parking false) adds the target with the panel's values; "run route" (parking
     * true) adds it unless it is already the last point, then starts the simulation. Missing
     * values, or fewer than two points to run, show the tutorial's error on that button.
     */
    fun applyRouteParams(
        parking: Boolean,
        speed: Float?,
        speedDeviation: Float?,
        parkingInStart: Float?,
        parkingInEnd: Float?,
        altitude: Float?,
        altitudeDeviation: Float?,
    ) {
        // The error names the button that was pressed, so the tutorial marks the one that failed.
        val error = if (parking) Tutorial.ButtonEvent.STEP_325_SEPARATE_RUN_ROUTE_BUTTON
        else Tutorial.ButtonEvent.STEP_320_SEPARATE_ADD_POINT_BUTTON
        val at = target.value
        // Without speed, deviation or a target, nothing changes except the error and the
        // re-enabled inputs.
        if (speed == null || speedDeviation == null || at == null) {
            tutorial.buttonEvents.value = error
            inputsEnabled = true
            return
        }
        // Null stand or altitude values keep what the panel held before; speed and deviation are
        // always replaced.
        _pathState.update {
            it.copy(
                speed = speed, speedDeviation = speedDeviation,
                parkingStartSpeed = parkingInStart ?: it.parkingStartSpeed, parkingInEnd = parkingInEnd ?: it.parkingInEnd,
                altitude = altitude ?: it.altitude, altitudeDeviation = altitudeDeviation ?: it.altitudeDeviation,
            )
        }
        val path = _pathState.value
        // Run route doesn't add the target again when it already ends the route.
        if (!parking || route.value.lastOrNull()?.latLng != at) {
            // The first point gets the start stand, later points the end stand.
            val stand = if (route.value.isEmpty()) path.parkingStartSpeed else path.parkingInEnd
            // speed here is the panel's parameter, not the form's field.
            addPointAt(at, speed, speedDeviation, stand ?: 0f)
        }
        inputsEnabled = true
        if (parking) {
            // Example: on an empty route, run route adds one point and then shows the error;
            // pressing it again with the same target adds nothing and shows the error again.
            if (route.value.size >= 2) setSimulationRunning(true) else tutorial.buttonEvents.value = error
        }
    }

    /** Altitude from the stored elevations (AppDatabase): the target's, or an error when none is stored. */
    fun setAltitudeAuto(auto: Boolean) {
        _pathState.update { it.copy(useAltitude = auto, isAltitudeError = false) }
        // Turning it off keeps the last loaded altitude in the path state.
        if (auto) loadAltitude()
        publishForm()
    }

    private fun loadAltitude() {
        // With no target there is no lookup, and the loading flags stay as they were.
        val at = target.value ?: return
        _pathState.update { it.copy(isLoadingAltitude = true, isAltitudeError = false) }
        publishForm()
        // The lookup runs on the IO dispatcher, and the result is applied back in viewModelScope
        // on the main thread.
        viewModelScope.launch {
            val stored = withContext(Dispatchers.IO) {
                AppDatabase.getDatabase(app).getElevationDao().getElevation(at.latitude, at.longitude)
            }
            _pathState.update {
                // No stored elevation sets the error flag and leaves the previous altitude.
                if (stored == null) it.copy(isLoadingAltitude = false, isAltitudeError = true)
                else it.copy(isLoadingAltitude = false, altitude = stored.elevation.toFloat())
            }
            publishForm()
        }
    }

    private fun refreshPathState() {
        val points = route.value
        // The three flags exclude each other: idle with nothing chosen, active with a target but
        // no points, locked once any point exists.
        _pathState.update {
            it.copy(
                isParkingStartIdle = points.isEmpty() && target.value == null,
                isParkingStartActive = points.isEmpty() && target.value != null,
                isParkingStartLocked = points.isNotEmpty(),
            )
        }
    }

    // ---- the simulation

    fun setSimulationRunning(run: Boolean) {
        if (run) startSimulation() else stopSimulation()
    }

    /** The same steps and checks as MainActivity's start: the steps go to Files and ServFL runs them. */
    private fun startSimulation() {
        val points = route.value
        // With fewer than two points, or with a run already going, this does nothing.
        if (points.size < 2 || running.value) return
        val checker = MockLocationChecker(app)
        if (files.getPurchaseState() != 1 && !checker.isMockLocationEnabled() && checker.isSystemApp() && !files.isTrial()) {
            // NEW_TASK is needed because the activity is started from the Application context.
            app.startActivity(
                Intent(app, PurchaseActivity::class.java).putExtra("nameextra", 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        files.clearBuffer()
        // One step per leg, named B0, B1 and so on, so three points give two steps.
        for (i in 1 until points.size) {
            val from = points[i - 1]
            val to = points[i]
            // In separate mode a leg uses the speed of its end point.
            val legSpeed = if (separateSpeed) to.speed else speed
            val step = StepPoints()
            step.nameFilePoints = "B${i - 1}"
            // Example: 60 km/h with 10% gives 54 to 66.
            step.minSpeed = (legSpeed * (1 - to.speedDeviation / 100)).toDouble()
            step.maxSpeed = (legSpeed * (1 + to.speedDeviation / 100)).toDouble()
            // Only the first leg carries the stand at the first point; every leg carries the stand
            // at its end point, in minutes.
            step.beginStopTime = if (i == 1) from.stopTime / 60000.0 else 0.0
            step.endStopTime = to.stopTime / 60000.0
            step.minAltitude = (to.altitude - to.altitudeDeviation).toDouble()
            step.maxAltitude = (to.altitude + to.altitudeDeviation).toDouble()
            step.beginPoint = from.latLng
            step.endPoint = to.latLng
            step.distanceStep = distanceBetween(from.latLng, to.latLng)
            // The difference of arrival times includes the end point's stand, since timed adds
            // each stand after arriving.
            step.timeStep = to.time - from.time
            files.saveRoute(step.nameFilePoints, arrayListOf(from.latLng, to.latLng))
            // The first step goes through setFirstStep and the rest are appended in order.
            if (i == 1) files.setFirstStep(step) else files.addStep(step)
        }
        // The indexes and the passed distance are reset before the service starts, so it begins at
        // the first step.
        files.setRouteIndex(0)
        files.setPointIndex(0)
        files.setPassedDistance(0.0)
        files.setStatus(2)
        app.startService(Intent(app, ServFL::class.java))
        startedAt = SystemClock.elapsedRealtime()
        // Cleared so that coordinates shows the target until ServFL reports.
        progress.value = null
        running.value = true
    }

    /** As MainActivity's stop: ServFL gets message 1 and ServSE its stop. */
    private fun stopSimulation() {
        // Does nothing when no run is going, so repeated stops send nothing.
        if (!running.value) return
        // setPackage keeps both broadcasts inside this app.
        app.sendBroadcast(Intent("com.example.fakegpsrouteandlocation.ServFL").putExtra("msg", 1).setPackage(app.packageName))
        app.sendBroadcast(Intent("com.example.fakegpsrouteandlocation.ServSE").putExtra("semsg", 1).setPackage(app.packageName))
        files.setStatus(0)
        running.value = false
    }

    private fun onRouteFinished(distance: Double) {
        // Cleared first, so the receiver ignores anything after the finish.
        running.value = false
        val duration = SystemClock.elapsedRealtime() - startedAt
        // Metres divided by milliseconds, times 3600, gives km/h: 2000 m in 600,000 ms gives 12
        // km/h, stands included.
        val meanSpeed = if (duration > 0) (distance / duration * 3600).toFloat() else 0f
        // The dialog flag defaults to true until setFinishDialogEnabled stores false.
        finish.value = UiFinishState(
            DistanceFormatter.format(distance, DistanceUnits(app).isKilometers(), 3, app), duration, meanSpeed,
            settings.getBoolean("show_finish_dialog", true),
        )
        // Reload tells the ads screen that a route has ended.
        _adsEvents.tryEmit(AdsEvent.Reload)
    }

    /** The OK of the finish dialog: "don't show again" makes later finishes a toast. */
    fun setFinishDialogEnabled(enabled: Boolean) = settings.putBoolean("show_finish_dialog", enabled)

    fun onFinishShown() {
        // Cleared after showing, so a new collector doesn't show the same finish again.
        finish.value = null
    }

    // ---- route arithmetic

    /** Sets each point's type and arrival time (legs at their speed, plus the stands). */
    private fun timed(points: List<RoutePoint>): List<RoutePoint> {
        var time = 0L
        return points.mapIndexed { i, p ->
            if (i > 0) time += legMillis(points[i - 1], p)
            time += p.stopTime
            val type = when {
                // The first-point check comes first, so a one-point route is First, not Finish.
                i == 0 -> PointType.First
                i == points.lastIndex -> PointType.Finish
                else -> PointType.Intermidiate
            }
            p.copy(type = type, time = time)
        }
    }

    private fun legMillis(from: RoutePoint, to: RoutePoint): Long {
        val legSpeed = if (separateSpeed) to.speed else speed
        // A zero speed gives a zero-length leg instead of an infinite time.
        return if (legSpeed > 0) (distanceBetween(from.latLng, to.latLng) / legSpeed * 3600).toLong() else 0L
    }

    private fun summaryOf(points: List<RoutePoint>): RouteSummary? {
        if (points.isEmpty()) return null
        val distance = points.zipWithNext { a, b -> distanceBetween(a.latLng, b.latLng) }.sum()
        // Moving time leaves out the stands, while the reported total, the last arrival time,
        // includes them.
        val moving = points.zipWithNext { a, b -> legMillis(a, b) }.sum()
        // Example: 3000 m over 720,000 ms of moving gives 15 km/h; with no movement, as for a
        // single point, the form's speed is used.
        val meanSpeed = if (moving > 0) (distance / moving * 3600).toFloat() else speed
        return RouteSummary(distance, points.last().time, meanSpeed)
    }

    private fun distanceBetween(a: LatLng, b: LatLng): Double {
        val result = FloatArray(1)
        // Location.distanceBetween writes the distance in metres into result[0], so a one-element
        // array is enough.
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
        return result[0].toDouble()
    }
}
