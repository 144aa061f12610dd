// Stand-in for Google Mobile Ads: the reward of a rewarded ad, not the real SDK.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {

    int getAmount();

    String getType();
}
