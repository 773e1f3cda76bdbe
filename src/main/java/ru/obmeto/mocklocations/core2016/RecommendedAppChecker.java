/*
 * Answers two questions about the experimental mode: whether the OS version supports it, and
 * whether its screen should open by itself now. shouldOpenExperementalMode reads the mode from
 * Files and a one-time flag from SettingsStore, and sets that flag only when it answers yes.
 */
package ru.obmeto.mocklocations.core2016;

import android.app.Activity;
import android.os.Build;

import ru.obmeto.mocklocations.Files;

/**
 * Decides whether the experimental mode is offered (Android 6 and later) and whether its screen
 * opens by itself: once, while the mode is off.
 */
public class RecommendedAppChecker {

    private final Files files;
    private final SettingsStore settings;

    public RecommendedAppChecker(Activity activity) {
        files = new Files(activity);
        settings = new SettingsStore(activity);
    }

    public static boolean isExperementalModeAvailable() {
        // VERSION_CODES.M is API level 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** True the first time it is asked while the mode is available and off. */
    public boolean shouldOpenExperementalMode() {
        // Older Android, the mode already on, or the flag already set each give false without
        // touching the flag.
        if (!isExperementalModeAvailable() || files.isExperementalMode()
                || settings.getBoolean("experemental_mode_recommended", false)) {
            return false;
        }
        // The flag is saved before true is returned, so the next call answers false. Example: a
        // call while the mode is on returns false and stores nothing, so after the mode is
        // switched off the screen can still open once.
        settings.putBoolean("experemental_mode_recommended", true);
        return true;
    }
}
