/*
 * Drives AddAccountActivity through its views against the test key tapped through KeyHost. Fields
 * are filled and the add button is clicked, then the test waits for the activity to finish or the
 * key's accounts to change and checks the stored flags, period, digits and secret bytes. Other
 * tests cover validation errors, the form locking while an add is pending and unlocking on failure
 * or cancel, and filling from QR data. One test follows the whole path from MainActivity's manual
 * entry back to its list.
 */
package com.mividex.es_authenticator;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.KeyHost;
import standin.SecurityKey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddAccountActivityTest extends KeyTestSupport {
    private AddAccountActivity form;

    private void open(Intent intent) {
        // setup runs the activity through create, start and resume, so its views exist before the
        // test touches them.
        form = Robolectric.buildActivity(AddAccountActivity.class, intent).setup().get();
    }

    /**
     * Text goes into the EditText inside the TextInputLayout, whose error the error helper reads.
     */
    private void type(int id, String text) {
        ((TextInputLayout) form.findViewById(id)).getEditText().setText(text);
    }

    private CharSequence error(int id) {
        return ((TextInputLayout) form.findViewById(id)).getError();
    }

    private void add() {
        form.findViewById(R.id.btn_add_account).performClick();
    }

    @Test
    public void manualEntryAddsToTheKeyAndTheListShowsIt() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        KeyHost.tapNfc(key);
        // Waits for the main screen's connection before the form is opened from it.
        waitFor(() -> main.esFIDOKey.isConnected());
        main.findViewById(R.id.ll_manual_entry).performClick();
        // The intent that manual entry started is taken from the shadow and used to open the form.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        open(started);
        type(R.id.til_issuer, "Example");
        type(R.id.til_account, "alice");
        type(R.id.til_secret, "JBFHX9CSUMMI2IFV");
        add();
        waitFor(() -> form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        SecurityKey.Account a = key.accounts.get(0);
        // Controls left untouched give TOTP, SHA1, no press, a 30 s period and 6 digits.
        assertTrue(a.totp && !a.sha256 && !a.touch && a.period == 30 && a.digits == 6);
        // The Base32 secret typed above must arrive as exactly these bytes.
        assertArrayEquals(new byte[]{'H', 'e', 'l', 'l', 'o', '!', (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, a.secret);
        // Handing RESULT_OK back to main shows the success toast and makes it re-read the list,
        // whose one row then gets a token.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.tips_add_account_success), ShadowToast.getTextOfLatestToast());
        // The list is a private field, so it is read by reflection.
        AccountDataList shown = ReflectionHelpers.getField(main, "accountDataList");
        waitFor(() -> shown.size() == 1 && shown.get(0).getToken() != null);
    }

    @Test
    public void hotpSha256EightDigitsWithPressAndTheChoiceIsRemembered() {
        // A blank intent opens the form with no data; the key is tapped after the form is open.
        open(new Intent());
        KeyHost.tapNfc(key);
        waitFor(() -> form.esFIDOKey.isConnected());
        type(R.id.til_account, "bob");
        type(R.id.til_secret, "3132333435");
        ((CheckBox) form.findViewById(R.id.cb_secret)).setChecked(true);
        ((Spinner) form.findViewById(R.id.spinner_type)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinner_alg)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinner_digits)).setSelection(1);
        ((CheckBox) form.findViewById(R.id.cb_require_btn)).setChecked(true);
        // The checkbox and spinner positions set just above select a hex secret, HOTP, SHA256, 8
        // digits and press, as the assertions below check.
        add();
        waitFor(() -> form.isFinishing());
        SecurityKey.Account a = key.accounts.get(0);
        // The issuer field was left blank and is stored as an empty string.
        assertTrue(!a.totp && a.sha256 && a.touch && a.digits == 8 && a.issuer.isEmpty());
        assertArrayEquals("12345".getBytes(), a.secret);
        // A fresh form starts with the press box checked, so the last choice is remembered.
        open(new Intent());
        assertTrue(((CheckBox) form.findViewById(R.id.cb_require_btn)).isChecked());
    }

    @Test
    public void sixtySecondPeriodIsSent() {
        open(new Intent());
        KeyHost.tapNfc(key);
        waitFor(() -> form.esFIDOKey.isConnected());
        type(R.id.til_account, "carol");
        type(R.id.til_secret, "JBFHX9CSUMMI2IFV");
        ((Spinner) form.findViewById(R.id.spinner_period)).setSelection(1);
        add();
        // Waits on the key rather than on finishing; position 1 of the period spinner must store
        // 60.
        waitFor(() -> !key.accounts.isEmpty());
        assertEquals(60, key.accounts.get(0).period);
    }

    @Test
    public void theFormStaysLockedWhileTheKeyAddsAndUnlocksIfThatFails() {
        key = refusingKeyAgreement();
        open(new Intent());
        KeyHost.tapNfc(key);
        waitFor(() -> form.esFIDOKey.isConnected());
        type(R.id.til_account, "alice");
        type(R.id.til_secret, "JBFHX9CSUMMI2IFV");
        add();
        // The button is disabled at once while the add is in flight, and enabled again once the
        // refused agreement fails it.
        assertFalse(form.findViewById(R.id.btn_add_account).isEnabled());
        waitFor(() -> form.findViewById(R.id.btn_add_account).isEnabled());
        assertTrue(key.accounts.isEmpty());
    }

    @Test
    public void formRejectsMissingOrMalformedInput() {
        open(new Intent());
        add();
        // The account is validated first; filling it clears its error before the secret's error
        // appears.
        assertEquals("must not be empty!", error(R.id.til_account));
        type(R.id.til_account, "alice");
        add();
        assertNull(error(R.id.til_account));
        assertEquals("must not be empty!", error(R.id.til_secret));
        type(R.id.til_secret, "NOT BASE32!");
        add();
        assertEquals("Invalid format (Require Base32)", error(R.id.til_secret));
        char[] longBase32 = new char[112];
        Arrays.fill(longBase32, 'A');
        type(R.id.til_secret, new String(longBase32));
        add();
        // 112 Base32 characters decode to 112 * 5 / 8 = 70 bytes, which the form rejects as too
        // long.
        assertEquals("Security key is too long", error(R.id.til_secret));
        ((CheckBox) form.findViewById(R.id.cb_secret)).setChecked(true);
        type(R.id.til_secret, "abc");
        add();
        assertEquals("Invalid format (Require Hex)", error(R.id.til_secret));
        char[] longHex = new char[130];
        Arrays.fill(longHex, 'a');
        type(R.id.til_secret, new String(longHex));
        add();
        // 130 hex characters make 65 bytes, which is also rejected as too long; none of the
        // invalid entries reached the key.
        assertEquals("Security key is too long", error(R.id.til_secret));
        assertTrue(key.accounts.isEmpty());
    }

    @Test
    public void withoutAKeyTheFormLocksAndSendsOnConnectOrUnlocksOnCancel() {
        // With no key, add locks the form and shows a snackbar whose action cancels and unlocks
        // it; a second add followed by a tap sends the account once the key connects, and the form
        // finishes.
        open(new Intent());
        type(R.id.til_account, "alice");
        type(R.id.til_secret, "JBFHX9CSUMMI2IFV");
        add();
        assertFalse(form.findViewById(R.id.btn_add_account).isEnabled());
        Snackbar snackbar = ReflectionHelpers.getField(form, "snackbar");
        snackbar.getView().findViewById(R.id.snackbar_action).performClick();
        assertTrue(form.findViewById(R.id.btn_add_account).isEnabled());
        add();
        KeyHost.tapNfc(key);
        waitFor(() -> form.isFinishing());
        assertEquals("alice", key.accounts.get(0).account);
    }

    @Test
    public void qrDataFillsTheForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAccountActivity.class);
        // The parsed URI travels as EXTRA_OTP_DATA; the form selects spinner items that match its
        // issuer, type, algorithm and digits.
        intent.putExtra(AddAccountActivity.EXTRA_OTP_DATA, com.mividex.authenticatorsdk.ESOTPData.createFromUri(
                "otpauth://hotp/Bank:bob?secret=JBFHX9CSUMMI2IFV&issuer=Bank&algorithm=SHA256&digits=8"));
        open(intent);
        assertEquals("Bank", ((TextInputLayout) form.findViewById(R.id.til_issuer)).getEditText().getText().toString());
        assertEquals("HOTP", ((Spinner) form.findViewById(R.id.spinner_type)).getSelectedItem());
        assertEquals("SHA256", ((Spinner) form.findViewById(R.id.spinner_alg)).getSelectedItem());
        assertEquals("8", ((Spinner) form.findViewById(R.id.spinner_digits)).getSelectedItem());
    }
}
