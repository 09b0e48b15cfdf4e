// Stand-in for play-services-ads' com.google.android.gms.ads.LoadAdError: the ad service cannot be
// reached here. The app's load callbacks name it; the stand-in ads always load, so none is made.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    private LoadAdError() {
    }
}
