// Stand-in for Yandex Mobile Ads (com.yandex.android:mobileads), because the library is not served by the registries: loads no ad.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    /** Reports the load as failed, as the SDK does with no ad server. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(
                    new AdRequestError(2, "Network error: the Yandex Mobile Ads stand-in has no ad server"));
        });
    }
}
