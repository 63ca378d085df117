/*
 * Drives the SDK from end to end against the test key tapped through KeyHost. Each test registers
 * a listener on an activity, taps the key over NFC and waits until the listener has recorded the
 * NFC connection. It then calls OTP operations and checks both the returned values and the
 * accounts stored on the key. The listener, the connect helper and the tests share the events
 * list, which is polled through waitFor because the callbacks arrive asynchronously.
 */
package com.mividex.authenticatorsdk;

import android.app.Activity;
import android.nfc.GetNFCInfo;
import android.nfc.Tag;

import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.es_authenticator.KeyTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.KeyHost;
import standin.SecurityKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The SDK as a caller uses it: a listener on an activity, the key tapped, then its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ESFIDOKeyTest extends KeyTestSupport {
    /**
     * Callbacks in arrival order: strings for USB and disconnect, the TransportType on connect,
     * and any ESException thrown while connecting.
     */
    private final List<Object> events = new ArrayList<>();
    private ESFIDOKey sdk;

    private final ESFidoKeyListener listener = new ESFidoKeyListener() {
        @Override
        public void onFidoKeyInUSB() {
            events.add("usb");
        }

        @Override
        public void onFidoKeyInNFC(Tag tag) {
            // The tag is connected right inside the callback; a failure is stored rather than
            // thrown, so tests can find it in events.
            try {
                sdk.connectNFC(tag);
            } catch (ESException e) {
                events.add(e);
            }
        }

        @Override
        public void onConnected(TransportType type) {
            events.add(type);
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }
    };

    /**
     * The listener must be registered before the tap, or the NFC callback that connects the tag
     * would be missed.
     */
    private void connect() throws ESException {
        sdk = ESFIDOKeyImpl.getInstance();
        sdk.addFidoKeyListener(Robolectric.setupActivity(Activity.class), listener);
        KeyHost.tapNfc(key);
        waitFor(() -> events.contains(TransportType.NFC));
    }

    private static ESException failure(ThrowingCall call) {
        try {
            call.run();
        } catch (ESException e) {
            return e;
        }
        // Reached only when the call returned normally; the return after it just satisfies the
        // compiler, since fail throws.
        fail("no ESException");
        return null;
    }

    interface ThrowingCall {
        void run() throws ESException;
    }

    @Test
    public void addReadRefreshDeleteAndResetOverNfc() throws ESException {
        connect();
        sdk.addOTPAccount(new ESOTPData("JBSWY3DPEHPK3PXP", "Example", "alice", HashAlgorithm.SHA1, 30, 6, ESOTPType.TOTP), false);
        // No issuer is given here, so the refresh below finds this account under an empty issuer.
        sdk.addOTPAccount(new ESOTPData("3132333435", "bob", HashAlgorithm.SHA256, 8, ESOTPType.HOTP), true);
        List<ESOTPAccount> accounts = sdk.readOTPAccount();
        assertEquals(2, accounts.size());
        long now = System.currentTimeMillis() / 1000;
        assertEquals(SecurityKey.expectedCode(key.accounts.get(0), now), accounts.get(0).getToken());
        // The read leaves the HOTP account without a token; its code comes from refreshOTPToken
        // below.
        assertNull(accounts.get(1).getToken());

        SecurityKey.Account hotp = key.accounts.get(1);
        String first = SecurityKey.expectedCode(hotp, 0);
        // Refreshing yields the code for counter 0 and advances the key's counter to 1.
        assertEquals(first, sdk.refreshOTPToken("", "bob", null).getToken());
        assertEquals(1, hotp.counter);

        sdk.deleteOTPAccount("Example", "alice");
        assertEquals(1, key.accounts.size());
        sdk.resetOTP(null);
        assertTrue(key.accounts.isEmpty());
        assertTrue(sdk.readOTPAccount().isEmpty());
    }

    @Test
    public void longListsArriveInChainedParts() throws ESException {
        // Forty accounts with long names make the list too large for one reply, so the read has to
        // join chained parts.
        for (int i = 0; i < 40; i++) {
            key.put(true, false, 30, 6, false, "Issuer number " + i, "account number " + i, "12345678901234567890".getBytes());
        }
        connect();
        List<ESOTPAccount> accounts = sdk.readOTPAccount();
        assertEquals(40, accounts.size());
        assertEquals("account number 39", accounts.get(39).getAccount());
        assertEquals(SecurityKey.expectedCode(key.accounts.get(39), System.currentTimeMillis() / 1000),
                accounts.get(39).getToken());
    }

    @Test
    public void keyErrorsBecomeESExceptions() throws ESException {
        connect();
        // Missing accounts give OPERATION_FAILED, a secret that is not Base32 gives
        // INVALID_PARAMETER, and connecting over USB while the key is on NFC gives
        // OPERATION_FAILED.
        assertEquals(ESFIDOKey.ErrorCode.OPERATION_FAILED, failure(() -> sdk.deleteOTPAccount("No", "such")).getErrorCode());
        assertEquals(ESFIDOKey.ErrorCode.OPERATION_FAILED, failure(() -> sdk.refreshOTPToken("No", "such", null)).getErrorCode());
        assertEquals(ESFIDOKey.ErrorCode.INVALID_PARAMETER, failure(() -> sdk.addOTPAccount(
                new ESOTPData("not a secret!", "carol", HashAlgorithm.SHA1, 6, ESOTPType.HOTP), false)).getErrorCode());
        assertEquals(ESFIDOKey.ErrorCode.OPERATION_FAILED, failure(() -> sdk.connectUSB(
                Robolectric.setupActivity(Activity.class))).getErrorCode());
        // Once the key is removed and the disconnect has been reported, a read fails with
        // COMMUNICATION_ERROR.
        KeyHost.remove();
        waitFor(() -> events.contains("disconnected"));
        assertEquals(ESFIDOKey.ErrorCode.COMMUNICATION_ERROR, failure(() -> sdk.readOTPAccount()).getErrorCode());
    }

    @Test
    public void failedKeyAgreementStopsTheAdd() throws ESException {
        key = refusingKeyAgreement();
        connect();
        // The key refuses key agreement, so the add fails with that message and stores nothing.
        ESException e = failure(() -> sdk.addOTPAccount(
                new ESOTPData("JBSWY3DPEHPK3PXP", "carol", HashAlgorithm.SHA1, 30, 6, ESOTPType.TOTP), false));
        assertEquals("Agreement failed", e.getMessage());
        assertTrue(key.accounts.isEmpty());
    }

    @Test
    public void readerModeActivitiesCanBeRead() throws ESException {
        connect();
        assertNotNull(GetNFCInfo.getReadModeActivities(Robolectric.setupActivity(Activity.class)));
    }
}
