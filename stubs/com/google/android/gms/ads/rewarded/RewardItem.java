// Stand-in for Google Mobile Ads (play-services-ads), because the library is not served by the registries: loads no ad.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
