/*
 * Tests the media plugin through an ExampleHost under Robolectric: before each test a fresh host
 * attaches the plugins, the Dart helper listens on the media event channel, and a free loopback
 * UDP port is picked. After startListenEvent, tests send hand-built RTP packets to that port and
 * check the stream paths that arrive as events. Other tests check the lens filter replies against
 * the static expectedLens field, the reset, and how the stream behaves on cancel and on detach.
 */
package com.example.flutter_fc_media;

import static example.Dart.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zlmediakit.jni.ZLMediaKit;

import example.Dart;
import example.ExampleHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlutterFcMediaPluginTest {
    private static final String CHANNEL = "flutter_fc_media";
    private ExampleHost host;
    private Dart.Events events;
    private int port;

    @Before
    public void attach() throws Exception {
        host = new ExampleHost(Robolectric.buildActivity(Activity.class).setup().get());
        events = Dart.listen(host.messenger, FlutterFcMediaPlugin.eventChannelName);
        // Binding to port 0 lets the system pick a free port, and the socket is closed at once so
        // that the plugin's server can bind that port.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
    }

    @After
    public void stopServers() {
        ZLMediaKit.stopServer(0);
    }

    /**
     * Builds a LENGTH-byte packet with fixed first two bytes and the SSRC written big-endian into
     * bytes 8 to 11 as far as LENGTH allows: 0x1234abcd gives 12, 34, AB, CD, while a length of 8
     * leaves the SSRC out.
     */
    private void sendRtp(int ssrc, int length) throws Exception {
        byte[] packet = new byte[length];
        packet[0] = (byte) 0x80;
        packet[1] = 96;
        for (int i = 0; i < 4 && 8 + i < length; i++) {
            packet[8 + i] = (byte) (ssrc >>> (24 - 8 * i));
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(packet, length, InetAddress.getLoopbackAddress(), port));
        }
    }

    private Object lens() {
        return ReflectionHelpers.getStaticField(ZLMediaKit.class, "expectedLens");
    }

    @Test
    public void getPlatformVersion() {
        assertEquals("Android 15", call(host.messenger, CHANNEL, "getPlatformVersion").await());
    }

    @Test
    public void startListenEventReportsEachRtpStreamOnce() throws Exception {
        assertEquals(false, call(host.messenger, CHANNEL, "startListenEvent", "rtp", port).await());
        // Too short for an RTP header: no stream.
        sendRtp(0x01020304, 8);
        sendRtp(0x1234abcd, 12);
        // This 20-byte packet repeats the previous SSRC, so the expected list holds its path only
        // once.
        sendRtp(0x1234abcd, 20);
        sendRtp(0x00ff0001, 12);
        // Waits for two events, then lets 300 ms more pass so that a third, unexpected event would
        // still arrive before the list is compared.
        assertTrue(Dart.runUntil(() -> events.received.size() >= 2));
        Dart.runFor(300);
        assertEquals(Arrays.asList("rtp/1234ABCD", "rtp/00FF0001"), events.received);
    }

    @Test
    public void resetDropsPendingPathsStopsTheServerAndClearsTheLens() throws Exception {
        call(host.messenger, CHANNEL, "setJpegRtpExpectedLens", "lens", 2).await();
        call(host.messenger, CHANNEL, "startListenEvent", "rtp", port).await();
        sendRtp(7, 12);
        // The path is posted to the main looper; the reset overtakes it.
        long deadline = System.currentTimeMillis() + 5000;
        // Waits, at most until the shared deadline, for the path to be posted, which makes the
        // main looper no longer idle.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        Dart.Reply reset = call(host.messenger, CHANNEL, "handleForMediaResetAll");
        // Only sleeps without running the looper, so the reset must answer while the posted path
        // is still queued.
        while (reset.answers.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList(false), reset.answers);
        // Running the queued path now must send nothing, and the lens must be back to -1.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.received.isEmpty());
        assertEquals(-1, lens());
        // The port is free again.
        new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    public void lensFilter() {
        assertEquals(true, call(host.messenger, CHANNEL, "supportsJpegRtpLensFilter").await());
        assertEquals(true, call(host.messenger, CHANNEL, "setJpegRtpExpectedLens", "lens", 3).await());
        assertEquals(3, lens());
        assertEquals("error invalid_args: lens required",
                call(host.messenger, CHANNEL, "setJpegRtpExpectedLens").await());
        assertEquals("notImplemented", call(host.messenger, CHANNEL, "noSuchMethod").await());
    }

    @Test
    public void eventStreamStopsOnCancelAndEndsOnDetach() throws Exception {
        call(host.messenger, CHANNEL, "startListenEvent", "rtp", port).await();
        host.messenger.cancel(FlutterFcMediaPlugin.eventChannelName, null);
        sendRtp(9, 12);
        Dart.runFor(300);
        assertTrue(events.received.isEmpty());

        Dart.Events again = Dart.listen(host.messenger, FlutterFcMediaPlugin.eventChannelName);
        // Detaching ends the second listener's stream only, since the first was cancelled; the
        // method channel then answers notImplemented.
        host.mediaPlugin.onDetachedFromEngine(host.binding);
        assertTrue(again.ended);
        assertFalse(events.ended);
        assertEquals("notImplemented", call(host.messenger, CHANNEL, "getPlatformVersion").await());
    }
}
