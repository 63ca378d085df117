/*
 * Implements ESFIDOKey without a device. The connect methods only set a flag and notify the
 * listener, and OTP accounts live in a list filled with sample TOTP entries at construction.
 * Accounts that don't need a button press get random tokens with the right number of digits, and
 * readOTPAccount and refreshOTPToken regenerate them. Only NFC tag discovery uses the real
 * adapter, through reader mode, which is enabled when a listener is added.
 */
package com.mividex.authenticatorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mividex.authenticatorsdk.transport.TransportType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * demo
 */
public class Mock implements ESFIDOKey {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile Mock instance;

    private boolean isConnected;
    private ESFidoKeyListener listener;

    /**
     * readOTPAccount returns this list itself, so callers see, and can change, the same list the
     * other methods use.
     */
    private List<ESOTPAccount> accountList = new ArrayList<>();

    /**
     * Lazily creates one shared instance; the public constructor still allows other instances.
     */
    public static ESFIDOKey getInstance() {
        if (instance == null) {
            synchronized (ESFIDOKeyImpl.class) {
                if (instance == null) {
                    instance = new Mock();
                }
            }
        }
        return instance;
    }

    public Mock() {
        initTestData2();
    }

    @Override
    public void connectUSB(Context context) throws ESException {
        isConnected = true;
        // The listener is called on the caller's thread here, while NFC discoveries are posted to
        // the main thread.
        if (listener != null) listener.onConnected(TransportType.USB);
    }

    @Override
    public void connectNFC(Tag tag) {
        isConnected = true;
        if (listener != null) listener.onConnected(TransportType.NFC);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void addFidoKeyListener(Activity activity, ESFidoKeyListener fidoKeyListener) throws IllegalArgumentException {
        // A null listener clears the current one and skips reader mode; reader mode already
        // enabled is not turned off here.
        listener = fidoKeyListener;
        if (listener != null) {
            listenNFC(activity);
        }
    }

    @Override
    public void removeFidoKeyListener(ESFidoKeyListener fidoKeyListener) {
    }

    @Override
    public void addOTPAccount(ESOTPData data, boolean reqPress) throws IllegalArgumentException {
        ESOTPAccount account;
        // With reqPress the ESOTPAccount constructor without a token is used; otherwise a random
        // token with the data's digit count is passed.
        if (reqPress) {
            account = new ESOTPAccount(data.getAccount(), data.getIssuer(), data.getAlgorithm(), data.getDigits(), data.getPeriod(), data.getType());
        } else {
            String token = genFakeToken(data.getDigits());
            account = new ESOTPAccount(data.getAccount(), data.getIssuer(), token, data.getAlgorithm(), data.getPeriod(), data.getType());
        }
        accountList.add(account);
    }

    @Override
    public void deleteOTPAccount(String issuer, String account) {
        // An account matches on an equal issuer (both null counts as equal) and an equal account
        // name, and only the first match is removed. If nothing matches, remove(null) leaves the
        // list as it is.
        ESOTPAccount accountToDelete = null;
        for (int i = 0; i < accountList.size(); i++) {
            ESOTPAccount item = accountList.get(i);
            if (issuer == null) {
                if(item.getIssuer() == null && item.getAccount().equals(account)) {
                    accountToDelete = item;
                    break;
                }
            } else {
                if(issuer.equals(item.getIssuer()) && item.getAccount().equals(account)) {
                    accountToDelete = item;
                    break;
                }
            }
        }
        accountList.remove(accountToDelete);
    }

    @Override
    public void resetOTP(ESProcessListener processListener) {
        // processListener is not used; the list is simply emptied.
        accountList.clear();
    }

    @Override
    public List<ESOTPAccount> readOTPAccount() {
        for (ESOTPAccount account : accountList) {
            // Accounts that need a press keep their current token; all others get a new random one
            // on every read.
            if (!account.isReqPress()) {
                account.setToken(genFakeToken(account.getDigits()));
            }
        }

        return accountList;
    }

    @Override
    public ESOTPAccount refreshOTPToken(String issuer, String account, ESProcessListener processListener) {
        for (ESOTPAccount item : accountList) {
            // Reads as (both issuers null) or (item issuer non-null and equal). It uses the same
            // matching as deleteOTPAccount, and the first match gets the new token.
            if (issuer == null && item.getIssuer() == null || item.getIssuer() != null && item.getIssuer().equals(issuer)) {
                if (item.getAccount().equals(account)) {
                    item.setToken(genFakeToken(item.getDigits()));
                    return item;
                }
            }
        }
        throw new IllegalArgumentException("account is not exist");
    }

    /**
     * For 6 digits the token ranges from 100000 to 999998. Any other digit count gives 8 digits,
     * from 10000000 to 99999998.
     */
    private String genFakeToken(int digits) {
        String token;
        Random random = new Random();
        if (digits == 6) {
            //底下的100000代表最小六位数，899999是因为nextInt产生的随机数包括0,为了加上100000产生的随机数还是六位数，所以我们取小一点；
            int firstRandomNum = random.nextInt(899999) + 100000;
            token = firstRandomNum + "";
        } else {
            int secondRandomNum = random.nextInt(89999999) + 10000000;
            token = secondRandomNum + "";
        }
        return token;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void listenNFC(final Activity activity) {
        // Reader mode needs API level 19, so older devices and devices without an NFC adapter
        // return without listening.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        if (nfcAdapter == null) {
            return;
        }
        // Only NFC-A tags are reported, and the NDEF check is skipped.
        nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {

            @Override
            public void onTagDiscovered(final Tag tag) {
                // Posting to the main looper makes the listener run on the main thread, whichever
                // thread delivers the tag.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onFidoKeyInNFC(tag);
                    }
                });
            }
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    /**
     * Seeds 36 accounts. The first 30 have tokens made of i written six times, for example
     * "333333" for i=3. Then comes one account built without a token. The last 5 repeat the first
     * five names, so the issuer/account pairs for 0 to 4 appear twice, and deleteOTPAccount and
     * refreshOTPToken only reach the first copy.
     */
    private void initTestData2() {
        for (int i = 0; i < 30; i++) {
            ESOTPAccount account = new ESOTPAccount("account3030" + i, "issuer" + i, "" + i + i + i + i + i + i, HashAlgorithm.SHA1, 30, ESOTPType.TOTP);
            accountList.add(account);
        }

        ESOTPAccount account = new ESOTPAccount("ABC6060", "555008", HashAlgorithm.SHA1, 60, ESOTPType.TOTP);
        accountList.add(account);

        for (int i = 0; i < 5; i++) {
            ESOTPAccount accounta = new ESOTPAccount("account3030" + i, "issuer" + i, "" + i + i + i + i + i + i, HashAlgorithm.SHA1, 30, ESOTPType.TOTP);
            accountList.add(accounta);
        }
    }

    private void initTestData() {
        ESOTPAccount account2 = new ESOTPAccount("ABC6060", "555008", HashAlgorithm.SHA1, 60, ESOTPType.TOTP);
        accountList.add(account2);

        for (int i = 0; i < 3; i++) {
            ESOTPAccount account = new ESOTPAccount("account3030" + i, "issuer" + i, "" + i + i + i + i + i + i, HashAlgorithm.SHA1, 30, ESOTPType.TOTP);
            accountList.add(account);
        }

        account2 = new ESOTPAccount("john3030", "156155", HashAlgorithm.SHA1, 30, ESOTPType.TOTP);
        accountList.add(account2);

        for (int i = 0; i < 4; i++) {
            ESOTPAccount account = new ESOTPAccount("EEE6060" + i, "EEissuer" + i, "" + i + i + i + i + i + i, HashAlgorithm.SHA1, 60, ESOTPType.TOTP);
            accountList.add(account);
        }

        account2 = new ESOTPAccount("DDD3030", "156155", HashAlgorithm.SHA1, 30, ESOTPType.TOTP);
        accountList.add(account2);

        for (int i = 0; i < 3; i++) {
            ESOTPAccount account = new ESOTPAccount("CCC6060" + i, "issuer" + i, "" + i + i + i + i + i + i, HashAlgorithm.SHA1, 60, ESOTPType.TOTP);
            accountList.add(account);
        }

        account2 = new ESOTPAccount("RRR3030", "156155", HashAlgorithm.SHA1, 30, ESOTPType.TOTP);
        accountList.add(account2);

        for (int i = 0; i < 2; i++) {
            ESOTPAccount account = new ESOTPAccount("CCC6060" + i, "issuer" + i, "" + i + i + i + i + i + i, HashAlgorithm.SHA1, 30, ESOTPType.TOTP);
            accountList.add(account);
        }

        account2 = new ESOTPAccount("RRR3030", "156155", HashAlgorithm.SHA1, 60, ESOTPType.TOTP);
        accountList.add(account2);

        for (int i = 0; i < 1; i++) {
            ESOTPAccount account = new ESOTPAccount("CCC6060" + i, "issuer" + i, "" + i + i + i + i + i + i, HashAlgorithm.SHA1, 30, ESOTPType.TOTP);
            accountList.add(account);
        }

        account2 = new ESOTPAccount("RRR3030", "156155", HashAlgorithm.SHA1, 60, ESOTPType.TOTP);
        accountList.add(account2);
    }
}
