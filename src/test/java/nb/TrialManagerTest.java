/*
 * Checks TrialManager across two instances on one Robolectric activity under the "ru" resource
 * qualifier. A fresh start is inside the trial and opens nothing. After the end time is set one
 * second in the past, a new instance reads it, reports the trial over and starts
 * ExtendTrialActivity.
 */
package nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.obmeto.mocklocations.ui.ExtendTrialActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class TrialManagerTest {
    @Test
    public void firstStartIsWithinTheTrialAndAStartAfterItEndsIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        TrialManager firstStart = new TrialManager(activity);
        assertTrue(firstStart.isTrialActive());
        firstStart.showExtendTrialIfNeeded();
        // getNextStartedActivity returns null when no activity was started, and it consumes the
        // intent it returns.
        assertNull(shadowOf(activity).getNextStartedActivity());

        firstStart.setEndTrialTime(System.currentTimeMillis() - 1000);
        // A new instance sees the end time set through the first one, so the value is kept outside
        // the object.
        TrialManager later = new TrialManager(activity);
        assertFalse(later.isTrialActive());
        later.showExtendTrialIfNeeded();
        assertEquals(ExtendTrialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
