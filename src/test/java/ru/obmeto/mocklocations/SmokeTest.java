/*
 * Checks only that Robolectric boots the application under test and that its package name is the
 * expected one.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appStarts() {
        assertEquals("ru.obmeto.mocklocations", RuntimeEnvironment.getApplication().getPackageName());
    }
}
