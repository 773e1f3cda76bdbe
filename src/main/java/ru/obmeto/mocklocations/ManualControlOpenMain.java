/*
 * Keeps the ManualControlActivity it is built with; every invoke calls the static
 * callOpenMainScreen on it and returns the result as an Object, so one instance can fire many
 * times.
 */
package ru.obmeto.mocklocations;

import kotlin.jvm.functions.Function0;

/**
 * Function0 adapter that lets ManualControlActivity.callOpenMainScreen be passed as a callback.
 */
public final class ManualControlOpenMain implements Function0 {
    public final ManualControlActivity activity;

    public ManualControlOpenMain(ManualControlActivity manualControlActivity) {
        this.activity = manualControlActivity;
    }

    @Override
    public final Object invoke() {
        return ManualControlActivity.callOpenMainScreen(this.activity);
    }
}
