package com.mividex.es_authenticator;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.KeyHost;
import standin.SecurityKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbKeyTest extends KeyTestSupport {
    private static final byte[] SECRET = "12345678901234567890".getBytes();

    private RecyclerView list;

    /**
     * Waits until the adapter holds count + 1 items, one more than the accounts given, so row(1,
     * 0) waits for 2 items and returns the first child. The measure and layout at 1080 by 4000 are
     * needed because getChildAt returns only views that have been laid out.
     */
    private View row(int count, int i) {
        waitFor(() -> list.getAdapter().getItemCount() == count + 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(i);
    }

    private static String code(View row) {
        // Spaces are stripped so that a code shown as "123 456" compares equal to "123456".
        return ((TextView) row.findViewById(R.id.tv_code)).getText().toString().replace(" ", "");
    }

    @Test
    public void usbKeyConnectsWithPermissionAndGivesTouchCodesAfterThePressDialog() {
        SecurityKey.Account touch = key.put(true, false, 30, 6, true, "Bank", "bob", SECRET);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.rv_accounts);
        KeyHost.plugUsb(key);
        // Before the code is requested, a touch account shows one asterisk per digit, six here.
        assertEquals("******", code(row(1, 0)));
        row(1, 0).findViewById(R.id.ib_require_token).performClick();
        // The expected code comes from the wall clock in whole seconds, so it matches only while
        // the app's request falls in the same 30-second period.
        String expected = SecurityKey.expectedCode(touch, System.currentTimeMillis() / 1000);
        waitFor(() -> code(row(1, 0)).equals(expected));
        boolean pressShown = false;
        // Shows that an AlertDialog was shown at some point, while the check after the loop shows
        // that the latest dialog is gone once the code has appeared.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            pressShown |= d instanceof android.app.AlertDialog;
        }
        assertTrue(pressShown);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hotpRefreshAdvancesTheCounterAndHidesTheButtonForFiveSeconds() {
        SecurityKey.Account hotp = key.put(false, false, 30, 6, false, "Bank", "bob", SECRET);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.rv_accounts);
        KeyHost.tapNfc(key);
        // Computed at counter 0 without moving it; after the click the key has used 0 and moved to
        // 1, so both conditions together show that exactly one code was produced.
        String first = SecurityKey.expectedCode(hotp, 0);
        row(1, 0).findViewById(R.id.ib_refresh_hotp).performClick();
        waitFor(() -> code(row(1, 0)).equals(first) && hotp.counter == 1);
        assertEquals(View.GONE, row(1, 0).findViewById(R.id.ib_refresh_hotp).getVisibility());
        // Running the main looper's tasks due within 5 seconds is what brings the button back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, row(1, 0).findViewById(R.id.ib_refresh_hotp).getVisibility());
    }

    @Test
    public void codeRequestWaitsForTheKeyToConnect() {
        SecurityKey.Account touch = key.put(true, false, 30, 6, true, "Bank", "bob", SECRET);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.rv_accounts);
        KeyHost.tapNfc(key);
        // This view is kept from before the removal, and the click below goes to it.
        View row = row(1, 0);
        KeyHost.remove();
        // Waiting for the disconnect means the click happens with no key present, so the code can
        // only arrive after plugUsb.
        waitFor(() -> !activity.esFIDOKey.isConnected());
        row.findViewById(R.id.ib_require_token).performClick();
        KeyHost.plugUsb(key);
        String expected = SecurityKey.expectedCode(touch, System.currentTimeMillis() / 1000);
        waitFor(() -> code(row(1, 0)).equals(expected));
    }
}
