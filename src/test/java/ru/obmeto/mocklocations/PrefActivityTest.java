package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

    @Test
    public void outOfRangeValuesAreCorrectedAndReadBackThroughFiles() {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Files files = new Files(activity);

        // below the minimum: the text is replaced, and ServFL's interval follows
        prefs.edit().putString("TimeSleep", "0.001").commit();
        assertEquals("0.01", prefs.getString("TimeSleep", null));
        assertEquals(0.01, files.getUpdateInterval(), 1e-9);
        assertEquals(activity.getString(R.string.minimum_value_01), ShadowToast.getTextOfLatestToast());

        // above the limit: the limit is stored, as for the other limits
        prefs.edit().putString("InaccuracyOfPositioning", "500").commit();
        assertEquals(100f, files.getPositionInaccuracy(), 1e-6);
        assertEquals(activity.getString(R.string.instability_should_be), ShadowToast.getTextOfLatestToast());
    }
}
