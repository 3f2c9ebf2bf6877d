/*
 * Stand-in for the UNAD ad SDK's listener of a splash, banner or full-screen video ad.
 */
package com.unad.sdk;

import com.unad.sdk.dto.UnadError;

public interface UNADAdListener {
    void onADReceive();

    void onADPresent();

    void onADClicked();

    void onADClosed();

    void onADError(UnadError error);
}
