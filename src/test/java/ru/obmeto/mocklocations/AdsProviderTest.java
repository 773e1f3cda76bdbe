/*
 * Runs the app's AdsManager in Robolectric, where ad loads fail, and checks which SDK's banner
 * view it creates for each locale. It also checks that each show call ends through exactly one
 * callback. Every callback appends a word to a StringBuilder, so the final text shows which
 * callbacks ran and how often. Idling the main looper lets the SDKs deliver their load results
 * before the checks.
 */
package ru.obmeto.mocklocations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import ads.AdsManager;
import kotlin.Unit;

/** The app's ads go through the network LocaleFactory picks; offline, an ad request ends in its failure callback. */
@RunWith(RobolectricTestRunner.class)
public class AdsProviderTest {

    private static String showBannerAndRewarded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ads manager comes from the application object, so every activity shares one
        // instance.
        AdsManager ads = ((MyApplication) activity.getApplication()).getBootstrapper();
        LinearLayout container = new LinearLayout(activity);
        ads.showBanner(container);
        StringBuilder outcome = new StringBuilder();
        // Kotlin function types need an explicit Unit return when written as Java lambdas.
        ads.showRewarded(activity,
                () -> { outcome.append("rewarded"); return Unit.INSTANCE; },
                () -> { outcome.append("no ads"); return Unit.INSTANCE; },
                () -> { outcome.append("load error"); return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly "load error": neither the reward nor the no-ads path ran, and the failure came
        // once.
        assertEquals("load error", outcome.toString());
        // The banner is the container's first child; its class shows which SDK served it.
        return container.getChildAt(0).getClass().getName();
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianLocaleShowsYandexAds() {
        assertEquals(BannerAdView.class.getName(), showBannerAndRewarded());
    }

    @Test
    @Config(qualifiers = "en")
    public void otherLocalesShowAdMobAds() {
        assertEquals(AdView.class.getName(), showBannerAndRewarded());
    }

    @Test
    @Config(qualifiers = "ru")
    public void anInterstitialAskedForWhileStillLoadingEndsTheCallOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsManager ads = ((MyApplication) activity.getApplication()).getBootstrapper();
        StringBuilder outcome = new StringBuilder();
        ads.loadInterstitial(activity);
        // The interstitial is asked for before loadInterstitial can finish.
        ads.showInterstitial(activity,
                () -> { outcome.append("shown "); return Unit.INSTANCE; },
                () -> { outcome.append("after "); return Unit.INSTANCE; },
                () -> { outcome.append("error "); return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        // Only the after-callback runs, once; neither shown nor error fires.
        assertEquals("after ", outcome.toString());
    }

    @Test
    @Config(qualifiers = "en")
    public void aBannerShownAgainDestroysThePreviousOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsManager ads = ((MyApplication) activity.getApplication()).getBootstrapper();
        LinearLayout container = new LinearLayout(activity);
        ads.showBanner(container);
        ads.showBanner(container);
        shadowOf(Looper.getMainLooper()).idle();
        // A destroyed banner reports nothing more, so only the newest load's failure is logged.
        assertEquals(1, ShadowLog.getLogsForTag("MockLocations").stream()
                .filter(log -> log.msg.startsWith("Banner onAdFailedToLoad")).count());
    }
}
