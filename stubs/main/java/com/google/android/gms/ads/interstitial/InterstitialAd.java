// Stand-in for play-services-ads' com.google.android.gms.ads.interstitial.InterstitialAd: the ad
// service cannot be reached here. load answers the callback on the main looper with an ad. An ad
// shows once, as the real one does: showing it again shows nothing. The app sets no full-screen
// callback on interstitials, so there is nobody to tell; timesShown counts the ads really shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    private static int timesShown;
    private boolean shown;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void show(Activity activity) {
        if (!shown) {
            shown = true;
            timesShown++;
        }
    }

    /** How many ads have been shown in this process. */
    public static int timesShown() {
        return timesShown;
    }
}
