/*
 * Shows a splash ad over the app: the ad fills the screen above the logo, if the app names one
 * (a mipmap resource), until the ad closes or fails. In AdSplashActivity, the activity ends with it.
 */
package com.talnenia.flutter_unad_ads.page;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unad.sdk.UNADSplashAd;
import com.unad.sdk.dto.UnadError;

import io.flutter.plugin.common.MethodCall;

/**
 * Extends BaseAdPage, so showAd stores the activity and posId before loadAd runs, and each ad
 * callback sends its event through the base method first.
 */
public class AdSplashPage extends BaseAdPage {
    private String logo;
    /** Seconds that the splash stays. */
    private double timeout = 5;
    private UNADSplashAd splashAd;
    private LinearLayout splashView;
    private FrameLayout adContainer;

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setTimeout(double timeout) {
        this.timeout = timeout;
    }

    @Override
    public void loadAd(MethodCall call) {
        splashView = new LinearLayout(activity);
        splashView.setOrientation(LinearLayout.VERTICAL);
        adContainer = new FrameLayout(activity);
        // Height 0 with weight 1 lets the ad container take all the height the logo leaves, or the
        // whole screen when no logo is added.
        splashView.addView(adContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // A null or empty logo, or a name with no mipmap resource in the app's package, yields 0
        // and so no logo view.
        int logoId = TextUtils.isEmpty(logo) ? 0
                : activity.getResources().getIdentifier(logo, "mipmap", activity.getPackageName());
        if (logoId != 0) {
            ImageView logoView = new ImageView(activity);
            logoView.setImageResource(logoId);
            splashView.addView(logoView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        activity.addContentView(splashView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The timeout is passed in milliseconds with the fraction cut off, so 5 seconds gives 5000
        // and 2.5 gives 2500.
        splashAd = new UNADSplashAd(activity, posId, this, (int) (timeout * 1000));
        splashAd.loadAD();
    }

    @Override
    public void onADReceive() {
        super.onADReceive();
        splashAd.show(adContainer);
    }

    @Override
    public void onADClosed() {
        super.onADClosed();
        finish();
    }

    @Override
    public void onADError(UnadError error) {
        super.onADError(error);
        finish();
    }

    /**
     * Removes the layout added in loadAd from the screen; only an AdSplashActivity is finished, so
     * a splash shown over another activity leaves that activity running.
     */
    private void finish() {
        ((ViewGroup) splashView.getParent()).removeView(splashView);
        if (activity instanceof AdSplashActivity) {
            activity.finish();
        }
    }
}
