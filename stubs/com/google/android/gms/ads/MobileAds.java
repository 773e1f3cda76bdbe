// Stand-in for Google Mobile Ads (play-services-ads), because the library is not served by the registries: loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context) {
        // Only logs, where the SDK initializes itself.
        Log.d("MobileAds", "stand-in: the Google Mobile Ads SDK is not here, no ad will load");
    }
}
