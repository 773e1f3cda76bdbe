/*
 * Keeps the ManualControlActivity it is built with; each invoke calls the static
 * callOpenPlaybackScreen on that activity and returns its result as an Object, so one instance
 * serves repeated calls.
 */
package ru.obmeto.mocklocations;

import kotlin.jvm.functions.Function0;

/**
 * Function0 adapter that lets ManualControlActivity.callOpenPlaybackScreen be passed as a callback.
 */
public final class ManualControlOpenPlayback implements Function0 {
    public final ManualControlActivity activity;

    public ManualControlOpenPlayback(ManualControlActivity manualControlActivity) {
        this.activity = manualControlActivity;
    }

    @Override
    public final Object invoke() {
        return ManualControlActivity.callOpenPlaybackScreen(this.activity);
    }
}
