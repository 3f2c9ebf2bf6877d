/*
 * Stand-in part of the UNAD ad SDK: what its splash, banner and full-screen video ads share. loadAD
 * answers the listener at once, with onADReceive or with onADError when the SDK cannot load an ad;
 * show puts the placeholder in a container, and closing it takes it out and reports onADClosed.
 */
package com.unad.sdk;

import android.app.Activity;
import android.view.ViewGroup;

import com.unad.sdk.dto.UnadError;

abstract class PlaceholderAd {
    final Activity activity;
    final String posId;
    final UNADAdListener listener;
    private PlaceholderAdView view;

    PlaceholderAd(Activity activity, String posId, UNADAdListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        UnadError error = UNAD.loadError(posId);
        if (error != null) {
            listener.onADError(error);
        } else {
            listener.onADReceive();
        }
    }

    public void show(ViewGroup container) {
        view = new PlaceholderAdView(activity, posId) {
            @Override
            void presented() {
                listener.onADPresent();
            }

            @Override
            void clicked() {
                listener.onADClicked();
            }

            @Override
            void closed() {
                close();
            }
        };
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Takes a shown ad off the screen and reports it closed, once. */
    void close() {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            listener.onADClosed();
        }
    }
}
