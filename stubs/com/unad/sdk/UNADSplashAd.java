/*
 * Stand-in for the UNAD ad SDK's splash ad: a placeholder shown in the app's container that closes
 * itself when its time is up, or earlier from its Close control.
 */
package com.unad.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class UNADSplashAd extends PlaceholderAd {
    private final int timeoutMs;

    public UNADSplashAd(Activity activity, String posId, UNADAdListener listener, int timeoutMs) {
        super(activity, posId, listener);
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void show(ViewGroup container) {
        super.show(container);
        new Handler(Looper.getMainLooper()).postDelayed(this::close, timeoutMs);
    }
}
