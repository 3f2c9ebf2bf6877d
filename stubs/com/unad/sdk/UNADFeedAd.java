/*
 * Stand-in for the UNAD ad SDK's feed ad: loadAD answers the listener at once, with a placeholder
 * UNADFeedAdView of the width set in dp, or with onADError when the SDK cannot load an ad.
 */
package com.unad.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.unad.sdk.dto.UnadError;

public class UNADFeedAd {
    public interface UNADFeedAdListener {
        void onADReceive(UNADFeedAdView adView);

        void onADPresent(UNADFeedAdView adView);

        void onADClicked(UNADFeedAdView adView);

        void onADClosed(UNADFeedAdView adView);

        void onADError(UnadError error);
    }

    private final Context context;
    private final String posId;
    private final UNADFeedAdListener listener;
    private int widthPx = ViewGroup.LayoutParams.MATCH_PARENT;

    public UNADFeedAd(Context context, String posId, UNADFeedAdListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void setAdWidthInDp(int widthDp) {
        widthPx = Math.round(widthDp * context.getResources().getDisplayMetrics().density);
    }

    public void loadAD() {
        UnadError error = UNAD.loadError(posId);
        if (error != null) {
            listener.onADError(error);
        } else {
            listener.onADReceive(new UNADFeedAdView(context, posId, widthPx, listener));
        }
    }
}
