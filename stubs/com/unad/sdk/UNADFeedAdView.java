/*
 * Stand-in for the UNAD ad SDK's feed ad view: the placeholder of a loaded feed ad, which the app
 * puts in its own layout. Its Close control only reports onADClosed; the app takes it away.
 */
package com.unad.sdk;

import android.content.Context;
import android.view.ViewGroup;

public class UNADFeedAdView extends PlaceholderAdView {
    private final UNADFeedAd.UNADFeedAdListener listener;

    UNADFeedAdView(Context context, String posId, int widthPx, UNADFeedAd.UNADFeedAdListener listener) {
        super(context, posId);
        this.listener = listener;
        setLayoutParams(new ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    void presented() {
        listener.onADPresent(this);
    }

    @Override
    void clicked() {
        listener.onADClicked(this);
    }

    @Override
    void closed() {
        listener.onADClosed(this);
    }
}
