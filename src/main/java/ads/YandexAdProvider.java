/*
 * Implements AdProvider on the Yandex Mobile Ads SDK, keeping one banner view, one interstitial
 * and one rewarded ad at a time in fields that each new request overwrites. Ad unit ids start as
 * demo values, and each load reads the current id, so a setter affects only later loads.
 * Interstitials are loaded ahead by loadInterstitial and shown by showInterstitial, which starts
 * the next load when the shown ad is dismissed. Rewarded ads are loaded on demand by showRewarded,
 * which leaves showing the ad and the callbacks to a RewardedListener.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAd;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.obmeto.mocklocations.core2016.Logger;

public final class YandexAdProvider implements AdProvider {

    /**
     * One listener instance is shared by every banner view that showBanner creates. It only writes
     * debug logs.
     */
    private final BannerListener bannerListener = new BannerListener();
    private BannerAdView bannerView;
    private InterstitialAd interstitialAd;
    /**
     * Replaced on each showRewarded call. getRewardedAd returns this latest one, or null before
     * the first call.
     */
    private RewardedAd rewardedAd;
    private String bannerUnitId;
    private String interstitialUnitId;
    private String rewardedUnitId;

    public YandexAdProvider() {
        // Demo ad unit ids, replaced through the setters.
        this.bannerUnitId = "R-M-DEMO-320x50";
        this.interstitialUnitId = "R-M-DEMO-interstitial";
        this.rewardedUnitId = "R-M-DEMO-rewarded-client-side-rtb";
    }

    public String getBannerUnitId() {
        return bannerUnitId;
    }

    public String getInterstitialUnitId() {
        return interstitialUnitId;
    }

    public String getRewardedUnitId() {
        return rewardedUnitId;
    }

    @Override
    public void setBannerId(String bannerUnitId) {
        this.bannerUnitId = bannerUnitId;
    }

    @Override
    public void setInterstitialId(String interstitialUnitId) {
        this.interstitialUnitId = interstitialUnitId;
    }

    @Override
    public void setRewardedId(String rewardedUnitId) {
        this.rewardedUnitId = rewardedUnitId;
    }

    @Override
    public void init(Application application) {
        // The completion callback only writes a debug log, and nothing else in this class waits
        // for it.
        MobileAds.initialize(application, () -> onSdkInitialized());
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    /**
     * Each call builds a new banner view, replaces the old one both in the field and in the
     * container, and starts its load.
     */
    @Override
    public void showBanner(LinearLayout container) {
        // Create a 320x50 banner.
        bannerView = new BannerAdView(container.getContext());
        bannerView.setAdUnitId(getBannerUnitId());
        if (bannerView!=null)  bannerView.setAdSize(AdSize.BANNER_320x50);
        {
            AdRequest adRequest = new  AdRequest.Builder().build();
            if (bannerView!=null) bannerView.setBannerAdEventListener(bannerListener);
            if (bannerView!=null) bannerView.loadAd(adRequest);
        }

        // Clearing the container first leaves only the new banner in it, so repeated calls don't
        // stack views.
        container.removeAllViews();
        container.addView(bannerView);
    }


    /**
     * Only hides the current view, which stays in its container. A later showBanner puts a new,
     * visible view in its place instead of showing this one again.
     */
    @Override
    public void hideBanner() {

        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces any earlier interstitial, loaded or not, with a new one bound to act.
     * showInterstitial later checks whether this object is loaded.
     */
    @Override
    public void loadInterstitial(Activity act) {
        interstitialAd = new InterstitialAd(act);
        interstitialAd.setAdUnitId(getInterstitialUnitId());
        AdRequest adRequest = new AdRequest.Builder().build();
        if (null != interstitialAd) interstitialAd.loadAd(adRequest) ;
    }

    @Override
    public void showInterstitial(Activity act, Function0<Unit>  doWhenShowAds, Function0<Unit>  doAfterAds, Function0<Unit>  doWhenErrorAds) {

        // If no ad is ready, doAfterAds runs at once so the caller can continue. No listener is
        // attached then, so a pending load stays for the next call instead of showing later.
        if ((null != interstitialAd) && interstitialAd.isLoaded()) {
            if (null != interstitialAd) interstitialAd.show();
        } else {
            doAfterAds.invoke();
            return;
        }

        // This listener is attached on every call that shows an ad, so its callbacks use the
        // functions passed to this call.
        if (null != interstitialAd) interstitialAd.setInterstitialAdEventListener(new InterstitialAdEventListener() {

            @Override
            public void onAdLoaded() {
                Logger.log("yandex interstitial ads loaded");
                if (null != interstitialAd) interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                Logger.log("yandex interstitial ads faled to load: " + adRequestError);
                doWhenErrorAds.invoke();
            }

            @Override
            public void onAdShown() {
                // Fires when the ad appears. doAfterAds follows later, when the ad is dismissed.
                doWhenShowAds.invoke();
            }

            @Override
            public void onAdDismissed () {
                // Starts loading the next interstitial before doAfterAds runs. The field then
                // holds a fresh ad that a later showInterstitial call can find loaded.
                loadInterstitial(act);
                if (doAfterAds != null) doAfterAds.invoke();

            }

            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
            }

            @Override
            public void onLeftApplication() {
                // Called when user is about to leave application as a result of clicking on the ad.
            }

            @Override
            public void onReturnedToApplication() {
                // Called when user returned to application after click.
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
                // Called when an impression is recorded for an ad.
            }
        });
    }



    private static void onSdkInitialized() {
        Log.d("MyLog", "SDK Yandex initialized");
    }

    /**
     * Each call creates a new rewarded ad and a new loading dialog. The ad is shown from
     * RewardedListener.onAdLoaded, not here, and the dialog stays up until the listener gets a
     * load result.
     */
    @Override
    public void showRewarded(Activity act, Function0<Unit> onRewarded, Function0<Unit> onProviderHaveNotAds, Function0<Unit> onErrorLoadAds) {
        // Create the rewarded ad
        rewardedAd = new RewardedAd(act);
        rewardedAd.setAdUnitId(getRewardedUnitId());

        // Initialize AdRequest
        AdRequest adRequest = new AdRequest.Builder().build();

        LoadingDialog loadingDialog = new LoadingDialog(act);

        // Shown before loadAd starts, so it covers the whole wait for the result.
        loadingDialog.show();

        // Set listener for the rewarded ad
        rewardedAd.setRewardedAdEventListener(new RewardedListener(loadingDialog, this, rewardedAd, onProviderHaveNotAds, onErrorLoadAds, onRewarded));

        // Load an ad
        rewardedAd.loadAd(adRequest);
    }

    /**
     * Both static accessors return whatever the provider's field holds right now, which is null
     * before the first load or show call.
     */
    public static RewardedAd getRewardedAd(YandexAdProvider provider) {
        return provider.rewardedAd;
    }

    public static InterstitialAd getInterstitialAd(YandexAdProvider provider) {
        return provider.interstitialAd;
    }

    /**
     * Logs each banner event under the MyLog tag. A failed load is only logged: there is no retry,
     * and the view stays in place.
     */
    private final class BannerListener implements BannerAdEventListener {

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            Log.d("MyLog", "onAdFailedToLoad");
            Log.d("MyLog", adRequestError.toString());
        }

        @Override
        public void onAdLoaded() {
            Log.d("MyLog", "onAdLoaded");
        }

        @Override
        public void onAdClicked() {
            Log.d("MyLog", "onAdClicked");
        }

        @Override
        public void onLeftApplication() {
            Log.d("MyLog", "onLeftApplication");
        }

        @Override
        public void onReturnedToApplication() {
            Log.d("MyLog", "onReturnedToApplication");
        }

        @Override
        public void onImpression(ImpressionData impressionData) {
            Log.d("MyLog", "onImpression");
        }
    }







}
