/*
 * Keeps the PlaybackActivity it is built with; each invoke calls the static
 * PlaybackActivity.mainAction on it and returns that result as an Object, so it can be called
 * repeatedly.
 */
package ru.obmeto.mocklocations;

import kotlin.jvm.functions.Function0;

/**
 * Function0 adapter that lets PlaybackActivity.mainAction be passed as a callback.
 */
public final class PlaybackOpenMain implements Function0 {
    public final PlaybackActivity activity;

    public PlaybackOpenMain(PlaybackActivity playbackActivity) {
        this.activity = playbackActivity;
    }

    @Override
    public final Object invoke() {
        return PlaybackActivity.mainAction(this.activity);
    }
}
