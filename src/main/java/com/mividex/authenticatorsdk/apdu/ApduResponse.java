/*
 * Wraps a raw response and splits it into a body and a two-byte trailing status word, parsing
 * again whenever the raw data is replaced. Both the constructor and setRawData reject null or
 * anything shorter than two bytes, so the status word exists after construction. The status checks
 * compare its hex form against fixed codes.
 */
package com.mividex.authenticatorsdk.apdu;

import com.mividex.authenticatorsdk.util.BytesUtil;

public class ApduResponse {

    private byte[] responseData;
    private byte[] statusWord;
    private byte[] rawData;

    public ApduResponse(byte[] rawData) {
        if (rawData == null || rawData.length < 2) {
            throw new IllegalArgumentException();
        }
        this.rawData = rawData;
        this.parse();
    }

    public final void setRawData(byte[] rawData) {
        if (rawData == null || rawData.length < 2) {
            throw new IllegalArgumentException();
        }
        this.rawData = rawData;
        this.parse();
    }

    private void parse() {
        // The body is everything before the last two bytes, so 5 raw bytes give a 3-byte body and
        // a 2-byte status, and exactly 2 raw bytes give an empty body.
        responseData = new byte[rawData.length - 2];
        System.arraycopy(rawData, 0, this.responseData, 0, responseData.length);

        statusWord = new byte[2];
        System
                .arraycopy(rawData, rawData.length - 2, this.statusWord, 0, statusWord.length);
    }

    public final String getStatusWordHex() {
        return BytesUtil.bytesToHexString(this.statusWord);
    }

    public final byte[] getStatusWord() {
        return this.statusWord;
    }

    public final byte[] getResponseData() {
        return this.responseData;
    }

    public final byte[] getRawData() {
        return this.rawData;
    }

    public final String getRawHex() {
        return BytesUtil.bytesToHexString(this.rawData);
    }

    public final boolean isSuccess() {
        // This comparison is case-sensitive, unlike the other checks, which still works because
        // every character of 9000 is a digit.
        return this.statusWord != null && BytesUtil
                .bytesToHexString(this.statusWord).equals("9000");
    }

    public final boolean isLockedError() {
        return this.statusWord != null && BytesUtil
                .bytesToHexString(this.statusWord).equalsIgnoreCase("6ff9");
    }

    public final boolean isNotFound() {
        return this.statusWord != null && BytesUtil
                .bytesToHexString(this.statusWord).equalsIgnoreCase("6a83");
    }
}
