/*
 * Displays the current speed as a clickable label and reports clicks to the host activity through
 * OnSpeedLabelClickListener. updateSpeedLabel takes metres per second and converts them to km/h.
 * DistanceUnits then turns that into the display unit and supplies the unit label.
 */
package ru.obmeto.mocklocations.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.DistanceUnits;

public class SpeedViewFragment extends Fragment implements View.OnClickListener {

    private TextView speedLabel;
    private DistanceUnits speedUnits;
    private SpeedViewFragment.OnSpeedLabelClickListener listener;

    // Hook label click to parent activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SpeedViewFragment.OnSpeedLabelClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.speed_view_fragment, container, false);
        speedUnits = new DistanceUnits(inflater.getContext());
        speedLabel = v.findViewById(R.id.speed_view_label);
        speedLabel.setOnClickListener(this);
        return v;
    }

    /**
     * One metre per second is 3.6 km/h, so 10 m/s gives 36.0.
     */
    private double toKmh(double speed) {
        return speed * 3.6;
    }

    public void updateSpeedLabel(double speedMS) {
        // Infinite or NaN input shows the no_speed string instead of a formatted number.
        if (Double.isInfinite(speedMS) || Double.isNaN(speedMS)) {
            speedLabel.setText(String.format(requireContext().getString(R.string.no_speed)));
        } else {
            double speedKMH = toKmh(speedMS);
            // For example, 2.5 m/s enters toDisplaySpeed as 9.0 km/h. The result is printed with
            // one decimal in the default locale, so some locales show a comma.
            speedLabel.setText(String.format("%.1f", speedUnits.toDisplaySpeed(speedKMH)) + " " +
                    speedUnits.getSpeedLabel());
        }
    }

    @Override
    public void onClick(View view) {
        listener.onSpeedLabelClicked();
    }

    public interface OnSpeedLabelClickListener {
        void onSpeedLabelClicked();
    }

}
