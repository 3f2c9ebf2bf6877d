/*
 * Lazily created singleton that turns ad events into maps and forwards them to the current
 * PluginDelegate's event channel.
 */
package com.talnenia.flutter_unad_ads.event;

import com.talnenia.flutter_unad_ads.PluginDelegate;

public class AdEventHandler {
    private AdEventHandler() {
    }

    /// 单例--辅助类提供对象
    private static class SingletonHolder {
        /**
         * The JVM initializes the holder class on the first getInstance call, which creates the
         * instance lazily and thread-safely.
         */
        private static final AdEventHandler INSTANCE = new AdEventHandler();
    }

    /// 提供获取类的实例
    public static AdEventHandler getInstance() {
        return AdEventHandler.SingletonHolder.INSTANCE;
    }

    /**
     * 发送广告事件
     */
    public void sendEvent(AdEvent event) {
        try {
            // Null events and a missing delegate are skipped. Exceptions are printed and
            // swallowed, so they never reach the ad callback that sent the event.
            if (event != null) {
                if (PluginDelegate.getInstance() != null) {
                    PluginDelegate.getInstance().addEvent(event.toMap());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
