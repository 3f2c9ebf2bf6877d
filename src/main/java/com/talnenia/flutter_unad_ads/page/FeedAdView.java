/*
 * The feed platform view: shows the loaded feed ad whose id is in its creation arguments, and
 * takes it away when the CloseFeedAd notice names that id.
 */
package com.talnenia.flutter_unad_ads.page;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnenia.flutter_unad_ads.PluginDelegate;
import com.talnenia.flutter_unad_ads.load.FeedAdManager;
import com.talnenia.flutter_unad_ads.utils.EventUtil;
import com.unad.sdk.UNADFeedAdView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

public class FeedAdView implements PlatformView, EventUtil.Listener {
    public static final String KEY_AD_ID = "adId";
    private static final String CLOSE_FEED_AD = "CloseFeedAd";

    private final FrameLayout container;
    /**
     * Null when the creation arguments hold no adId; getAd then returns null and the container
     * stays empty.
     */
    private final Integer adId;

    FeedAdView(Context context, Object args) {
        container = new FrameLayout(context);
        adId = new MethodCall(PluginDelegate.KEY_FEED_VIEW, args).argument(KEY_AD_ID);
        UNADFeedAdView adView = FeedAdManager.getInstance().getAd(adId);
        if (adView != null) {
            // A view can have only one parent, so the ad is taken out of an earlier container,
            // such as another view created with the same id, before it is added here.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.addView(adView);
        }
        // Registered so that a CloseFeedAd notice reaches this view; dispose undoes it.
        EventUtil.register(CLOSE_FEED_AD, this);
    }

    @Override
    public void onEvent(String value) {
        // The ids are compared as text, so adId 7 matches the value "7".
        if (String.valueOf(adId).equals(value)) {
            container.removeAllViews();
        }
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        // Unregistered first, so a later notice does not reach a view that Flutter has dropped.
        EventUtil.unregister(CLOSE_FEED_AD, this);
        container.removeAllViews();
    }
}
