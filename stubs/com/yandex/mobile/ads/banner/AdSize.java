// Stand-in for Yandex Mobile Ads (com.yandex.android:mobileads), because the library is not served by the registries: loads no ad.
package com.yandex.mobile.ads.banner;

public final class AdSize {
    public static final AdSize BANNER_320x50 = new AdSize();

    private AdSize() {
    }
}
