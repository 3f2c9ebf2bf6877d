/*
 * Stand-in for Flutter's PlatformViewRegistry, with the host's part: plugins register a factory
 * for a view type, and the host asks it for a view when Dart builds one of that type.
 */
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** Returns false when a factory is already registered for VIEW_TYPE, and keeps that one. */
    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    /** Creates a view of VIEW_TYPE as the engine does when Dart builds one; null for an unknown type. */
    public PlatformView createView(Context context, String viewType, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        return factory == null ? null : factory.create(context, viewId, args);
    }
}
