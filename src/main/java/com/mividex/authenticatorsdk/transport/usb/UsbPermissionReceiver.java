package com.mividex.authenticatorsdk.transport.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;

final class UsbPermissionReceiver extends BroadcastReceiver {

  public static final String USB_PERMISSION = "com.mividex.fido.USB_PERMISSION";

  private UsbTransportBase transport;

  UsbPermissionReceiver(UsbTransportBase transport) {
    this.transport = transport;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    switch (action) {
      case USB_PERMISSION:
        String s = UsbTransportBase.TAG;
        synchronized (this) {
          UsbDevice device = transport.device;
          if (transport.usbManager.hasPermission(transport.device) || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            try {
              transport.connectDevice();
            } catch (IOException e) {
              e.printStackTrace();
              s = UsbTransportBase.TAG;
              e.getMessage();
            }
          } else {
            s = UsbTransportBase.TAG;
            new StringBuilder("permission denied for device ").append(device);
          }
        }
        break;
      case UsbManager.ACTION_USB_DEVICE_DETACHED:
        s = UsbTransportBase.TAG;
        if ((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) != null) {
          s = UsbTransportBase.TAG;
          transport.close();
        }
        break;
      default:
        s = UsbTransportBase.TAG;
        new StringBuilder("onReceive action:").append(action);
        break;

    }
  }
}
