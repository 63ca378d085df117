/*
 * Stand-in for the TrueTime network-time library (com.instacart.library.truetime), which no
 * registry reachable here serves. Only what NTPServer calls: a real SNTP exchange (RFC 4330) with
 * the given host on UDP 123 that keeps the clock's offset, cached in the shared preferences.
 */
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;

public class TrueTime {
    private static final String TAG = "TrueTime";
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;
    private static final TrueTime INSTANCE = new TrueTime();
    /** Network time less device time, in ms; null until initialize succeeds. */
    private static volatile Long clockOffset;

    private SharedPreferences cache;
    private int timeoutMs = 30000;
    private boolean logging;
    private String ntpHost;

    public static TrueTime build() {
        return INSTANCE;
    }

    public synchronized TrueTime withSharedPreferencesCache(Context context) {
        cache = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return this;
    }

    public synchronized TrueTime withConnectionTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public synchronized TrueTime withLoggingEnabled(boolean logging) {
        this.logging = logging;
        return this;
    }

    public synchronized TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    public void initialize() throws IOException {
        long offset = requestOffset();
        clockOffset = offset;
        if (cache != null) {
            cache.edit().putLong("clock_offset", offset).apply();
        }
        if (logging) {
            Log.i(TAG, ntpHost + ": clock offset " + offset + " ms");
        }
    }

    /**
     * The device's time corrected by the offset the last initialize found.
     */
    public static Date now() {
        // Unlike TrueTime, whose now() can also use a time cached earlier in the same boot, this
        // stub reads only the offset kept in memory by initialize. The value written to the
        // preferences is never read back, so a new process throws here until initialize succeeds.
        Long offset = clockOffset;
        if (offset == null) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(System.currentTimeMillis() + offset);
    }

    private long requestOffset() throws IOException {
        if (ntpHost == null) {
            throw new IOException("No NTP host");
        }
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(timeoutMs);
            socket.connect(InetAddress.getByName(ntpHost), 123);
            byte[] buffer = new byte[48];
            buffer[0] = 0x1B; // LI 0, version 3, mode 3 (client)
            long t1 = System.currentTimeMillis();
            writeTimestamp(buffer, 40, t1);
            socket.send(new DatagramPacket(buffer, buffer.length));
            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            socket.receive(response);
            long t4 = System.currentTimeMillis();
            byte[] data = response.getData();
            if (response.getLength() < 48 || (data[0] & 0x7) != 4 || data[1] == 0) {
                throw new IOException("Not a valid NTP server answer");
            }
            long t2 = readTimestamp(data, 32);
            long t3 = readTimestamp(data, 40);
            return ((t2 - t1) + (t3 - t4)) / 2;
        } finally {
            socket.close();
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET_SECONDS;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        ByteBuffer.wrap(buffer, offset, 8).putInt((int) seconds).putInt((int) fraction);
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        ByteBuffer b = ByteBuffer.wrap(buffer, offset, 8);
        long seconds = b.getInt() & 0xFFFFFFFFL;
        long fraction = b.getInt() & 0xFFFFFFFFL;
        return (seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000 + fraction * 1000 / 0x100000000L;
    }
}
