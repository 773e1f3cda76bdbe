/*
 * Front for the app's ad code. init asks a caller-supplied function for an AdProvider, initializes
 * it and opens a private preferences file, and every other method forwards to that provider. Each
 * forwarding method checks the provider field first and throws Kotlin's uninitialized-property
 * exception if init has not run, so init must come before any other call. setAdUnitIds decides
 * which of its two id sets to apply from the provider's concrete class.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AdsManager {

    public static final Companion Companion = new Companion(null);
    /**
     * Opened by init in private mode.
     */
    private SharedPreferences prefs;
    /**
     * Set by init; null before init runs, and a later init replaces it.
     */
    private AdProvider provider;

    public final void hideBanner() {
        AdProvider adProvider = provider;
        if (adProvider == null) {
            // throwUninitializedPropertyAccessException always throws, so the null assignment
            // after it is never reached and the call below never sees null.
            Intrinsics.throwUninitializedPropertyAccessException("provider");
            adProvider = null;
        }
        adProvider.hideBanner();
    }

    public final void init(Application application, Function0<? extends AdProvider> providerChooser) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(providerChooser, "providerChooser");
        // The result is stored before the null check, so a chooser that returns null leaves the
        // field null and init throws.
        AdProvider chosenProvider = providerChooser.invoke();
        provider = chosenProvider;
        if (chosenProvider == null) {
            Intrinsics.throwUninitializedPropertyAccessException("provider");
            chosenProvider = null;
        }
        // The provider is initialized before preferences are opened; if it throws, prefs stays
        // unset.
        chosenProvider.init(application);
        // MODE_PRIVATE makes the file readable only by this app.
        SharedPreferences preferences = application.getSharedPreferences("ads_pref_file", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(preferences, "application.getSharedPre\u2026LE, Context.MODE_PRIVATE)");
        prefs = preferences;
    }

    public final void loadInterstitial(Activity act) {
        Intrinsics.checkNotNullParameter(act, "activity");
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.throwUninitializedPropertyAccessException("provider");
            adProvider = null;
        }
        adProvider.loadInterstitial(act);
    }

    public final void resume() {
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.throwUninitializedPropertyAccessException("provider");
            adProvider = null;
        }
        adProvider.resume();
    }

    public final void pause() {
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.throwUninitializedPropertyAccessException("provider");
            adProvider = null;
        }
        adProvider.pause();
    }

    /**
     * Takes ids for both supported networks but applies only the set that matches the current
     * provider; the other three are checked for null and then ignored.
     */
    public final void setAdUnitIds(String googleBannerId, String googleInterstitialId, String googleRewardedId, String yandexBannerId, String yandexInterstitialId, String yandexRewardedId) {
        Intrinsics.checkNotNullParameter(googleBannerId, "googleBannerId");
        Intrinsics.checkNotNullParameter(googleInterstitialId, "googleInterstitialId");
        Intrinsics.checkNotNullParameter(googleRewardedId, "googleRewardedId");
        Intrinsics.checkNotNullParameter(yandexBannerId, "yandexBannerId");
        Intrinsics.checkNotNullParameter(yandexInterstitialId, "yandexInterstitialId");
        Intrinsics.checkNotNullParameter(yandexRewardedId, "yandexRewardedId");
        AdProvider current = provider;
        AdProvider adProvider = null;
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("provider");
            current = null;
        }
        // An AdMobProvider gets the google ids, in the order banner, interstitial, rewarded.
        if (current instanceof AdMobProvider) {
            AdProvider adProvider2 = provider;
            if (adProvider2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("provider");
                adProvider2 = null;
            }
            adProvider2.setBannerId(googleBannerId);
            AdProvider adProvider3 = provider;
            if (adProvider3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("provider");
                adProvider3 = null;
            }
            adProvider3.setInterstitialId(googleInterstitialId);
            AdProvider adProvider4 = provider;
            if (adProvider4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("provider");
            } else {
                adProvider = adProvider4;
            }
            // adProvider starts null and is assigned only in the else branch; the throw in the
            // other branch keeps this call from ever running with null.
            adProvider.setRewardedId(googleRewardedId);
        } else if (current instanceof YandexAdProvider) {
            AdProvider adProvider5 = provider;
            if (adProvider5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("provider");
                adProvider5 = null;
            }
            adProvider5.setBannerId(yandexBannerId);
            AdProvider adProvider6 = provider;
            if (adProvider6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("provider");
                adProvider6 = null;
            }
            adProvider6.setInterstitialId(yandexInterstitialId);
            AdProvider adProvider7 = provider;
            if (adProvider7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("provider");
            } else {
                adProvider = adProvider7;
            }
            adProvider.setRewardedId(yandexRewardedId);
        }
    }

    public final void showBanner(LinearLayout container) {
        Intrinsics.checkNotNullParameter(container, "container");
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.throwUninitializedPropertyAccessException("provider");
            adProvider = null;
        }
        adProvider.showBanner(container);
    }

    public final void showInterstitial(Activity activity, Function0<Unit> doWhenShowAds, Function0<Unit> doAfterAds, Function0<Unit> doWhenErrorAds) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(doWhenShowAds, "doWhenShowAds");
        Intrinsics.checkNotNullParameter(doAfterAds, "doAfterAds");
        Intrinsics.checkNotNullParameter(doWhenErrorAds, "doWhenErrorAds");
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.throwUninitializedPropertyAccessException("provider");
            adProvider = null;
        }
        // The callbacks are passed on unchanged, so when they run depends entirely on the
        // provider.
        adProvider.showInterstitial(activity, doWhenShowAds, doAfterAds, doWhenErrorAds);
    }

    public final void showRewarded(Activity activity, Function0<Unit> onRewarded, Function0<Unit> onProviderHaveNotAds, Function0<Unit> onErrorLoadAds) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onRewarded, "onRewarded");
        Intrinsics.checkNotNullParameter(onProviderHaveNotAds, "onProviderHaveNotAds");
        Intrinsics.checkNotNullParameter(onErrorLoadAds, "onErrorLoadAds");
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.throwUninitializedPropertyAccessException("provider");
            adProvider = null;
        }
        adProvider.showRewarded(activity, onRewarded, onProviderHaveNotAds, onErrorLoadAds);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
