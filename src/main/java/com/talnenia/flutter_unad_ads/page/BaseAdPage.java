/*
 * What every ad page shares: it keeps the Activity and the posId of the call that shows the ad,
 * leaves the loading to loadAd, and sends the ad's callbacks to Flutter as events through
 * AdEventHandler.
 */
package com.talnenia.flutter_unad_ads.page;

import android.app.Activity;

import com.talnenia.flutter_unad_ads.PluginDelegate;
import com.talnenia.flutter_unad_ads.event.AdEvent;
import com.talnenia.flutter_unad_ads.event.AdEventHandler;
import com.unad.sdk.UNADAdListener;
import com.unad.sdk.dto.UnadError;

import io.flutter.plugin.common.MethodCall;

public abstract class BaseAdPage implements UNADAdListener {
    protected Activity activity;
    protected String posId;

    public void showAd(Activity activity, MethodCall call) {
        this.activity = activity;
        this.posId = call.argument(PluginDelegate.KEY_POSID);
        loadAd(call);
    }

    public abstract void loadAd(MethodCall call);

    public void sendEvent(String action) {
        sendEvent(new AdEvent(posId, action));
    }

    public void sendEvent(AdEvent event) {
        AdEventHandler.getInstance().sendEvent(event);
    }

    public void sendErrorEvent(int code, String message) {
        sendEvent(new AdEvent(posId, code, message));
    }

    @Override
    public void onADReceive() {
        sendEvent("onAdLoaded");
    }

    @Override
    public void onADPresent() {
        sendEvent("onAdPresent");
    }

    @Override
    public void onADClicked() {
        sendEvent("onAdClicked");
    }

    @Override
    public void onADClosed() {
        sendEvent("onAdClosed");
    }

    @Override
    public void onADError(UnadError error) {
        sendErrorEvent(0, error.getMessage());
    }
}
