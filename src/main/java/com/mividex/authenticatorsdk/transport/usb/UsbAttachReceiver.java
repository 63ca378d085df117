package com.mividex.authenticatorsdk.transport.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Looks for the key again each time a USB device is attached.
 */
final class UsbAttachReceiver extends BroadcastReceiver {

  private UsbDeviceMonitor monitor;

  UsbAttachReceiver(UsbDeviceMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
      monitor.discoverCurrentDevice();
    }
  }
}
