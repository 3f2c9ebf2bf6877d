/*
 * Stand-in for the UNAD ad SDK's entry point (the SDK is not served here; no network). initialize
 * fails through the callback without an appId and succeeds otherwise; the ads of this stand-in
 * load only once it has succeeded, and only for a posId. The config and the user and company ids
 * are kept.
 */
package com.unad.sdk;

import android.app.Application;
import android.text.TextUtils;

import com.unad.sdk.dto.UNADConfig;
import com.unad.sdk.dto.UnadError;

public class UNAD {
    private static volatile boolean initialized;
    private static volatile UNADConfig config;
    private static volatile String userId = "";
    private static volatile String comId = "";

    public interface InitCallback {
        void onSuccess();

        void onError(UnadError error);
    }

    public static void initialize(UNADConfig config, String appId, Application application, InitCallback callback) {
        if (TextUtils.isEmpty(appId)) {
            callback.onError(new UnadError("appId is empty"));
            return;
        }
        UNAD.config = config;
        initialized = true;
        callback.onSuccess();
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setComId(String id) {
        comId = id;
    }

    /** Why an ad for POS_ID cannot load, or null when it can. */
    static UnadError loadError(String posId) {
        if (!initialized) {
            return new UnadError("UNAD is not initialized");
        }
        if (TextUtils.isEmpty(posId)) {
            return new UnadError("posId is empty");
        }
        return null;
    }
}
