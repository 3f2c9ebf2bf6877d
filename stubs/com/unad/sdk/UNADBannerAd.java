/*
 * Stand-in for the UNAD ad SDK's banner ad: a placeholder shown in the app's container.
 */
package com.unad.sdk;

import android.app.Activity;

public class UNADBannerAd extends PlaceholderAd {
    public UNADBannerAd(Activity activity, String posId, UNADAdListener listener) {
        super(activity, posId, listener);
    }
}
