/*
 * Contract for an ad network backend that AdsManager delegates to: setters configure ad unit ids,
 * init prepares the SDK, and the show methods report outcomes through Kotlin Function0 callbacks
 * instead of return values.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public interface AdProvider {
    void setInterstitialId(String adUnitId);

    void setRewardedId(String adUnitId);

    void pause();

    void showInterstitial(Activity activity, Function0<Unit> doWhenShowAds, Function0<Unit> doAfterAds, Function0<Unit> doWhenErrorAds);

    void setBannerId(String adUnitId);

    void resume();

    void showRewarded(Activity activity, Function0<Unit> onRewarded, Function0<Unit> onProviderHaveNotAds, Function0<Unit> onErrorLoadAds);

    void hideBanner();

    void init(Application application);

    void showBanner(LinearLayout linearLayout);

    void loadInterstitial(Activity act);
}
