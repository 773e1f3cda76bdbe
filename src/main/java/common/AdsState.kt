package common

/** adsEnabled: ads are shown now; showAds: the menu offers the ad-free video (not in the full version). */
data class AdsState(val adsEnabled: Boolean, val showAds: Boolean)
