/*
 * Bridges Dart and the native media server. Method calls on the "flutter_fc_media" channel start
 * an RTP listener, reset the server or set the JPEG lens filter. Paths reported by the listener
 * are pushed to Dart through the event channel's sink. A generation counter and the engineAttached
 * flag let callbacks that were posted to the main thread find out whether their listener is still
 * current before they touch the sink.
 */
package com.example.flutter_fc_media;

import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.BinaryMessenger.TaskQueue;
import io.flutter.plugin.common.BinaryMessenger.TaskQueueOptions;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.concurrent.atomic.AtomicInteger;

public class FlutterFcMediaPlugin implements FlutterPlugin, MethodCallHandler {

  public static final String eventChannelName = "flutter_fc_media_event";

  private MethodChannel channel;
  private EventChannel eventChannel;
  private EventSink eventSink;
  private BinaryMessenger binaryMessenger;
  /** 引擎分离后不再向 EventSink 回调 */
  private volatile boolean engineAttached;
  /** 每次 startListenEvent 进一次；onDetach 与 media_reset 进一次，旧 RTP 回调作废 */
  private final AtomicInteger mediaGeneration = new AtomicInteger();

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    engineAttached = true;
    BinaryMessenger binaryMessenger = flutterPluginBinding.getBinaryMessenger();
    // Because the queue is serial, method calls run off the main thread one at a time, in arrival
    // order, so a reset cannot overlap a startListenEvent.
    TaskQueue taskQueue =
            binaryMessenger.makeBackgroundTaskQueue(
                    new TaskQueueOptions().setIsSerial(true));
    channel =
            new MethodChannel(
                    binaryMessenger,
                    "flutter_fc_media",
                    StandardMethodCodec.INSTANCE,
                    taskQueue);
    channel.setMethodCallHandler(this);
    eventChannel =
            new EventChannel(flutterPluginBinding.getBinaryMessenger(),
                    eventChannelName);
    // Only one sink is held at a time: it is set when Dart starts listening and cleared when Dart
    // cancels, and onResult checks it for null before use.
    eventChannel.setStreamHandler(
            new EventChannel.StreamHandler() {

              @Override
              public void onListen(Object arguments, EventChannel.EventSink events) {
                Log.d("FlutterFcMediaPlugin", "已建立连接");
                eventSink = events;
              }

              @Override
              public void onCancel(Object arguments) {
                Log.d("FlutterFcMediaPlugin", "已断开连接");
                eventSink = null;
              }
            });
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {

    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("startListenEvent")) {

      Log.d("FlutterFcMediaPlugin", "准备注册");
      // The value is unboxed into an int, so the call needs an rtp argument to be present.
      int rtp = call.argument("rtp");
      // This call's generation is captured here; any later startListenEvent, reset or detach
      // increments the counter and makes this listener's results stale.
      final int mgen = mediaGeneration.incrementAndGet();
      FCMediaEvent.handleMediaEventRTP(rtp, 8554, new FCMediaEvent.Callback() {
        @Override
        public void onResult(String path) {
          Log.d("FlutterFcMediaPlugin", "当前获取到的路径是: " + path);
          try {
            // Trace: startListenEvent takes generation 1, then handleForMediaResetAll raises the
            // counter to 2. A path that arrives afterwards carries mgen 1, which is not 2, so it
            // is logged and dropped rather than sent.
            if (!engineAttached
                || mgen != mediaGeneration.get()
                || eventSink == null) {
              Log.w("FlutterFcMediaPlugin", "eventSink 已经被释放，忽略结果: " + path);
              return;
            }
            eventSink.success(path);
          } catch (Exception e) {
            Log.e("FlutterFcMediaPlugin", "eventSink 调用失败: " + e.getMessage());
          }
        }
      });

      // Replies at once, before any path arrives; paths are delivered only through the event
      // channel.
      result.success(false);
    } else if (call.method.equals("handleForMediaResetAll")) {
      // 递增代号：在途的旧 RTP onResult 作废
      mediaGeneration.incrementAndGet();
      final long t0 = SystemClock.elapsedRealtime();
      Log.d("FlutterFcMediaPlugin", "media_reset begin mainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
      // This runs on the background task queue, so the stop call does not block the UI thread, and
      // the log lines above and below record the thread and the elapsed time.
      FCMediaEvent.reset();
      Log.d("FlutterFcMediaPlugin", "media_reset done elapsedMs=" + (SystemClock.elapsedRealtime() - t0));
      result.success(false);
    } else if (call.method.equals("supportsJpegRtpLensFilter")) {
      result.success(ZlmJpegLensBridge.isSupported());
    } else if (call.method.equals("setJpegRtpExpectedLens")) {
      // The argument is read as an Integer so that a missing lens can be reported as invalid_args
      // instead of failing on unboxing.
      Integer lens = call.argument("lens");
      if (lens == null) {
        result.error("invalid_args", "lens required", null);
        return;
      }
      // The reply is false when the native method is absent or the reflective call fails.
      result.success(ZlmJpegLensBridge.setExpectedLens(lens));
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // The flag is cleared and the generation bumped before the stream ends, so main-thread
    // callbacks that are already queued find the state stale and skip the sink.
    engineAttached = false;
    mediaGeneration.incrementAndGet();
    channel.setMethodCallHandler(null);
    if (eventSink != null) {
      eventSink.endOfStream();
      eventSink = null;
    }
    eventChannel.setStreamHandler(null);
  }
}
