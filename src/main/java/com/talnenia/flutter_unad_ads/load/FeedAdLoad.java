/*
 * Loads a feed ad for each loadFeedAdList call and answers the Flutter Result exactly once: on
 * success with a list holding the ad view's hash code, otherwise with an error. The view is stored
 * in FeedAdManager under that hash code, so Flutter can later display or clear the ad by that id.
 * Callbacks after loading are forwarded as events, and closing also posts a CloseFeedAd notice
 * that carries the id.
 */
package com.talnenia.flutter_unad_ads.load;

import android.app.Activity;
import android.util.Log;

import com.talnenia.flutter_unad_ads.event.AdEvent;
import com.talnenia.flutter_unad_ads.page.BaseAdPage;
import com.talnenia.flutter_unad_ads.utils.EventUtil;
import com.unad.sdk.UNADFeedAd;
import com.unad.sdk.UNADFeedAdView;
import com.unad.sdk.dto.UnadError;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public class FeedAdLoad extends BaseAdPage {

    private final String TAG = "FeedAdLoad";
    private MethodChannel.Result result;
    private UNADFeedAd feedAd;
    /**
     * Set by whichever comes first, onADReceive or onADError. Later callbacks then leave the
     * Result alone, since answering it twice would throw.
     */
    private boolean isResultSubmitted = false; // 防止重复调用 result.success()

    public FeedAdLoad() {
        super();
    }

    public void loadFeedAdList(Activity activity, MethodCall call, MethodChannel.Result result) {
        this.result = result;
        // Must be reset before showAd starts the request, so that a reused instance can answer its
        // new Result.
        this.isResultSubmitted = false; // 重置标志
        this.showAd(activity, call);
    }

    @Override
    public void loadAd(MethodCall call) {
        // Width, height and count are each unboxed to int, so all three must be present in the
        // call.
        int width = call.argument("width");
        int height = call.argument("height");
        int count = call.argument("count");
        feedAd = new UNADFeedAd(activity, posId, new UNADFeedAd.UNADFeedAdListener() {
            @Override
            public void onADReceive(UNADFeedAdView adView) {
                // 防止重复调用 result.success()
                if (isResultSubmitted) {
                    Log.w(TAG, "Result already submitted, ignoring duplicate onADReceive");
                    return;
                }
                isResultSubmitted = true;

                List<Integer> adList = new ArrayList<>();
                // The hash code acts as the ad's id. For example, a view hashing to 12345 is
                // stored under 12345, and Flutter receives [12345].
                int adHashCode = adView.hashCode();
                adList.add(adHashCode);
                FeedAdManager.getInstance().putAd(adHashCode, adView);
                sendEvent("onAdLoaded");
                result.success(adList);
            }

            @Override
            public void onADPresent(UNADFeedAdView adView) {
                sendEvent("onAdPresent");
            }

            @Override
            public void onADClicked(UNADFeedAdView adView) {
                sendEvent("onAdClicked");
            }

            @Override
            public void onADClosed(UNADFeedAdView adView) {
                Log.e(TAG, "UI   :onClose");
                // The hash is recomputed from the same view object, so it matches the id given to
                // Flutter in onADReceive.
                int adHashCode = adView.hashCode();
                EventUtil.post("CloseFeedAd", String.valueOf(adHashCode));
                sendEvent(new AdEvent(posId, "onAdClosed", String.valueOf(adHashCode)));
            }

            @Override
            public void onADError(UnadError error) {
                // 防止重复调用 result.error()
                if (isResultSubmitted) {
                    Log.w(TAG, "Result already submitted, ignoring duplicate onADError");
                    return;
                }
                isResultSubmitted = true;

                int code = 0;
                // A null error still produces a message, "Unknown error", so the Flutter error
                // always carries text.
                String msg = (error != null) ? error.getMessage() : "Unknown error";
                Log.e(TAG, "onError code:" + code + " msg:" + msg);
                sendErrorEvent(code, msg);
                // The message is passed as both the error message and its details.
                result.error(String.valueOf(code), msg, msg);
            }
        });

        // The width is applied in dp before loadAD sends the request.
        feedAd.setAdWidthInDp(width);

        feedAd.loadAD(); // Start request ad.
    }


}
