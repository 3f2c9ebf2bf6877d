/*
 * Bridges a Flutter app to the UNAD ad SDK. onMethodCall matches each method-channel call by name
 * and hands it to a handler that starts a splash, reward video, full-screen video or feed ad,
 * initializes the SDK, or stores privacy and user settings. The constructor publishes the instance
 * in a static field, so other classes can reach the live delegate through getInstance and push
 * events to Flutter. Events go back over the event channel only while Flutter is listening:
 * onListen sets the sink and onCancel clears it. Each handler answers its Result once, and the ad
 * display handlers answer true as soon as the ad is started, not when it finishes.
 */
package com.talnenia.flutter_unad_ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.evnofen.elinko.BuildConfig;
import com.talnenia.flutter_unad_ads.load.FeedAdLoad;
import com.talnenia.flutter_unad_ads.load.FeedAdManager;
import com.talnenia.flutter_unad_ads.page.AdSplashActivity;
import com.talnenia.flutter_unad_ads.page.AdSplashPage;
import com.talnenia.flutter_unad_ads.page.FullScreenVideoPage;
import com.talnenia.flutter_unad_ads.page.NativeViewFactory;
import com.talnenia.flutter_unad_ads.page.RewardVideoPage;
import com.talnenia.flutter_unad_ads.utils.AdConfigPreferences;
import com.talnenia.flutter_unad_ads.utils.DataUtils;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.unad.sdk.UNAD;
import com.unad.sdk.dto.UNADConfig;
import com.unad.sdk.dto.UnadError;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public class PluginDelegate implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Holds the most recently constructed delegate. Each new instance overwrites it, and it stays
     * null until the constructor first runs.
     */
    private static PluginDelegate _instance = null;
    /**
     * Serves as the context for SDK calls and for starting activities, and posts the init
     * callbacks to the UI thread.
     */
    public Activity activity;
    /**
     * Its platform view registry receives the banner and feed view factories.
     */
    public FlutterPlugin.FlutterPluginBinding bind;

    private final String TAG = "PluginDelegate";
    /**
     * Null whenever Flutter has no listener, and addEvent then drops events without queuing them.
     */
    private EventChannel.EventSink eventSink;
    private MethodChannel.Result result;
    /**
     * These keys are shared by the method-call arguments and the intent extras handed to
     * AdSplashActivity.
     */
    public static final String KEY_POSID = "posId";
    public static final String KEY_LOGO = "logo";
    public static final String KEY_TIMEOUT = "timeout";
    public static final String KEY_IS_DISPLAY_SPLASH_LOAD_IMG = "isDisplaySplashLoadImg";
    /**
     * The view type strings under which the NativeViewFactory instances are registered. The
     * Flutter side must ask for views with the same strings.
     */
    public static final String KEY_BANNER_VIEW = "flutter_unad_ads_banner";
    public static final String KEY_FEED_VIEW = "flutter_unad_ads_feed";

    public PluginDelegate(Activity activity, FlutterPlugin.FlutterPluginBinding bind) {
        this.activity = activity;
        this.bind = bind;
        // Publishing the instance here lets AdEventHandler send events without holding a reference
        // to the delegate.
        _instance = this;
    }

    public static PluginDelegate getInstance() {
        return _instance;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Matching is exact and case-sensitive, and any name not listed below falls through to
        // notImplemented.
        String method = call.method;
        Log.d(TAG, "MethodChannel onMethodCall method:" + method + " arguments:" + call.arguments);
        if ("requestPermissionIfNecessary".equals(method)) {
            requestPermissionIfNecessary(call, result);
        } else if ("initAd".equals(method)) {
            initAd(call, result);
        } else if ("showSplashAd".equals(method)) {
            showSplashAd(call, result);
        } else if ("showRewardVideoAd".equals(method)) {
            showRewardVideoAd(call, result);
        } else if ("showFullScreenVideoAd".equals(method)) {
            showFullScreenVideoAd(call, result);
        } else if ("loadFeedAd".equals(method)) {
            loadFeedAd(call, result);
        } else if ("clearFeedAd".equals(method)) {
            clearFeedAd(call, result);
        } else if ("setUserExtData".equals(method)) {
            setUserExtData(call, result);
        } else if ("notifyPrivacyAccepted".equals(method)) {
            notifyPrivacyAccepted(call, result);
        } else if ("isPrivacyAccepted".equals(method)) {
            isPrivacyAccepted(call, result);
        } else if ("setUserId".equals(method)) {
            setUserId(call, result);
        } else if ("setComId".equals(method)) {
            setComId(call, result);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        Log.d(TAG, "EventChannel onListen arguments:" + arguments);
        this.eventSink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        Log.d(TAG, "EventChannel onCancel");
        this.eventSink = null;
    }

    /**
     * 向Flutter端发送事件
     */
    public void addEvent(Object event) {
        // The event is discarded when nothing is listening. A null event would throw on toString,
        // but AdEventHandler filters nulls out before calling this.
        if (this.eventSink != null) {
            Log.d(TAG, "EventChannel addEvent event:" + event.toString());
            this.eventSink.success(event);
        }
    }

    public void registerBannerView() {
        // Registration must happen before Flutter builds a platform view of this type, or Flutter
        // cannot find the factory.
        this.bind.getPlatformViewRegistry().registerViewFactory(KEY_BANNER_VIEW, new NativeViewFactory(KEY_BANNER_VIEW, this));
    }

    public void registerFeedView() {
        this.bind.getPlatformViewRegistry().registerViewFactory(KEY_FEED_VIEW, new NativeViewFactory(KEY_FEED_VIEW, this));
    }

    public void requestPermissionIfNecessary(MethodCall call, MethodChannel.Result result) {
        TTAdSdk.getAdManager().requestPermissionIfNecessary(this.activity);
        // Answers true once the request has been forwarded. The outcome of the permission request
        // is not reported back.
        result.success(true);
    }

    public void initAd(MethodCall call, MethodChannel.Result result) {
        // The boolean arguments are unboxed into primitives, so each one must be present in the
        // call or the assignment throws.
        String appId = call.argument("appId");
        boolean useTextureView = call.argument("useTextureView");
        boolean supportMultiProcess = call.argument("supportMultiProcess");
        boolean allowShowNotify = call.argument("allowShowNotify");
        ArrayList<Integer> list = call.argument("directDownloadNetworkType");
        int[] directDownloadNetworkType = DataUtils.convertIntegers(list);
        // 初始化
        UNADConfig config = new UNADConfig.Builder().useTextureView(useTextureView).supportMultiProcess(supportMultiProcess)
                .allowShowNotify(allowShowNotify).directDownloadNetworkType(directDownloadNetworkType)
                .disablePersonalRecommand(false).setDebug(BuildConfig.DEBUG).build();
        UNAD.initialize(
                config,
                appId,
                (Application) this.activity.getApplicationContext(),
                new UNAD.InitCallback() {
                    @Override
                    public void onSuccess() {
                        Log.e("unadsdk", "UI:onSuccess");
                        // The SDK callback can arrive off the main thread, so the answer is posted
                        // to the UI thread, where Flutter requires results to be sent.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                result.success(true);
                            }
                        });
                    }

                    @Override
                    public void onError(UnadError error) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Failure is reported as false rather than as a channel error.
                                // Dart always receives a success and has to check the boolean.
                                result.success(false);
                            }
                        });
                    }
                }
        );
    }

    public void showSplashAd(MethodCall call, MethodChannel.Result result) {
        Boolean isDisplaySplashLoadImg = call.argument(KEY_IS_DISPLAY_SPLASH_LOAD_IMG);
        // A missing flag counts as false, so the in-app splash page is the default. Only an
        // explicit true opens AdSplashActivity.
        if (isDisplaySplashLoadImg != null && isDisplaySplashLoadImg) {
            showSplashAdActivity(call, result);
        } else {
            showSplashAdPage(call, result);
        }
    }

    public void showSplashAdActivity(MethodCall call, MethodChannel.Result result) {
        String posId = call.argument(KEY_POSID);
        String logo = call.argument(KEY_LOGO);
        // The timeout is unboxed to a primitive, so this path requires it. showSplashAdPage, by
        // contrast, accepts a null timeout.
        double timeout = call.argument(KEY_TIMEOUT);
        Intent intent = new Intent(activity, AdSplashActivity.class);
        intent.putExtra(KEY_POSID, posId);
        intent.putExtra(KEY_LOGO, logo);
        intent.putExtra(KEY_TIMEOUT, timeout);
        activity.startActivity(intent);
        // The fade animations replace the default activity transition, and the call must follow
        // startActivity to apply to it.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Answers true once the activity is launched, before any ad has loaded.
        result.success(true);
    }

    public void showSplashAdPage(MethodCall call, MethodChannel.Result result) {
        String logo = call.argument(KEY_LOGO);
        Double timeout = call.argument(KEY_TIMEOUT);
        AdSplashPage adView = new AdSplashPage();
        // A null or empty logo leaves the page's own default in place.
        if (!TextUtils.isEmpty(logo)) {
            adView.setLogo(logo);
        }

        if (timeout != null) {
            adView.setTimeout(timeout);
        }

        // The page receives the whole call and reads any further arguments it needs from it.
        adView.showAd(this.activity, call);
        result.success(true);
    }

    public void showRewardVideoAd(MethodCall call, MethodChannel.Result result) {
        RewardVideoPage adView = new RewardVideoPage();
        adView.showAd(this.activity, call);
        result.success(true);
    }

    public void showFullScreenVideoAd(MethodCall call, MethodChannel.Result result) {
        FullScreenVideoPage adView = new FullScreenVideoPage();
        adView.showAd(this.activity, call);
        result.success(true);
    }

    public void loadFeedAd(MethodCall call, MethodChannel.Result result) {
        FeedAdLoad feedAdLoad = new FeedAdLoad();
        // The Result is handed on, and FeedAdLoad answers it when the ad arrives or fails. That is
        // why this method does not answer it itself.
        feedAdLoad.loadFeedAdList(this.activity, call, result);
    }

    public void clearFeedAd(MethodCall call, MethodChannel.Result result) {
        // Each id is a key that loadFeedAd returned. A missing list skips removal entirely, and
        // the call still answers true.
        List<Integer> views = call.argument("list");
        if (views != null) {
            for (int viewId : views) {
                FeedAdManager.getInstance().removeAd(viewId);
            }
        }

        result.success(true);
    }
    // 设置用户自定义数据
    public void setUserExtData(MethodCall call, MethodChannel.Result result) {
        try {
            result.success(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.success(false);
        }
    }

    // 由flutter通知原生已接受隐私政策
    public void notifyPrivacyAccepted(MethodCall call, MethodChannel.Result result) {
        try {
            // Persists the accepted flag. An exception while saving is reported to Flutter as
            // false.
            AdConfigPreferences.savePrivacyAccepted(this.activity, true);
            result.success(true);
        } catch (Exception e) {
            result.success(false);
        }
    }

    // 检查是否接受隐私政策
    public void isPrivacyAccepted(MethodCall call, MethodChannel.Result result) {
        try {
            if (AdConfigPreferences.isPrivacyAccepted(this.activity)) {
                result.success(true);
            } else {
                result.success(false);
            }
        } catch (Exception e) {
            result.success(false);
        }
    }
    // 设置用户id
    public void setUserId(MethodCall call, MethodChannel.Result result) {
        try {
            String userId = call.argument("userId");
            // A null or empty id is sent to the SDK as an empty string, so null never reaches
            // UNAD.setUserId.
            if(TextUtils.isEmpty(userId)){
                UNAD.setUserId("");
            }else {
                UNAD.setUserId(userId);
            }
            result.success(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.success(false);
        }
    }
    public void setComId(MethodCall call, MethodChannel.Result result) {
        try {
            String comId = call.argument("comId");
            // Like setUserId, null or empty input reaches UNAD.setComId as an empty string.
            if(TextUtils.isEmpty(comId)){
                UNAD.setComId("");
            }else {
                UNAD.setComId(comId);
            }
            result.success(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.success(false);
        }
    }
}
