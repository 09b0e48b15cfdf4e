// Stand-in for play-services-ads' com.google.android.gms.ads.MobileAds: the ad service cannot be
// reached here. There is no ad SDK to start, so initialize has nothing to do.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
