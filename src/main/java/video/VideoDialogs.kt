/*
 * Shows a message dialog for the tutorial's video step and reports back once it closes. The
 * callback lives on the fragment instance. It runs from onDismiss, however the dialog is closed,
 * and is then cleared so that a repeated dismiss cannot report twice.
 */
package video

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import events.EventSource
import ru.obmeto.mocklocations.R

/** The tutorial's video step: a dialog about the separate mode; closing it reports the step done. */
object VideoDialogs {
    fun show(fragmentManager: FragmentManager, callback: EventSource.Callback) {
        val dialog = VideoDialog()
        dialog.callback = callback
        // The tag lets the fragment manager find the dialog again.
        dialog.show(fragmentManager, "VideoDialog")
    }

    class VideoDialog : DialogFragment() {
        var callback: EventSource.Callback? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.separate_mode_video_text)
                .setPositiveButton(R.string.ok) { _, _ -> }
                .create()

        override fun onDismiss(dialog: android.content.DialogInterface) {
            super.onDismiss(dialog)
            // This path covers OK, back and an outside tap alike, which is why the positive button
            // itself does nothing.
            callback?.onEvent()
            callback = null
        }
    }
}
