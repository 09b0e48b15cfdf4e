// Stand-in for play-services-ads' com.google.android.gms.ads.AdRequest: the ad service cannot be
// reached here. A request with no targeting, as the app builds it.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
