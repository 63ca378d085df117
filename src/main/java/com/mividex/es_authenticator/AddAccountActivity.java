/*
 * Screen that collects an OTP account's issuer, account name, secret, hash algorithm, period,
 * digits and type, checks the secret, and writes the account to the key through esFIDOKey. The
 * secret is read as hex when its checkbox is ticked and as Base32 otherwise, and its decoded size
 * is capped at 64 bytes. If the key is not connected when Add is pressed, the built data is kept
 * and input is locked. onConnected then performs the add, unless the user cancels from the
 * snackbar. Spinner choices are turned into values by parsing their displayed strings, and a
 * successful add returns RESULT_OK and finishes.
 */
package com.mividex.es_authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESOTPData;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.HashAlgorithm;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.util.Base32;
import com.mividex.authenticatorsdk.util.BytesUtil;

public class AddAccountActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    // Extra
    public static final String EXTRA_OTP_DATA = "extra_otp_data";
    private TextInputLayout tilIssuer;
    private TextInputLayout tilAccount;
    private TextInputLayout tilSecret;
    /**
     * Built by onClickAddAccount and read later by the background add, possibly only after a
     * reconnection.
     */
    private ESOTPData esOTPData;
    /**
     * Set while an add waits for a connection. onConnected acts on it, and a cancel or a started
     * add clears it.
     */
    private boolean waitingAddAccount;
    private SharedPreferencesHelper spHelper;
    private Spinner otpTypeSpinner;
    private Spinner periodSpinner;
    private Spinner algSpinner;
    private Spinner digitsSpinner;
    /**
     * Kept so the period spinner can be restored after choosing HOTP clears its adapter.
     */
    private SpinnerAdapter mPeriodAdapter;

    private CheckBox cbSecret;
    private CheckBox cbReqButton;
    private Button btnAddAccount;

    /**
     * The caller receives RESULT_OK for requestCode after a successful add. A null esotpData opens
     * an empty form.
     */
    public static void startForResult(Activity activity, int requestCode, ESOTPData esotpData) {
        Intent intent = new Intent(activity, AddAccountActivity.class);
        intent.putExtra(EXTRA_OTP_DATA, esotpData);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.content_add_account);
        setNavigationIcon(R.drawable.ic_navigate_before_white_24dp);
        // initView must run before initData, because initData writes into the views that initView
        // looks up.
        initView();
        initData();
    }

    private void initData() {
        //from intent
        Intent intent = getIntent();
        ESOTPData data = (ESOTPData) intent.getSerializableExtra(EXTRA_OTP_DATA);
        if (data != null) {
            String account = data.getAccount();
            if(account != null) {
                tilAccount.getEditText().setText(account);
            }
            String issuer = data.getIssuer();
            if(issuer != null) {
                tilIssuer.getEditText().setText(issuer);
            }
            String secret = data.getSecret();
            if(secret != null) {
                tilSecret.getEditText().setText(secret);
            }

            // Only SHA1 and SHA256 have spinner positions, at 0 and 1; any other algorithm keeps
            // the spinner's default selection.
            HashAlgorithm algorithm = data.getAlgorithm();
            if (algorithm != null) {
                switch (algorithm) {
                    case SHA1:
                        algSpinner.setSelection(0);
                        break;
                    case SHA256:
                        algSpinner.setSelection(1);
                        break;
                    default:
                        break;
                }
            }
            // Only 30 and 60 seconds are preset; any other period keeps the default selection, and
            // the same holds for digits other than 6 or 8.
            int period = data.getPeriod();
            switch (period) {
                case 30:
                    periodSpinner.setSelection(0);
                    break;
                case 60:
                    periodSpinner.setSelection(1);
                    break;
            }

            int digits = data.getDigits();
            switch (digits) {
                case 6:
                    digitsSpinner.setSelection(0);
                    break;
                case 8:
                    digitsSpinner.setSelection(1);
                    break;
            }
            // Position 0 is TOTP and 1 is HOTP, the same order the type listener in initView
            // relies on.
            ESOTPType type = data.getType();
            switch (type) {
                case TOTP:
                    otpTypeSpinner.setSelection(0);
                    break;
                case HOTP:
                    otpTypeSpinner.setSelection(1);
                    break;
                default:
                    break;
            }
        }
        // The helper is created before setChecked. If setChecked changes the box, onCheckedChanged
        // fires and needs spHelper to save the value back.
        spHelper = new SharedPreferencesHelper(this);
        boolean requirePressState = spHelper.getRequirePressState();
        cbReqButton.setChecked(requirePressState);
    }

    private void initView() {
        otpTypeSpinner = findViewById(R.id.spinner_type);
        algSpinner = findViewById(R.id.spinner_alg);
        periodSpinner = findViewById(R.id.spinner_period);
        digitsSpinner = findViewById(R.id.spinner_digits);
        tilIssuer = findViewById(R.id.til_issuer);
        tilAccount = findViewById(R.id.til_account);
        tilSecret = findViewById(R.id.til_secret);
        btnAddAccount = findViewById(R.id.btn_add_account);

        cbReqButton = findViewById(R.id.cb_require_btn);
        cbReqButton.setOnCheckedChangeListener(this);
        cbSecret = findViewById(R.id.cb_secret);
        final TextInputEditText tietSecret = findViewById(R.id.tiet_secret);
        // The hint starts from the checkbox's current state, and the listener keeps it in step:
        // hex when ticked, Base32 otherwise.
        tietSecret.setHint(cbSecret.isChecked() ? R.string.hint_hex : R.string.hint_base32);
        cbSecret.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tietSecret.setHint(isChecked ? R.string.hint_hex : R.string.hint_base32);
            }
        });

        mPeriodAdapter = periodSpinner.getAdapter();
        // Choosing HOTP (position 1) disables the period spinner and removes its adapter so no
        // period shows. Returning to TOTP restores the saved adapter only if it is missing.
        otpTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                periodSpinner.setEnabled(position == 0);

                if (position == 1) {
                    periodSpinner.setAdapter(null);
                } else {
                    if (periodSpinner.getAdapter() == null) {
                        periodSpinner.setAdapter(mPeriodAdapter);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Needs an even length because two hex characters make one byte. "abc" fails, "0a1B" passes,
     * and "" fails the regex because it requires at least one character.
     */
    private static boolean isHex(String secret) {
        if (secret == null || secret.length() % 2 != 0) return false;
        return secret.matches("^[0-9a-fA-F]+$");
    }

    public void onClickAddAccount(View view) {
        // Old errors are cleared first so only the current problem shows. The checks then run in
        // order (account, secret, secret format) and stop at the first failure.
        tilAccount.setErrorEnabled(false);
        tilSecret.setErrorEnabled(false);
        String account = tilAccount.getEditText().getText().toString();
        if (TextUtils.isEmpty(account)) {
            tilAccount.setError("must not be empty!");
            return;
        }
        String secret = tilSecret.getEditText().getText().toString();
        if (TextUtils.isEmpty(secret)) {
            tilSecret.setError("must not be empty!");
            return;
        }
        if(cbSecret.isChecked()) {
            if(!isHex(secret)) {
                tilSecret.setError("Invalid format (Require Hex)");
                return;
            }
            // The 64-byte limit means any hex secret longer than 128 characters is rejected.
            if(BytesUtil.hexStringToBytes(secret).length > 64) {
                tilSecret.setError("Security key is too long");
                return;
            }
        } else {
            try {
                // The Base32 text is decoded here only to check its size and format; the undecoded
                // string is what goes into ESOTPData.
                if(Base32.decode(secret).length > 64) {
                    tilSecret.setError("Security key is too long");
                    return;
                }
            } catch (Base32.DecodingException e) {
                e.printStackTrace();
                tilSecret.setError("Invalid format (Require Base32)");
                return;
            }
        }
        String issuer = tilIssuer.getEditText().getText().toString();
        ESOTPType otpType = getOTPType();
        // An empty issuer selects the constructors without an issuer. HOTP constructors take no
        // period, since the period spinner is empty for HOTP.
        if(TextUtils.isEmpty(issuer)) {
            if(otpType == ESOTPType.TOTP) {
                esOTPData = new ESOTPData(secret, account, getHashAlg(), getPeriod(), getDigits(), otpType);
            } else {
                esOTPData = new ESOTPData(secret, account, getHashAlg(), getDigits(), otpType);
            }
        } else {
            if(otpType == ESOTPType.TOTP) {
                esOTPData = new ESOTPData(secret, issuer, account, getHashAlg(), getPeriod(), getDigits(), otpType);
            } else {
                esOTPData = new ESOTPData(secret, issuer, account, getHashAlg(), getDigits(), otpType);
            }
        }

        // While disconnected, input is locked and the flag is set, so the add can resume from
        // onConnected.
        if (!esFIDOKey.isConnected()) {
            //not connected, queue
            showConnectionSnackBar(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //cancel
                    cancelAddAccount();
                }
            });
            enableInput(false);
            waitingAddAccount = true;
        } else {
            addAccount();
        }
    }

    private void cancelAddAccount() {
        waitingAddAccount = false;
        enableInput(true);
    }

    private void enableInput(boolean enabled) {
        otpTypeSpinner.setEnabled(enabled);
        algSpinner.setEnabled(enabled);
        // The period spinner is re-enabled only when it has an adapter, that is, while TOTP is
        // selected.
        periodSpinner.setEnabled(enabled && periodSpinner.getAdapter() != null);
        digitsSpinner.setEnabled(enabled);
        tilIssuer.setEnabled(enabled);
        tilAccount.setEnabled(enabled);
        tilSecret.setEnabled(enabled);
        cbReqButton.setEnabled(enabled);
        btnAddAccount.setEnabled(enabled);
    }

    private void addAccount() {
        // Cleared first so a later onConnected does not start the same add again.
        waitingAddAccount = false;

        if(esOTPData != null) {
            // A failed add re-enables input through runOnUiThread, since view changes must happen
            // on the UI thread. The snackbar is dismissed after both success and failure.
            executeAsyncTask(new Runnable() {
                @Override
                public void run() {
                    //add an account
                    try {
                        esFIDOKey.addOTPAccount(esOTPData, getReqPressBtn());
                        setResult(RESULT_OK);
                        finish();
                    } catch (ESException e) {
                        handleESException(e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableInput(true);
                            }
                        });
                    }
                    dismissSnackBar();
                }
            });
        }

        // Input stays locked while the add is in flight, so Add cannot send it twice; a failed add
        // unlocks it again.
        enableInput(false);
    }

    /**
     * Adds a fixed TOTP account directly, with no button press required; failures are only
     * printed.
     */
    private void test() {
        ESOTPData otpData = new ESOTPData("KHKAII2AELT5BSTA", "Issuer Name", "Account Name", HashAlgorithm.SHA1, 30, 6, ESOTPType.TOTP);
        //test add an account
        try {
            esFIDOKey.addOTPAccount(otpData, false);
        } catch (ESException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Each change is saved, so the next visit starts with the same require-press choice.
        spHelper.saveRequirePressState(checked);
    }

    private HashAlgorithm getHashAlg() {
        // The spinner text must be an exact HashAlgorithm constant name, or valueOf throws
        // IllegalArgumentException.
        String alg = (String) algSpinner.getSelectedItem();
        return HashAlgorithm.valueOf(alg);
    }

    private int getPeriod() {
        String period = (String) periodSpinner.getSelectedItem();
        // Strips the unit suffix, so an entry of "30s" gives 30.
        return Integer.valueOf(period.replace("s", ""));
    }

    private ESOTPType getOTPType() {
        String type = (String) otpTypeSpinner.getSelectedItem();
        // The spinner text must match an ESOTPType constant name exactly, such as "TOTP".
        return ESOTPType.valueOf(type);
    }

    private int getDigits() {
        return Integer.valueOf((String) digitsSpinner.getSelectedItem());
    }

    private boolean getReqPressBtn() {
        return cbReqButton.isChecked();
    }

    @Override
    public void onConnected(TransportType type) {
        // Acts only when Add was pressed while disconnected and the wait was not cancelled.
        if(waitingAddAccount) {
            addAccount();
        }
    }

    @Override
    public void onDisconnected() {

    }
}
