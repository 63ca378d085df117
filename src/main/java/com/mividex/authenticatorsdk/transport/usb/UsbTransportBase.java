/*
 * Opens a USB device through Android's UsbManager and exchanges raw packets with it by control,
 * bulk or interrupt transfers. open registers UsbPermissionReceiver and either connects at once or
 * asks for permission, in which case the receiver calls connectDevice when the answer arrives.
 * connectDevice takes the first interface whose endpoints suit the transfer type, opens the device
 * and, in CLAIM_ONCE mode, claims that interface for the whole connection. transceive sends one
 * PDU and reads one reply packet; UsbTransport also calls sendPacket and receivePacket directly.
 * close unregisters the receiver, releases and closes the connection, and reports a disconnect
 * once.
 */
package com.mividex.authenticatorsdk.transport.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import com.mividex.authenticatorsdk.transport.Transport;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.util.BytesUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbTransportBase implements Transport {
  static final String TAG = "UsbTransportBase";

  private Context context;
  UsbManager usbManager;
  UsbDevice device;

  /**
   * 0 means no transfer type; sendPacket and receivePacket throw on it. Valid values come from
   * TransferType.
   */
  private int transferType = 0;

  /**
   * Listens for USB permission results and device detach events.
   */
  private final BroadcastReceiver receiver = new UsbPermissionReceiver(this);

  /**
   * Null until connectDevice opens the device; close returns early while it is null.
   */
  private UsbDeviceConnection connection;

  private UsbInterface usbInterface;
  private boolean connected;

  /**
   * The (bulk) in endpoint of the interface.
   */
  private UsbEndpoint endpointIn;
  /**
   * The (bulk) out endpoint of the interface.
   */
  private UsbEndpoint endpointOut;
  private TransportListener listener;

  /**
   * connectDevice reads this, so a subclass must change it before open, as UsbTransport does in
   * its constructor.
   */
  private int claimMode = ClaimMode.CLAIM_ONCE;

  public UsbTransportBase(Context context, UsbDevice usbDevice, int transferType) {
    this.device = usbDevice;
    this.transferType = transferType;
    // Keeping the application context means open and close register and unregister the receiver on
    // the same context.
    this.context = context.getApplicationContext();

    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
  }

  @Override
  public final void open(TransportListener listener) throws IOException {
    if (device == null) {
      throw new IOException("No device found");
    }
    this.listener = listener;

    // The receiver is registered before requestPermission so the answer broadcast cannot arrive
    // while nothing is listening.
    IntentFilter filter = new IntentFilter();
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    filter.addAction(UsbPermissionReceiver.USB_PERMISSION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.registerReceiver(this.receiver, filter, Context.RECEIVER_EXPORTED); //use this to receive system broadcast
    } else {
      context.registerReceiver(this.receiver, filter);
    }

    // Without permission, open returns before any connection exists; onConnected on the listener
    // is the only sign of success.
    if (!usbManager.hasPermission(device)) {
      PendingIntent permissionIntent;
      Intent intent;

      intent = new Intent(UsbPermissionReceiver.USB_PERMISSION);

      int targetAPIVersion = context.getApplicationInfo().targetSdkVersion;
      // Apps targeting S or later on S or later must give a mutability flag, so FLAG_IMMUTABLE is
      // used there and no flags otherwise.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetAPIVersion >= Build.VERSION_CODES.S) {
        permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.
                FLAG_IMMUTABLE);
      } else {
        permissionIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
      }
      usbManager.requestPermission(device, permissionIntent);
    } else {
      connectDevice();
    }
  }

  protected final void setClaimMode(int claimMode) {
    this.claimMode = claimMode;
  }

  /**
   * The force argument lets Android detach a kernel driver bound to the interface before claiming
   * it.
   */
  protected final void claimInterface() throws IOException {
    if (!isConnected()) {
      throw new IOException("Not connected");
    }

    long start = System.currentTimeMillis();
    if (!connection.claimInterface(usbInterface, true)) {
      throw new IOException("Failed to claim interface");
    }
    Log.i(TAG, "claim interface waist time:" + (System.currentTimeMillis() - start));
  }

  protected final void releaseInterface() {
    long start = System.currentTimeMillis();
    connection.releaseInterface(usbInterface);
    Log.i(TAG, "release interface waist time:" + (System.currentTimeMillis() - start));
  }

  final void connectDevice() throws IOException {
    // Interfaces are tried in order; one without suitable endpoints, or whose openDevice call
    // throws, is skipped. usbInterface keeps the last interface tried, which is the one used
    // later.
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      usbInterface = device.getInterface(i);

      if (!selectEndpoints(usbInterface)) {
        continue;
      }

      try {
        this.connection = usbManager.openDevice(this.device);
      } catch (Exception exception) {
        continue;
      }
      // In CLAIM_ONCE mode the interface is claimed here and stays claimed until close; in the
      // other modes no claim is made now. A null connection or failed claim moves on to the next
      // interface.
      if (this.connection != null && (this.claimMode != ClaimMode.CLAIM_ONCE || this.connection.claimInterface(this.usbInterface, true))) {
        if (this.listener != null) {
          this.connected = true;
          this.listener.onConnected();
        }
        return;
      }
    }
    // Reached when no interface gives a connection; on the permission path the receiver only
    // prints this.
    throw new IOException("Failed to connect");
  }

  /**
   * Select the endpoints of the interface.
   *
   * @param usbInterface the interface whose endpoints are selected
   * @return true if select endpoint success
   */
  private boolean selectEndpoints(UsbInterface usbInterface) {
    UsbEndpoint epIn = null;
    UsbEndpoint epOut = null;
    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
      UsbEndpoint ep = usbInterface.getEndpoint(i);

      if (ep != null) {
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
          epOut = ep;
        } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
          epIn = ep;
        }
      }
    }

    // Control transfers run over the default pipe, so missing endpoints are allowed; bulk and
    // interrupt need both. With several endpoints in one direction the last one wins.
    if (transferType != TransferType.CONTROL && (epIn == null || epOut == null)) {
      return false;
    }

    this.endpointIn = epIn;
    this.endpointOut = epOut;
    return true;
  }

  public final void close() {
    // The flag is read and cleared first, so a second close sees false and onDisconnected fires at
    // most once.
    boolean connected = this.connected;
    this.connected = false;
    try {
      // This throws when the receiver is not registered, for example on a second close; the error
      // is ignored.
      context.unregisterReceiver(receiver);
    } catch (Exception exception) {
      // not registered
    }

    if (this.connection == null) {
      return;
    }

    if (this.usbInterface != null) {
      this.connection.releaseInterface(usbInterface);
    }

    if (this.connection != null) {
      this.connection.close();
    }

    if (listener != null) {
      if (connected) {
        listener.onDisconnected();
      }
    }
  }

  @Override
  public final boolean isConnected() {
    return connected;
  }

  @Override
  public final TransportType getTransportType() {
    return TransportType.USB;
  }

  @Override
  public byte[] transceive(byte[] pdu) throws IOException {
    if (!isConnected()) {
      throw new IOException("Not connected");
    }
    byte[] responsePacket;
    // CLAIM_PER_TRANSFER wraps each exchange in a claim and release; under CLAIM_NONE the caller
    // claims, as UsbTransport does.
    if (claimMode == ClaimMode.CLAIM_PER_TRANSFER && !connection.claimInterface(usbInterface, true)) {
      throw new IOException("Failed to claim interface");
    }

    // A null PDU skips sending and only reads the next packet.
    if (pdu != null) {
      sendPacket(pdu);
    }
    responsePacket = receivePacket();

    if (claimMode == ClaimMode.CLAIM_PER_TRANSFER) {
      connection.releaseInterface(usbInterface);
    }

    return responsePacket;
  }

  final void sendPacket(byte[] pdu) throws IOException {
    if (transferType == 0) {
      throw new IOException("No specific transfer type");
    }
    if (!isConnected()) {
      throw new IOException("Not connected");
    }
    // Packets are sized by the OUT endpoint, or by the IN endpoint when there is none. With a size
    // of 64, a 100-byte PDU needs two transfers of 64 and 36 bytes; an empty PDU needs none.
    int maxPacketSize = (endpointOut == null) ? endpointIn.getMaxPacketSize() : endpointOut.getMaxPacketSize();
    int pduLength = pdu.length;
    int transferCount = (pduLength % maxPacketSize == 0) ? (pduLength / maxPacketSize) : (pduLength / maxPacketSize + 1);

    int remainLen = pduLength;
    boolean ret;
    int sentLen;
    for (int i = 0; i < transferCount; i++) {
      // Each transfer sends a full maxPacketSize array, so a short last chunk is padded with
      // zeros.
      byte[] temp = new byte[maxPacketSize];
      int len = (remainLen < maxPacketSize) ? remainLen : maxPacketSize;
      System.arraycopy(pdu, i * maxPacketSize, temp, 0, len);

      if (transferType == TransferType.BULK) {
        //bulkTransfer参数：timeout=5000毫秒，endpoint指定向IN还是OUT传输块数据。
        sentLen = connection.bulkTransfer(endpointOut, temp, temp.length, 5000);

        if (sentLen < 0) {
          throw new IOException("Failed to sendBulk data:" + BytesUtil.bytesToHexString(temp));
        }
      } else if (transferType == TransferType.CONTROL) {
        // class request to the interface (HID SET_REPORT), value 0x300, index 0, timeout 5000 ms
        sentLen = connection.controlTransfer(33, 9, 0x300, 0, temp, temp.length, 5000);

        if (sentLen < 0) {
          throw new IOException("Failed to sendControl data:" + BytesUtil.bytesToHexString(temp));
        }
      } else if (transferType == TransferType.INTERRUPT) {
        //interrupt模式通过usbRequest的queue和requestWait发送数据
        UsbRequest usbRequest = new UsbRequest();
        ret = usbRequest.initialize(connection, endpointOut);

        ByteBuffer buf = ByteBuffer.allocate(temp.length);
        buf.put(temp);
        ret = usbRequest.queue(buf, temp.length);
        if (!ret) {
          throw new IOException("sendInterrupt Failed to queue data");
        }
        // requestWait blocks until a queued request on this connection completes.
        connection.requestWait();
      }
      remainLen -= len;
    }
  }

  final byte[] receivePacket() throws IOException {
    if (transferType == 0) {
      throw new IOException("No specific transfer type");
    }
    if (!isConnected()) {
      throw new IOException("Not connected");
    }
    byte[] packet = null;

    if (transferType == TransferType.BULK) {
      packet = receiveBulk();
    } else if (transferType == TransferType.CONTROL) {
      packet = receiveControl();
    } else if (transferType == TransferType.INTERRUPT) {
      packet = receiveInterrupt();
    }

    return packet;
  }

  /**
   * Reads one report of up to maxPacketSize bytes and trims it to the count received.
   */
  private byte[] receiveControl() throws IOException {
    int maxPacketSize = endpointIn.getMaxPacketSize();
    byte[] buffer = new byte[maxPacketSize];

    // class request to the interface (HID GET_REPORT), value 0x300, index 0, timeout 5000 ms
    int receivedLen = connection.controlTransfer(161, 1, 0x300, 0, buffer, maxPacketSize, 5000);

    if (receivedLen < 0) {
      throw new IOException("Failed to receiveControl data");
    }
    byte[] receiveData = Arrays.copyOf(buffer, receivedLen);

    return receiveData;
  }

  private byte[] receiveInterrupt() throws IOException {
    int maxPacketSize = endpointIn.getMaxPacketSize();

    // 接收的是从设备包含在IN中的数据
    UsbRequest usbRequest = new UsbRequest();

    boolean ret = usbRequest.initialize(connection, endpointIn);

    ByteBuffer buf = ByteBuffer.allocate(maxPacketSize);
    ret = usbRequest.queue(buf, maxPacketSize);
    if (!ret) {
      throw new IOException("receiveInterrupt Failed to queue data");
    }
    connection.requestWait();
    // This array always has maxPacketSize bytes, unlike receiveBulk and receiveControl, which trim
    // to the count received.
    byte[] receiveData = buf.array();

    return receiveData;
  }

  private byte[] receiveBulk() throws IOException {
    int maxPacketSize = endpointIn.getMaxPacketSize();
    byte[] buffer = new byte[maxPacketSize];

    //timeout=5000毫秒，endpoint 指定从IN还是OUT中读取数据。
    int receivedLen = connection.bulkTransfer(endpointIn, buffer, maxPacketSize, 5000);

    if (receivedLen < 0) {
      throw new IOException("Failed to receiveBulk data");
    }
    byte[] receiveData = Arrays.copyOf(buffer, receivedLen);

    return receiveData;
  }

  /**
   * The different transfer types to use with this transport
   */
  public static final class TransferType {
    /**
     * Plain int constants rather than an enum; 0 is left unused to mean that no type is set.
     */
    public static final int CONTROL = 1,
            BULK = 2;

    public static final int INTERRUPT = 3;

    private static final int[] VALUES = {CONTROL, BULK, INTERRUPT};

    /**
     * A copy is returned so callers cannot change VALUES.
     */
    public static int[] values() {
      return VALUES.clone();
    }

    protected TransferType() {
    }
  }

  public static final class ClaimMode {

    /**
     * CLAIM_ONCE claims when connecting, CLAIM_PER_TRANSFER claims around each transceive, and
     * CLAIM_NONE leaves claiming to the subclass.
     */
    public static final int CLAIM_ONCE = 1,
            CLAIM_PER_TRANSFER = 2,
            CLAIM_NONE = 3;

    protected ClaimMode() {
    }
  }

}
