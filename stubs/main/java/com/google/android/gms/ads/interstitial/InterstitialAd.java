// Stand-in for play-services-ads' com.google.android.gms.ads.interstitial.InterstitialAd: the ad
// service cannot be reached here. load answers the callback on the main looper with an ad; the app
// sets no full-screen callback on interstitials, so showing one has nobody to tell.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void show(Activity activity) {
    }
}
