/*
 * Stand-in for the ZLMediaKit native media server library (not served by any registry here): a
 * small RTP receiver in Java. startServer listens for RTP over UDP on that port of the loopback
 * address, on a thread of its own, and reports each new stream once, by its SSRC as 8 upper-case
 * hex digits, to the listener set with setupMediaListener. stopServer closes the server on a port,
 * or every server for port 0, and returns once its port is free. The expected JPEG lens is only
 * kept (-1: none).
 */
package com.zlmediakit.jni;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ZLMediaKit {
    private static final String TAG = "ZLMediaKit";
    private static final int RTP_HEADER_LENGTH = 12;

    public interface FCMediaInfoCallback {
        void mediaInfo(int port, String stream);
    }

    private static final Map<Integer, DatagramSocket> servers = new HashMap<>();
    private static final Map<Integer, Thread> receivers = new HashMap<>();
    private static volatile FCMediaInfoCallback mediaListener;
    private static volatile int expectedLens = -1;

    /** The stand-in reads no configuration; the port is taken by startServer. */
    public static void setupServer(String configPath, int port) {
        Log.d(TAG, "setupServer config=" + configPath + " port=" + port);
    }

    public static synchronized void startServer(int port) {
        if (servers.containsKey(port)) {
            return;
        }
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            Log.e(TAG, "RTP port " + port + " unavailable: " + e.getMessage());
            return;
        }
        servers.put(port, socket);
        Thread receiver = new Thread(() -> receive(socket, port), "zlm-rtp-" + port);
        receiver.setDaemon(true);
        receivers.put(port, receiver);
        receiver.start();
    }

    private static void receive(DatagramSocket socket, int port) {
        Set<String> reportedStreams = new HashSet<>();
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!socket.isClosed()) {
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            // RTP version 2 sits in the top two bits of the first byte; the SSRC is bytes 8 to 11.
            if (packet.getLength() < RTP_HEADER_LENGTH || (buffer[0] & 0xC0) != 0x80) {
                continue;
            }
            String stream = String.format("%08X", ByteBuffer.wrap(buffer, 8, 4).getInt());
            FCMediaInfoCallback listener = mediaListener;
            if (listener != null && reportedStreams.add(stream)) {
                listener.mediaInfo(port, stream);
            }
        }
    }

    public static synchronized void stopServer(int port) {
        for (Integer running : servers.keySet().toArray(new Integer[0])) {
            if (port == 0 || port == running) {
                servers.remove(running).close();
                // The port is released only once the receiver has left its blocked receive.
                try {
                    receivers.remove(running).join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public static void setupMediaListener(FCMediaInfoCallback listener) {
        mediaListener = listener;
    }

    public static void setJpegRtpExpectedLens(int lens) {
        expectedLens = lens;
    }
}
