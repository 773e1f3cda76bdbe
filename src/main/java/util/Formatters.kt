/*
 * Turns durations, speeds, distances and coordinates into display text. Units come from
 * DistanceUnits or from a flag the caller passes, and labels come from string resources. Numbers
 * go through String.format with the default locale, so the decimal separator follows the device
 * language, for example "1,50" instead of "1.50".
 */
package util

import android.content.Context
import ru.obmeto.mocklocations.R
import ru.obmeto.mocklocations.TimeFormatter
import ru.obmeto.mocklocations.core2016.DistanceUnits

/** Durations as the rest of the app writes them (TimeFormatter). */
object DurationFormat {
    fun format(milliseconds: Long, context: Context): String = TimeFormatter(context).formatDuration(milliseconds)
}

/**
 * Lets callers write ms.formatTimeString(context). It gives the same text as
 * DurationFormat.format.
 */
fun Long.formatTimeString(context: Context): String = DurationFormat.format(this, context)

/** A speed given in km/h, in the user's unit. */
object SpeedFormatter {
    fun format(context: Context, speedKmh: Float): String {
        val units = DistanceUnits(context)
        return String.format("%.1f %s", units.toDisplaySpeed(speedKmh.toDouble()), units.getSpeedLabel())
    }
}

/** A distance given in metres, in km or miles with `accuracy` decimals. */
object DistanceFormatter {
    fun format(distance: Double, isMetric: Boolean, accuracy: Int, context: Context): String {
        // Metres to kilometres, then to miles by the factor 0.6214: 1609 m with metric off gives
        // 0.99983, which prints as "1.00" at two decimals.
        val value = if (isMetric) distance / 1000 else distance / 1000 * 0.6214
        val unit = context.getString(if (isMetric) R.string.km else R.string.mi)
        // accuracy is built into the pattern, so accuracy 2 gives "%.2f".
        return String.format("%.${accuracy}f %s", value, unit)
    }
}

/** The unit label: of speed when `speed`, else of distance. */
object MeasureFormatter {
    fun format(context: Context, isKilometers: Boolean, speed: Boolean): String = context.getString(
        if (speed) (if (isKilometers) R.string.km_ch else R.string.mph) else (if (isKilometers) R.string.km else R.string.mi)
    )
}

/** The leg the route-settings panel would add: a stand, or a distance and its minutes. */
object TripInfoFormatter {
    /**
     * A pause ignores the distance. Otherwise the distance uses the user's unit with three
     * decimals and minutes get one: 1500 m over 12 minutes in km gives "1.500 km" and "12.0".
     */
    fun format(distanceM: Double, paused: Boolean, minutes: Float, context: Context): String =
        if (paused) context.getString(R.string.trip_info_stand, String.format("%.1f", minutes))
        else context.getString(
            R.string.trip_info_format,
            DistanceFormatter.format(distanceM, DistanceUnits(context).isKilometers(), 3, context),
            String.format("%.1f", minutes),
        )
}

/** Latitude and longitude with five decimals, on two lines or one. */
object CoordinateFormatter {
    fun format(latitude: Double, longitude: Double, multiline: Boolean, context: Context): String =
        String.format("%.5f", latitude) + (if (multiline) "\n" else ", ") + String.format("%.5f", longitude)
}
