/*
 * Shows the playback control bar and forwards each button press to the host activity, which must
 * implement OnButtonClickListener. Start and pause share one place, as do speed and import: the
 * show... methods hide one of each pair and reveal the other, and onClick swaps start and pause
 * itself. The other public methods let the host change visibility, clickability and the stop
 * button's background. They all use view fields set in onCreateView, so they work only after it
 * has run.
 */
package ru.obmeto.mocklocations.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import ru.obmeto.mocklocations.R;

public class ButtonsFragment extends Fragment implements View.OnClickListener {

    private LinearLayout compassLayout;
    private Button startButton;
    private Button pauseButton;
    private Button speedButton;
    private Button stopButton;
    private Button searchButton;
    private Button importButton;
    private OnButtonClickListener listener;

    /**
     * Casting the host here makes a wrong host fail on attach with a clear ClassCastException,
     * rather than on the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnButtonClickListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonClickListerner");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buttons_fragment, container, false);
        startButton = view.findViewById(R.id.btstart_mc);
        pauseButton = view.findViewById(R.id.btpause_mc);
        stopButton = view.findViewById(R.id.btstop_mc);
        searchButton = view.findViewById(R.id.btsearch_mc);
        speedButton = view.findViewById(R.id.btspeed_mc);
        importButton = view.findViewById(R.id.btimport_mc);
        compassLayout = view.findViewById(R.id.compas_layout_mc);
        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        return view;
    }

    /**
     * Only clickability changes; the button stays visible.
     */
    public void disablePauseButton() {
        pauseButton.setClickable(false);
    }

    public void enablePauseButton() {
        pauseButton.setClickable(true);
    }

    public void hideCompass() {
        // Returns early when the layout is already gone, so repeated calls change nothing.
        if (compassLayout.getVisibility() == View.GONE) return;
        compassLayout.setVisibility(View.GONE);
    }

    public void showSpeedButtonOnly() {
        showSpeedButton();
    }

    /**
     * After a stop, this brings back the import button in place of speed and gives the stop button
     * the bt_destory_select background.
     */
    public void resetControlsAfterStop() {
        showImportButton();
        selectDestroyButton();
    }

    public void showCompass() {
        if (compassLayout.getVisibility() == View.VISIBLE) return;
        compassLayout.setVisibility(View.VISIBLE);
    }

    public void showImportButton() {
        speedButton.setVisibility(View.GONE);
        importButton.setVisibility(View.VISIBLE);
    }

    public void showPauseButton() {
        startButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    public void showSpeedButton() {
        importButton.setVisibility(View.GONE);
        speedButton.setVisibility(View.VISIBLE);
    }

    public void showStartButton() {
        pauseButton.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
    }

    /**
     * selectStopButton and selectDestroyButton both restyle the same stop button, each with a
     * different drawable.
     */
    public void selectStopButton() {
        stopButton.setBackgroundResource(R.drawable.bt_stop_select);
    }

    public void selectDestroyButton() {
        stopButton.setBackgroundResource(R.drawable.bt_destory_select);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btimport_mc:
                listener.importRoute();
                break;
            case R.id.btpause_mc:
                // Here the button swaps to start before the listener runs, while the start case
                // calls the listener first and then swaps to pause.
                showStartButton();
                listener.pausePlayback();
                break;
            case R.id.btsearch_mc:
                listener.openSearch();
                break;
            case R.id.btspeed_mc:
                listener.openSpeedSettings();
                break;
            case R.id.btstart_mc:
                listener.startPlayback();
                showPauseButton();
                break;
            // Stop changes no buttons here; restyling is left to the public methods.
            case R.id.btstop_mc:
                listener.stopPlayback();
                break;
        }
    }

    /**
     * Implemented by the host activity, with one method for each button handled in onClick.
     */
    public interface OnButtonClickListener {
        void importRoute();

        void pausePlayback();

        void openSpeedSettings();

        void openSearch();

        void startPlayback();

        void stopPlayback();
    }
}
