/*
 * A screen of its own for the splash ad, started with the posId, logo and timeout as extras; it
 * shows the ad through AdSplashPage and finishes when the ad ends.
 */
package com.talnenia.flutter_unad_ads.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talnenia.flutter_unad_ads.PluginDelegate;

import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Map;

public class AdSplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AdSplashPage page = new AdSplashPage();
        page.setLogo(intent.getStringExtra(PluginDelegate.KEY_LOGO));
        if (intent.hasExtra(PluginDelegate.KEY_TIMEOUT)) {
            page.setTimeout(intent.getDoubleExtra(PluginDelegate.KEY_TIMEOUT, 0));
        }
        Map<String, Object> arguments = new HashMap<>();
        arguments.put(PluginDelegate.KEY_POSID, intent.getStringExtra(PluginDelegate.KEY_POSID));
        page.showAd(this, new MethodCall("showSplashAd", arguments));
    }
}
