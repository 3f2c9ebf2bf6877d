/*
 * The banner platform view: loads a banner ad for the posId in its creation arguments and shows it.
 */
package com.talnenia.flutter_unad_ads.page;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.talnenia.flutter_unad_ads.PluginDelegate;
import com.unad.sdk.UNADBannerAd;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

public class BannerAdView extends BaseAdPage implements PlatformView {
    private final FrameLayout container;
    private UNADBannerAd bannerAd;

    /**
     * The container must exist before showAd, since showAd reads posId from ARGS through the
     * MethodCall and loads the ad, and onADReceive then shows the banner in this container.
     */
    BannerAdView(Activity activity, Object args) {
        container = new FrameLayout(activity);
        showAd(activity, new MethodCall(PluginDelegate.KEY_BANNER_VIEW, args));
    }

    @Override
    public void loadAd(MethodCall call) {
        bannerAd = new UNADBannerAd(activity, posId, this);
        bannerAd.loadAD();
    }

    @Override
    public void onADReceive() {
        super.onADReceive();
        // The banner goes into the container that getView hands to Flutter, so it appears once it
        // has loaded.
        bannerAd.show(container);
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        // Takes the banner out of the view tree when Flutter drops the platform view.
        container.removeAllViews();
    }
}
