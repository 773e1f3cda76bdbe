/*
 * Implements AdProvider on the Google Mobile Ads SDK and keeps at most one banner view, one ready
 * interstitial and one rewarded ad in fields. Ad unit ids start at built-in defaults, and the
 * setters replace them. Each request reads the getter when it is made, so a setter must run before
 * the matching load or show call. Interstitials are preloaded: loadInterstitial stores a ready ad,
 * and showInterstitial uses it, then clears the field and starts the next load once the ad is
 * dismissed or fails to show. Rewarded ads are loaded on demand behind a LoadingDialog and shown
 * as soon as they arrive, while banners are rebuilt on each showBanner.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import kotlin.Unit;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import ru.obmeto.mocklocations.core2016.Logger;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public final class AdMobProvider implements AdProvider {

    /**
     * Banner created by the most recent showBanner, null until then; pause, resume and hideBanner
     * act on it and do nothing while it is null.
     */
    private AdView bannerView;
    /**
     * Set when a rewarded load succeeds and cleared on load failure or dismissal; showRewarded
     * starts a fresh load on every call instead of reading this field first.
     */
    private RewardedAd rewardedAd;
    /**
     * Reset to false whenever an interstitial load finishes, whether it succeeded or failed.
     */
    private boolean interstitialLoading;
    /**
     * Ready interstitial from the last successful load; null means none is ready.
     */
    private InterstitialAd interstitialAd;
    /**
     * Default ids, used until setBannerId, setInterstitialId or setRewardedId replaces them.
     */
    private String bannerAdUnitId = "ca-app-pub-3940256099942544/6300978111";
    private String interstitialAdUnitId = "ca-app-pub-3940256099942544/1033173712";
    private String rewardedAdUnitId = "ca-app-pub-3940256099942544/5224354917";

    @Override
    public void setInterstitialId(String adUnitId) {
        // A null id is rejected here with an exception, so the field never holds null.
        Intrinsics.checkNotNullParameter(adUnitId, "<set-?>");
        // Only later loads use the new id; an interstitial already loaded keeps the unit it was
        // loaded from.
        this.interstitialAdUnitId = adUnitId;
    }

    @Override
    public void setRewardedId(String adUnitId) {
        Intrinsics.checkNotNullParameter(adUnitId, "<set-?>");
        this.rewardedAdUnitId = adUnitId;
    }

    @Override
    public void pause() {
        AdView adView = this.bannerView;
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void showInterstitial(final Activity act, final Function0<Unit> doWhenShowAds, final Function0<Unit> doAfterAds, final Function0<Unit> doWhenErrorAds) {
        Intrinsics.checkNotNullParameter(act, "act");
        Intrinsics.checkNotNullParameter(doWhenShowAds, "doWhenShowAds");
        Intrinsics.checkNotNullParameter(doAfterAds, "doAfterAds");
        Intrinsics.checkNotNullParameter(doWhenErrorAds, "doWhenErrorAds");
        if (this.interstitialAd != null) {
            InterstitialAd ad = this.interstitialAd;
            if (ad != null) {
                // The callback is attached right before show, so it captures this call's act and
                // callbacks; a later show replaces it with its own.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("MyLog", "Ad was dismissed.");
                        // Clearing the field first means a showInterstitial made while the next ad
                        // is loading falls through to doAfterAds instead of reusing the spent ad.
                        AdMobProvider.this.interstitialAd = null;
                        // Preloads the next interstitial with the same activity, so a later call
                        // can find one ready.
                        AdMobProvider.this.loadInterstitial(act);
                        // doAfterAds runs once the reload has been requested, not once it has
                        // completed.
                        doAfterAds.invoke();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Intrinsics.checkNotNullParameter(adError, "adError");
                        // The ad that failed to show is dropped and the next one requested, as on
                        // dismissal.
                        super.onAdFailedToShowFullScreenContent(adError);
                        AdMobProvider.this.interstitialAd = null;
                        AdMobProvider.this.loadInterstitial(act);
                        doWhenErrorAds.invoke();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("MyLog", "Ad showed fullscreen content.");
                        // Runs when the ad appears; doAfterAds follows later, only when the user
                        // closes it.
                        doWhenShowAds.invoke();
                    }
                });
            }
            if (ad != null) {
                // Showing is asynchronous, and the outcome arrives through the callbacks above, so
                // nothing else happens here.
                ad.show(act);
                return;
            }
            return;
        }
        // No ad is ready (none loaded yet, or the last load failed), so the caller carries on as
        // if an ad had just been closed.
        doAfterAds.invoke();
    }

    @Override
    public void setBannerId(String adUnitId) {
        Intrinsics.checkNotNullParameter(adUnitId, "<set-?>");
        this.bannerAdUnitId = adUnitId;
    }

    @Override
    public void resume() {
        AdView adView = this.bannerView;
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void showRewarded(final Activity act, final Function0<Unit> onRewarded, Function0<Unit> onProviderHaveNotAds, final Function0<Unit> onErrorLoadAds) {
        Intrinsics.checkNotNullParameter(act, "act");
        Intrinsics.checkNotNullParameter(onRewarded, "onRewarded");
        Intrinsics.checkNotNullParameter(onProviderHaveNotAds, "onProviderHaveNotAds");
        Intrinsics.checkNotNullParameter(onErrorLoadAds, "onErrorLoadAds");
        // A new dialog is shown for each call while the rewarded ad loads; both load outcomes
        // dismiss it before any caller callback runs.
        final LoadingDialog loadingDialog = new LoadingDialog(act);
        loadingDialog.show();
        AdRequest adRequest = new AdRequest.Builder().build();
        Intrinsics.checkNotNullExpressionValue(adRequest, "Builder().build()");
        // Each call issues its own load with the current rewarded id, so two quick calls create
        // two dialogs and two loads.
        RewardedAd.load(act, getRewardedAdUnitId(), adRequest, new RewardedAdLoadCallback() {

            // Bridges the SDK's earned-reward listener to onRewarded; the RewardItem's type and
            // amount are not passed on, so every reward looks the same to the caller.
            private void onRewardedEarned(Function0<Unit> callback, RewardItem rewardItem) {
                Intrinsics.checkNotNullParameter(callback, "$onRewarded");
                Intrinsics.checkNotNullParameter(rewardItem, "it");
                callback.invoke();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Intrinsics.checkNotNullParameter(adError, "adError");
                Log.d("MyLog", adError.getMessage());
                AdMobProvider.this.rewardedAd = null;
                // The dialog is dismissed before the error callback runs, so whatever the caller
                // shows next is not covered by it.
                loadingDialog.dismiss();
                onErrorLoadAds.invoke();
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                Intrinsics.checkNotNullParameter(ad, "rewardedAd");
                // Dismissed before show, so the progress dialog is already gone when the
                // full-screen ad opens.
                loadingDialog.dismiss();
                Log.d("MyLog", "Ad was loaded.");
                AdMobProvider.this.rewardedAd = ad;
                if (AdMobProvider.this.rewardedAd != null) {
                    RewardedAd loadedAd = AdMobProvider.this.rewardedAd;
                    if (loadedAd != null) {
                        // The callback goes on the ad just loaded, the one shown here.
                        loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("MyLog", "Ad was dismissed.");
                                // Clearing on dismissal leaves no spent ad in the field.
                                AdMobProvider.this.rewardedAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("MyLog", "Ad was shown.");
                            }
                        });
                        // onRewarded runs only when the SDK reports that a reward was earned,
                        // which is separate from dismissal; closing the ad by itself does not call
                        // it.
                        loadedAd.show(act, rewardItem -> onRewardedEarned(onRewarded, rewardItem));
                        return;
                    }
                    return;
                }
                Log.d("MyLog", "The rewarded ad wasn't ready yet.");
            }
        });
    }

    @Override
    public void hideBanner() {
        ViewGroup viewGroup = this.bannerView;
        if (viewGroup != null) {
            // GONE removes the banner from layout without destroying it, so pause and resume still
            // reach it and a later showBanner destroys and replaces it.
            viewGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void init(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        // Application.getProcessName needs API 28 (P); on older versions the SDK is initialized in
        // whatever process calls init.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Logger.log(Intrinsics.stringPlus("process ", Application.getProcessName()));
            // Ads are initialized only in the main process
            if (Intrinsics.areEqual(Application.getProcessName(), application.getPackageName())) {
                MobileAds.initialize(application);
                Logger.log(Intrinsics.stringPlus("init ads in process ", Application.getProcessName()));
                return;
            }
            // In any other process of the app the SDK is left uninitialized.
            return;
        }
        MobileAds.initialize(application);
    }

    @Override
    public void showBanner(LinearLayout container) {
        Intrinsics.checkNotNullParameter(container, "container");
        // Clears everything the container held, including a banner placed there by an earlier
        // call.
        container.removeAllViews();
        // The previous banner is destroyed, not only detached, so its ad content is released.
        AdView oldView = this.bannerView;
        if (oldView != null) {
            oldView.destroy();
        }
        // Size and unit id are set before loadAd, which the SDK requires, so the load request
        // comes last.
        AdView adView = new AdView(container.getContext());
        this.bannerView = adView;
        adView.setAdSize(AdSize.BANNER);
        AdView adView2 = this.bannerView;
        if (adView2 != null) {
            adView2.setAdUnitId(getBannerAdUnitId());
        }
        container.addView(this.bannerView);
        AdRequest adRequest = new AdRequest.Builder().build();
        Intrinsics.checkNotNullExpressionValue(adRequest, "Builder().build()");
        AdView adView3 = this.bannerView;
        if (adView3 != null) {
            adView3.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    Logger.log("Banner onAdClosed");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Intrinsics.checkNotNullParameter(adError, "adError");
                    Logger.log(Intrinsics.stringPlus("Banner onAdFailedToLoad ", adError.getMessage()));
                }

                @Override
                public void onAdImpression() {
                    Logger.log("Banner onAdImpression");
                    ViewGroup bannerView = AdMobProvider.this.bannerView;
                    // Visibility is logged as its integer code, or null when no banner is held.
                    Logger.log(Intrinsics.stringPlus("ad view visibility = ", bannerView == null ? null : Integer.valueOf(bannerView.getVisibility())));
                }

                @Override
                public void onAdClicked() {
                    Logger.log("Banner onAdClicked");
                }

                @Override
                public void onAdLoaded() {
                    Logger.log("Banner onAdLoaded");
                }

                @Override
                public void onAdOpened() {
                    Logger.log("Banner onAdOpened");
                }
            });
        }
        AdView adView4 = this.bannerView;
        if (adView4 != null) {
            // The listener was attached above, before loading starts, so the load result reaches
            // it.
            adView4.loadAd(adRequest);
        }
    }

    @Override
    public void loadInterstitial(final Activity act) {
        Intrinsics.checkNotNullParameter(act, "act");
        AdRequest adRequest = new AdRequest.Builder().build();
        Intrinsics.checkNotNullExpressionValue(adRequest, "Builder().build()");
        // The result arrives asynchronously; until onAdLoaded runs, interstitialAd keeps its
        // previous value, so a show in the meantime uses an older ready ad or falls through to
        // doAfterAds.
        InterstitialAd.load(act, getInterstitialAdUnitId(), adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Intrinsics.checkNotNullParameter(adError, "adError");
                Log.d("MyLog", adError.getMessage());
                // With no ad left, the next showInterstitial goes straight to doAfterAds; no retry
                // is scheduled here.
                AdMobProvider.this.interstitialAd = null;
                AdMobProvider.this.interstitialLoading = false;
                adError.getDomain();
                adError.getCode();
                adError.getMessage();
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                Intrinsics.checkNotNullParameter(ad, "interstitialAd");
                Log.d("MyLog", "Ad was loaded.");
                // Replaces any ad already held, so only the result of the most recent successful
                // load is kept.
                AdMobProvider.this.interstitialAd = ad;
                AdMobProvider.this.interstitialLoading = false;
            }
        });
    }

    public String getBannerAdUnitId() {
        return this.bannerAdUnitId;
    }

    public String getInterstitialAdUnitId() {
        return this.interstitialAdUnitId;
    }

    public String getRewardedAdUnitId() {
        return this.rewardedAdUnitId;
    }
}
