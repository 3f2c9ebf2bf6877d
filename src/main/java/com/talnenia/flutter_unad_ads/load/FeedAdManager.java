/*
 * Keeps the loaded feed ad views under the ids that Flutter received for them, until Flutter clears
 * them; the feed platform view looks its ad up here.
 */
package com.talnenia.flutter_unad_ads.load;

import com.unad.sdk.UNADFeedAdView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeedAdManager {
    private static final FeedAdManager INSTANCE = new FeedAdManager();

    private final Map<Integer, UNADFeedAdView> ads = new ConcurrentHashMap<>();

    private FeedAdManager() {
    }

    public static FeedAdManager getInstance() {
        return INSTANCE;
    }

    public void putAd(int id, UNADFeedAdView adView) {
        ads.put(id, adView);
    }

    /** The ad stored under ID, or null for an unknown or missing id. */
    public UNADFeedAdView getAd(Integer id) {
        return id == null ? null : ads.get(id);
    }

    public void removeAd(int id) {
        ads.remove(id);
    }
}
