/*
 * Lets the user pick the speed unit with a spinner. The spinner is filled from
 * R.array.speed_format_values and set to the current choice from DistanceUnits, and each selection
 * is passed back to DistanceUnits. Position 0 means kilometers and any other position means miles,
 * so the array must keep kilometers first.
 */
package ru.obmeto.mocklocations.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.DistanceUnits;

public class KmOrMFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private DistanceUnits speedUnits;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.km_or_m_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created from the view's context before the spinner listener is attached, so
        // onItemSelected never sees a null speedUnits.
        speedUnits = new DistanceUnits(view.getContext());
        Spinner spinner = requireView().findViewById(R.id.kmh_mph_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(view.getContext(),
                R.array.speed_format_values, R.layout.kmh_mph_spinner_item);
        adapter.setDropDownViewResource(R.layout.kmh_mph_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(speedUnits.isKilometers() ? 0 : 1);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (position == 0) {
            speedUnits.setKilometers();
        } else {
            speedUnits.setMiles();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
