/*
 * Holds a text label inside a layout that starts hidden. showLabelText sets the text and reveals
 * the layout, and hideInfoLabel hides it while keeping the last text. These methods use fields set
 * in onCreateView, so they work only after the view exists.
 */
package ru.obmeto.mocklocations.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.obmeto.mocklocations.R;

public class InfoLabelFragment extends Fragment {

    View infoLayout;
    private TextView label;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.info_label_fragment, container, false);
        label = rootView.findViewById(R.id.infoLabel);
        infoLayout = rootView.findViewById(R.id.infoLabelLayout);
        infoLayout.setVisibility(View.GONE);
        return rootView;
    }

    public void hideInfoLabel() {
        infoLayout.setVisibility(View.GONE);
    }

    public void showInfoLabel() {
        infoLayout.setVisibility(View.VISIBLE);
    }

    public void showLabelText(String text) {
        label.setText(text);
        showInfoLabel();
    }

}
