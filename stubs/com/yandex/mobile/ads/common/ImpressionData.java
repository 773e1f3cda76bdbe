// Stand-in for Yandex Mobile Ads (com.yandex.android:mobileads), because the library is not served by the registries: loads no ad.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
    String getRawData();
}
