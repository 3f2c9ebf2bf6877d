/*
 * In-app notices by name: post hands a value to every listener registered under that name, such as
 * the feed views for CloseFeedAd.
 */
package com.talnenia.flutter_unad_ads.utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventUtil {
    public interface Listener {
        void onEvent(String value);
    }

    private static final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    private EventUtil() {
    }

    public static void register(String name, Listener listener) {
        listeners.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void unregister(String name, Listener listener) {
        List<Listener> registered = listeners.get(name);
        if (registered != null) {
            registered.remove(listener);
        }
    }

    public static void post(String name, String value) {
        List<Listener> registered = listeners.get(name);
        if (registered != null) {
            for (Listener listener : registered) {
                listener.onEvent(value);
            }
        }
    }
}
