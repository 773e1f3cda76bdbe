/*
 * Keeps the PlaybackActivity it is built with; each invoke calls the static manualControlAction on
 * that activity and returns its result as an Object, so one instance serves repeated calls.
 */
package ru.obmeto.mocklocations;

import kotlin.jvm.functions.Function0;

/**
 * Function0 adapter that lets PlaybackActivity.manualControlAction be passed as a callback.
 */
public final class PlaybackOpenManualControl implements Function0 {
    public final PlaybackActivity activity;

    public PlaybackOpenManualControl(PlaybackActivity playbackActivity) {
        this.activity = playbackActivity;
    }

    @Override
    public final Object invoke() {
        return PlaybackActivity.manualControlAction(this.activity);
    }
}
