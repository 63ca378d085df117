/*
 * Decodes Base32 text into bytes. It upper-cases the input, drops trailing '=' padding and checks
 * the leftover length, then feeds five bits per character into an int and emits a byte whenever
 * eight or more bits are held.
 */
package com.mividex.authenticatorsdk.util;

/**
 * RFC 4648 Base32 (A-Z, 2-7), as OTP secrets are written; case is ignored and trailing '='
 * padding is allowed.
 */
public final class Base32 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private Base32() {
    }

    public static byte[] decode(String encoded) throws DecodingException {
        if (encoded == null) {
            throw new DecodingException("null");
        }
        // Only trailing '=' is removed; an '=' anywhere else fails later as an illegal character.
        String text = encoded.toUpperCase().replaceAll("=+$", "");
        // 1, 3 or 6 characters left over cannot end a whole number of bytes
        int tail = text.length() % 8;
        if (text.isEmpty() || tail == 1 || tail == 3 || tail == 6) {
            throw new DecodingException("Invalid length: " + text.length());
        }
        // Each character gives five bits and leftover bits are dropped, so "mzxw6ytboi" has 10
        // characters, 50 bits and 6 bytes.
        byte[] result = new byte[text.length() * 5 / 8];
        int buffer = 0, bits = 0, next = 0;
        for (char c : text.toCharArray()) {
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                throw new DecodingException("Illegal character: " + c);
            }
            // Bits shifted out of the top of the int are never read again, since at most twelve
            // bits are held.
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                result[next++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return result;
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
