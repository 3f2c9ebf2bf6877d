/*
 * Loads a reward video ad and shows it like a full-screen one; the reward reaches Flutter as
 * onAdReward.
 */
package com.talnenia.flutter_unad_ads.page;

import com.unad.sdk.UNADFullScreenVideoAd;
import com.unad.sdk.UNADRewardVideoAd;

public class RewardVideoPage extends FullScreenVideoPage implements UNADRewardVideoAd.UNADRewardVideoAdListener {
    @Override
    protected UNADFullScreenVideoAd createAd() {
        return new UNADRewardVideoAd(activity, posId, this);
    }

    @Override
    public void onReward() {
        sendEvent("onAdReward");
    }
}
