/*
 * Pushes spoofed fixes for the GPS and network providers, either through the root helper when its
 * root mode is on or by registering Android test providers on LocationManager and setting their
 * location. A GPS fix goes through an optional random offset and coordinate rounding, and its
 * speed and bearing come from the previous GPS fix kept in lastLocation; network fixes use fixed
 * values. A SecurityException on a GPS push marks the mock as lost, and a later successful push
 * reports it restored through MockStateListener. stopMocking removes both test providers, retrying
 * after short sleeps when it fails.
 */
package ru.obmeto.mocklocations

import ru.obmeto.mocklocations.core2016.Logger

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import ru.obmeto.mocklocations.core2016.FusedLocationHelper
import ru.obmeto.mocklocations.core2016.RootHelper2017
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.TimeUnit

/**
 * Управляет отправкой локаций через системные или root-тестовые провайдеры.
 * Кэширует последнюю точку, вычисляет курс/скорость и уведомляет слушателя о потере mock.
 */
class LocationMocker(private val context: Context, gpsOnly: Boolean) {
    private val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val rootHelper: RootHelper2017 = RootHelper2017(context)
    /**
     * Also receives every GPS fix sent through the test provider, and is stopped by stopMocking.
     */
    private var provider: FusedLocationHelper? = FusedLocationHelper(context)
    /**
     * Counts recursive stopMocking retries; it returns to zero only when the retry limit is
     * reached.
     */
    private var failedRetries: Int = 0
    /**
     * Set by handleSecurityError and cleared by resetMockState, but only while a listener is
     * attached.
     */
    private var mockLost: Boolean = false
    /**
     * Previous GPS fix, written only by createLocation, so network fixes never affect speed or
     * bearing.
     */
    private var lastLocation: Location? = null
    private var listener: MockStateListener? = null
    private val analytics: FirebaseAnalytics
    private val files: Files
    /**
     * Read once at construction; a later change in Files is not seen by this instance.
     */
    private var broadcastEnabled: Boolean
    /**
     * Scale used to round latitude, longitude and altitude.
     */
    private var decimalPlaces: Int = 8
    private var noiseRange: Float = 0f
    private val mockAllowed: Boolean = true

    init {
        this.analytics = FirebaseAnalytics.getInstance(context)
        files = Files(context)
        broadcastEnabled = files.isLocationBroadcastEnabled()
    }

    fun setListener(listener: MockStateListener?) {
        this.listener = listener
    }

    fun setDecimalPlaces(places: Float) {
        // Math.round on a Float gives an Int, e.g. 5.5 becomes 6 and 5.4 becomes 5.
        decimalPlaces = Math.round(places)
    }

    /**
     * Each later GPS fix is moved by up to this many metres in a random direction.
     */
    fun setNoiseRange(range: Float) {
        noiseRange = range
    }

    /**
     * Создает тестового провайдера для указанного типа (gps/network).
     */
    private fun addProvider(providerName: String) {
        // Runs before every push; an IllegalArgumentException, which Android raises when the test
        // provider already exists, is swallowed, so the existing provider stays as it is.
        try {
            if (providerName == LocationManager.GPS_PROVIDER) {
                // GPS provider: requires satellites and supports altitude, speed and bearing, with
                // fine accuracy.
                locationManager.addTestProvider(
                    providerName, false, true, false, false,
                    true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE
                )
            } else {
                // Network provider: requires network only and supports none of altitude, speed or
                // bearing.
                locationManager.addTestProvider(
                    providerName, true, false, false,
                    false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE
                )
            }
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * Преобразует данные в объект [Location] с расчетом курса и скорости.
     * Если известны [lastLocation], вычисляет bearing.
     */
    private fun createLocation(
        providerName: String,
        lat: Double,
        lon: Double,
        altitude: Double,
        accuracy: Float,
        speedKmh: Float
    ): Location {
        val latRounded = roundCoordinate(lat)
        val lonRounded = roundCoordinate(lon)
        val altitudeRounded = roundCoordinate(altitude)
        val speedMs: Float
        var bearing = 1.0f

        if (lastLocation != null) {
            // Converts km/h to m/s, e.g. 36 km/h gives 10 m/s; the very first fix gets 0.01 m/s
            // whatever speed was passed.
            speedMs = (speedKmh.toDouble() / 3.6).toFloat()
            // Bearing is recomputed when latitude or longitude changed; otherwise it stays 1.0,
            // not the previous bearing.
            if (latRounded != lastLocation!!.latitude || lonRounded != lastLocation!!.longitude) {
                // Both points are already rounded, so a move smaller than the rounding step leaves
                // the bearing at 1.0.
                bearing = GeoMath().bearing(
                    lastLocation!!.latitude,
                    lastLocation!!.longitude,
                    latRounded,
                    lonRounded
                ).toFloat()
            }
        } else {
            speedMs = 0.01f
        }

        val location = Location(providerName)
        location.latitude = latRounded
        location.longitude = lonRounded
        location.altitude = altitudeRounded
        location.time = System.currentTimeMillis()
        location.speed = speedMs
        location.bearing = bearing
        location.accuracy = accuracy
        // Android treats a Location without elapsed realtime as incomplete on API 17 and later,
        // and setTestProviderLocation rejects incomplete locations with IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= 17) {
            location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        if (Build.VERSION.SDK_INT >= 26) {
            location.bearingAccuracyDegrees = 0.1f
            location.verticalAccuracyMeters = 0.1f
            location.speedAccuracyMetersPerSecond = 0.01f
        }
        // Stored before returning, so the next GPS fix measures its bearing from this point,
        // including any noise offset.
        lastLocation = location
        return location
    }

    /**
     * Fixed altitude, speed, bearing and accuracy; only the rounded coordinates vary, the accuracy
     * argument is not read, and lastLocation is left untouched.
     */
    private fun createDefaultLocation(providerName: String, lat: Double, lon: Double, accuracy: Float): Location {
        val latRounded = roundCoordinate(lat)
        val lonRounded = roundCoordinate(lon)
        val location = Location(providerName)
        location.latitude = latRounded
        location.longitude = lonRounded
        location.altitude = 1.0
        // The wall-clock time is set 1000 ms ahead, while the elapsed realtime is set 1,000,000 ns
        // (1 ms) ahead.
        location.time = System.currentTimeMillis() + 1000
        location.speed = 0.01f
        location.bearing = 1.0f
        location.accuracy = 1.0f
        if (Build.VERSION.SDK_INT >= 17) {
            location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + 1_000_000L
        }
        if (Build.VERSION.SDK_INT >= 26) {
            location.bearingAccuracyDegrees = 0.1f
            location.verticalAccuracyMeters = 0.1f
            location.speedAccuracyMetersPerSecond = 0.01f
        }
        return location
    }

    /**
     * Обрабатывает SecurityException: помечает mock как прерванный и уведомляет слушателя.
     */
    private fun handleSecurityError() {
        mockLost = true
        // The listener is told only when the root helper does not report itself as on a mock
        // location.
        if (!rootHelper.isOnMockLocation) {
            listener?.onMockLost()
        }
    }

    /**
     * Сбрасывает состояние mock-провайдера после успешной установки.
     */
    private fun resetMockState() {
        // With no listener attached, mockLost stays true, so the restore is reported on a later
        // push once a listener is set.
        if (mockLost) {
            val current = listener
            if (current != null) {
                current.onMockRestored()
                mockLost = false
            }
        }
    }

    /**
     * Отправляет GPS-точку через системный или root-провайдер и рассылает broadcast.
     */
    @SuppressLint("NewApi")
    fun sendGpsLocation(lat: Double, lon: Double, altitude: Double, accuracy: Float, speed: Float) {
        // A NaN in any argument drops the fix silently: nothing is sent and lastLocation is
        // unchanged.
        if (lat.isNaN() || lon.isNaN() || altitude.isNaN() || accuracy.isNaN() || speed.isNaN()) {
            return
        }
        // Picks a random bearing in [0, 360) and a random distance below noiseRange / 1000; e.g.
        // noiseRange 50 gives a distance below 0.05 in GeoMath's distance unit.
        val point = if (noiseRange > 0) GeoMath().destination(LatLng(lat, lon), Math.random() * 360, Math.random() * noiseRange / 1000) else LatLng(lat, lon)
        val location = createLocation(LocationManager.GPS_PROVIDER, point.latitude, point.longitude, altitude, accuracy, speed)
        // Root mode skips the test provider and the listener state entirely, but still broadcasts.
        if (rootHelper.isEnableRootMode) {
            rootHelper.reportLocation(location)
            broadcastLocation(location)
            return
        }
        try {
            // The provider must exist and be enabled before its location can be set.
            addProvider(LocationManager.GPS_PROVIDER)
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true)
            locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location)
            provider?.pushLocation(location)
            resetMockState()
        } catch (e: SecurityException) {
            handleSecurityError()
        } catch (e: IllegalArgumentException) {
            // On IllegalArgumentException the location is set once more; if that fails too, only
            // an analytics event is logged, and the fused provider push and resetMockState still
            // run.
            try {
                locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location)
            } catch (ex: IllegalArgumentException) {
                analytics.logEvent("popular_exception_EngGPS_168", Bundle())
            }
            provider?.pushLocation(location)
            resetMockState()
        }

        // Reached after success and after a SecurityException alike, so the broadcast goes out
        // even when the mock was lost.
        broadcastLocation(location)
    }

    /**
     * Отправляет сетевой location-update аналогично GPS-провайдеру.
     */
    @SuppressLint("NewApi")
    fun sendNetworkLocation(lat: Double, lon: Double, accuracy: Float) {
        if (lat.isNaN() || lon.isNaN() || accuracy.isNaN()) {
            return
        }
        // Network fixes do not update lastLocation, are not broadcast and do not change the
        // mock-lost state.
        val location = createDefaultLocation(LocationManager.NETWORK_PROVIDER, lat, lon, accuracy)
        if (rootHelper.isEnableRootMode) {
            rootHelper.reportLocation(location)
        } else {
            try {
                addProvider(LocationManager.NETWORK_PROVIDER)
                locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
                locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, location)
            } catch (e: SecurityException) {
                // A SecurityException here is only logged; unlike GPS, it does not notify the
                // listener.
                Logger.log("Ошибка в Nework $e")
            } catch (e: IllegalArgumentException) {
                try {
                    locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, location)
                } catch (ex: Exception) {
                }
            }
        }
    }

    fun stopMocking() {
        // In root mode no test providers were added, so there is nothing to remove.
        if (rootHelper.isEnableRootMode) {
            return
        }
        try {
            for (name in arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                // Older Android versions throw IllegalArgumentException for a provider that was never
                // added or is already removed; there is nothing left to remove then.
                try {
                    locationManager.removeTestProvider(name)
                } catch (e: IllegalArgumentException) {
                }
            }
            provider?.stop()
        } catch (e: Exception) {
            // Any other failure, such as one from provider.stop(), retries after 100 ms on the
            // calling thread. Starting from 0 this traces to four attempts in all (0, 1 and 2 are
            // below 3), blocking for up to about 300 ms, before the counter is reset and the stop
            // is abandoned.
            val retryLimit = 3
            if (failedRetries < retryLimit) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100L)
                } catch (ex: InterruptedException) {
                }

                failedRetries++
                stopMocking()
            } else {
                failedRetries = 0
            }
        }
    }

    /**
     * Callbacks from handleSecurityError and resetMockState, called on whatever thread pushed the
     * fix.
     */
    interface MockStateListener {
        fun onMockLost()
        fun onMockRestored()
    }

    fun broadcastLocation(location: Location?) {
        if (!broadcastEnabled) return
        val intent = Intent()
        intent.action = "com.example.mocklocations.action.GET_GPS_LOCATION_BROADCAST"
        // Location is Parcelable, so it travels as an extra; a null location sends a null extra.
        intent.putExtra("location", location)
        context.sendBroadcast(intent)
    }

    private fun roundCoordinate(value: Double): Double = roundToDecimals(value, decimalPlaces)

    /**
     * Going through the Double's string form rounds the printed decimal, not its binary expansion.
     * With 4 places, HALF_DOWN turns 55.12345 into 55.1234 because an exact tie rounds toward
     * zero, while 55.12346 becomes 55.1235.
     */
    private fun roundToDecimals(value: Double, decimals: Int): Double =
        BigDecimal(value.toString()).setScale(decimals, RoundingMode.HALF_DOWN).toDouble()

    companion object {
        private const val MILLIS_PER_SECOND = 1000
        private const val NANOS_PER_SECOND = 1_000_000_000L
    }
}
