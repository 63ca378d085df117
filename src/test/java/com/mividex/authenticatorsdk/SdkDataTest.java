/*
 * Checks the SDK's data rules without a key. It covers parsing otpauth URIs into ESOTPData, Base32
 * decoding and the byte layout of an OTP query command. It also checks the Mock demo key, which
 * connects on connectNFC(null) and serves made-up codes.
 */
package com.mividex.authenticatorsdk;

import android.app.Activity;
import android.nfc.Tag;

import com.mividex.authenticatorsdk.apdu.otp.OtpQueryCommand;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.util.Base32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SdkDataTest {

    /**
     * Passes only if createFromUri throws IllegalArgumentException; returning normally fails with
     * the URI as the message.
     */
    private static void rejected(String uri) {
        try {
            ESOTPData.createFromUri(uri);
            fail(uri);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void otpauthUrisBecomeOtpData() {
        // The issuer appears both as the label prefix and as a parameter; the account is the label
        // after the colon with %40 decoded to '@', and period, digits and algorithm override their
        // defaults.
        ESOTPData totp = ESOTPData.createFromUri(
                "otpauth://totp/Example:alice%40example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example&period=60&digits=8&algorithm=SHA256");
        assertEquals("Example", totp.getIssuer());
        assertEquals("alice@example.com", totp.getAccount());
        assertEquals("JBFHX9CSUMMI2IFV", totp.getSecret());
        assertEquals(60, totp.getPeriod());
        assertEquals(8, totp.getDigits());
        assertEquals(HashAlgorithm.SHA256, totp.getAlgorithm());
        assertEquals(ESOTPType.TOTP, totp.getType());

        // With no issuer anywhere the issuer is null, and the period and digits fall back to 30
        // and 6.
        ESOTPData hotp = ESOTPData.createFromUri("otpauth://hotp/bob?secret=GEZDGNBV");
        assertNull(hotp.getIssuer());
        assertEquals("bob", hotp.getAccount());
        assertEquals(ESOTPType.HOTP, hotp.getType());
        assertEquals(30, hotp.getPeriod());
        assertEquals(6, hotp.getDigits());
    }

    @Test
    public void malformedOrUnsupportedUrisAreRejected() {
        // Rejected in turn: a scheme other than otpauth, an unknown type, a missing secret, 7
        // digits, a 45 second period and the MD5 algorithm.
        rejected("https://example.com/?secret=A");
        rejected("otpauth://motp/bob?secret=GEZDGNBV");
        rejected("otpauth://totp/bob");
        rejected("otpauth://totp/bob?secret=GEZDGNBV&digits=7");
        rejected("otpauth://totp/bob?secret=GEZDGNBV&period=45");
        rejected("otpauth://totp/bob?secret=GEZDGNBV&algorithm=MD5");
    }

    @Test
    public void base32DecodesRfc4648AndRejectsOtherText() throws Base32.DecodingException {
        assertArrayEquals("foobar".getBytes(), Base32.decode("MZXW6YTBOI======"));
        // Lower case without padding must give the same bytes as the padded upper-case form.
        assertArrayEquals("foobar".getBytes(), Base32.decode("mzxw6ytboi"));
        // "" is empty; "MZXW6YTB1" has 9 characters and 9 % 8 = 1, so it fails on length before
        // its '1' is looked up; "A", "ABC" and "ABCDEF" leave 1, 3 and 6 characters over.
        for (String bad : new String[]{"", "MZXW6YTB1", "A", "ABC", "ABCDEF"}) {
            try {
                Base32.decode(bad);
                fail(bad);
            } catch (Base32.DecodingException expected) {
            }
        }
    }

    @Test
    public void aQueryWithPolicyFourButNoAccountSendsEmptyFilters() {
        byte[] time = {0, 0, 0, 0, 0x65, 0x53, (byte) 0xF1, 0x00};
        OtpQueryCommand query = new OtpQueryCommand(OtpQueryCommand.ResponseType.ONE,
                OtpQueryCommand.PressPolicy.FOUR, time);
        // Expected: one leading byte, the eight time bytes unchanged, then two zero bytes as the
        // empty filters.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0x65, 0x53, (byte) 0xF1, 0x00, 0, 0}, query.getData());
    }

    @Test
    public void mockIsADemoKeyWithMadeUpCodes() throws ESException {
        ESFIDOKey mock = Mock.getInstance();
        final List<TransportType> connected = new ArrayList<>();
        mock.addFidoKeyListener(Robolectric.setupActivity(Activity.class), new ESFidoKeyListener() {
            public void onFidoKeyInUSB() {
            }

            public void onFidoKeyInNFC(Tag nfcTag) {
            }

            public void onConnected(TransportType transportType) {
                connected.add(transportType);
            }

            public void onDisconnected() {
            }
        });
        // The mock connects without a tag and reports NFC to the listener before returning, since
        // connected is read right after.
        mock.connectNFC(null);
        assertEquals(TransportType.NFC, connected.get(0));
        assertTrue(mock.isConnected());
        List<ESOTPAccount> accounts = mock.readOTPAccount();
        // The mock holds 36 demo accounts; the account added below is gone again after its delete,
        // so the count returns to 36.
        assertEquals(36, accounts.size());
        assertTrue(accounts.get(0).getToken().matches("\\d{6}"));
        mock.addOTPAccount(new ESOTPData("GEZDGNBV", "Bank", "bob", HashAlgorithm.SHA1, 30, 8, ESOTPType.TOTP), false);
        assertTrue(mock.refreshOTPToken("Bank", "bob", null).getToken().matches("\\d{8}"));
        mock.deleteOTPAccount("Bank", "bob");
        assertEquals(36, mock.readOTPAccount().size());
        // For an account it does not hold, the mock throws IllegalArgumentException rather than an
        // ESException.
        try {
            mock.refreshOTPToken("Bank", "bob", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
