/*
 * Shows an alert with a title and a message from string resources, plus OK and cancel buttons that
 * report back to the hosting activity. onAttach casts the activity to ImportListener and rethrows
 * a ClassCastException if the activity does not implement it. onCreateDialog builds the alert, and
 * its two buttons call onConfirm and onCancel on that listener. The View click handler does
 * nothing.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import ru.obmeto.mocklocations.R;

public class GpxImportDialog extends AppCompatDialogFragment implements View.OnClickListener {

    public interface ImportListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Set only in onAttach; the button handlers call it without a null check, so the host must
     * implement ImportListener.
     */
    private ImportListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // A failed cast is rethrown with the activity's description, so attaching to any other
            // activity fails at once.
            listener = (ImportListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onClick(View view) {
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Uses the host activity as the builder's context, and the title, message and button
        // labels are all looked up through getResources.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.Choose_gpx_file));
        builder.setTitle(getResources().getString(R.string.import_file))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // OK reports onConfirm; the dialog itself is closed by the alert's default
                        // button handling.
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialog_cansel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancel reports onCancel to the same listener.
                                listener.onCancel();
                            }
                        });
        return builder.create();
    }

}
