package ru.obmeto.mocklocations;

import kotlin.jvm.functions.Function0;

/**
 * Function0 adapter that lets MainActivity.runManualControl be passed as a callback.
 */
public final class MainActivityInvokerOne implements Function0 {
    public final MainActivity activity;

    public MainActivityInvokerOne(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        return MainActivity.runManualControl(this.activity);
    }
}
