/*
 * One ad event for Flutter: the ad's posId and what happened (the action), with a value for some
 * actions, or an error's code and message for onAdError.
 */
package com.talnenia.flutter_unad_ads.event;

import java.util.HashMap;
import java.util.Map;

public class AdEvent {
    public static final String ACTION_ERROR = "onAdError";

    private final String posId;
    private final String action;
    private final String value;
    private Integer code;
    private String message;

    public AdEvent(String posId, String action) {
        this(posId, action, null);
    }

    public AdEvent(String posId, String action, String value) {
        this.posId = posId;
        this.action = action;
        this.value = value;
    }

    /** An error event: action onAdError with the error's code and message. */
    public AdEvent(String posId, int code, String message) {
        this(posId, ACTION_ERROR, null);
        this.code = code;
        this.message = message;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("posId", posId);
        map.put("action", action);
        if (value != null) {
            map.put("value", value);
        }
        if (code != null) {
            map.put("code", code);
            map.put("message", message);
        }
        return map;
    }
}
