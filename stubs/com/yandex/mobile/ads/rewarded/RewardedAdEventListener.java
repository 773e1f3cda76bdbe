// Stand-in for Yandex Mobile Ads (com.yandex.android:mobileads), because the library is not served by the registries: loads no ad.
// The app's callers are written for two SDK generations (load events on the ad, or on a loader); every
// method that one generation's callers leave out has an empty body here.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface RewardedAdEventListener {
    default void onAdLoaded() {
    }

    default void onAdFailedToLoad(AdRequestError error) {
    }

    void onAdShown();

    default void onAdFailedToShow(AdError error) {
    }

    void onAdDismissed();

    void onAdClicked();

    default void onLeftApplication() {
    }

    default void onReturnedToApplication() {
    }

    void onRewarded(Reward reward);

    default void onImpression(ImpressionData impressionData) {
    }

    default void onAdImpression(ImpressionData impressionData) {
    }
}
