/*
 * Starts a ZLMediaKit server on the given RTP port and hands each media-info notification to a
 * Callback as an "rtp/"-prefixed path, posted to the main thread. reset clears the JPEG lens
 * filter and then stops the server.
 */
package com.example.flutter_fc_media;

import android.os.Handler;
import android.os.Looper;

import com.zlmediakit.jni.ZLMediaKit;

public class FCMediaEvent {

  public interface Callback {
    void onResult(String path);
  }

  public static void reset() {
    // 清除镜头过滤，再停止服务
    ZlmJpegLensBridge.setExpectedLens(-1);
    ZLMediaKit.stopServer(0);
  }

  public static void handleMediaEventRTP(int rtp, int rtspPort, Callback callback) {
    ZLMediaKit.setupServer("", rtp);
    ZLMediaKit.startServer(rtp);

    ZLMediaKit.setupMediaListener(new ZLMediaKit.FCMediaInfoCallback() {
      @Override
      public void mediaInfo(int port, String stream) {
        // 切到主线程回调
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            System.out.println("Callback xxxxxxxxxxxxxxxxxxxxxxx " + stream + " xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
            // For example, a reported name of cam1 reaches the callback as rtp/cam1.
            callback.onResult("rtp/" + stream);
          }
        });
      }
    });
  }
}
