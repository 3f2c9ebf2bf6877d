/*
 * Makes the platform views that Flutter builds: a banner ad for the posId in the creation
 * arguments, or the loaded feed ad whose id they hold under "adId".
 */
package com.talnenia.flutter_unad_ads.page;

import android.content.Context;

import com.talnenia.flutter_unad_ads.PluginDelegate;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class NativeViewFactory extends PlatformViewFactory {
    private final String viewType;
    private final PluginDelegate pluginDelegate;

    public NativeViewFactory(String viewType, PluginDelegate pluginDelegate) {
        super(StandardMessageCodec.INSTANCE);
        this.viewType = viewType;
        this.pluginDelegate = pluginDelegate;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        if (PluginDelegate.KEY_FEED_VIEW.equals(viewType)) {
            return new FeedAdView(context, args);
        }
        return new BannerAdView(pluginDelegate.activity, args);
    }
}
