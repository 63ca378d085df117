/*
 * Sends a PDU as a chain of 64-byte reports and rebuilds the reply from the reports that come
 * back. transceive claims the interface, sends every report but the last without reading, and
 * sends the last through the base transceive to get the first reply. While the device answers with
 * the waiting status it polls, then readPackedResponse appends that reply and any continuation
 * reports to a shared buffer. The buffer and its length are instance state, which is why the whole
 * exchange runs under a lock.
 */
package com.mividex.authenticatorsdk.transport.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.mividex.authenticatorsdk.util.BytesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class UsbTransport extends UsbTransportBase {

  public interface TransportListener {
    /**
     * Called at most once per transceive, the first time the device answers
     * with status 0x21c3 and polling for the response begins.
     */
    void onWaitingPress();
  }

  /**
   * Holds the rebuilt reply; readPackedResponse throws rather than exceed its 4096 bytes.
   */
  private byte[] buffer = new byte[4096];

  private int bufferLength = 0;
  private TransportListener pressListener;

  public UsbTransport(Context context, UsbDevice usbDevice) {
    super(context, usbDevice, TransferType.CONTROL);
    // the interface is claimed explicitly around each transceive
    setClaimMode(ClaimMode.CLAIM_NONE);
  }

  public final void setListener(TransportListener listener) {
    this.pressListener = listener;
  }

  @Override
  public final byte[] transceive(byte[] pdu) throws IOException {
    synchronized (this) {
      claimInterface();
      boolean notified = false;
      byte[] sent;
      bufferLength = 0;

      byte sequence = 0;
      List<byte[]> list = new ArrayList<>();
      int dataLen = pdu.length;
      int dataOffset = 0;
      while (dataLen > 0) {
        // Each report carries at most 61 payload bytes after three header bytes. A 150-byte PDU
        // gives 61, 61 and 28, with sequence bytes 0x20, 0x21 and 0x02; only the last lacks the
        // 0x20 "more follows" bit. An empty PDU builds no reports and returns an empty array.
        int len = (dataLen > 61) ? 61 : dataLen;
        dataLen -= len;
        sent = new byte[64];
        // Masking keeps the counter to the low nibble, so after 16 reports it wraps to 0 and never
        // disturbs the 0x20 flag.
        sequence = (byte) (sequence & 0xf);
        if (dataLen > 0) {
          sequence |= 0x20;
        }
        sent[0] = (byte) 0x21;
        sent[1] = sequence++;
        sent[2] = (byte) len;
        System.arraycopy(pdu, dataOffset, sent, 3, len);
        list.add(sent);

        dataOffset += len;
      }
      for (byte[] packet : list) {
        // Reports flagged as continued are written only; the device answers after the unflagged
        // last report.
        if ((packet[1] & 0x20) == 0x20) {
          sendPacket(packet);
          continue;
        }
        sent = super.transceive(packet);
        // While the first two reply bytes give 0x21c3, the listener is told once and the reply is
        // re-read every 200 ms.
        while (BytesUtil.bytesToInt(sent[0], sent[1]) == 0x21c3) {
          if (this.pressListener != null && !notified) {
            notified = true;
            this.pressListener.onWaitingPress();
          }
          try {
            Thread.sleep(200L);
          } catch (InterruptedException exception) {
            exception.printStackTrace();
          }
          sent = receivePacket();
        }
        readPackedResponse(sent);
      }
      releaseInterface();

      return Arrays.copyOf(buffer, bufferLength);
    }
  }

  private void readPackedResponse(byte[] data) throws IOException {
    boolean more = true;
    while (more) {
      int length = data.length;
      if (length < 3) {
        throw new IOException("Invalid packed data");
      }
      if (data[0] != 0x21) {
        throw new IOException("Invalid packed data with wrong report id");
      }
      int packetDataLength = data[2] & 0xff;
      if (packetDataLength > length - 3 || packetDataLength > buffer.length - bufferLength) {
        throw new IOException("Invalid packed data length");
      }
      if (packetDataLength != 0) {
        System.arraycopy(data, 3, buffer, bufferLength, packetDataLength);
        bufferLength += packetDataLength;
      }
      // More reports follow only when the high nibble is exactly 0x20; any other value ends the
      // reply.
      more = 0x20 == (data[1] & 0xf0);
      if (more) {
        data = receivePacket();
      }
    }
  }
}
