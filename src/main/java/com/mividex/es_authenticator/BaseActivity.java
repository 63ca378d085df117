/*
 * Hosts a subclass's screen inside a shared toolbar and coordinator frame, and drives a FIDO key
 * over USB or NFC. Between onStart and onStop the activity is registered as the key's listener, so
 * key arrivals trigger connectUSB or connectNFC and press prompts show a blocking dialog. Work
 * passed to executeAsyncTask runs one task at a time on a single background thread, then dismisses
 * that dialog on the UI thread. Toasts and snackbar dismissal are posted to the UI thread, so
 * background tasks can call them.
 */
package com.mividex.es_authenticator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESFIDOKey;
import com.mividex.authenticatorsdk.ESFIDOKeyImpl;
import com.mividex.authenticatorsdk.ESFidoKeyListener;
import com.mividex.authenticatorsdk.ESProcessListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseActivity extends AppCompatActivity implements ESFidoKeyListener, ESProcessListener {
    private static final String TAG = "BaseActivity";

    protected CoordinatorLayout rootLayout;
    protected ConstraintLayout contentView;
    protected Toolbar toolbar;

    private Snackbar snackbar;
    private Dialog pressTipDialog;

    /**
     * Tasks run in submission order and never overlap; after onDestroy shuts it down, further
     * executeAsyncTask calls are rejected by the executor.
     */
    private ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    protected ESFIDOKey esFIDOKey;

    public BaseActivity() {
        // Set in the constructor, before onCreate, so every lifecycle callback can use it.
        esFIDOKey = ESFIDOKeyImpl.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate + " + this);

        setContentView(R.layout.activity_base);
        // Must follow setContentView, because the view lookups search the activity_base layout.
        initView();
    }

    private void initView() {
        rootLayout = findViewById(R.id.cdl_base);
        contentView = findViewById(R.id.base_content);
        toolbar = findViewById(R.id.toolbar);

        // The base version returns null, so the layout's own title stays unless a subclass
        // overrides getToolBarTitle.
        if (getToolBarTitle() != null) {
            toolbar.setTitle(getToolBarTitle());
        }
        setSupportActionBar(toolbar);

        // Created once with empty text and reused by showSnackBar; it needs contentView, so it
        // must follow the lookups above.
        snackbar = Snackbar.make(contentView, "", Snackbar.LENGTH_INDEFINITE);
        // Not cancelable, so back cannot close it; only the dismissal in executeAsyncTask removes
        // it.
        pressTipDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.tips_press_key_btn))
                .create();
    }

    protected void setContent(int layoutResID) {
        // Clearing first makes repeated calls replace the content instead of stacking layouts.
        contentView.removeAllViews();
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        // Inflating with a null parent drops the root's XML layout params, so the explicit
        // MATCH_PARENT params make it fill the content area.
        contentView.addView(getLayoutInflater().inflate(layoutResID, null), params);
    }

    protected void setNavigationIcon(@DrawableRes int iconResId) {
        // Default navigation reports RESULT_CANCELED to the caller before finishing.
        setNavigationIcon(iconResId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy + " + this);
        // Tasks already queued still run; then the worker thread ends.
        singleExecutor.shutdown();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart " + this);
        try {
            // If registration fails, the error is only toasted and this activity receives no key
            // events.
            esFIDOKey.addFidoKeyListener(this, this);
        } catch (ESException e) {
            e.printStackTrace();
            showToast(e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop " + this);
        // Paired with the registration in onStart.
        esFIDOKey.removeFidoKeyListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause " + this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume " + this);
    }

    protected void showNFCWarning() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A null adapter means the device has no NFC; when NFC is present and enabled, nothing is
        // shown.
        if (nfcAdapter == null) {
            showToast(getString(R.string.warning_nfc_unsupported), Toast.LENGTH_LONG);
        } else if (!nfcAdapter.isEnabled()) {
            showToast(getString(R.string.warning_nfc_disable), Toast.LENGTH_LONG);
        }
    }

    protected void setNavigationIcon(@DrawableRes int iconResId, View.OnClickListener listener) {
        toolbar.setNavigationIcon(iconResId);
        // Zero inset keeps the title right beside the navigation icon.
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setNavigationOnClickListener(listener);
    }

    @Override
    public void onFidoKeyInUSB() {
        Log.d(TAG, "onFidoKeyInUSB " + this);
        try {
            // Any Exception is caught here, while the NFC path catches only ESException.
            esFIDOKey.connectUSB(getApplicationContext());
        } catch (Exception e) {
            showToast(e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onFidoKeyInNFC(Tag tag) {
        try {
            esFIDOKey.connectNFC(tag);
        } catch (ESException e) {
            e.printStackTrace();
            showToast(e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onWaitingPress() {
        // Stays up until an executeAsyncTask task finishes.
        pressTipDialog.show();
    }

    @Override
    public void onOperationTimeout() {
        showToast("Operation timeout", Toast.LENGTH_SHORT);
    }

    /**
     * This method ensures executing {@code runnable} in a thread from single thread
     * pool, and dismisses the press tip dialog after it is done.
     * <p>
     * The purpose of this method is to avoid concurrency between asynchronous tasks.
     *
     * @param runnable the runnable to execute
     */
    protected void executeAsyncTask(final Runnable runnable) {
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The dismissal below is posted only if runnable returns normally; if it throws,
                // the dialog stays up.
                runnable.run();
                //Dismiss the press tip after executing runnable
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The check makes the dismissal harmless for tasks that never prompted for
                        // a press.
                        if (pressTipDialog.isShowing()) {
                            pressTipDialog.dismiss();
                        }
                    }
                });
            }
        });
    }

    protected void showToast(final String msg, final int length) {
        // Null messages, such as from exceptions without text, are dropped silently.
        if (msg == null) {
            return;
        }
        // Posting to the UI thread lets tasks on the executor call this.
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(BaseActivity.this, msg, length).show();
            }
        });
    }

    protected void showConnectionSnackBar(View.OnClickListener listener) {
        // The app-wide flag decides whether NFC availability is checked before the snackbar
        // appears.
        if (MyApplication.isNeedNFCWarn) {
            showNFCWarning();
        }
        showSnackBar(R.string.wait_for_connection, R.string.snackbar_action_cancel, listener);
    }

    protected void showSnackBar(@StringRes int text, @StringRes int actionText, final View.OnClickListener actionListener) {
        // The single snackbar is reconfigured on each call; swipe dismissal is disabled, so it
        // goes away only through its action or dismissSnackBar.
        snackbar.setText(text).setDuration(Snackbar.LENGTH_INDEFINITE).setBehavior(new BaseTransientBottomBar.Behavior() {
            @Override
            public boolean canSwipeDismissView(View child) {
                return false;
            }
        }).setAction(actionText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snackbar is dismissed before the caller's listener runs, and the listener
                // may be null.
                snackbar.dismiss();
                if (actionListener != null) {
                    actionListener.onClick(v);
                }
            }
        });
        snackbar.show();
    }

    protected void dismissSnackBar() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
        });
    }

    protected void handleESException(ESException e) {
        e.printStackTrace();
        String message = e.getMessage();
        // Communication errors replace the message with a localized hint; other codes show the raw
        // message, or nothing if it is null.
        if (e.getErrorCode() == ESException.COMMUNICATION_ERROR) {
            message = getString(R.string.tips_comm_error);
        }
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Subclasses override this to set the toolbar title; initView reads it before the action bar
     * is installed.
     */
    public String getToolBarTitle() {
        return null;
    }
}
