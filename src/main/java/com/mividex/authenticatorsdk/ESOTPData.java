package com.mividex.authenticatorsdk;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.URLDecoder;

/**
 * OTP information
 */
public class ESOTPData implements Serializable {
    private static final String URI_HEAD = "otpauth://";

    private static final String VALID_TYPE_T = "totp";
    private static final String VALID_TYPE_H = "hotp";

    private static final int DEFAULT_PERIOD = 30;
    private static final int DEFAULT_DIGITS = 6;

    private static final String PARAM_SECRET = "secret";
    private static final String PARAM_ISSUER = "issuer";
    private static final String PARAM_ALG = "algorithm";
    private static final String PARAM_PERIOD = "period";
    private static final String PARAM_DIGITS = "digits";

    private String issuer;
    private String account;
    /**
     * Never checked by the constructors or by the parser, so it can be null.
     */
    private HashAlgorithm algorithm;
    private String secret;
    /**
     * Defaults apply to the constructors without a period argument and to URIs without period or
     * digits parameters.
     */
    private int period = DEFAULT_PERIOD;
    private int digits = DEFAULT_DIGITS;
    private ESOTPType type;

    private ESOTPData() {
    }

    /**
     * Construct a OTP data instance for TOTP without issuer
     *
     * @param secret new OTP's secret
     * @param account account user name
     * @param algorithm Hash algorithm see {@link HashAlgorithm}
     * @param period TOTP period, should be 30 or 60
     * @param digits OTP password length, should be 6 or 8
     */
    public ESOTPData(String secret, String account, HashAlgorithm algorithm, int period, int digits, ESOTPType type) {
        // Rejects an empty secret or account, a digits value other than 6 or 8, and for TOTP a
        // period other than 30 or 60. HOTP accepts any period. Example: TOTP with period 45 throws
        // IllegalArgumentException.
        if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(account)
                || (type == ESOTPType.TOTP && period != 30 && period != 60)
                || (digits != 6 && digits != 8)) {
            throw new IllegalArgumentException();
        }

        this.secret = secret;
        this.account = account;
        this.algorithm = algorithm;
        this.period = period;
        this.digits = digits;
        this.type = type;
    }

    /**
     * @param secret new OTP's secret
     * @param account account user name
     * @param algorithm Hash algorithm see {@link HashAlgorithm}
     * @param digits OTP password length, should be 6 or 8
     */
    public ESOTPData(String secret, String account, HashAlgorithm algorithm, int digits, ESOTPType type) {
        // period is not a parameter here, so the field keeps DEFAULT_PERIOD (30), which this check
        // and getPeriod both see.
        if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(account)
                || (type == ESOTPType.TOTP && period != 30 && period != 60)
                || (digits != 6 && digits != 8)) {
            throw new IllegalArgumentException();
        }

        this.secret = secret;
        this.account = account;
        this.algorithm = algorithm;
        this.digits = digits;
        this.type = type;
    }

    /**
     * Construct a OTP data instance for TOTP
     *
     * @param secret new OTP's secret
     * @param issuer OTP issuer
     * @param account account user name
     * @param algorithm Hash algorithm, see{@link HashAlgorithm}
     * @param period totp period, should be 30 or 60
     * @param digits OTP password length, should be 6 or 8
     */
    public ESOTPData(String secret, String issuer, String account, HashAlgorithm algorithm, int period, int digits, ESOTPType type) {
        // The issuer may be null or empty; only the secret and the account are required.
        if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(account)
                || (type == ESOTPType.TOTP && period != 30 && period != 60)
                || (digits != 6 && digits != 8)) {
            throw new IllegalArgumentException();
        }

        this.secret = secret;
        this.issuer = issuer;
        this.account = account;
        this.algorithm = algorithm;
        this.period = period;
        this.digits = digits;
        this.type = type;
    }
    /**
     * Construct a OTP data instance for TOTP
     *
     * @param secret new OTP's secret
     * @param issuer OTP issuer
     * @param account account user name
     * @param algorithm Hash algorithm, see{@link HashAlgorithm}
     * @param digits OTP password length, should be 6 or 8
     * @param type Which kind of OTP data
     */
    public ESOTPData(String secret, String issuer, String account, HashAlgorithm algorithm, int digits, ESOTPType type) {
        // As in the other constructor without a period, the period stays at 30.
        if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(account)
                || (type == ESOTPType.TOTP && period != 30 && period != 60)
                || (digits != 6 && digits != 8)) {
                throw new IllegalArgumentException();
        }

        this.secret = secret;
        this.issuer = issuer;
        this.account = account;
        this.algorithm = algorithm;
        this.digits = digits;
        this.type = type;
    }

    public String getSecret() {
        return secret;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getAccount() {
        return account;
    }

    public HashAlgorithm getAlgorithm() {
        return algorithm;
    }

    public int getPeriod() {
        return period;
    }

    public int getDigits() {
        return digits;
    }

    public ESOTPType getType() {
        return type;
    }

    /**
     * get ESOTPData from a standard format URI
     *
     * @param uri OTP's URI string
     * @return return ESOTPData
     */
    public static ESOTPData createFromUri(String uri) throws IllegalArgumentException{
        // A null uri throws NullPointerException here rather than IllegalArgumentException.
        if (!uri.startsWith(URI_HEAD)) throw new IllegalArgumentException("Invalid URI");
        String nameStr = null;
        int i = uri.lastIndexOf("/");
        if (i == -1) throw new IllegalArgumentException("Invalid URI");

        String type = uri.substring(URI_HEAD.length(), i);
        if (!type.equals(VALID_TYPE_T) && !type.equals(VALID_TYPE_H)) {
            throw new IllegalArgumentException("Invalid URI");
        }

        ESOTPData data = new ESOTPData();
        try {
            // The type is already "totp" or "hotp", so in upper case it names TOTP or HOTP.
            data.type = ESOTPType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unsupported parameter type=" + type);
        }
        String str = uri.substring(i + 1);
        // Splitting on '?' must give exactly the label and the query. A second '?' gives three
        // parts, and a query left empty gives one part, because split drops trailing empty
        // strings; both are rejected.
        String[] arr = str.split("[?]");

        if (!uri.contains("?") || arr.length != 2) throw new IllegalArgumentException("Invalid URI");
        if (TextUtils.isEmpty(arr[1])) throw new IllegalArgumentException("Invalid URI");


        // The label is URL-decoded before splitting on ':', so "Acme%3Abob" gives issuer "Acme"
        // and account "bob".
        String issuerNameStr = URLDecoder.decode(arr[0]);
        if (issuerNameStr != null && issuerNameStr.contains(":")) {
            String[] nameArr = issuerNameStr.split(":");
            // A label of only ':' splits into no parts, and "a:b:c" into three; both are rejected.
            if (nameArr.length <= 0 || nameArr.length > 2) {
                throw new IllegalArgumentException("Invalid URI");
            }

            // Empty halves become null. Example: ":bob" gives no issuer and account "bob", and
            // "Acme:" gives issuer "Acme" with no account.
            if (TextUtils.isEmpty(nameArr[0])) {
                nameStr = null;
            } else {
                nameStr = nameArr[0];
            }
            data.issuer = nameStr;
            if (nameArr.length > 1) {
                if (TextUtils.isEmpty(nameArr[1])) {
                    data.account = null;
                } else {
                    data.account = nameArr[1];
                }
            }
        } else {
            // Without a colon the whole label is the account, and the issuer stays null unless an
            // issuer parameter sets it.
            if (TextUtils.isEmpty(issuerNameStr)) {
                data.account = null;
            } else {
                data.account = issuerNameStr;
            }
        }

        // Parameters without '=' are skipped and unknown names are ignored, and a repeated name
        // overwrites the earlier value. Names are not decoded. A value is cut at a second '=', so
        // "secret=A=B" yields "A".
        String[] pArr = arr[1].split("&");
        for (String p : pArr) {
            if (TextUtils.isEmpty(p) || !p.contains("=")) continue;
            String[] cArr = p.split("=");

            String cName = cArr[0];
            String cValue;
            if (cArr.length < 2) {
                cValue = "";
            } else {
                cValue = URLDecoder.decode(cArr[1]);
            }

            switch (cName) {
                case PARAM_ALG:
                    try {
                        // The value must match a constant name exactly: "SHA1" or "SHA256" is
                        // accepted, but "sha1" or "SHA512" throws.
                        data.algorithm = HashAlgorithm.valueOf(cValue);
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException("Unsupported parameter algorithm=" + cValue);
                    }
                    break;
                case PARAM_DIGITS:
                    try {
                        data.digits = Integer.valueOf(cValue);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Unsupported parameter digits=" + cValue);
                    }
                    if (data.digits != 6 && data.digits != 8) {
                        throw new IllegalArgumentException("Unsupported parameter digits=" + data.digits);
                    }
                    break;
                case PARAM_SECRET:
                    data.secret = cValue;
                    break;
                case PARAM_ISSUER:
                    // When the label's issuer prefix differs from this parameter, the parameter
                    // wins and the account becomes the whole decoded label, colon included.
                    // Example: label "Acme:bob" with issuer=Other gives issuer "Other" and account
                    // "Acme:bob".
                    if (nameStr != null && !nameStr.equals(cValue)) {
                        data.issuer = cValue;
                        if (TextUtils.isEmpty(issuerNameStr)) {
                            data.account = null;
                        } else {
                            data.account = issuerNameStr;
                        }
                    } else {
                        data.issuer = cValue;
                    }
                    break;
                // The period is checked for HOTP as well, and must be 30 or 60.
                case PARAM_PERIOD:
                    try {
                        data.period = Integer.valueOf(cValue);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Unsupported parameter period=" + cValue);
                    }
                    if (data.period != 30 && data.period != 60) {
                        throw new IllegalArgumentException("Unsupported parameter period=" + data.period);
                    }
                    break;
                    default :
                        break;
            }
        }
        // A missing secret is not rejected, so the result may have a null secret or account.
        return data;
    }
}
