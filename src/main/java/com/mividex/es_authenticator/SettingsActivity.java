/*
 * Runs the settings screen: it saves two checkbox options, offers a one-time-password reset on a
 * connected key, opens the privacy page, and shows network time against the phone clock. Checkbox
 * changes go straight to SharedPreferencesHelper and the MyApplication flags, and back() reports
 * RESULT_OK only when the hide-codes flag differs from its value on entry. A reset confirmed while
 * the key is disconnected is parked in waitingReset and run later from onConnected. NTPServer is
 * set up in onCreate, reports through the NTPListener callbacks, and its time-change listening is
 * cancelled in onDestroy.
 */
package com.mividex.es_authenticator;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.transport.TransportType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, NTPServer.NTPListener {

    private NTPServer ntpServer = new NTPServer();
    /**
     * Hide-codes value captured when the view was built; back() compares currentHideCodeState
     * against it to choose the activity result.
     */
    private boolean originalHideCodeState;
    private boolean currentHideCodeState;
    private SharedPreferencesHelper spHelper;
    private TextView tvNetTime;
    private TextView tvNetTimeTips;
    private View vTermsOfUse;
    private View vReset;
    private CheckBox cbNFCWarn;
    private CheckBox cbHideCode;

    private final static String WEB_SITE_PRIVACY = "https://authenticator.example/pages/app-privacy";
    /**
     * True while a confirmed reset waits for the key to connect. onClickReset sets it, and the
     * snackbar action or the end of reset() clears it.
     */
    private boolean waitingReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spHelper = new SharedPreferencesHelper(this);
        initSettingsView();
        initInternetTime();
    }

    private void initSettingsView() {
        setContent(R.layout.content_settings);
        toolbar.setTitle(getResources().getString(R.string.label_settings));
        setNavigationIcon(R.drawable.ic_navigate_before_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // Taken each time the view is rebuilt, including from onKeyDown, so a rebuild also resets
        // the baseline for the activity result.
        originalHideCodeState = MyApplication.isHideCodes;
        currentHideCodeState = originalHideCodeState;

        tvNetTime = findViewById(R.id.tv_internet_time);
        tvNetTimeTips = findViewById(R.id.tv_internet_time_tips);
        vReset = findViewById(R.id.ll_reset_btn);
        vTermsOfUse = findViewById(R.id.btn_agreement);
        cbNFCWarn = findViewById(R.id.cb_nfc_warning);
        cbHideCode = findViewById(R.id.cb_hide_codes);
        // Listeners are attached before setChecked, so when the stored value differs from the
        // layout's initial checked state, onCheckedChanged runs and writes that same value back to
        // preferences and MyApplication.
        cbNFCWarn.setOnCheckedChangeListener(this);
        cbNFCWarn.setChecked(MyApplication.isNeedNFCWarn);
        cbHideCode.setOnCheckedChangeListener(this);
        cbHideCode.setChecked(originalHideCodeState);
    }

    private boolean isHideCodeSettingsChanged() {
        return originalHideCodeState != currentHideCodeState;
    }

    private void setSettingsEnabled(final boolean enabled) {
        // Posted with runOnUiThread so it can be called from any thread, including the Runnable
        // that reset() passes to executeAsyncTask.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vTermsOfUse.setEnabled(enabled);
                vReset.setEnabled(enabled);
                cbHideCode.setEnabled(enabled);
                cbNFCWarn.setEnabled(enabled);
            }
        });
    }

    private void back() {
        // Toggling hide-codes twice leaves it equal to the entry value, which gives
        // RESULT_CANCELED; only a net change yields RESULT_OK.
        if (isHideCodeSettingsChanged()) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void initInternetTime() {
        ntpServer.setNTPListener(this);
        ntpServer.init(getApplicationContext());
    }

    @Override
    public void onConnected(TransportType transportType) {
        Log.i("Settings", "onConnected!!! transportType:" + transportType.name());
        dismissSnackBar();
        // Runs the reset the user confirmed while the key was absent; onClickReset kept the
        // settings disabled in the meantime.
        if (waitingReset) {
            reset();
        }
    }

    public void onClickReset(View v) {
        // The dialog is not cancelable, so only its two buttons close it; the negative button has
        // no listener and just dismisses.
        new AlertDialog.Builder(this).setPositiveButton(R.string.reset_positive_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no key connected the reset is deferred: waitingReset arms onConnected, the
                // snackbar action abandons the wait, and the controls stay disabled until one of
                // those happens.
                if (esFIDOKey.isConnected()) {
                    reset();
                } else {
                    waitingReset = true;
                    showConnectionSnackBar(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            waitingReset = false;
                            setSettingsEnabled(true);
                        }
                    });
                    setSettingsEnabled(false);
                }
            }
        }).setNegativeButton(R.string.reset_negative_btn, null).setMessage(R.string.reset_message).setCancelable(false).show();
    }

    private void reset() {
        setSettingsEnabled(false);
        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                // Controls are re-enabled and the pending flag cleared after both success and
                // ESException, so a failed reset does not leave the screen locked.
                try {
                    esFIDOKey.resetOTP(SettingsActivity.this);
                    showToast(getString(R.string.tips_reset_success), Toast.LENGTH_SHORT);
                } catch (ESException e) {
                    handleESException(e);
                }
                setSettingsEnabled(true);
                waitingReset = false;
            }
        });
    }

    public void onCLickUserAgreement(View v) {
        // Opens the privacy page in whatever app handles ACTION_VIEW for that URI.
        Uri uri = Uri.parse(WEB_SITE_PRIVACY);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each change is persisted and copied into the MyApplication flag at once; only the
        // hide-codes box also updates currentHideCodeState, which back() compares.
        switch (buttonView.getId()) {
            case R.id.cb_nfc_warning:
                spHelper.saveNFCWarnState(isChecked);
                MyApplication.isNeedNFCWarn = isChecked;
                break;
            case R.id.cb_hide_codes:
                spHelper.saveHideCodeState(isChecked);
                currentHideCodeState = isChecked;
                MyApplication.isHideCodes = isChecked;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed. Under the settings title it finishes through
            // back(); under any other title it rebuilds the settings view instead of leaving.
            if (toolbar.getTitle().equals(getResources().getString(R.string.label_settings))) {
                back();
            } else {
                initSettingsView();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the time-change ticks that onInitFinish started after a successful init.
        ntpServer.cancelTimeChangeListening();
    }

    @Override
    public void onInitFinish(boolean isSuccess) {
        // A result arriving after onDestroy must not start the tick that onDestroy cancelled.
        if (isDestroyed()) {
            return;
        }
        if (isSuccess) {
            ntpServer.requestTime();
            ntpServer.listenTimeChange(1);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvNetTime.setText(getString(R.string.text_failed_internet_time));
                    tvNetTimeTips.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onRequestTime(final Date time) {
        final Date phoneTime = new Date();
        // Absolute difference between the phone and network clocks. For example, phone 100000 ms
        // and network 65000 ms give 35000 ms, which is above the 30-second limit, so the time
        // turns red and the tips are shown.
        final long offset;
        if (phoneTime.getTime() > time.getTime()) {
            offset = phoneTime.getTime() - time.getTime();
        } else {
            offset = time.getTime() - phoneTime.getTime();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (offset > 30 * 1000) {
                    tvNetTime.setTextColor(Color.RED);
                    tvNetTimeTips.setTextColor(Color.RED);
                    tvNetTimeTips.setVisibility(View.VISIBLE);
                } else {
                    tvNetTime.setTextColor(Color.BLACK);
                    tvNetTimeTips.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onTimeChange(final Date date) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows each time delivered by onTimeChange as hours, minutes and seconds in the
                // default locale.
                String strDate = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
                tvNetTime.setText(strDate);
            }
        });
    }

    @Override
    public void onDisconnected() {

    }
}
