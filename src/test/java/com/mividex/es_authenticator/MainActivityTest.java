/*
 * Drives MainActivity under Robolectric against a SecurityKey filled per test with key.put,
 * connected with KeyHost.tapNfc and taken away with KeyHost.remove, and checks what the accounts
 * screen shows and does. Each test calls start() to build the activity, then waits for the app's
 * background work through waitFor from KeyTestSupport. showRows both waits for the adapter to hold
 * the expected items and forces a layout, because rows are read as laid-out RecyclerView children
 * by position. Some tests read the private accountDataList by reflection to check the list the
 * adapter shows.
 */
package com.mividex.es_authenticator;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import standin.KeyHost;
import standin.SecurityKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends KeyTestSupport {
    /**
     * Twenty ASCII bytes used as the raw secret of every account, so SecurityKey.expectedCode can
     * compute the code the screen should show.
     */
    private static final byte[] SECRET = "12345678901234567890".getBytes();

    private MainActivity activity;
    private RecyclerView list;

    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.rv_accounts);
    }

    /**
     * The adapter holds one item more than there are accounts, so for 3 accounts this waits for 4
     * items; layout follows so that row() finds attached children.
     */
    private void showRows(final int accounts) {
        waitFor(() -> list.getAdapter().getItemCount() == accounts + 1);
        layout();
    }

    private void layout() {
        // Exact 1080 x 4000 px specs make the list tall enough for every row these tests add to be
        // laid out as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private View row(int i) {
        return list.getChildAt(i);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String spaced(String code) {
        // Splits a code at its middle, e.g. "123456" becomes "123 456" and "12345678" becomes
        // "1234 5678", the way tv_code displays it.
        return code.substring(0, code.length() / 2) + " " + code.substring(code.length() / 2);
    }

    private String tip() {
        TextView tips = activity.findViewById(R.id.tv_tips);
        // Null means the tips view is not VISIBLE, so assertEquals(null, tip()) checks that no tip
        // is shown.
        return tips.getVisibility() == View.VISIBLE ? tips.getText().toString() : null;
    }

    @Test
    public void startsOnTheAccountsScreenWaitingForTheKey() {
        start();
        assertEquals("Accounts", activity.toolbar.getTitle().toString());
        assertEquals(activity.getString(R.string.wait_for_connection), tip());
        assertFalse(activity.toolbar.getMenu().findItem(R.id.action_edit).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_account_add_ways).getVisibility());
    }

    @Test
    public void warnsWhenNfcIsOffOrMissing() {
        // With NFC off the first activity toasts the disabled warning; with no NFC hardware a
        // second activity toasts the unsupported one instead.
        KeyHost.phoneWithNfc(false);
        start();
        assertEquals(activity.getString(R.string.warning_nfc_disable), ShadowToast.getTextOfLatestToast());
        ShadowNfcAdapter.setNfcHardwareExists(false);
        start();
        assertEquals(activity.getString(R.string.warning_nfc_unsupported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nfcKeyListsItsAccountsSortedWithTheirCodes() {
        // Three accounts: a 30 s, 6-digit TOTP; one with the fifth argument true, 60 s and 8
        // digits; and a non-TOTP one with an empty issuer.
        SecurityKey.Account totp = key.put(true, false, 30, 6, false, "Example", "alice@example.com", SECRET);
        key.put(true, true, 60, 8, true, "Bank", "bob", SECRET);
        key.put(false, false, 30, 6, false, "", "carol", SECRET);
        start();
        KeyHost.tapNfc(key);
        showRows(3);
        // Bank comes first although it was added second, so rows are sorted; its 8 digits are
        // masked as "**** ****" and it gets the require-token button.
        assertEquals("Bank", text(row(0), R.id.tv_issuer));
        assertEquals("**** ****", text(row(0), R.id.tv_code));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ib_require_token).getVisibility());
        // The TOTP row shows the code for the current Unix time in seconds, spaced in the middle,
        // with its timer visible.
        assertEquals(spaced(SecurityKey.expectedCode(totp, System.currentTimeMillis() / 1000)),
                text(row(1), R.id.tv_code));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.cs_timing).getVisibility());
        // With an empty issuer the initials come from the account "carol"; the non-TOTP row gets
        // the refresh button.
        assertEquals("c", text(row(2), R.id.tv_initials));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.ib_refresh_hotp).getVisibility());
        assertEquals(null, tip());
        assertTrue(activity.toolbar.getMenu().findItem(R.id.action_edit).isEnabled());
    }

    @Test
    public void emptyKeyShowsTheNoAccountsTip() {
        start();
        KeyHost.tapNfc(key);
        waitFor(() -> activity.getString(R.string.tips_no_accounts).equals(tip()));
    }

    @Test
    public void removedKeyBringsTheWaitTipBackWhenNothingIsListed() {
        start();
        KeyHost.tapNfc(key);
        waitFor(() -> activity.getString(R.string.tips_no_accounts).equals(tip()));
        KeyHost.remove();
        waitFor(() -> activity.getString(R.string.wait_for_connection).equals(tip()));
    }

    @Test
    public void searchFiltersByIssuerOrAccount() {
        key.put(true, false, 30, 6, false, "Example", "alice", SECRET);
        key.put(true, false, 30, 6, false, "Bank", "bob", SECRET);
        start();
        KeyHost.tapNfc(key);
        showRows(2);
        // The filter updates this same list instance, so the lambdas see each query's result.
        final AccountDataList shown = ReflectionHelpers.getField(activity, "accountDataList");
        // "EXA" matches the issuer "Example" despite case; "Bo" below matches the account "bob";
        // an empty query restores both accounts.
        activity.onQueryTextChange("EXA");
        waitFor(() -> shown.size() == 1 && shown.get(0).getAccount().equals("alice"));
        activity.onQueryTextChange("Bo");
        waitFor(() -> shown.size() == 1 && shown.get(0).getIssuer().equals("Bank"));
        activity.onQueryTextChange("");
        waitFor(() -> shown.size() == 2);
    }

    @Test
    public void tapCopiesTheCodeAndFirstRevealsAMaskedOne() {
        SecurityKey.Account a = key.put(true, false, 30, 6, false, "Example", "alice", SECRET);
        // Hiding is set in both the saved preferences and MyApplication.isHideCodes before start,
        // so the first render is already masked as "*** ***".
        new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).saveHideCodeState(true);
        MyApplication.isHideCodes = true;
        start();
        KeyHost.tapNfc(key);
        showRows(1);
        assertEquals("*** ***", text(row(0), R.id.tv_code));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first click only reveals the code and leaves the clipboard empty; the second copies
        // the unspaced code and toasts.
        row(0).performClick();
        String code = SecurityKey.expectedCode(a, System.currentTimeMillis() / 1000);
        assertEquals(spaced(code), text(row(0), R.id.tv_code));
        assertFalse(clipboard.hasPrimaryClip());
        row(0).performClick();
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.tips_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenRemovesFromTheKeyAndTheList() {
        key.put(true, false, 30, 6, false, "Example", "alice", SECRET);
        start();
        KeyHost.tapNfc(key);
        showRows(1);
        // Edit mode brings the delete button; showRows runs again so the rows are laid out in that
        // mode.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        showRows(1);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ib_delete).getVisibility());
        row(0).findViewById(R.id.ib_delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Once the account is gone from the key, the adapter is back to its single non-account
        // item.
        waitFor(() -> key.accounts.isEmpty() && list.getAdapter().getItemCount() == 1);
        assertEquals(activity.getString(R.string.tips_no_accounts), tip());
    }

    @Test
    public void deleteWhileDisconnectedWaitsForTheKeyOrIsCancelled() {
        key.put(true, false, 30, 6, false, "Example", "alice", SECRET);
        start();
        KeyHost.tapNfc(key);
        showRows(1);
        KeyHost.remove();
        waitFor(() -> !activity.esFIDOKey.isConnected());
        // The delete is requested while the key is away; after confirming, the account stays on
        // the key until it is tapped again.
        activity.onDeleteAccount(((AccountDataList) ReflectionHelpers.getField(activity, "accountDataList")).get(0));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, key.accounts.size());
        KeyHost.tapNfc(key);
        waitFor(() -> key.accounts.isEmpty());
    }

    @Test
    public void aboutShowsTheVersion() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about dialog's text must contain the app's version string.
        assertTrue(((TextView) about.findViewById(R.id.tv_about_app)).getText().toString().contains("1.0.14"));
    }
}
