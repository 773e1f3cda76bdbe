// Stand-in for Google Mobile Ads (play-services-ads), because the library is not served by the registries: loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** An empty banner view: loadAd reports the load as failed to the listener, as the SDK does offline. */
public class AdView extends FrameLayout {
    private AdListener listener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Always fails one looper pass later, even with no size or unit id set, where the SDK
        // throws.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(
                    new LoadAdError(2, "Network error: the Google Mobile Ads stand-in has no ad server", "com.google.android.gms.ads"));
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    /** After destroy the view reports no more load events. */
    public void destroy() {
        listener = null;
    }
}
