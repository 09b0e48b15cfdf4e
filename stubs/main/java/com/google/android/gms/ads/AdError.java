// Stand-in for play-services-ads' com.google.android.gms.ads.AdError: the ad service cannot be
// reached here. The app's full-screen callbacks name it; the stand-in ads always show, so none is
// made.
package com.google.android.gms.ads;

public class AdError {

    AdError() {
    }
}
