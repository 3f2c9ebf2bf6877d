/*
 * Stand-in for the Flutter engine's ActivityPluginBinding: hands an ActivityAware plugin its
 * Activity.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
