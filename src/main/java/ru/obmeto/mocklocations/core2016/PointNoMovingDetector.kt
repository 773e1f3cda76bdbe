/*
 * Compares a mocked position with the device's last fused location and reports to Firebase
 * Analytics how often the two are close. check logs the positions, then asynchronously asks the
 * fused provider for its last location. When one arrives, calcDistance measures the gap and
 * registerEvent counts it as a move if it is under 10 m, or as a no-move otherwise. Each kind has
 * its own counter, and every tenth event of a kind logs one analytics event with an empty bundle
 * and resets that counter.
 */
package ru.obmeto.mocklocations.core2016

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics

class PointNoMovingDetector(val ct: Context) {

    private var mFirebaseAnalytics: FirebaseAnalytics =
        FirebaseAnalytics.getInstance(ct)

    lateinit var mLocationManager: LocationManager
    lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * The counters run independently, so mixed results can take more than ten checks before either
     * kind fires.
     */
    var dontMoveEventCounter = 0
    var moveEventCounter = 0

    companion object {
        const val FIRE_POINT_DONT_MOVE = "point_dont_move"
        const val FIRE_POINT_MOVE = "point_move"
    }

    init {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(ct)
        mLocationManager = ct.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private fun calcDistance(mockedLocation: LatLng, fusedLocation: Location): Float {
        // A latitude of exactly 0 counts as no fix; returning 0 then registers a move event, since 0
        // is under the 10 m limit.
        if (mockedLocation.latitude == 0.0 || fusedLocation.latitude == 0.0) {
            Logger.log("Нули!!!")
            return 0f
        }
        val location = Location("test")
        location.latitude = mockedLocation.latitude
        location.longitude = mockedLocation.longitude

        // Returns the distance in metres from the mocked point to the fused fix.
        return location.distanceTo(fusedLocation)
    }

    private fun registerEvent(isMoving: Boolean) {
        if (isMoving) {
            ++moveEventCounter
            if (moveEventCounter >= 10) {
                moveEventCounter = 0
                val bundle = Bundle()
                mFirebaseAnalytics.logEvent(FIRE_POINT_MOVE, bundle)
            }
        } else {
            ++dontMoveEventCounter
            if (dontMoveEventCounter >= 10) {
                dontMoveEventCounter = 0
                val bundle = Bundle()
                mFirebaseAnalytics.logEvent(FIRE_POINT_DONT_MOVE, bundle)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun check(mockedLocation: LatLng) {
        Logger.log("Mocked   location is $mockedLocation")
        // The GPS last-known location is only logged and plays no part in the decision.
        Logger.log("Last gps location is  ${mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)}")
        fusedLocationClient.lastLocation.addOnSuccessListener { fusedLocation ->
            Logger.log("Fused    location is $fusedLocation")
            // A null last location, such as when no fix exists yet, registers no event.
            if (fusedLocation != null) {
                Logger.log(calcDistance(mockedLocation, fusedLocation).toString())
                // A gap under 10 m is passed as isMoving = true, so 3.2 m counts toward point_move
                // and 25 m counts toward point_dont_move.
                registerEvent(calcDistance(mockedLocation, fusedLocation) < 10)
            }
        }
    }
}
