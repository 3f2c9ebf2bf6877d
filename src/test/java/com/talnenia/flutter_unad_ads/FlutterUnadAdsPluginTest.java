/*
 * Drives the ads plugin's method channel and event channel from a Robolectric activity, with the
 * UNAD SDK classes on the test classpath showing a plain view labelled "Ad <posId>" with a Close
 * control. attach resets UNAD's static initialized flag, builds the host and subscribes to the
 * event channel before any call. Ad callbacks arrive as maps with posId, action and sometimes
 * message, which takeEvents flattens to strings and clears. Tests call methods, click text in the
 * view tree to act on shown ads, advance time with Dart.passMs, and read SDK statics by reflection
 * to check what the plugin passed on.
 */
package com.talnenia.flutter_unad_ads;

import static example.Dart.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.evnofen.elinko.BuildConfig;
import com.talnenia.flutter_unad_ads.load.FeedAdLoad;
import com.talnenia.flutter_unad_ads.load.FeedAdManager;
import com.talnenia.flutter_unad_ads.page.AdSplashActivity;
import com.unad.sdk.UNAD;
import com.unad.sdk.UNADFeedAd;
import com.unad.sdk.dto.UNADConfig;

import example.Dart;
import example.ExampleHost;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutterUnadAdsPluginTest {
    private static final String CHANNEL = "flutter_unad_ads";
    private ExampleHost host;
    private Dart.Events events;

    @Before
    public void attach() {
        // The flag is static and outlives a test, so without this reset a load before initAd would
        // succeed and the "not initialized" answer could not be checked.
        ReflectionHelpers.setStaticField(UNAD.class, "initialized", false);
        host = new ExampleHost(Robolectric.buildActivity(Activity.class).setup().get());
        // Subscribing first matters because events sent while nothing listens are dropped, as the
        // last test checks.
        events = Dart.listen(host.messenger, FlutterUnadAdsPlugin.eventChannelName);
    }

    /**
     * directDownloadNetworkType goes as a list of 4 and 5, which the init test expects to reach
     * the SDK config as int array {4, 5}.
     */
    private Object initAd(String appId) {
        return call(host.messenger, CHANNEL, "initAd", "appId", appId, "useTextureView", false,
                "supportMultiProcess", false, "allowShowNotify", true,
                "directDownloadNetworkType", new ArrayList<>(Arrays.asList(4, 5))).await();
    }

    private Object show(String method, Object... keysAndValues) {
        return call(host.messenger, CHANNEL, method, keysAndValues).await();
    }

    /** The events so far, as posId:action, and forgets them. */
    private List<String> takeEvents() {
        List<String> taken = new ArrayList<>();
        for (Object event : events.received) {
            Map<?, ?> map = (Map<?, ?>) event;
            // For example "s1:onAdLoaded", or ":onAdError:posId is empty" when the posId is empty
            // and the event carries a message.
            taken.add(map.get("posId") + ":" + map.get("action") + (map.containsKey("message") ? ":" + map.get("message") : ""));
        }
        // Clearing lets each assertion see only the events since the previous take.
        events.received.clear();
        return taken;
    }

    /**
     * Clicks the first view whose text contains TEXT, failing if none does; "Ad r1" reaches the ad
     * view's click listener and "Close" its own.
     */
    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // A touch on a view without a click listener goes to its parent.
        View touched = found.get(0);
        (touched.hasOnClickListeners() ? touched : (View) touched.getParent()).performClick();
    }

    private ViewGroup content() {
        return host.activity.findViewById(android.R.id.content);
    }

    /**
     * Adding the view to the content attaches it to the window; the ad view reports itself present
     * only on its first attach, so onAdPresent depends on this.
     */
    private PlatformView view(String type, Object... keysAndValues) {
        PlatformView view = host.registry.createView(host.activity, type, 1, Dart.args(keysAndValues));
        content().addView(view.getView());
        return view;
    }

    @Test
    public void requestPermissionIfNecessaryAsksForTheMissingOnes() {
        // With READ_PHONE_STATE already granted, the permission request must list only the missing
        // ones.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(true, call(host.messenger, CHANNEL, "requestPermissionIfNecessary").await());
        List<String> asked = Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertTrue(!asked.contains(Manifest.permission.READ_PHONE_STATE));
    }

    @Test
    public void initAdAnswersTrueOrFalseOnTheSdksError() {
        // An empty appId makes SDK initialization fail through its callback, giving false; any
        // appId gives true.
        assertEquals(false, initAd(""));
        assertEquals(true, initAd("app-1"));
        assertEquals("notImplemented", call(host.messenger, CHANNEL, "showInterstitialAd").await());
        // The call's settings reach the SDK's config, and debug follows the build type.
        UNADConfig config = ReflectionHelpers.getStaticField(UNAD.class, "config");
        assertEquals(true, ReflectionHelpers.getField(config, "allowShowNotify"));
        assertArrayEquals(new int[]{4, 5}, ReflectionHelpers.getField(config, "directDownloadNetworkType"));
        assertEquals(BuildConfig.DEBUG, ReflectionHelpers.getField(config, "debug"));
    }

    @Test
    public void splashAdOverTheAppEndsWhenItsTimeIsUp() {
        initAd("app-1");
        int before = content().getChildCount();
        // The timeout is in seconds: 2.0 ends the ad after 2000 ms, with nothing at 1999 ms and
        // onAdClosed at 2000 ms, which also removes the added child.
        assertEquals(true, show("showSplashAd", "posId", "s1", "logo", "", "timeout", 2.0));
        assertEquals(before + 1, content().getChildCount());
        assertEquals(Arrays.asList("s1:onAdLoaded", "s1:onAdPresent"), takeEvents());
        Dart.passMs(1999);
        assertTrue(takeEvents().isEmpty());
        Dart.passMs(1);
        assertEquals(Arrays.asList("s1:onAdClosed"), takeEvents());
        assertEquals(before, content().getChildCount());

        // An empty posId still answers true, but the load fails with an error event and nothing is
        // added.
        assertEquals(true, show("showSplashAd", "posId", ""));
        assertEquals(Arrays.asList(":onAdError:posId is empty"), takeEvents());
        assertEquals(before, content().getChildCount());
    }

    @Test
    public void splashAdInItsActivityFinishesIt() {
        initAd("app-1");
        // isDisplaySplashLoadImg true starts AdSplashActivity instead of covering the current
        // content.
        assertEquals(true, show("showSplashAd", "posId", "s2", "logo", "app_logo", "timeout", 1.0,
                "isDisplaySplashLoadImg", true));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(AdSplashActivity.class.getName(), intent.getComponent().getClassName());
        // The ad loads only once the splash activity is created from that intent, so events are
        // checked after this.
        Activity splash = Robolectric.buildActivity(AdSplashActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("s2:onAdLoaded", "s2:onAdPresent"), takeEvents());
        click(splash.getWindow().getDecorView(), "Close");
        assertEquals(Arrays.asList("s2:onAdClosed"), takeEvents());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void rewardAndFullScreenVideoAds() {
        initAd("app-1");
        assertEquals(true, show("showRewardVideoAd", "posId", "r1"));
        // Clicking the label reports onAdClicked; Close then reports reward before close, while
        // the full-screen ad below closes without reward.
        click(content(), "Ad r1");
        click(content(), "Close");
        assertEquals(Arrays.asList("r1:onAdLoaded", "r1:onAdPresent", "r1:onAdClicked", "r1:onAdReward", "r1:onAdClosed"),
                takeEvents());

        assertEquals(true, show("showFullScreenVideoAd", "posId", "f1"));
        click(content(), "Close");
        assertEquals(Arrays.asList("f1:onAdLoaded", "f1:onAdPresent", "f1:onAdClosed"), takeEvents());
    }

    @Test
    public void feedAdLoadsShowsInItsViewAndLeavesItWhenClosed() {
        // Before initAd, the SDK error comes back as code 0 with its message.
        assertEquals("error 0: UNAD is not initialized", show("loadFeedAd", "posId", "n1", "width", 300, "height", 0, "count", 1));
        initAd("app-1");
        takeEvents();
        Object ids = show("loadFeedAd", "posId", "n1", "width", 300, "height", 0, "count", 1);
        // The answer is a list of stored ad ids; count 1 gives one.
        int id = (Integer) ((List<?>) ids).get(0);
        assertNotNull(FeedAdManager.getInstance().getAd(id));
        assertEquals(Arrays.asList("n1:onAdLoaded"), takeEvents());

        PlatformView feedView = view(PluginDelegate.KEY_FEED_VIEW, "adId", id);
        ViewGroup shown = (ViewGroup) feedView.getView();
        // The feed view for an adId shows the stored ad view as its first child, and Close empties
        // it again.
        assertEquals(FeedAdManager.getInstance().getAd(id), shown.getChildAt(0));
        click(shown, "Close");
        assertEquals(0, shown.getChildCount());
        // The second event since the last take is the close, whose value carries the ad id as a
        // string.
        assertEquals(String.valueOf(id), ((Map<?, ?>) events.received.get(1)).get("value"));
        assertEquals(Arrays.asList("n1:onAdPresent", "n1:onAdClosed"), takeEvents());

        // clearFeedAd with no list keeps stored ads; with a list it removes those ids.
        assertEquals(true, show("clearFeedAd"));
        assertNotNull(FeedAdManager.getInstance().getAd(id));
        assertEquals(true, show("clearFeedAd", "list", Collections.singletonList(id)));
        assertNull(FeedAdManager.getInstance().getAd(id));
    }

    @Test
    public void feedAdLoadAnswersOnceEvenWhenTheSdkCallsAgain() {
        initAd("app-1");
        // An empty posId fails and n2 loads; each load is triggered again by reflection, and the
        // reply must still hold exactly one answer.
        for (String posId : new String[] {"", "n2"}) {
            Dart.Reply reply = new Dart.Reply();
            FeedAdLoad load = new FeedAdLoad();
            load.loadFeedAdList(host.activity, new MethodCall("loadFeedAd",
                    Dart.args("posId", posId, "width", 300, "height", 0, "count", 1)), reply);
            ((UNADFeedAd) ReflectionHelpers.getField(load, "feedAd")).loadAD();
            assertEquals(1, reply.answers.size());
        }
        assertEquals(Arrays.asList(":onAdError:posId is empty", "n2:onAdLoaded"), takeEvents());
    }

    @Test
    public void bannerViewShowsABannerForItsPosId() {
        initAd("app-1");
        takeEvents();
        PlatformView banner = view(PluginDelegate.KEY_BANNER_VIEW, "posId", "b1");
        ArrayList<View> found = new ArrayList<>();
        banner.getView().findViewsWithText(found, "Ad b1", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertEquals(Arrays.asList("b1:onAdLoaded", "b1:onAdPresent"), takeEvents());
    }

    @Test
    public void afterAConfigChangeAdsShowInTheNewActivityAndEventsStillReachDart() {
        initAd("app-1");
        takeEvents();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        host.adsPlugin.onDetachedFromActivityForConfigChanges();
        host.adsPlugin.onReattachedToActivityForConfigChanges(() -> recreated);
        PlatformView banner = host.registry.createView(recreated, PluginDelegate.KEY_BANNER_VIEW, 2, Dart.args("posId", "b2"));
        recreated.setContentView(banner.getView());
        // The ad view is built with the activity it is given, so its context shows the plugin uses
        // the recreated activity after reattaching.
        assertEquals(recreated, ((ViewGroup) banner.getView()).getChildAt(0).getContext());
        assertEquals(Arrays.asList("b2:onAdLoaded", "b2:onAdPresent"), takeEvents());
    }

    @Test
    public void userSettingsAndPrivacyConsent() {
        assertEquals(true, show("setUserExtData", "data", "x"));
        assertEquals(false, show("isPrivacyAccepted"));
        assertEquals(true, show("notifyPrivacyAccepted"));
        assertEquals(true, show("isPrivacyAccepted"));
        // Accepting privacy persists in the flutter_unad_ads preferences under privacy_accepted.
        assertTrue(host.activity.getSharedPreferences("flutter_unad_ads", 0).getBoolean("privacy_accepted", false));

        assertEquals(true, show("setUserId", "userId", "u1"));
        assertEquals(true, show("setComId", "comId", "c1"));
        assertEquals(Arrays.asList("u1", "c1"), Arrays.asList(ReflectionHelpers.getStaticField(UNAD.class, "userId"),
                ReflectionHelpers.getStaticField(UNAD.class, "comId")));
        // An empty userId and a missing comId both set the SDK's value to an empty string.
        assertEquals(true, show("setUserId", "userId", ""));
        assertEquals(true, show("setComId"));
        assertEquals(Arrays.asList("", ""), Arrays.asList(ReflectionHelpers.getStaticField(UNAD.class, "userId"),
                ReflectionHelpers.getStaticField(UNAD.class, "comId")));
    }

    @Test
    public void eventsAreDroppedWhileDartIsNotListening() {
        initAd("app-1");
        // With the subscription cancelled, the load and present events of the next ad are lost;
        // listening again delivers only the later close.
        host.messenger.cancel(FlutterUnadAdsPlugin.eventChannelName, null);
        show("showFullScreenVideoAd", "posId", "f2");
        assertTrue(events.received.isEmpty());
        host.messenger.listen(FlutterUnadAdsPlugin.eventChannelName, null, events);
        click(content(), "Close");
        assertEquals(Arrays.asList("f2:onAdClosed"), takeEvents());
    }
}
