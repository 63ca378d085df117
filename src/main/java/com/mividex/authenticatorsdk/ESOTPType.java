/*
 * Two OTP kinds, TOTP as byte 0x01 and HOTP as 0x00. getFromValue maps a byte back to its constant
 * and throws IllegalArgumentException for any other byte.
 */
package com.mividex.authenticatorsdk;

/**
 * OTP type
 */
public enum ESOTPType {
    TOTP((byte) 0x01),
    HOTP((byte) 0x00);

    public byte value;

    ESOTPType(byte value) {
        this.value = value;
    }

    public static ESOTPType getFromValue(byte value) {
        if (TOTP.value == value) {
            return TOTP;
        } else if (HOTP.value == value) {
            return HOTP;
        } else {
            throw new IllegalArgumentException("unknown otp type value:" + value);
        }
    }
}
