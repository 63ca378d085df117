/*
 * Public contract of the SDK: connecting to a key over USB or NFC, registering listeners for key
 * arrival, and adding, deleting, resetting, reading and refreshing OTP accounts, with each failure
 * reported as an ESException.
 */
package com.mividex.authenticatorsdk;

import android.app.Activity;
import android.content.Context;
import android.nfc.Tag;

import java.util.List;

public interface ESFIDOKey {

    /**
     * Codes start at 1, and ESException gives each one a default message.
     */
    interface ErrorCode {
        int OPERATION_FAILED = 1;
        int INVALID_PARAMETER = 2;
        int COMMUNICATION_ERROR = 3;
    }

    void connectUSB(final Context context) throws ESException;
    void connectNFC(Tag nfcTag) throws ESException;
    boolean isConnected();

    void addFidoKeyListener(Activity activity, ESFidoKeyListener listener) throws ESException;

    void removeFidoKeyListener(ESFidoKeyListener listener);

    void addOTPAccount(ESOTPData data, boolean isPressRequired) throws ESException;

    void deleteOTPAccount(String issuer, String account) throws ESException;

    void resetOTP(ESProcessListener listener) throws ESException;

    /**
     * Returns a raw List; the implementation fills it with ESOTPAccount copies.
     */
    List readOTPAccount() throws ESException;

    ESOTPAccount refreshOTPToken(String issuer, String account, ESProcessListener listener) throws ESException;

}
