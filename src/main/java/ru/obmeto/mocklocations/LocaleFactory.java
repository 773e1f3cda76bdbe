/*
 * Supplies a no-argument Kotlin function, which MyApplication passes to AdsManager.init through
 * the shared instance. Each invoke builds a new provider: YandexAdProvider when the default
 * locale's language is ru, and AdMobProvider for any other language.
 */
package ru.obmeto.mocklocations;

import java.util.Locale;

import ads.AdMobProvider;
import ads.AdProvider;
import ads.YandexAdProvider;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Chooses the ad provider by the device language.
final class LocaleFactory extends Lambda<AdProvider> implements Function0<AdProvider> {

    public static final LocaleFactory instance;

    LocaleFactory() {
        // Arity 0 matches Function0.
        super(0);
    }

    @Override
    public final AdProvider invoke() {
        AdProvider provider;

        if (Intrinsics.areEqual(Locale.getDefault().getLanguage(), "ru")) {
            provider = new YandexAdProvider();
        } else {
            provider = new AdMobProvider();
        }

        return provider;
    }

    static {
        instance = new LocaleFactory();
    }
}
