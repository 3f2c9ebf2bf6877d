/*
 * Looks up ZLMediaKit.setJpegRtpExpectedLens by reflection once, caches the Method, and calls it
 * when present. When the method is absent, every call returns false instead of throwing.
 */
package com.example.flutter_fc_media;

import android.util.Log;

import com.zlmediakit.jni.ZLMediaKit;

import java.lang.reflect.Method;

/**
 * 通过反射探测并调用 {@code ZLMediaKit.setJpegRtpExpectedLens}；AAR 中无此方法时不可用。
 */
final class ZlmJpegLensBridge {
  private static final String TAG = "FlutterFcMediaPlugin";
  private static boolean sResolved;
  private static Method sSetExpectedLens;

  private ZlmJpegLensBridge() {}

  static boolean isSupported() {
    resolveOnce();
    return sSetExpectedLens != null;
  }

  static boolean setExpectedLens(int lens) {
    resolveOnce();
    // When the method is absent, this also covers reset's setExpectedLens(-1), which then does
    // nothing.
    if (sSetExpectedLens == null) return false;
    try {
      sSetExpectedLens.invoke(null, lens);
      return true;
    } catch (Exception e) {
      Log.w(TAG, "setJpegRtpExpectedLens failed lens=" + lens + ": " + e.getMessage());
      return false;
    }
  }

  private static void resolveOnce() {
    // The flag is set before the lookup, so a failed lookup is never retried and the null Method
    // stays cached.
    if (sResolved) return;
    sResolved = true;
    try {
      sSetExpectedLens =
          ZLMediaKit.class.getDeclaredMethod("setJpegRtpExpectedLens", int.class);
    } catch (NoSuchMethodException e) {
      Log.w(
          TAG,
          "ZLMediaKit AAR 未包含 setJpegRtpExpectedLens，请使用含双目 vhdr 过滤的 aar_fc_zlmedia_kit");
    }
  }
}
