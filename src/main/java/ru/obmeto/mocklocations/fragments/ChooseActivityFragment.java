/*
 * Shows three buttons for switching between the map, manual control and playback screens, and
 * passes each press to the host activity through ChooseActivityListener. When the view is built,
 * the button for the screen already shown gets a pressed background and is made unclickable. That
 * screen is found by comparing the host's local class name with each screen's simple class name.
 * The host is stored in onAttach, which runs before onCreateView, so the highlight can read it.
 */
package ru.obmeto.mocklocations.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import ru.obmeto.mocklocations.MainActivity;
import ru.obmeto.mocklocations.ManualControlActivity;
import ru.obmeto.mocklocations.PlaybackActivity;
import ru.obmeto.mocklocations.R;

public class ChooseActivityFragment extends Fragment implements View.OnClickListener {

    private Button playbackButton;
    private Button mapButton;
    private Button manualControlButton ;

    private ChooseActivityListener listener;

    private Activity activity;

    /**
     * Matches only when getLocalClassName equals the simple name exactly, so any other host class
     * leaves every button plain and clickable.
     */
    private void highlightCurrentActivity() {
        String currentClassName = activity.getLocalClassName();
        if (currentClassName.equals(MainActivity.class.getSimpleName())) {
            styleSelectedButton(mapButton, R.drawable.bt_map_pressed);
        }

        if (currentClassName.equals(ManualControlActivity.class.getSimpleName())) {
            styleSelectedButton(manualControlButton, R.drawable.bt_joystik_pressed);
        }

        if (currentClassName.equals(PlaybackActivity.class.getSimpleName())) {
            styleSelectedButton(playbackButton, R.drawable.bt_playback_pressed);
        }

    }

    /**
     * Turning clicks off keeps the current screen from being reopened from its own button.
     */
    private void styleSelectedButton(Button button, int drawableId) {
        button.setClickable(false);
        button.setBackgroundResource(drawableId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes a host that lacks the interface fail at attach time with
        // ClassCastException.
        try {
            listener = (ChooseActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_activity, container, false);
        mapButton = view.findViewById(R.id.fca_bt_start_main_activity_mc);
        manualControlButton = view.findViewById(R.id.fca_bt_start_manualcontrol_activity_mc);
        playbackButton = view.findViewById(R.id.fca_bt_start_playback_activity_mc);
        mapButton.setOnClickListener(this);
        manualControlButton.setOnClickListener(this);
        playbackButton.setOnClickListener(this);
        // Must come after the setOnClickListener calls, because setting a listener makes a view
        // clickable again and would undo the setClickable(false) in styleSelectedButton.
        highlightCurrentActivity();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fca_bt_start_main_activity_mc:
                listener.openMainActivity();
                break;
            case R.id.fca_bt_start_manualcontrol_activity_mc:
                listener.openManualControlActivity();
                break;
            case R.id.fca_bt_start_playback_activity_mc:
                listener.openPlaybackActivity();
                break;
        }

    }

    /**
     * The host screen's listener, one for every screen that offers the choice: each host answers
     * the calls of its own version (this fragment's buttons, RouteWinActivity's drawer and dialogs,
     * BottomNavigationFragment's tabs); the rest do nothing.
     */
    public interface ChooseActivityListener {
        /**
         * The empty defaults let this fragment's hosts override just openMainActivity,
         * openManualControlActivity and openPlaybackActivity, the three calls that onClick makes.
         */
        default void openMainActivity() {}

        default void openManualControlActivity() {}

        default void openPlaybackActivity() {}

        default void onPlaybackSelected() {}

        default void onManualSelected() {}

        default void onStartDialogSelected() {}

        default void onNoAdsInfoSelected() {}

        default void onModeClick() {}

        default void onExecuteClick() {}

        default void onSettingsClick() {}

        default void onModesClick() {}
    }

}
