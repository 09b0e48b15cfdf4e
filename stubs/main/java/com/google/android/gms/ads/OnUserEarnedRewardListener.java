// Stand-in for play-services-ads' com.google.android.gms.ads.OnUserEarnedRewardListener: the ad
// service cannot be reached here. Hears the reward of a rewarded ad.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {

    void onUserEarnedReward(RewardItem rewardItem);
}
