/*
 * Dialog where the user edits a motion speed and, when supplied, an altitude and an altitude
 * correction, then hands the values to the hosting activity. The arguments Bundle carries the
 * starting values. onCreateView fills the fields and shows the speed in display units through
 * DistanceUnits. onClick parses the fields, converts the speed back and calls
 * SpeedSetListener.onSpeedSet before dismissing. onAttach must run before any click, since it sets
 * the listener, and onResume stretches the dialog to the full window width.
 */
package app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.DistanceUnits;

public class SpeedSettingsFragment extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * Rebuilt in every onCreateView from the inflater's context; both the display and the parsing
     * conversion go through it.
     */
    private DistanceUnits distanceUnits;


    public interface SpeedSetListener {
        void onSpeedSet(double speedInMetersPerSecond, float altitude, float altitudeCorr);

    }

    /**
     * Set by the cast in onAttach and used without a null check in onClick.
     */
    private SpeedSetListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            listener = (SpeedSetListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    /**
     * Keeps this dialog's last inflated view, which is used again if a new inflation fails.
     */
    private View cachedView = null;

    private TextView speedEditText;
    private Button setSpeedButton;
    /**
     * Starting values read from the arguments; onClick falls back on the two altitude values when
     * parsing fails.
     */
    private double currentSpeed;
    private TextView altitudeText;
    private TextView altitudeCorrectionText;

    private float currentAltitude;

    private float altitudeCorrection;

    private ConstraintLayout altitudeSettingsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle, since getArguments is used
        // without a check; a missing speed key gives 0, widened from float to double.
        currentSpeed = getArguments().getFloat("currentSpeedInMS", 0);
        // -1E06F marks a missing altitude value
        currentAltitude = getArguments().getFloat("currentAltitudeInMeters", -1E06F);
        altitudeCorrection = getArguments().getFloat("currentAltitudeCorrectionInMeters", -1E06F);
        distanceUnits = new DistanceUnits(inflater.getContext());

        getDialog().setTitle(getResources().getString(R.string.speed_motion));

        // A view can have only one parent, so the previous view is detached from its old container
        // before it can be returned again.
        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null)
                parent.removeView(cachedView);
        }

        try {
            cachedView = inflater.inflate(R.layout.set_speed_fragment, container, false);
        } catch (InflateException e) {
            /* keep the previously inflated view */
        }


        speedEditText = cachedView
                .findViewById(R.id.setSpeedEditText);

        altitudeSettingsLayout = cachedView
                .findViewById(R.id.layout_altitude_settings);

        // The altitude section is hidden only when both values carry the marker; if just one does,
        // the section shows and that field reads "-1000000.0".
        altitudeSettingsLayout.setVisibility(
                currentAltitude == -1E06F && altitudeCorrection == -1E06F
                        ? View.GONE
                        : View.VISIBLE
        );

        altitudeText = cachedView
                .findViewById(R.id.text_view_altitude);
        altitudeCorrectionText = cachedView
                .findViewById(R.id.text_view_altitude_correction);

        // Concatenation uses Float.toString, so 12.5f shows as "12.5".
        altitudeText.setText(currentAltitude + "");
        altitudeCorrectionText.setText(altitudeCorrection + "");

        setSpeedButton = cachedView
                .findViewById(R.id.setSpeedbutton);

        setSpeedButton.setOnClickListener(this);


        double val;

        //show speed in the user's units
        Double dubVal = currentSpeed * 3.6;

        val = distanceUnits.toDisplaySpeed(dubVal);

        // Locale.ENGLISH keeps a dot as the decimal separator, so Double.parseDouble in onClick
        // can read the text back; one decimal place, for example "36.0".
        String text = String.format(Locale.ENGLISH, "%.1f", val);
        speedEditText.setText(text);

        return cachedView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the width stays MATCH_PARENT and the height wraps the content
        // even after the window is recreated.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        String val = speedEditText.getText().toString();
        // The values the dialog opened with remain only if parsing fails first; if the altitude
        // parses but the correction fails, the parsed altitude is kept with the opening correction.
        Float altitude = currentAltitude;

        Float correction = altitudeCorrection;

        try {
            altitude = Float.parseFloat(altitudeText.getText().toString());
            correction = Float.parseFloat(altitudeCorrectionText.getText().toString());
        } catch (Exception e) {

        }

        if (val != null) {
            double speed;
            try {
                // Divides by 3.6 before fromDisplayDistance; unparseable speed text skips the callback,
                // but the dialog is still dismissed.
                speed = Double.parseDouble(val) / 3.6;

                speed = distanceUnits.fromDisplayDistance(speed);
                listener.onSpeedSet(speed, altitude, correction);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Dismisses in every case, whether or not the listener was called.
        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }
}
