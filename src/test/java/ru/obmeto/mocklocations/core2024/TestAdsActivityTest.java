/*
 * Presses TestAdsActivity's banner and interstitial buttons with no ad network reachable. Each
 * request must end in its failure message under the MockLocations tag, and the banner view is
 * still added to its container. log() joins every message logged so far, so the second check also
 * sees the first one's output.
 */
package ru.obmeto.mocklocations.core2024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.stream.Collectors;

import ru.obmeto.mocklocations.R;

@RunWith(RobolectricTestRunner.class)
public class TestAdsActivityTest {
    private static String log() {
        return ShadowLog.getLogsForTag("MockLocations").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void eachButtonReportsThatNoAdLoaded() {
        TestAdsActivity activity = Robolectric.buildActivity(TestAdsActivity.class).setup().get();

        activity.findViewById(R.id.testAdsButtonBanner).performClick();
        // Delivers the load failure posted to the main looper before the log is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.bannerContainer)).getChildCount());
        // The joined log is the assertion message, so a failure shows what was logged instead.
        assertTrue(log(), log().contains("Banner failed to load"));

        activity.findViewById(R.id.testAdsButtonInterstitial).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(log(), log().contains("Interstitial failed to load"));
    }
}
