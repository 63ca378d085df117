/*
 * Handles the broadcasts UsbTransportBase.open registers for: the permission answer, on which it
 * connects the transport, and a device detach, on which it closes it.
 */
package com.mividex.authenticatorsdk.transport.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.io.IOException;

final class UsbPermissionReceiver extends BroadcastReceiver {

  /**
   * Must equal the action of the intent wrapped in open's PendingIntent, or the permission answer
   * never reaches this receiver.
   */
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
        synchronized (this) {
          // Connects if the manager reports permission or the grant extra is true; on a denial
          // nothing happens and no onConnected follows.
          if (transport.usbManager.hasPermission(transport.device) || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            try {
              transport.connectDevice();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        break;
      case UsbManager.ACTION_USB_DEVICE_DETACHED:
        // Only the presence of a device extra is checked before closing.
        if (intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) != null) {
          transport.close();
        }
        break;
      default:
        break;

    }
  }
}
