/*
 * Reports USB devices that match registered filters to the callback stored with each filter. start
 * fetches the UsbManager and registers a receiver for attach broadcasts. register stores a filter
 * and its callback, then at once scans the devices already plugged in. A scan tests each device
 * against every filter and stops at the first match. stop empties the filter map and unregisters
 * the receiver.
 */
package com.mividex.authenticatorsdk.transport.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UsbDeviceMonitor {
  private UsbManager usbManager;

  /**
   * Keyed by filter instance: UsbDeviceFilter does not override equals or hashCode, so only the
   * very same object counts as a duplicate.
   */
  private Map<UsbDeviceFilter, UsbDeviceCallback> listeners = new HashMap<>();

  private boolean started;

  /**
   * Listens for USB device attach events.
   */
  private final BroadcastReceiver receiver = new UsbAttachReceiver(this);

  /**
   * Must run before register, because discoverCurrentDevice reads the usbManager set here.
   */
  public final void start(Context context) {
    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    IntentFilter filter = new IntentFilter();
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED); //use this to receive system broadcast
    } else {
      context.registerReceiver(receiver, filter);
    }

    started = true;
  }

  public final void stop(Context context) {
    // Callbacks are dropped first, so after a later start nothing is reported until register is
    // called again.
    listeners.clear();
    try {
      context.unregisterReceiver(receiver);
    } catch (Exception e) {
      // unregisterReceiver throws when the receiver is not registered, as after stop without
      // start; the error is printed and started still becomes false.
      e.printStackTrace();
    }
    started = false;
  }

  public final void register(UsbDeviceFilter filter, UsbDeviceCallback listener) {
    if (filter == null) {
      return;
    }
    // A null filter or one already present is ignored and starts no scan; a new filter scans right
    // away.
    if (!listeners.containsKey(filter)) {
      listeners.put(filter, listener);
      discoverCurrentDevice();
    }
  }

  public final boolean isStarted() {
    return started;
  }


  /**
   * Scans against every registered filter, not only the newest, so a device may be reported to an
   * earlier callback.
   */
  final void discoverCurrentDevice() {
    Set<UsbDeviceFilter> filters;

    // go through the connected devices and see if any devices are attached already
    HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();

    Iterator<UsbDevice> deviceIterator = deviceHashMap.values().iterator();

    // looping through all the found devices
    while (deviceIterator.hasNext()) {
      UsbDevice device = deviceIterator.next();
      filters = listeners.keySet();
      for (UsbDeviceFilter filter : filters) {
        boolean findDevice = true;

        // A null or empty vendor list accepts any vendor; vendorIds {1, 2} accepts a device whose
        // vendor ID is 2.
        if (filter.vendorIds != null && filter.vendorIds.length > 0) {
          boolean found = false;
          for (int vendorID : filter.vendorIds) {
            if (vendorID == device.getVendorId()) {
              found = true;
              break;
            }
          }
          if (!found) {
            findDevice = false;
          }
        }

        // -1 is the wildcard for productId and the three interface fields; only vendorIds has a
        // setter, so the others stay -1 outside this class.
        if (filter.productId != -1 && filter.productId != device.getProductId()) {
          findDevice = false;
        }

        if (findDevice) {
          boolean claimed = false;
          UsbInterface usbInterface;
          // The device matches once any single interface passes all three interface checks.
          for (int i = 0; i < device.getInterfaceCount(); i++) {
            usbInterface = device.getInterface(i);
            if (filter.interfaceClass != -1 && filter.interfaceClass != usbInterface.getInterfaceClass()) {
              continue;
            }
            if (filter.interfaceSubclass != -1 && filter.interfaceSubclass != usbInterface.getInterfaceSubclass()) {
              continue;
            }
            if (filter.interfaceProtocol != -1 && filter.interfaceProtocol != usbInterface.getInterfaceProtocol()) {
              continue;
            }
            claimed = true;
            break;
          }
          if (claimed) {
            listeners.get(filter).onFoundUSBDevice(device);
            // Returning here means at most one callback runs per scan, even when more devices or
            // filters match.
            return;
          }
        }
      }
    }
  }

  public interface UsbDeviceCallback {

    void onFoundUSBDevice(UsbDevice device);
  }

  public static final class UsbDeviceFilter {

    private int[] vendorIds = null;
    private int productId = -1;
    private int interfaceClass = -1;
    private int interfaceSubclass = -1;
    private int interfaceProtocol = -1;

    public final UsbDeviceFilter setVendorIds(int[] vendorIds) {
      this.vendorIds = vendorIds;
      return this;
    }
  }
}
