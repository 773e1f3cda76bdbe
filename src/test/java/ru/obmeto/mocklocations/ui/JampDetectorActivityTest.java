/*
 * Checks the jump detector under Robolectric. The start button must launch the observer service, a
 * broadcast jump must be appended to the screen's text, and the stop button must stop that
 * service.
 */
package ru.obmeto.mocklocations.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.JampObserver;

@RunWith(RobolectricTestRunner.class)
public class JampDetectorActivityTest {
    @Test
    public void startShowsJumpsAndStopEndsTheObserver() {
        JampDetectorActivity activity = Robolectric.buildActivity(JampDetectorActivity.class).setup().get();
        ShadowApplication app = shadowOf(activity.getApplication());
        TextView text = activity.findViewById(R.id.tvJampDetector);

        activity.findViewById(R.id.btStartDetector).performClick();
        // Robolectric only records started services, so the intent is taken here and the service
        // is built from it by hand.
        Intent started = app.getNextStartedService();
        assertEquals(JampObserver.class.getName(), started.getComponent().getClassName());
        assertEquals("Start", text.getText().toString());
        // the service that the click starts: it connects its location client and disconnects on stop
        ServiceController<JampObserver> service = Robolectric.buildService(JampObserver.class, started).create().startCommand(0, 1);

        // the observer's broadcast of a jump: its time and the gap before it
        activity.sendBroadcast(new Intent("jamp").putExtra("baseJumpTime", 12500000000L).putExtra("beforeJumpTime", 2.5e9));
        // Delivers the broadcast to the screen's receiver on the main looper.
        ShadowLooper.idleMainLooper();
        // The long prints as digits and the double as 2.5E9, because Double.toString switches to
        // exponent form from 10^7 upward.
        assertEquals("Start12500000000 2.5E9", text.getText().toString());

        activity.findViewById(R.id.btStopDetector).performClick();
        assertEquals(JampObserver.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // Destroys the hand-built service, since the stop click only records the stop.
        service.destroy();
    }
}
