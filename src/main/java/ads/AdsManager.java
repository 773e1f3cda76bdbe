package ads;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import f9.Unit;

import p9.Function0;

import q9.DefaultConstructorMarker;
import q9.Intrinsics;

/**
 * Front for the single AdProvider chosen in init. Every other method forwards to it, so init must
 * run before any of them.
 */
public final class AdsManager {

    public static final Companion Companion = new Companion(null);
    private SharedPreferences prefs;
    private AdProvider provider;

    /**
     * Like every forwarding method below, this depends on init having assigned provider.
     */
    public final void hideBanner() {
        AdProvider adProvider = provider;
        // This branch is only reached before init, because provider is assigned nowhere else.
        if (adProvider == null) {
            Intrinsics.p("provider");
            adProvider = null;
        }
        adProvider.hideBanner();
    }

    /**
     * providerChooser is invoked once per call. Its result replaces any earlier provider and is
     * initialized before the preferences file is opened.
     */
    public final void init(Application application, Function0<? extends AdProvider> providerChooser) {
        Intrinsics.f(application, "application");
        Intrinsics.f(providerChooser, "providerChooser");
        AdProvider chosenProvider = providerChooser.invoke();
        provider = chosenProvider;
        if (chosenProvider == null) {
            Intrinsics.p("provider");
            chosenProvider = null;
        }
        chosenProvider.init(application);
        // The same private file is opened on each init call.
        SharedPreferences it = application.getSharedPreferences("ads_pref_file", 0);
        Intrinsics.e(it, "application.getSharedPre\u2026LE, Context.MODE_PRIVATE)");
        prefs = it;
    }

    public final void loadInterstitial(Activity act) {
        Intrinsics.f(act, "activity");
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.p("provider");
            adProvider = null;
        }
        adProvider.loadInterstitial(act);
    }

    public final void resume() {
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.p("provider");
            adProvider = null;
        }
        adProvider.resume();
    }

    public final void pause() {
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.p("provider");
            adProvider = null;
        }
        adProvider.pause();
    }

    /**
     * All six ids must be non-null, but only the three matching the provider's class are applied.
     * For any other AdProvider implementation the call changes nothing.
     */
    public final void setAdUnitIds(String googleBannerId, String googleInterstitialId, String googleRewardedId, String yandexBannerId, String yandexInterstitialId, String yandexRewardedId) {
        Intrinsics.f(googleBannerId, "googleBannerId");
        Intrinsics.f(googleInterstitialId, "googleInterstitialId");
        Intrinsics.f(googleRewardedId, "googleRewardedId");
        Intrinsics.f(yandexBannerId, "yandexBannerId");
        Intrinsics.f(yandexInterstitialId, "yandexInterstitialId");
        Intrinsics.f(yandexRewardedId, "yandexRewardedId");
        // adProvider stays null until the last step of a branch fills it from provider.
        AdProvider current = provider;
        AdProvider adProvider = null;
        if (current == null) {
            Intrinsics.p("provider");
            current = null;
        }
        // Each id is set on provider read afresh from the field, in the order banner,
        // interstitial, rewarded.
        if (current instanceof AdMobProvider) {
            AdProvider adProvider2 = provider;
            if (adProvider2 == null) {
                Intrinsics.p("provider");
                adProvider2 = null;
            }
            adProvider2.setBannerId(googleBannerId);
            AdProvider adProvider3 = provider;
            if (adProvider3 == null) {
                Intrinsics.p("provider");
                adProvider3 = null;
            }
            adProvider3.setInterstitialId(googleInterstitialId);
            AdProvider adProvider4 = provider;
            if (adProvider4 == null) {
                Intrinsics.p("provider");
            } else {
                adProvider = adProvider4;
            }
            adProvider.setRewardedId(googleRewardedId);
        } else if (current instanceof YandexAdProvider) {
            AdProvider adProvider5 = provider;
            if (adProvider5 == null) {
                Intrinsics.p("provider");
                adProvider5 = null;
            }
            adProvider5.setBannerId(yandexBannerId);
            AdProvider adProvider6 = provider;
            if (adProvider6 == null) {
                Intrinsics.p("provider");
                adProvider6 = null;
            }
            adProvider6.setInterstitialId(yandexInterstitialId);
            AdProvider adProvider7 = provider;
            if (adProvider7 == null) {
                Intrinsics.p("provider");
            } else {
                adProvider = adProvider7;
            }
            adProvider.setRewardedId(yandexRewardedId);
        }
    }

    public final void showBanner(LinearLayout container) {
        Intrinsics.f(container, "container");
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.p("provider");
            adProvider = null;
        }
        adProvider.showBanner(container);
    }

    /**
     * The provider decides when each callback runs. AdMobProvider runs doAfterAds at once when it
     * has no interstitial cached.
     */
    public final void showInterstitial(Activity activity, Function0<Unit> doWhenShowAds, Function0<Unit> doAfterAds, Function0<Unit> doWhenErrorAds) {
        Intrinsics.f(activity, "activity");
        Intrinsics.f(doWhenShowAds, "doWhenShowAds");
        Intrinsics.f(doAfterAds, "doAfterAds");
        Intrinsics.f(doWhenErrorAds, "doWhenErrorAds");
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.p("provider");
            adProvider = null;
        }
        adProvider.showInterstitial(activity, doWhenShowAds, doAfterAds, doWhenErrorAds);
    }

    /**
     * AdMobProvider starts a fresh load on each call and shows the ad from the load callback. It
     * never calls onProviderHaveNotAds.
     */
    public final void showRewarded(Activity activity, Function0<Unit> onRewarded, Function0<Unit> onProviderHaveNotAds, Function0<Unit> onErrorLoadAds) {
        Intrinsics.f(activity, "activity");
        Intrinsics.f(onRewarded, "onRewarded");
        Intrinsics.f(onProviderHaveNotAds, "onProviderHaveNotAds");
        Intrinsics.f(onErrorLoadAds, "onErrorLoadAds");
        AdProvider adProvider = provider;
        if (adProvider == null) {
            Intrinsics.p("provider");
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
