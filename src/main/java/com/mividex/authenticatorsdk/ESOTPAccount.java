/*
 * Holds one OTP account's settings and, when known, its current token along with the time that
 * token stops being valid. Every constructor funnels into the eight-argument one, which derives
 * expirationTime from the token, type and period. setToken recomputes that value. deepClone
 * rebuilds the account the same way, so a copy gets a freshly computed expiration rather than the
 * old one.
 */
package com.mividex.authenticatorsdk;

import android.text.TextUtils;

public class ESOTPAccount {
    private String token;
    /**
     * -1 means no token is held.
     */
    private long expirationTime = -1;
    private String issuer;
    private String account;
    private ESOTPType type;
    private boolean isReqPress;
    private int digits;
    private int period;
    private HashAlgorithm hashAlgorithm;

    public ESOTPAccount(String account, String issuer,  String token, HashAlgorithm hashAlgorithm,
                        int digits, int period, ESOTPType type, boolean isReqPress) {
        this.issuer = issuer;
        this.account = account;
        this.token = token;
        this.digits = digits;
        this.hashAlgorithm = hashAlgorithm;
        this.period = period;
        this.type = type;
        this.isReqPress = isReqPress;
        initExpirationTime();
    }

    /**
     * The press-required forms store no token, so expirationTime stays -1.
     */
    ESOTPAccount(String account, HashAlgorithm hashAlgorithm, int digits, int period, ESOTPType type) {
        this(account, null, null, hashAlgorithm, digits, period, type, true);
    }

    ESOTPAccount(String account, String issuer, HashAlgorithm hashAlgorithm,
                        int digits, int period, ESOTPType type) {
        this(account, issuer, null, hashAlgorithm, digits, period, type, true);
    }

    /**
     * The token-bearing forms take digits from the token length, so "123456" gives 6; a null token
     * throws NullPointerException here.
     */
    ESOTPAccount(String account, String token,
                        HashAlgorithm hashAlgorithm, int period, ESOTPType type) {
        this(account, null, token, hashAlgorithm, token.length(), period, type, false);
    }

    ESOTPAccount(String account, String issuer, String token,
                        HashAlgorithm hashAlgorithm, int period, ESOTPType type) {
        this(account, issuer, token, hashAlgorithm, token.length(), period, type, false);
    }

    private void initExpirationTime() {
        // A null or empty token resets the expiration to -1, whatever the type.
        if (TextUtils.isEmpty(token)) {
            expirationTime = -1;
        } else {
            switch (getType()) {
                case TOTP:
                    long now = System.currentTimeMillis();
                    // The expiration is the end of the current TOTP window. For example, with
                    // period 30 and now 95,000 ms: 95,000 % 30,000 is 5,000, so 90,000 + 30,000
                    // gives 120,000. A period of 0 makes the modulo throw ArithmeticException.
                    expirationTime = now - now % (period * 1000) + period * 1000;
                    break;
                case HOTP:
                    // HOTP tokens never expire by time.
                    expirationTime = Long.MAX_VALUE;
                    break;
            }
        }
    }

    public long getExpirationTime() {
        return expirationTime;
    }


    public String getToken() {
        return token;
    }

    public ESOTPType getType() {
        return this.type;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getAccount() {
        return account;
    }

    public boolean isReqPress(){ return isReqPress; }

    public int getDigits() {
        return digits;
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public int getPeriod() {
        return period;
    }

    public String getId() {
        if (account == null) {
            throw new IllegalStateException("Account is not initialized");
        }
        // The issuer's length leads, so different account/issuer pairs never produce the same id;
        // a null issuer counts as an empty one.
        String issuer = this.issuer == null ? "" : this.issuer;
        // For example, issuer "ab" with account "c" gives "2:abc", and a null issuer with "c"
        // gives "0:c".
        return issuer.length() + ":" + issuer + account;
    }

    void setToken(String token) {
        this.token = token;
        initExpirationTime();
    }


    ESOTPAccount deepClone() {
        // A token of null or empty stays valid here, because this constructor never calls
        // token.length().
        return new ESOTPAccount(account, issuer, token, hashAlgorithm, digits, period, type, isReqPress);
    }
}
