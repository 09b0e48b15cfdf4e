// Stand-in for play-services-ads' com.google.android.gms.ads.rewarded.RewardedAdLoadCallback: the
// ad service cannot be reached here. Hears the outcome of RewardedAd.load.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
