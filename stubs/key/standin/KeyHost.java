/*
 * Part of the hardware key's stand-in: how a key reaches the phone under Robolectric. A tag is
 * dispatched to the NFC reader callback; a USB key (vendor id 7848) is attached and announced.
 */
package standin;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

public final class KeyHost {
    private static UsbDevice usbDevice;

    private KeyHost() {
    }

    /** A phone with NFC hardware, switched on or off. */
    public static void phoneWithNfc(boolean enabled) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled);
    }

    /** Holds the key to the phone: the reader-mode callback sees an ISO-DEP tag. */
    public static void tapNfc(SecurityKey key) {
        SecurityKey.current = key;
        key.present = true;
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[]{3}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 1L));
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(tag);
    }

    /** Plugs the key in; the app is told as the system tells it, by ACTION_USB_DEVICE_ATTACHED. */
    public static void plugUsb(SecurityKey key) {
        SecurityKey.current = key;
        key.present = true;
        UsbInterface hid = new UsbInterface(0, 0, "OTP", 3, 0, 0);
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 3, 64, 10), new UsbEndpoint(0x01, 3, 64, 10)});
        UsbConfiguration configuration = new UsbConfiguration(1, "OTP", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 7848, 1, 0, 0, 0, "Stand-in",
                "Security key", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    /** Takes the key away: out of the NFC field, or unplugged (ACTION_USB_DEVICE_DETACHED). */
    public static void remove() {
        SecurityKey.current.present = false;
        if (usbDevice != null) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf((UsbManager) app.getSystemService(UsbManager.class)).removeUsbDevice(usbDevice);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
            usbDevice = null;
        }
    }
}
