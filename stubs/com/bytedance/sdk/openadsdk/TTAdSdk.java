/*
 * Stand-in for the TTAdSdk ad SDK (not served here), with its one call that the plugin makes:
 * requestPermissionIfNecessary asks an Activity for the permissions the SDK uses and it lacks.
 */
package com.bytedance.sdk.openadsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class TTAdSdk {
    private static final TTAdManager AD_MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }

    public static final class TTAdManager {
        private static final int REQUEST_CODE = 1001;
        private static final String[] PERMISSIONS = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        /** Only an Activity can ask; for another Context nothing happens. */
        public void requestPermissionIfNecessary(Context context) {
            if (!(context instanceof Activity)) {
                return;
            }
            List<String> missing = new ArrayList<>();
            for (String permission : PERMISSIONS) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                ((Activity) context).requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
            }
        }
    }
}
