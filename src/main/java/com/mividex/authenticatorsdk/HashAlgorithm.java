/*
 * Two hash algorithms, each with a byte code. getFromValue maps a code back to SHA1 or SHA256 and
 * throws IllegalArgumentException for any other byte.
 */
package com.mividex.authenticatorsdk;

public enum HashAlgorithm {
    SHA1((byte) 0xC1), SHA256((byte) 0xC2);

    public byte value;

    HashAlgorithm(byte value) {
        this.value = value;
    }

    public static HashAlgorithm getFromValue(byte value) {
        if (SHA1.value == value) {
            return SHA1;
        } else if (SHA256.value == value) {
            return SHA256;
        } else {
            throw new IllegalArgumentException("unknown hash alg value:" + value);
        }
    }
}
