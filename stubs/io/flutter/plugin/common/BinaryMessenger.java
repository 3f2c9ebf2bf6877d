/*
 * Stand-in for the Flutter engine's BinaryMessenger, with the host's routing: the channels register
 * their handlers here, and the host (the example host or a test, in Dart's place) calls a method
 * channel, listens on an event channel or cancels it. Messages are passed as Java objects, not
 * encoded. A call on a channel without a task queue runs on the caller's thread, which is the main
 * thread in the host; a channel with a task queue runs its calls on that queue's one background
 * thread, in order. A handler that throws answers with error code "error", and a channel with no
 * handler answers not implemented.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, TaskQueue> taskQueues = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();

    public TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        return new TaskQueue();
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            methodHandlers.remove(channel);
            taskQueues.remove(channel);
            return;
        }
        methodHandlers.put(channel, handler);
        if (taskQueue != null) {
            taskQueues.put(channel, taskQueue);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** Calls METHOD on CHANNEL as Dart does; the reply comes through RESULT. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        Runnable call = () -> {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), result);
            } catch (RuntimeException e) {
                result.error("error", String.valueOf(e), null);
            }
        };
        TaskQueue taskQueue = taskQueues.get(channel);
        if (taskQueue == null) {
            call.run();
        } else {
            taskQueue.executor.execute(call);
        }
    }

    /** Starts listening on an event channel; its events reach EVENTS. Returns false without a handler. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, events);
        return true;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    public static final class TaskQueue {
        private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "flutter-task-queue");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static final class TaskQueueOptions {
        /** Every queue of this stand-in runs its tasks one at a time, so the flag changes nothing. */
        public TaskQueueOptions setIsSerial(boolean isSerial) {
            return this;
        }
    }
}
