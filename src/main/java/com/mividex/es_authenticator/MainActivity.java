/*
 * Lists the OTP accounts read from a connected key and lets the user add, delete, search and copy
 * their codes. Key work goes through esFIDOKey inside runnables handed to executeAsyncTask.
 * Results land in accountDataList, which accountAdapter shares and redraws. The adapter calls back
 * here through ItemEventListener. A delete or token request that arrives while no key is connected
 * is parked in waitingDeleteAccount or waitingRequireToken, and onConnected replays it. Both ways
 * of adding an account, QR scan and manual entry, end in AddAccountActivity, and an OK result from
 * it triggers a fresh read.
 */
package com.mividex.es_authenticator;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.ESOTPData;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.es_authenticator.view.DensityUtils;
import com.mividex.esqrscanner.QRScannerActivity;
import com.mividex.esqrscanner.TitleBarSetting;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements AccountAdapter.ItemEventListener,
            SearchView.OnQueryTextListener, MyApplication.SettingsChangeListener {
    private static final String TAG = "MainActivity";
    /**
     * Used only for the camera permission request; the three codes below identify activity results
     * in onActivityResult.
     */
    private static final int REQUEST_CODE_SCAN = 1;
    private static final int REQUEST_CODE_QR_SCAN = 2;
    private static final int REQUEST_CODE_ADD_ACCOUNT = 3;
    private static final int REQUEST_CODE_SETTINGS = 4;

    private RecyclerView recyclerView;
    private AccountDataList accountDataList;
    private AccountAdapter accountAdapter;
    private FloatingActionButton fab;
    private LinearLayout llAddAccount;
    private ClipboardManager clipboardManager;
    /**
     * True between onStart and onStop; onRefreshToken and onConnected return early while it is
     * false, so no key reads start for a hidden screen.
     */
    private boolean isActivityVisible;
    private Dialog mAboutDialog;
    /**
     * Pending actions replayed by onConnected; when both are set, the delete runs and the token
     * request stays pending for a later connection.
     */
    private ESOTPAccount waitingRequireToken;
    private ESOTPAccount waitingDeleteAccount;
    private TextView tvTips;
    /**
     * Created with the activity, so its delayed runnables run on the thread that built the
     * activity; the HOTP unmark timers are posted here.
     */
    private Handler mHOTPFreshHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.content_main);
        initView();

        if (MyApplication.isNeedNFCWarn) {
            showNFCWarning();
        }
        // Registered so a settings reload reaches onSettingsChange; onDestroy removes it so the
        // static listener list stops holding this activity.
        MyApplication.addSettingsChangeListener(this);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.removeSettingsChangeListener(this);
    }

    @Override
    public String getToolBarTitle() {
        return getResources().getString(R.string.label_accounts);
    }

    private void initView() {
        tvTips = findViewById(R.id.tv_tips);
        initAddAccountView();
        initRecyclerView();
        initSearchView();
        initAboutDialog();
        addFloatingActionBtn();
        // Must come after initRecyclerView because it uses recyclerView's window token and focus.
        hideSoftInput();
    }

    private void initAboutDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_about, null);
        TextView tvAppAbout = dialogView.findViewById(R.id.tv_about_app);
        tvAppAbout.setText(String.format(getResources().getString(R.string.text_app_info), "1.0.14"));
        mAboutDialog = new AlertDialog.Builder(this).setView(dialogView).create();
    }

    private void initAddAccountView() {
        llAddAccount = findViewById(R.id.ll_account_add_ways);
        LinearLayout llScan = findViewById(R.id.ll_scan);
        LinearLayout llManualEntry = findViewById(R.id.ll_manual_entry);

        llScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQRScan();
            }
        });

        llManualEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null opens the form with nothing prefilled, whereas the QR path passes
                // the parsed ESOTPData.
                AddAccountActivity.startForResult(
                        MainActivity.this,
                        REQUEST_CODE_ADD_ACCOUNT,
                        null);
            }
        });
    }

    private void initSearchView() {
        final SearchView searchView = findViewById(R.id.searchview);
        // These are SearchView's internal child ids; each lookup is null-checked so a layout
        // without that child is simply skipped.
        TextView mTextView = searchView.findViewById(R.id.search_src_text);
        if (mTextView != null) {
            mTextView.setTextSize(14);
        }
        View searchPlate = searchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }
        View clearBtn = searchView.findViewById(R.id.search_close_btn);
        if (clearBtn != null) {
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting an empty query also fires onQueryTextChange with "", which clears
                    // the adapter's filter.
                    searchView.setQuery("", true);
                }
            });
        }
        searchView.setOnQueryTextListener(this);
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.rv_accounts);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Starts empty and is filled by readAccount; the adapter holds this same instance, so
        // notifyDataSetChanged shows whatever updateAccountList or replaceAccount put into it.
        accountDataList = new AccountDataList(new ArrayList<ESOTPAccount>());
        accountAdapter = new AccountAdapter(accountDataList);
        accountAdapter.setItemEventListener(this);
        recyclerView.setAdapter(accountAdapter);
    }

    private void addFloatingActionBtn() {
        fab = new FloatingActionButton(this);
        fab.setBackgroundTintList(getResources().getColorStateList(R.color.item_background));
        fab.setImageResource(R.drawable.ic_add_gray_40dp);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        // Gravity is honoured because the params are CoordinatorLayout ones, placing the button 16
        // dp in from the bottom-end corner of rootLayout.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        int margin = DensityUtils.dip2px(this, 16);
        params.setMargins(margin, margin, margin, margin);
        rootLayout.addView(fab, params);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves edit mode before showing the add panel so the two states never overlap.
                accountAdapter.cancelEditAccount();
                setAddAccountState(true);
            }
        });
    }

    /**
     * The add panel and the floating button are mutually exclusive: one is shown while the other
     * is hidden.
     */
    private void setAddAccountState(boolean isAdding) {
        llAddAccount.setVisibility(isAdding ? View.VISIBLE : View.GONE);
        if (isAdding) {
            fab.hide();
        } else {
            fab.show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Releasing a touch anywhere above the top edge of the add panel closes it. For example,
        // with the panel top at y=1500, a release at y=900 closes it and a release at y=1600
        // leaves it open. The event is still passed to super, so the tap also reaches its target.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            int[] location = new int[2];
            llAddAccount.getLocationOnScreen(location);
            if (ev.getRawY() < location[1]) {
                setAddAccountState(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startQRScan() {
        // Without the camera permission this only asks and returns; onRequestPermissionsResult
        // calls startQRScan again on a grant, which then takes the scan branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_SCAN);
        } else {
            TitleBarSetting navigationSetting = TitleBarSetting.newBuilder()
                    .navigationIcon(R.drawable.ic_navigate_before_white_24dp)
                    .backgroundColor(Color.TRANSPARENT)
                    .build();
            QRScannerActivity.startForResult(this, REQUEST_CODE_QR_SCAN,
                    getResources().getString(R.string.qr_title),
                    getResources().getString(R.string.qr_tip), navigationSetting);
        }
    }

    /**
     * Posts to the UI thread so async tasks can call it; null or empty text hides the tip view
     * instead of showing blank text.
     */
    private void setTips(final String tips) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(tips)) {
                    tvTips.setVisibility(View.GONE);
                } else {
                    tvTips.setText(tips);
                    tvTips.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
        }
        // Moving focus to the list takes it away from the search field, so the keyboard does not
        // reopen.
        recyclerView.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The edit action is enabled only when at least one account is loaded.
        setEditEnable(!accountDataList.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                return true;
            case R.id.action_edit:
                accountAdapter.editAccount();
                return true;
            case R.id.action_menu:
                accountAdapter.cancelEditAccount();
                return true;
            case R.id.action_about:
                mAboutDialog.show();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityVisible = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityVisible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume only if a key is already connected; otherwise the read happens
        // later in onConnected. Errors are reported here because isSilence is false.
        if (esFIDOKey.isConnected()) {
            readAccount(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_QR_SCAN:
                if (resultCode == QRScannerActivity.RESULT_CODE_QR_DATA) {
                    String qrString = data.getStringExtra(QRScannerActivity.EXTRA_QR_DATA);
                    try {
                        // Any failure to parse the scanned text as an OTP URI lands in the catch
                        // below and shows the explanatory dialog instead of opening the add form.
                        ESOTPData otpData = ESOTPData.createFromUri(qrString);
                        AddAccountActivity.startForResult(this, REQUEST_CODE_ADD_ACCOUNT, otpData);
                    } catch (Exception e) {
                        String baseMessage = "The scanned QR code is incorrect.\n\n"
                                + "Please note that the mobile app supports only the TOTP feature.\n\n"
                                + "For detailed setup instructions, refer to ";
                        String linkText = "Key Setup Instructions";
                        String suffix = ".";
                        String message = baseMessage + linkText + suffix;

                        // The link text is placed right before the final ".", so the span covers
                        // from its first index to message.length() - 1, which leaves only the
                        // period unlinked.
                        int start = message.indexOf(linkText);
                        int end = start + linkText.length();

                        SpannableString spannableString = new SpannableString(message);

                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://security-key.example/start"));
                                startActivity(intent);
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(getResources().getColor(R.color.design_default_color_primary));
                            }
                        };

                        spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // OK button with listener
                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .setMessage(spannableString)
                                .create();
                        dialog.show();

                        // The message view is looked up after show(), when the dialog's views
                        // exist; without LinkMovementMethod the ClickableSpan would not react to
                        // taps.
                        View dialogMessageView = dialog.findViewById(android.R.id.message);
                        if (dialogMessageView instanceof TextView) {
                            TextView messageView = (TextView) dialogMessageView;
                            messageView.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    }
                }
                break;
            case REQUEST_CODE_ADD_ACCOUNT:
                if (resultCode == Activity.RESULT_OK) {
                    showToast(getString(R.string.tips_add_account_success), Toast.LENGTH_SHORT);

                    // Passing true keeps a failed re-read from reporting an error right after the
                    // success toast.
                    readAccount(true);
                }
                break;
            case REQUEST_CODE_SETTINGS:
                // Rereads the stored settings and notifies every registered listener, including
                // this activity's onSettingsChange.
                if (resultCode == Activity.RESULT_OK) {
                    ((MyApplication) getApplication()).updateSettings();
                }
                break;
            default:
                break;
        }

        // Runs after every result, whatever the request code, so an empty list always shows the
        // wait-for-connection tip.
        if (accountDataList.isEmpty()) {
            setTips(getResources().getString(R.string.wait_for_connection));
        }

        // Any returning result closes the add panel and restores the floating button.
        setAddAccountState(false);
        hideSoftInput();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array means the request was interrupted, so nothing is decided and the
        // scan is not retried.
        if (grantResults.length == 0) {
            return;
        }

        if (requestCode == REQUEST_CODE_SCAN && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startQRScan();
        }
    }

    @Override
    public void onDeleteAccount(final ESOTPAccount esotpAccount) {
        new AlertDialog.Builder(this).setPositiveButton(R.string.delete_positive_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletes right away when connected; otherwise the account is parked for
                        // onConnected, and the snackbar action cancels that pending delete.
                        if (esFIDOKey.isConnected()) {
                            deleteAccount(esotpAccount);
                        } else {
                            showConnectionSnackBar(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    waitingDeleteAccount = null;
                                }
                            });
                            waitingDeleteAccount = esotpAccount;
                        }
                    }
                }
        ).setNegativeButton(R.string.delete_negative_btn, null)
            .setMessage(R.string.delete_message)
            .setCancelable(false)
            .show();
    }

    @Override
    public void onRefreshToken(int period) {
        // Refreshes only while visible and connected, and it rereads the whole list rather than a
        // single account.
        if (!isActivityVisible) {
            return;
        }

        if (esFIDOKey.isConnected()) {
            readAccount(false);
        }
    }

    @Override
    public void onRequireToken(final ESOTPAccount esotpAccount) {
        if (esFIDOKey.isConnected()) {
            requireToken(esotpAccount, false);
        } else {
            showConnectionSnackBar(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitingRequireToken = null;
                }
            });
            waitingRequireToken = esotpAccount;
        }
    }

    @Override
    public void onClickItem(ESOTPAccount esotpAccount, boolean isCopyEnabled) {
        // Copies only when the account has a token and the adapter allows copying; the keyboard is
        // hidden either way.
        if (esotpAccount.getToken() != null && isCopyEnabled) {
            ClipData clipData = ClipData.newPlainText("Label", esotpAccount.getToken());
            clipboardManager.setPrimaryClip(clipData);
            showToast(getString(R.string.tips_copied), Toast.LENGTH_SHORT);
        }

        hideSoftInput();
    }

    @Override
    public void onConnected(TransportType transportType) {
        if (!isActivityVisible) {
            return;
        }

        // Replays at most one parked action per connection, deletes first. A plain connection with
        // nothing pending just reloads the list.
        if (waitingDeleteAccount != null) {
            deleteAccount(waitingDeleteAccount);
            waitingDeleteAccount = null;
        } else if (waitingRequireToken != null) {
            requireToken(waitingRequireToken, true);
            waitingRequireToken = null;
        } else {
            readAccount(false);
        }
    }

    @Override
    public void onDisconnected() {
        // Shows the wait tip only when nothing is loaded, so an existing list stays on screen
        // after the key disconnects.
        if (accountDataList.size() == 0) {
            setTips(getResources().getString(R.string.wait_for_connection));
        }
    }

    /**
     * Reads every account from the key, sets the empty or hidden tip, and hands the list to
     * updateAccountList. Its filter callback redraws the adapter and updates the edit action. With
     * isSilence true, read errors are swallowed instead of passed to handleESException.
     */
    private void readAccount(final boolean isSilence) {
        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                List<ESOTPAccount> mList;
                try {
                    mList = esFIDOKey.readOTPAccount();
                    setTips(mList.size() == 0 ? getString(R.string.tips_no_accounts) : null);
                    accountDataList.updateAccountList(mList, new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int i) {
                            accountAdapter.notifyDataSetChanged();
                            setEditEnable(!accountDataList.isEmpty());
                        }
                    });
                } catch (ESException e) {
                    if (!isSilence) {
                        handleESException(e);
                    }
                }
            }
        });
    }

    /**
     * Refreshes one account's token. When needReadAllAccount is true, as from onConnected, it
     * first reloads the whole list so the replacement below has current data to work on.
     */
    private void requireToken(final ESOTPAccount esotpAccount, final boolean needReadAllAccount) {
        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                if (needReadAllAccount) {
                    try {
                        List<ESOTPAccount> accountList = esFIDOKey.readOTPAccount();
                        accountDataList.updateAccountList(accountList, null);
                        setTips(accountList.size() == 0 ? getString(R.string.tips_no_accounts) : null);
                    } catch (ESException e) {
                        handleESException(e);
                    }
                }

                // mark the HOTP account as refreshing for five seconds
                if (esotpAccount.getType() == ESOTPType.HOTP) {
                    accountDataList.markFreshTokenAccountId(esotpAccount.getId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accountAdapter.notifyDataSetChanged();
                            mHOTPFreshHandler.postAtTime(new Runnable() {
                                @Override
                                public void run() {
                                    // unmark returns true only when the id was still marked, so
                                    // the adapter redraws only on a real change.
                                    if (accountDataList.unmarkFreshTokenAccountId(esotpAccount.getId())) {
                                        accountAdapter.notifyDataSetChanged();
                                    }
                                }
                            }, esotpAccount, SystemClock.uptimeMillis() + 5000);
                        }
                    });
                }
                try {
                    // The account is looked up on the key by issuer and account name, and
                    // replaceAccount swaps the old object for the one returned.
                    ESOTPAccount newAccount = esFIDOKey.refreshOTPToken(esotpAccount.getIssuer(), esotpAccount.getAccount(), MainActivity.this);
                    accountDataList.replaceAccount(esotpAccount, newAccount);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accountAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (ESException e) {
                    if (esotpAccount.getType() == ESOTPType.HOTP) {
                        // This drops only this account's pending delayed unmark, then unmarks it
                        // at once.
                        mHOTPFreshHandler.removeCallbacksAndMessages(esotpAccount);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (accountDataList.unmarkFreshTokenAccountId(esotpAccount.getId())) {
                                    accountAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    handleESException(e);
                }

                // Runs on both the success and failure paths, so the connection snackbar never
                // outlives the task.
                dismissSnackBar();
            }
        });
    }

    /**
     * Deletes on the key first and changes the local list only if that call succeeds. The local
     * removal runs on the UI thread, and removing the last account disables edit and shows the
     * no-accounts tip.
     */
    private void deleteAccount(final ESOTPAccount esotpAccount) {
        executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    esFIDOKey.deleteOTPAccount(esotpAccount.getIssuer(), esotpAccount.getAccount());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accountDataList.removeAccountById(esotpAccount.getId());
                            accountAdapter.notifyDataSetChanged();
                            setEditEnable(!accountDataList.isEmpty());
                            if (accountDataList.isEmpty()) {
                                setTips(getString(R.string.tips_no_accounts));
                            }
                        }
                    });
                } catch (ESException e) {
                    handleESException(e);
                }
                dismissSnackBar();
            }
        });
    }

    private void setEditEnable(boolean enable) {
        // findItem returns null until the toolbar menu is inflated, so calls made before
        // onCreateOptionsMenu do nothing.
        MenuItem editItem = toolbar.getMenu().findItem(R.id.action_edit);
        if (editItem != null) {
            editItem.setEnabled(enable);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to SearchView; filtering already happens on every
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        accountAdapter.filter(s);
        return false;
    }

    @Override
    public void onSettingsChange() {
        // Copies the static hide-codes flag into the list so the redraw shows or masks the tokens.
        accountDataList.setHideToken(MyApplication.isHideCodes);
        accountAdapter.notifyDataSetChanged();
    }
}
