// Stand-in for play-services-ads' com.google.android.gms.ads.FullScreenContentCallback: the ad
// service cannot be reached here. Hears a full-screen ad being shown and dismissed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
