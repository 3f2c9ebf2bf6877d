/*
 * The ad plugin's start. The engine attaches it, and once it runs in an Activity it creates the
 * PluginDelegate, which answers channel flutter_unad_ads, streams ad events on
 * flutter_unad_ads_event and makes the banner and feed platform views.
 */
package com.talnenia.flutter_unad_ads;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class FlutterUnadAdsPlugin implements FlutterPlugin, ActivityAware {
    public static final String channelName = "flutter_unad_ads";
    public static final String eventChannelName = "flutter_unad_ads_event";

    private FlutterPluginBinding flutterPluginBinding;
    private PluginDelegate delegate;
    private MethodChannel channel;
    private EventChannel eventChannel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        flutterPluginBinding = binding;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        flutterPluginBinding = null;
        delegate = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The engine keeps the first view factories and Dart's event stream, so a later Activity
        // (after a configuration change) is handed to the same delegate.
        if (delegate == null) {
            delegate = new PluginDelegate(binding.getActivity(), flutterPluginBinding);
            delegate.registerBannerView();
            delegate.registerFeedView();
        } else {
            delegate.activity = binding.getActivity();
        }
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), channelName);
        channel.setMethodCallHandler(delegate);
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), eventChannelName);
        eventChannel.setStreamHandler(delegate);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }
}
