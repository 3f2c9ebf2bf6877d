/*
 * Stand-in part of the UNAD ad SDK: the plain placeholder that every ad of the stand-in shows in
 * place of an ad from the network. It shows its posId and a Close control, and reports itself
 * present when it is first attached to a window, clicked on a click and closed from Close.
 */
package com.unad.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

abstract class PlaceholderAdView extends FrameLayout {
    private boolean presented;

    PlaceholderAdView(Context context, String posId) {
        super(context);
        setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8));
        TextView label = new TextView(context);
        label.setText("Ad " + posId);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setPadding(24, 48, 24, 48);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        close.setPadding(16, 8, 16, 8);
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setOnClickListener(view -> clicked());
        close.setOnClickListener(view -> closed());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!presented) {
            presented = true;
            presented();
        }
    }

    abstract void presented();

    abstract void clicked();

    abstract void closed();
}
