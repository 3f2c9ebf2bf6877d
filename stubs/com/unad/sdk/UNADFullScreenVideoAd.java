/*
 * Stand-in for the UNAD ad SDK's full-screen video ad: a placeholder over the whole activity, in
 * place of the video, until it is closed.
 */
package com.unad.sdk;

import android.app.Activity;
import android.view.ViewGroup;

public class UNADFullScreenVideoAd extends PlaceholderAd {
    public UNADFullScreenVideoAd(Activity activity, String posId, UNADAdListener listener) {
        super(activity, posId, listener);
    }

    public void show() {
        show((ViewGroup) activity.findViewById(android.R.id.content));
    }
}
