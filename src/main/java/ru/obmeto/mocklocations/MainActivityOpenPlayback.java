/*
 * Keeps the MainActivity passed in, and every invoke calls MainActivity.runPlayback with it,
 * handing back that call's result unchanged as an Object.
 */
package ru.obmeto.mocklocations;

import kotlin.jvm.functions.Function0;

/**
 * Function0 adapter that lets MainActivity.runPlayback be passed as a callback.
 */
public final class MainActivityOpenPlayback implements Function0 {
    public final MainActivity activity;

    public MainActivityOpenPlayback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        return MainActivity.runPlayback(this.activity);
    }
}
