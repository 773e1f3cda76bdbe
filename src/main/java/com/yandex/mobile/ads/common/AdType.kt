/*
 * Declares six ad formats as a fixed set of constants.
 */
package com.yandex.mobile.ads.common

enum class AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE,
    APP_OPEN_AD,
    RETAIL_MEDIA,
}
