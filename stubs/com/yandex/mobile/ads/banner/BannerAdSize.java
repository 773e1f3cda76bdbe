// Stand-in for Yandex Mobile Ads (com.yandex.android:mobileads), because the library is not served by the registries: loads no ad.
package com.yandex.mobile.ads.banner;

import android.content.Context;

/** A banner size in dp. The sticky height is a plain fixed value; no ad comes to fill it. */
public final class BannerAdSize {
    private static final int STICKY_HEIGHT = 50;
    private final int width;
    private final int height;

    private BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static BannerAdSize sticky(Context context, int width) {
        return new BannerAdSize(width, STICKY_HEIGHT);
    }

    public static BannerAdSize stickySize(Context context, int width) {
        return sticky(context, width);
    }

    public static BannerAdSize inlineSize(Context context, int width, int maxHeight) {
        return new BannerAdSize(width, maxHeight);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
