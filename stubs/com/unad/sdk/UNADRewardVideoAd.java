/*
 * Stand-in for the UNAD ad SDK's reward video ad: a full-screen placeholder whose viewer earns the
 * reward when closing it, which the listener hears before onADClosed.
 */
package com.unad.sdk;

import android.app.Activity;

public class UNADRewardVideoAd extends UNADFullScreenVideoAd {
    public interface UNADRewardVideoAdListener extends UNADAdListener {
        void onReward();
    }

    public UNADRewardVideoAd(Activity activity, String posId, UNADRewardVideoAdListener listener) {
        super(activity, posId, listener);
    }

    @Override
    void close() {
        ((UNADRewardVideoAdListener) listener).onReward();
        super.close();
    }
}
