// Stand-in for play-services-ads' com.google.android.gms.ads.rewarded.RewardItem: the ad service
// cannot be reached here. The reward handed to OnUserEarnedRewardListener; the app reads nothing
// from it (the server credits the reward).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
