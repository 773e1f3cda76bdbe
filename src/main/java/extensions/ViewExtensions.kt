/*
 * Text setters that write only when needed, and slider setters that keep the value and the limits
 * consistent.
 */
package extensions

import android.widget.EditText
import android.widget.TextView
import com.google.android.material.slider.Slider
import util.setFloat

fun EditText.setFloatText(value: Float) = setFloat(value)

fun TextView.setLimitText(value: Float) {
    if (this is EditText) setFloat(value) else text = value.toString()
}

fun TextView.setTextValue(value: String) {
    if (text.toString() != value) text = value
}

/** New limits for the slider; a value left outside them is moved to the nearest limit. */
fun Slider.setSliderRange(from: Float, to: Float) {
    if (from >= to) return
    // The limits are widened first so the value can be moved inside them without ever leaving
    // them, e.g. 0..100 at 80 set to 10..50 goes to 0..100, then value 50, then 10..50. Equal or
    // reversed limits are ignored.
    valueFrom = minOf(from, valueFrom)
    valueTo = maxOf(to, valueTo)
    value = value.coerceIn(from, to)
    valueFrom = from
    valueTo = to
}

/** A value outside the slider's limits is refused: the slider keeps its value. */
fun Slider.setSliderValue(value: Float) {
    if (value in valueFrom..valueTo) this.value = value
}
