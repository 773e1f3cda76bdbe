/*
 * Runs the extend-trial screen under Robolectric and checks its first message, then taps the
 * rewarded-ad button; since no ad can load, the screen must show the unable-to-load toast and
 * leave the trial's end time unchanged.
 */
package ru.obmeto.mocklocations.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.obmeto.mocklocations.R;

@RunWith(RobolectricTestRunner.class)
public class ExtendTrialActivityTest {
    @Test
    public void watchingAnAdReportsThatNoAdCouldBeLoaded() {
        ExtendTrialActivity activity = Robolectric.buildActivity(ExtendTrialActivity.class).setup().get();
        TextView message = activity.findViewById(R.id.extend_trial_message_text_view21);
        assertEquals(activity.getString(R.string.extend_trial_first_messge), message.getText().toString());
        long trialEnd = activity.getTrialMonitor().getEndTrialTime();

        activity.findViewById(R.id.show_rewrded_adds_button).performClick();
        // Callbacks posted to the main looper, such as the report of a failed ad load, run only
        // once the looper is idled here.
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.unable_toLoad_ads), ShadowToast.getTextOfLatestToast());
        assertEquals(trialEnd, activity.getTrialMonitor().getEndTrialTime());
    }
}
