/*
 * Holds the MainActivity given at construction; each invoke runs MainActivity.runManualControl on
 * that same activity and returns whatever it returns, as an Object.
 */
package ru.obmeto.mocklocations;

import kotlin.jvm.functions.Function0;

/**
 * Function0 adapter that lets MainActivity.runManualControl be passed as a callback.
 */
public final class MainActivityOpenManualControl implements Function0 {
    public final MainActivity activity;

    public MainActivityOpenManualControl(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        return MainActivity.runManualControl(this.activity);
    }
}
