/*
 * Keeps the ad settings that must outlive the app process, such as the user's privacy consent, in
 * SharedPreferences.
 */
package com.talnenia.flutter_unad_ads.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AdConfigPreferences {
    private static final String PREFERENCES_NAME = "flutter_unad_ads";
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";

    private AdConfigPreferences() {
    }

    public static void savePrivacyAccepted(Context context, boolean accepted) {
        preferences(context).edit().putBoolean(KEY_PRIVACY_ACCEPTED, accepted).apply();
    }

    public static boolean isPrivacyAccepted(Context context) {
        return preferences(context).getBoolean(KEY_PRIVACY_ACCEPTED, false);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
