/*
 * newInstance stores the delay in the arguments, which onCreateDialog reads back, and keeps the
 * callback in a field. When the dialog shows, the watch button starts disabled and is enabled
 * again after delaySeconds × 1000 ms, e.g. 5 gives 5000 ms. Zero or less enables it at once.
 */
package noads

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import ru.obmeto.mocklocations.R

/** Offers a video that hides the ads; its "watch" button waits the given seconds before it can be tapped. */
class NoAdsDialogFragment : DialogFragment() {
    private var onWatchVideo: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val delaySeconds = requireArguments().getInt(ARG_DELAY)
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.no_ads_title)
            .setMessage(R.string.no_ads_message)
            .setPositiveButton(R.string.no_ads_watch) { _, _ -> onWatchVideo?.invoke() }
            .setNegativeButton(R.string.dialog_cansel, null)
            .create()
        // Buttons exist only once the dialog is shown, so the button is looked up in the show
        // listener.
        dialog.setOnShowListener {
            val watch = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            watch.isEnabled = delaySeconds <= 0
            watch.postDelayed({ watch.isEnabled = true }, delaySeconds * 1000L)
        }
        return dialog
    }

    companion object {
        private const val ARG_DELAY = "delay"

        fun newInstance(delaySeconds: Int, onWatchVideo: () -> Unit) = NoAdsDialogFragment().apply {
            arguments = bundleOf(ARG_DELAY to delaySeconds)
            this.onWatchVideo = onWatchVideo
        }
    }
}
