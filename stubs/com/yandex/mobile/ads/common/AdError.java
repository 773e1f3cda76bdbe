// Stand-in for Yandex Mobile Ads (com.yandex.android:mobileads), because the library is not served by the registries: loads no ad.
package com.yandex.mobile.ads.common;

public final class AdError {
    private final String description;

    public AdError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
