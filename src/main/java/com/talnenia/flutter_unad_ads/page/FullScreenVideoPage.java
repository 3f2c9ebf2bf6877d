/*
 * Loads a full-screen video ad and shows it over the activity as soon as it is loaded.
 */
package com.talnenia.flutter_unad_ads.page;

import com.unad.sdk.UNADFullScreenVideoAd;

import io.flutter.plugin.common.MethodCall;

public class FullScreenVideoPage extends BaseAdPage {
    private UNADFullScreenVideoAd videoAd;

    @Override
    public void loadAd(MethodCall call) {
        videoAd = createAd();
        videoAd.loadAD();
    }

    protected UNADFullScreenVideoAd createAd() {
        return new UNADFullScreenVideoAd(activity, posId, this);
    }

    @Override
    public void onADReceive() {
        super.onADReceive();
        videoAd.show();
    }
}
