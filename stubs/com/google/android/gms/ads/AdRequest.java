// Stand-in for Google Mobile Ads (play-services-ads), because the library is not served by the registries: loads no ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
