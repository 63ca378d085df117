/*
 * Tests SettingsActivity: its saved switches and their effect on MainActivity's list, the network
 * time clock, the warning when device time differs, the text shown when no time arrives, resetting
 * the key's accounts with and without a key present, and the privacy entry. The network time comes
 * through the ntpServer's singleExecutor, which one test blocks by queuing its own tasks on it.
 * Reset goes through confirmReset, which clicks the reset row, confirms the AlertDialog and idles
 * the main looper so work posted by the confirmation runs before any assertion.
 */
package com.mividex.es_authenticator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.KeyHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends KeyTestSupport {
    private SettingsActivity settings;

    private void open() {
        settings = Robolectric.setupActivity(SettingsActivity.class);
    }

    private TextView time() {
        return settings.findViewById(R.id.tv_internet_time);
    }

    private void confirmReset() {
        settings.findViewById(R.id.ll_reset_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesAreKeptAndHidingCodesMasksTheListOnReturn() {
        key.put(true, false, 30, 6, false, "Example", "alice", "12345678901234567890".getBytes());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        KeyHost.tapNfc(key);
        AccountDataList shown = ReflectionHelpers.getField(main, "accountDataList");
        waitFor(() -> shown.size() == 1);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ((CheckBox) settings.findViewById(R.id.cb_hide_codes)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.cb_nfc_warning)).setChecked(false);
        // A back press ends settings with RESULT_OK; handing that result to MainActivity makes it
        // apply the hide setting, so the first entry's display token becomes masked.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(shown.getDisplayToken(0).contains("*"));

        // A fresh helper on the same application reads the persisted values, and a newly opened
        // settings screen shows them checked accordingly.
        SharedPreferencesHelper saved = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        assertTrue(saved.getHideCodeState());
        assertFalse(saved.getNFCWarnState());
        open();
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_hide_codes)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_nfc_warning)).isChecked());
    }

    @Test
    public void networkTimeShowsAndTicks() {
        open();
        // The time arrives in the background; once it reads as HH:MM:SS, advancing the main looper
        // by one second must change it, so a clock is ticking, and the mismatch tip stays hidden.
        waitFor(() -> time().getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        String first = time().getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(first, time().getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.tv_internet_time_tips).getVisibility());
    }

    @Test
    public void leavingBeforeTheNetworkTimeArrivesStartsNoClock() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class);
        Executor ntp = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "ntpServer"), "singleExecutor");
        CountDownLatch left = new CountDownLatch(1);
        // a slow network: the time arrives only after the user has left
        ntp.execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        settings = controller.setup().get();
        CharSequence before = time().getText();
        // The activity is destroyed before the latch opens, so the time can only arrive after the
        // user has left.
        controller.pause().stop().destroy();
        left.countDown();
        FutureTask<Void> initDone = new FutureTask<>(() -> null);
        // A no-op task queued after the others completes only once the earlier work has run, which
        // bounds the wait at 15 s.
        ntp.execute(initDone);
        initDone.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two idle seconds later the text is unchanged, so no clock was started for the destroyed
        // screen.
        assertEquals(before, time().getText());
    }

    @Test
    public void aClockOffByMoreThanThirtySecondsTurnsRed() {
        open();
        // A time 45 s ahead shows the tip and turns the time red; one 20 s behind hides the tip
        // again.
        settings.onRequestTime(new Date(System.currentTimeMillis() + 45000));
        waitFor(() -> settings.findViewById(R.id.tv_internet_time_tips).getVisibility() == View.VISIBLE);
        assertEquals(Color.RED, time().getCurrentTextColor());
        settings.onRequestTime(new Date(System.currentTimeMillis() - 20000));
        waitFor(() -> settings.findViewById(R.id.tv_internet_time_tips).getVisibility() == View.GONE);
    }

    @Test
    public void noTimeServerSaysSo() {
        String host = System.getProperty("ntp.host");
        // The ntp.host property is pointed at a host where no time server answers, then restored
        // in finally so later tests use the original.
        System.setProperty("ntp.host", "127.0.0.2");
        try {
            open();
            waitFor(() -> time().getText().toString().equals(settings.getString(R.string.text_failed_internet_time)));
        } finally {
            System.setProperty("ntp.host", host);
        }
    }

    @Test
    public void resetErasesTheKeysAccounts() {
        key.put(true, false, 30, 6, false, "Example", "alice", "12345678901234567890".getBytes());
        open();
        KeyHost.tapNfc(key);
        // Waiting for the connection first means the confirmed reset runs against the key at once.
        waitFor(() -> settings.esFIDOKey.isConnected());
        confirmReset();
        waitFor(() -> key.accounts.isEmpty()
                && settings.getString(R.string.tips_reset_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resetWithoutAKeyWaitsForItOrIsCancelled() {
        key.put(true, false, 30, 6, false, "Example", "alice", "12345678901234567890".getBytes());
        open();
        // Without a key the confirmed reset disables the reset row and waits behind a snackbar
        // whose action cancels it and re-enables the row; a second confirmation completes once a
        // key is plugged in over USB.
        confirmReset();
        assertFalse(settings.findViewById(R.id.ll_reset_btn).isEnabled());
        Snackbar snackbar = ReflectionHelpers.getField(settings, "snackbar");
        snackbar.getView().findViewById(R.id.snackbar_action).performClick();
        assertTrue(settings.findViewById(R.id.ll_reset_btn).isEnabled());
        confirmReset();
        KeyHost.plugUsb(key);
        waitFor(() -> key.accounts.isEmpty() && settings.findViewById(R.id.ll_reset_btn).isEnabled());
    }

    @Test
    public void privacyEntryOpensTheWebPage() {
        open();
        settings.findViewById(R.id.btn_agreement).performClick();
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://authenticator.example/pages/app-privacy"), web.getData());
    }
}
