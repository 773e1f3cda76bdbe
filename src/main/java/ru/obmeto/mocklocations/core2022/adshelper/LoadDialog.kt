/*
 * Each call to show builds a new AlertDialog around an indeterminate horizontal ProgressBar and
 * keeps only the latest one in dialog, which is the one hide dismisses. Calling hide before any
 * show does nothing because dialog is still null.
 */
package ru.obmeto.mocklocations.core2022.adshelper

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

class LoadDialog(val ct: Context) {
    var builder: AlertDialog.Builder? = null
    var dialog: AlertDialog? = null

    fun hide() {
        dialog?.dismiss()
    }

    fun show() {
        builder = AlertDialog.Builder(ct)
// Create progress dialog
        val progressBarLayout: ViewGroup = RelativeLayout(ct)

        val noDeterminatePB = ProgressBar(ct, null, android.R.attr.progressBarStyleHorizontal)
        noDeterminatePB.isIndeterminate = true
        noDeterminatePB.visibility = View.VISIBLE
        val relativeParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        // LayoutParams margins are in pixels, so these gaps look smaller on denser screens.
        relativeParams.marginStart = 16
        relativeParams.marginEnd = 16
        relativeParams.topMargin = 32
        relativeParams.bottomMargin = 16
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        progressBarLayout.addView(noDeterminatePB, relativeParams)

        builder?.setView(progressBarLayout)

        dialog = builder?.create()
        dialog?.show()
    }
}
