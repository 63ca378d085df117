/*
 * Stand-in (with SecurityKey) for the hardware key over USB: a shadow of UsbDeviceConnection whose
 * control transfers carry the key's 64-byte packets (0x21, sequence with 0x20 while more follows,
 * length, up to 61 bytes). While the key waits for its button it answers 21 C3, then the reply.
 */
package standin;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

@Implements(UsbDeviceConnection.class)
public class KeyUsbConnection extends ShadowUsbDeviceConnection {
    /** How many polls the key answers 21 C3 before its button counts as pressed. */
    static final int POLLS_BEFORE_PRESS = 3;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final Deque<byte[]> packets = new ArrayDeque<>();

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        SecurityKey key = SecurityKey.current;
        if (key == null || !key.present) {
            return -1;
        }
        if (requestType == 0x21 && request == 9) {
            command.write(buffer, 3, buffer[2] & 0xFF);
            if ((buffer[1] & 0x20) == 0) {
                byte[] reply = key.process(command.toByteArray());
                command.reset();
                for (int i = 0; key.touched && i < POLLS_BEFORE_PRESS; i++) {
                    packets.add(packet(0xC3, reply, 0, 0));
                }
                for (int offset = 0, sequence = 0; offset < reply.length; offset += 61, sequence++) {
                    int n = Math.min(61, reply.length - offset);
                    packets.add(packet((sequence & 0xF) | (offset + n < reply.length ? 0x20 : 0), reply, offset, n));
                }
            }
            return length;
        }
        if (requestType == 0xA1 && request == 1 && !packets.isEmpty()) {
            byte[] packet = packets.poll();
            System.arraycopy(packet, 0, buffer, 0, Math.min(length, packet.length));
            return Math.min(length, packet.length);
        }
        return -1;
    }

    private static byte[] packet(int sequence, byte[] data, int offset, int n) {
        byte[] p = new byte[64];
        p[0] = 0x21;
        p[1] = (byte) sequence;
        p[2] = (byte) n;
        System.arraycopy(data, offset, p, 3, n);
        return p;
    }
}
