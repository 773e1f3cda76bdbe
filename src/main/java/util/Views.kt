/*
 * Holds view helpers shared by the screens: popup bubbles for tutorial hints and errors, float
 * reading and writing on EditText, and binders that pass user input to callbacks. Hints and errors
 * both go through showBubble, which builds a focusable PopupWindow and posts its showing to the
 * anchor's message queue. setFloat and floatValue work as a pair. setFloat skips the write when
 * the field already parses to the value, so state flowing back from a typed number does not reset
 * the text. The binders report only input from the user: confirmed numbers, slider drags and
 * vertical flings.
 */
package util

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.google.android.material.slider.Slider
import ru.obmeto.mocklocations.R

/** A tutorial hint beside the view; tapping it closes it and calls onDone. */
fun View.showHint(
    activity: Activity,
    text: String,
    hasNextHint: Boolean = false,
    isVertical: Boolean = false,
    onDone: () -> Unit,
) = showBubble(activity, if (hasNextHint) "$text  →" else text, isVertical, onDone)

/** An error bubble beside the view; tapping it closes it and calls onActionButtonClick. */
fun View.showError(activity: Activity, text: String, onActionButtonClick: () -> Unit) =
    showBubble(activity, text, false, onActionButtonClick)

/**
 * onClose runs from the popup's dismiss listener, so it fires on every close, whether by a tap on
 * the text or in any other way.
 */
private fun View.showBubble(activity: Activity, text: String, isVertical: Boolean, onClose: () -> Unit) {
    val label = TextView(activity)
    label.text = text
    label.setPadding(24, 16, 24, 16)
    label.setBackgroundResource(R.color.hint_background)
    label.setTextColor(activity.resources.getColor(R.color.hint_text))
    val popup = PopupWindow(label, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
    label.setOnClickListener { popup.dismiss() }
    popup.setOnDismissListener { onClose() }
    // Posting waits until the anchor has been laid out, so width and height are real. If the view
    // has left the window or the activity is finishing by then, nothing is shown and onClose never
    // runs.
    post {
        if (!isAttachedToWindow || activity.isFinishing) return@post
        // The offset places the popup's top edge at the anchor's middle, starting halfway across:
        // a 200×80 px view gives x 100 and y -40 from its bottom-left.
        if (isVertical) popup.showAsDropDown(this, width / 2, -height / 2, Gravity.START)
        else popup.showAsDropDown(this)
    }
}

/**
 * Empty or non-numeric text gives default. "1,5" does not parse, because toFloatOrNull expects a
 * dot.
 */
fun EditText.floatValue(default: Float?): Float? = text.toString().toFloatOrNull() ?: default

fun EditText.onFloatChanged(onChanged: (Float) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Only text that parses reaches onChanged, so clearing the field or typing just "."
            // reports nothing.
            s?.toString()?.toFloatOrNull()?.let(onChanged)
        }
    })
}

/** Writes the value unless the field already holds it (so typing is not disturbed); null empties it. */
fun EditText.setFloat(value: Float?) {
    // A field holding "2.50" already parses to 2.5, so setFloat(2.5f) leaves the text and cursor
    // as they are.
    if (floatValue(null) == value) return
    // Whole values drop the fraction, so 3f writes "3" and 2.5f writes "2.5"; null writes an empty
    // field.
    setText(value?.let { if (it % 1f == 0f) it.toInt().toString() else it.toString() } ?: "")
}

/** Up and down drags on the view open and close the panel. */
fun bindDraggable(view: View, onDragOpen: () -> Unit, onDragClose: () -> Unit) {
    val detector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on the first touch keeps the gesture's later events coming to the
        // detector. Without it, no fling would ever be seen.
        override fun onDown(e: MotionEvent): Boolean = true
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Screen y grows downward, so a negative velocity is an upward fling and opens the
            // panel. Any other fling closes it, including a purely sideways one with velocityY 0.
            if (velocityY < 0) onDragOpen() else onDragClose()
            return true
        }
    })
    view.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
}

/** A number typed in the field is passed on when it is confirmed (done key or leaving the field). */
fun bindNumberInput(input: EditText, onValue: (Float) -> Unit) {
    input.setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) input.floatValue(null)?.let(onValue)
        // Returning false leaves the done key's default handling to the field.
        false
    }
    // Leaving the field also commits, so Done followed by a focus change can deliver the same
    // value twice.
    input.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) input.floatValue(null)?.let(onValue) }
}

/**
 * Behaves exactly like bindNumberInput.
 */
fun bindLimitInput(input: EditText, onValue: (Float) -> Unit) = bindNumberInput(input, onValue)

/** Values the user sets with the slider are passed on; values set by the code are not. */
fun bindSlider(slider: Slider, onValue: (Float) -> Unit) {
    // fromUser is false for values set from code, so pushing state into the slider does not echo
    // back as input.
    slider.addOnChangeListener { _, value, fromUser -> if (fromUser) onValue(value) }
}

fun hideKeyboard(view: View) {
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the view's window token, so the view must be attached for the keyboard to be hidden.
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

/** Moves the view up by dp (down when negative). */
fun View.slide(dp: Int) {
    // The move is relative to the current translation, so calls add up. At density 2, slide(50)
    // moves 100 px up over 200 ms.
    ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, translationY, translationY - dp * resources.displayMetrics.density)
        .setDuration(200)
        .start()
}
