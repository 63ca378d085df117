/*
 * Singleton SDK front end that connects to a key over USB or NFC and manages OTP accounts on it by
 * sending APDU commands through apduChannel. addFidoKeyListener starts USB monitoring and NFC
 * reader mode. onFoundUSBDevice records the device and notifies listeners, after which connectUSB
 * can open a UsbTransport; connectNFC opens an NfcTransport for a discovered tag. Only one
 * transport is current at a time, and connecting with a second type while the first is connected
 * fails. OTP calls keep accountList as a local cache of what the key reports, hand callers deep
 * copies, and post timeout and press events to the main thread.
 */
package com.mividex.authenticatorsdk;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mividex.authenticatorsdk.apdu.ApduResponse;
import com.mividex.authenticatorsdk.apdu.SelectCommand;
import com.mividex.authenticatorsdk.apdu.otp.AddAccountCommand;
import com.mividex.authenticatorsdk.apdu.otp.InfoCommand;
import com.mividex.authenticatorsdk.apdu.otp.OtpQueryCommand;
import com.mividex.authenticatorsdk.apdu.otp.VerifyCommand;
import com.mividex.authenticatorsdk.transport.Transport;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.transport.nfc.NfcTransport;
import com.mividex.authenticatorsdk.transport.usb.UsbDeviceMonitor;
import com.mividex.authenticatorsdk.transport.usb.UsbTransport;
import com.mividex.authenticatorsdk.util.BytesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ESFIDOKeyImpl implements ESFIDOKey, UsbDeviceMonitor.UsbDeviceCallback {
    static final String TAG = "ESFIDOKeyImpl";
    private static final String AID = "A0000006472F0001";
    private static final String AID2 = "F00000014F747001";
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile ESFIDOKeyImpl instance;

    /**
     * Set by onFoundUSBDevice; connectUSB refuses to connect while it is still null.
     */
    private UsbDevice mUsbDevice;
    private UsbDeviceMonitor.UsbDeviceFilter mUSBFilter;

    /**
     * Bound to the main looper, so every posted listener notification runs on the UI thread.
     */
    Handler mUIHandler = new Handler(Looper.getMainLooper());
    private Context mAppContext;
    private final static int VENDOR_ID = 7848;

    /**
     * A plain ArrayList with no synchronization and no duplicate check; onFoundUSBDevice iterates
     * it.
     */
    List<ESFidoKeyListener> listeners = new ArrayList<>();
    ApduChannel apduChannel = new ApduChannel();
    Transport transport;
    private UsbDeviceMonitor usbDeviceMonitor = new UsbDeviceMonitor();

    /**
     * Local cache of accounts, rebuilt by readOTPAccount and adjusted after each add, delete,
     * reset and refresh that succeeds.
     */
    private List<ESOTPAccount> accountList = new ArrayList<>();

    private ESFIDOKeyImpl() {
        // USB monitoring only reports devices whose vendor id is VENDOR_ID.
        mUSBFilter = new UsbDeviceMonitor.UsbDeviceFilter().setVendorIds(new int[]{VENDOR_ID});
    }

    /**
     * Passed to every transport.open call in realConnect, so state changes are reported back on
     * this instance's behalf.
     */
    Transport.TransportListener stateChangeListener = new TransportCallback(this);

    @Override
    public void onFoundUSBDevice(UsbDevice usbDevice) {
        mUsbDevice = usbDevice;
        for (ESFidoKeyListener listener : listeners) {
            if (listener != null) {
                listener.onFidoKeyInUSB();
            }
        }
    }

//  获取FIDOKey的单例
    public static ESFIDOKey getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each building one.
        if (instance == null) {
            synchronized (ESFIDOKeyImpl.class) {
                if (instance == null) {
                    instance = new ESFIDOKeyImpl();
                }
            }
        }
        return instance;
    }

    // Tries AID2 first, then falls back to AID
    final boolean selectAID() {
        try {
            // An AID counts only when the SELECT succeeds and the probe query also passes. A
            // thrown ESException is treated the same as a failure for that AID.
            if (apduChannel.transmit(new SelectCommand(AID2)).isSuccess() && isSelectAIDCorrectly()) {
                return true;
            }
        } catch (ESException e) {
            // falls back to AID below
        }

        try {
            if (apduChannel.transmit(new SelectCommand(AID)).isSuccess() && isSelectAIDCorrectly()) {
                return true;
            }
        } catch (ESException e) {
            // neither applet answered
        }
        return false;
    }

    private boolean isSelectAIDCorrectly() {
        boolean not6d00;
        byte[] timeStamp = BytesUtil.longToByteArray(System.currentTimeMillis()/1000);
        // Probes with an account name that is not expected to exist, so only the status word of
        // the answer matters.
        OtpQueryCommand checkCommand = new OtpQueryCommand(OtpQueryCommand.ResponseType.ONE,
                null, "nonExistAccountYE1201".getBytes(), timeStamp);
        try {
            // Any status other than 6d00, compared case-insensitively, counts as a correct
            // selection. A transmit error counts as incorrect.
            not6d00 = !apduChannel.transmit(checkCommand).getStatusWordHex().equalsIgnoreCase("6d00");
        } catch (ESException e) {
            not6d00 = false;
        }
        return not6d00;
    }

    private void realConnect () throws ESException {
        try {
            // Transport failures are mapped to ESException: IOException becomes
            // COMMUNICATION_ERROR, IllegalStateException and SecurityException become
            // OPERATION_FAILED, and the original message is kept.
            transport.open(stateChangeListener);

        } catch (IOException e) {
            throw new ESException(ESException.COMMUNICATION_ERROR, e.getMessage());

        } catch (IllegalStateException e) {
            throw new ESException(ESException.OPERATION_FAILED, e.getMessage());

        } catch (SecurityException e) {
            throw new ESException(ESException.OPERATION_FAILED, e.getMessage());
        }
    }

    @Override
    public synchronized void connectUSB(final Context context) throws ESException {
        if (context == null) {
            throw new ESException(ESException.INVALID_PARAMETER);
        }

        mAppContext = context.getApplicationContext();

        // Calling again while connected over USB does nothing. Being connected over NFC makes this
        // call fail.
        if (transport != null && transport.isConnected()) {
            if (transport.getTransportType() != TransportType.USB) {
                throw new ESException(ESException.OPERATION_FAILED, "Already connected in another type");
            }
            return;
        }

        if (mUsbDevice == null) {
            throw new ESException(ESException.OPERATION_FAILED, "No USB device found");
        }

        // Built for the last device that onFoundUSBDevice reported, and it replaces any previous
        // transport that is no longer connected.
        transport = new UsbTransport(context, mUsbDevice);

        realConnect();
    }

    @Override
    public synchronized void connectNFC(Tag nfcTag) throws ESException {
        // The same guard as connectUSB, with the roles reversed: an NFC reconnect does nothing and
        // an open USB link makes this call fail.
        if (transport != null && transport.isConnected()) {
            if (transport.getTransportType() != TransportType.NFC) {
                throw new ESException(ESException.OPERATION_FAILED, "Already connected in another type");
            }
            return;
        }

        transport = new NfcTransport(nfcTag);

        realConnect();
    }


    public boolean isConnected() {
        return transport != null && transport.isConnected();
    }

    public void addFidoKeyListener(Activity activity, ESFidoKeyListener listener) throws ESException {
        if (activity == null || listener == null) {
            throw new ESException(ESException.INVALID_PARAMETER);
        }
        // Duplicates are allowed, and removeFidoKeyListener removes one occurrence per call. Each
        // call also restarts listening for both USB and NFC.
        listeners.add(listener);
        mAppContext = activity.getApplicationContext();
        listenUSB();
        listenNFC(activity);
    }

    public void removeFidoKeyListener(ESFidoKeyListener listener) {
        listeners.remove(listener);
        // Only USB monitoring stops when the last listener goes. The NFC reader mode enabled in
        // listenNFC is left as it is.
        if (listeners.isEmpty() && mAppContext != null) {
            usbDeviceMonitor.stop(mAppContext);
        }
    }

    public void addOTPAccount(ESOTPData data, boolean isPressRequired) throws ESException {
        final AddAccountCommand command = AddAccountCommand.create(data, isPressRequired);
        ApduResponse response = apduChannel.transmit(command);
        // Throws before any cache change if the key rejects the add.
        checkResponseCode(response, "Failed to add account!");

        ESOTPAccount addedAccount;
        // A press-required account is cached without a token, so its expiration is -1. Otherwise
        // the token is read from the key at once, with no process listener.
        if (isPressRequired) {
            addedAccount = new ESOTPAccount(data.getAccount(), data.getIssuer(), data.getAlgorithm(),
                    data.getDigits(), data.getPeriod(), data.getType());
        } else {
            String token = this.realRefreshOTPToken(data.getIssuer(),
                    data.getAccount(), null);
            addedAccount = new ESOTPAccount(data.getAccount(), data.getIssuer(), token, data.getAlgorithm(),
                    data.getPeriod(), data.getType());
        }
        // Appended without checking whether the same issuer and account are already cached.
        accountList.add(addedAccount);
    }

    public void deleteOTPAccount(String issuer, final String account) throws ESException {
        // A null issuer is sent as a null identifier; account must be non-null.
        final byte[] accountIdentifier = issuer == null ? null : issuer.getBytes();
        final byte[] accountNameBytes = account.getBytes();
        VerifyCommand command = new VerifyCommand(accountIdentifier, accountNameBytes);
        // The key is asked first, and the cached entry is dropped only after success, so a failure
        // leaves the cache untouched.
        checkResponseCode(apduChannel.transmit(command), "Failed to delete account!");

        ESOTPAccount accountToBeDeleted = findAccount(issuer, account);
        if (accountToBeDeleted != null) {
            accountList.remove(accountToBeDeleted);
        }
    }

    public void resetOTP(ESProcessListener listener) throws ESException {
        // Only a USB transport gets a listener built from the caller's process listener before the
        // command is sent; NFC gets none.
        if (transport instanceof UsbTransport) {
            ((UsbTransport)transport).setListener(new WaitingPressDispatcher(this, listener));
        }

        InfoCommand command = new InfoCommand();
        ApduResponse response = apduChannel.transmit(command);
        // The timeout event is posted before the status check, so the listener is told even when
        // checkResponseCode then throws.
        if(response.isLockedError()){
            dispatchTimeoutEvent(listener);
        }
        checkResponseCode(response, "Failed to reset otp!");
        // The cache is emptied only after the key reports success.
        accountList.clear();
    }

    final void dispatchWaitingPressEvent(ESProcessListener listener) {
        mUIHandler.post(new WaitingPressNotifier(this, listener));
    }

    private void dispatchTimeoutEvent(final ESProcessListener listener) {
        mUIHandler.post(new OperationTimeoutNotifier(this, listener));
    }

    public List readOTPAccount() throws ESException {
        // The timestamp is the current Unix time in seconds, converted to bytes by BytesUtil.
        byte[] timeStamp = BytesUtil.longToByteArray(System.currentTimeMillis()/1000);
        OtpQueryCommand command = new OtpQueryCommand(OtpQueryCommand.ResponseType.ONE,
                OtpQueryCommand.PressPolicy.ONE, timeStamp);

        ApduResponse response = apduChannel.transmit(command);
        // Not-found means the key holds no accounts: the cache is cleared and an empty copy is
        // returned.
        if(response.isNotFound()){
            accountList.clear();
            return this.deepCloneAccountList();
        }
        checkResponseCode(response, "Failed to read account!");

        List<ESOTPAccount> pureAccounts = command.parseAccounts(response);
        for (int i = 0; i < pureAccounts.size(); i++) {
            ESOTPAccount newAccount = pureAccounts.get(i);
            // && binds tighter than ||, so this selects press-required TOTP accounts and every
            // HOTP account.
            if (newAccount.getType() == ESOTPType.TOTP && newAccount.isReqPress()
                    || newAccount.getType() == ESOTPType.HOTP) {
                ESOTPAccount originalAccount = findAccount(newAccount.getIssuer(), newAccount.getAccount());

                if (originalAccount != null && originalAccount.getToken() != null) {
                    // A cached token is kept while it is still valid. For example, with expiration
                    // 120,000 ms and now 100,000 ms, 20,000 is left, so the cached object with its
                    // token replaces the freshly parsed one. HOTP tokens expire at Long.MAX_VALUE,
                    // so they are always kept.
                    long remainingTime = originalAccount.getExpirationTime() - System.currentTimeMillis();
                    if (remainingTime > 0) {
                        pureAccounts.set(i, originalAccount);
                    }
                }
            }
        }
        // The cache becomes the merged list, and callers get copies so they cannot change it.
        accountList = pureAccounts;
        return this.deepCloneAccountList();
    }

    public ESOTPAccount refreshOTPToken(String issuer, String account, ESProcessListener listener) throws ESException {
        if (transport instanceof UsbTransport) {
            ((UsbTransport)transport).setListener(new WaitingPressLogDispatcher(this, listener));
        }

        ESOTPAccount foundAccount = findAccount(issuer, account);
        if (foundAccount == null) {
            // An account not yet cached is read in full from the key and returned as is; it is not
            // added to accountList.
            return realRefreshOTPAccount(issuer, account, listener);
        } else {
            // setToken recomputes the expiration from the new token. The caller gets a clone,
            // while the cached object keeps the update.
            foundAccount.setToken(this.realRefreshOTPToken(issuer, account, listener));
            return foundAccount.deepClone();
        }
    }

    private String realRefreshOTPToken(String issuer, final String account, ESProcessListener listener) throws ESException {
        byte[] timeStamp = BytesUtil.longToByteArray(System.currentTimeMillis()/1000);
        final byte[] accountIdentifier = issuer == null ? null : issuer.getBytes();
        final byte[] accountNameBytes = account.getBytes();

        // ResponseType.THREE asks for tokens only, and just the first is returned. An empty token
        // list makes get(0) throw IndexOutOfBoundsException.
        OtpQueryCommand command = new OtpQueryCommand(OtpQueryCommand.ResponseType.THREE,
                accountIdentifier, accountNameBytes, timeStamp);
        ApduResponse response = apduChannel.transmit(command);
        if(response.isLockedError()){
            dispatchTimeoutEvent(listener);
        }
        checkResponseCode(response, "Failed to refresh OTP token!");
        List<String> otpTokens = command.parseTokens(response);
        return otpTokens.get(0);
    }

    private ESOTPAccount realRefreshOTPAccount(String issuer, String account, ESProcessListener listener) throws ESException {
        byte[] timeStamp = BytesUtil.longToByteArray(System.currentTimeMillis()/1000);
        final byte[] accountIdentifier = issuer == null ? null : issuer.getBytes();
        final byte[] accountNameBytes = account.getBytes();

        OtpQueryCommand command = new OtpQueryCommand(OtpQueryCommand.ResponseType.ONE,
                accountIdentifier, accountNameBytes, timeStamp);
        ApduResponse response = apduChannel.transmit(command);
        if(response.isLockedError()){
            dispatchTimeoutEvent(listener);
        }
        checkResponseCode(response, "Failed to refresh OTP account!");
        // ResponseType.ONE asks for account records, and just the first one is returned.
        List<ESOTPAccount> accounts = command.parseAccounts(response);
        return accounts.get(0);
    }

    private void listenUSB() {
        // The monitor is started once, but the filter is registered again on every
        // addFidoKeyListener call.
        if (!usbDeviceMonitor.isStarted()) {
            usbDeviceMonitor.start(mAppContext);
        }
        usbDeviceMonitor.register(mUSBFilter, this);
    }

    private void listenNFC(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        // A device with no NFC adapter skips NFC listening silently.
        if (nfcAdapter == null) {
            return;
        }
        // Reader mode exists only from KitKat on, so older devices get no NFC callbacks at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            nfcAdapter.enableReaderMode(activity, new NfcTagCallback(this), NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    | NfcAdapter.FLAG_READER_NFC_A, null);
        }
    }

    private ESOTPAccount findAccount(String issuer, String account) {
        for (ESOTPAccount otpAccount : accountList) {
            // Match on account name, then on issuer: both null, or equal strings. A cached entry
            // with an issuer never matches a null issuer.
            if (otpAccount.getAccount().equals(account)) {
                if (issuer == null && otpAccount.getIssuer() == null) {
                    return otpAccount;
                }
                if (otpAccount.getIssuer() != null && otpAccount.getIssuer().equals(issuer)) {
                    return otpAccount;
                }
            }
        }
        return null;
    }

    private List deepCloneAccountList() {
        // Each entry is rebuilt by deepClone, so changes a caller makes cannot reach the cache.
        List copyList = new ArrayList<ESOTPAccount>();
        for (ESOTPAccount account : accountList) {
            copyList.add(account.deepClone());
        }
        return copyList;
    }

    private void checkResponseCode(ApduResponse response, String errorMsg) throws ESException {
        // Any status other than success becomes OPERATION_FAILED with the given message; the
        // status word itself is not included.
        if (!response.isSuccess()) {
            throw new ESException(ESException.OPERATION_FAILED, errorMsg);
        }
    }
}
