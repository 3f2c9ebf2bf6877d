/*
 * Acts as the Dart side of method and event channels in tests: call packs key and value pairs into
 * an argument map and invokes a method through the messenger, Reply records each success, error or
 * notImplemented as one list entry, and Events records what an event channel sends. Waiting runs
 * the main looper through ExampleHost.runMainLooper for at most 5 s, while passMs advances
 * Robolectric time at once, for timeouts.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The Dart side in the tests: calls a channel and keeps what comes back. */
public final class Dart {
    private Dart() {
    }

    /**
     * Reads pairs as key then value; an odd count throws, a non-String key fails the cast, and a
     * repeated key keeps its last value.
     */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return arguments;
    }

    public static Reply call(BinaryMessenger messenger, String channel, String method, Object... keysAndValues) {
        Reply reply = new Reply();
        // Without pairs the arguments are null rather than an empty map.
        messenger.invokeMethod(channel, method, keysAndValues.length == 0 ? null : args(keysAndValues), reply);
        return reply;
    }

    public static Events listen(BinaryMessenger messenger, String channel) {
        Events events = new Events();
        messenger.listen(channel, null, events);
        return events;
    }

    /** Runs the main looper, in real and Robolectric time, until DONE, 5 s at most. */
    public static boolean runUntil(BooleanSupplier done) {
        return ExampleHost.runMainLooper(5000, done);
    }

    public static void runFor(long ms) {
        // The condition never holds, so this always runs for the full time.
        ExampleHost.runMainLooper(ms, () -> false);
    }

    /** Lets MS milliseconds of Robolectric time pass on the main looper, at once. */
    public static void passMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Every answer a call got; a Result answered twice shows two. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * A list that allows adding while another thread reads or iterates it.
         */
        public final List<Object> answers = new CopyOnWriteArrayList<>();

        @Override
        public void success(Object result) {
            // A null result is stored as the string "null", so await can tell a null answer from
            // none and tests compare with "null".
            answers.add(result == null ? "null" : result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Details are dropped; for example code 0 and message "UNAD is not initialized" give
            // "error 0: UNAD is not initialized".
            answers.add("error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answers.add("notImplemented");
        }

        /** The one answer, once it has come. */
        public Object await() {
            runUntil(() -> !answers.isEmpty());
            return answers.isEmpty() ? null : answers.get(0);
        }

        /**
         * Casts the first answer to a map, so a string answer throws ClassCastException and no
         * answer gives a NullPointerException.
         */
        public Object get(String key) {
            return ((Map<?, ?>) await()).get(key);
        }
    }

    public static final class Events implements EventChannel.EventSink {
        public final List<Object> received = new CopyOnWriteArrayList<>();
        public volatile boolean ended;

        @Override
        public void success(Object event) {
            received.add(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            received.add("error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void endOfStream() {
            ended = true;
        }
    }
}
