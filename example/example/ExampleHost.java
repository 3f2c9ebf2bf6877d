/*
 * The example host: does the Flutter engine's part for the plugins, under Robolectric as the
 * Android host. It builds an Activity, attaches the plugins to a FlutterPluginBinding of the
 * stand-in engine (ActivityAware ones also get the Activity), listens on every event channel, then
 * runs the lines of the calls file named on the command line, starting the activities that a call
 * starts:
 *   CHANNEL METHOD [JSON object]   calls METHOD on CHANNEL and waits for its reply
 *   wait MS                        lets MS milliseconds pass while the main looper runs
 *   view TYPE [JSON object]        asks the factory of TYPE for a platform view and shows it
 * In a line, $reply[0] stands for the first item of the last list that a call replied, such as the
 * id of a loaded feed ad.
 * Each reply and each event is printed as it arrives.
 * Run: mvn -q test-compile exec:exec -Dcalls=example/calls.txt
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.flutter_fc_media.FlutterFcMediaPlugin;
import com.example.flutter_force_connect_wifi.FlutterForceConnectWifiPlugin;
import com.talnenia.flutter_unad_ads.FlutterUnadAdsPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class ExampleHost {
    public static final String[] EVENT_CHANNELS = {
            FlutterFcMediaPlugin.eventChannelName, FlutterUnadAdsPlugin.eventChannelName};
    private static final long REPLY_WAIT_MS = 15000;
    private static volatile Object lastReply;

    public final Activity activity;
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final PlatformViewRegistry registry = new PlatformViewRegistry();
    public final FlutterPluginBinding binding;
    public final FlutterFcMediaPlugin mediaPlugin = new FlutterFcMediaPlugin();
    public final FlutterForceConnectWifiPlugin wifiPlugin = new FlutterForceConnectWifiPlugin();
    public final FlutterUnadAdsPlugin adsPlugin = new FlutterUnadAdsPlugin();

    /** Attaches the plugins as the engine does. */
    public ExampleHost(Activity activity) {
        this.activity = activity;
        binding = new FlutterPluginBinding(activity.getApplicationContext(), messenger, registry);
        mediaPlugin.onAttachedToEngine(binding);
        wifiPlugin.onAttachedToEngine(binding);
        adsPlugin.onAttachedToEngine(binding);
        adsPlugin.onAttachedToActivity(() -> activity);
    }

    public static void main(String[] args) {
        if (args.length != 1 || args[0].isEmpty()) {
            System.err.println("usage: ExampleHost CALLS_FILE");
            System.exit(2);
        }
        System.setProperty("example.calls", args[0]);
        org.junit.runner.Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void runCalls() throws Exception {
            ExampleHost host = new ExampleHost(Robolectric.buildActivity(Activity.class).setup().get());
            for (String channel : EVENT_CHANNELS) {
                host.messenger.listen(channel, null, printingSink(channel));
            }
            int viewId = 0;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("example.calls")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (lastReply instanceof List && !((List<?>) lastReply).isEmpty()) {
                    line = line.replace("$reply[0]", String.valueOf(((List<?>) lastReply).get(0)));
                }
                System.out.println("> " + line);
                String[] parts = line.split("\\s+", 3);
                Object arguments = parts.length > 2 ? toJava(new JSONObject(parts[2])) : null;
                if (parts[0].equals("wait")) {
                    runMainLooper(Long.parseLong(parts[1]), () -> false);
                } else if (parts[0].equals("view")) {
                    PlatformView view = host.registry.createView(host.activity, parts[1], viewId++, arguments);
                    if (view == null) {
                        System.out.println("< no view factory for " + parts[1]);
                    } else {
                        host.activity.addContentView(view.getView(), new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        shadowOf(Looper.getMainLooper()).idle();
                        System.out.println("< view " + parts[1] + " shows " + texts(view.getView(), new ArrayList<>()));
                    }
                } else if (parts.length < 2) {
                    System.out.println("< a call needs CHANNEL METHOD [JSON]");
                } else {
                    AtomicBoolean replied = new AtomicBoolean();
                    host.messenger.invokeMethod(parts[0], parts[1], arguments, printingResult(parts[1], replied));
                    runMainLooper(REPLY_WAIT_MS, replied::get);
                    if (!replied.get()) {
                        System.out.println("< " + parts[1] + ": no reply yet");
                    }
                    // Android starts the app's activities that a call started.
                    for (Intent intent; (intent = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
                        if (intent.getComponent() != null) {
                            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                                    .asSubclass(Activity.class), intent).setup();
                        }
                    }
                }
            }
        }
    }

    /** Runs the main looper in steps of 10 ms of real and Robolectric time until DONE, for MS at most. */
    public static boolean runMainLooper(long ms, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    private static MethodChannel.Result printingResult(String method, AtomicBoolean replied) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                lastReply = result;
                print("< " + method + ": " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                print("< " + method + ": error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                print("< " + method + ": not implemented");
            }

            private void print(String reply) {
                System.out.println(reply);
                replied.set(true);
            }
        };
    }

    private static EventChannel.EventSink printingSink(String channel) {
        return new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                System.out.println("event " + channel + ": " + event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("event " + channel + ": error " + errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
                System.out.println("event " + channel + ": end of stream");
            }
        };
    }

    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Turns JSON into the maps, lists and boxed values that Flutter's codec hands a plugin. */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
