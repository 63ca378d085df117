/*
 * Returns the MD5 digest of a byte array, 16 bytes long, or null after printing the stack trace if
 * MD5 is unavailable.
 */
package com.mividex.es_authenticator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
    static public byte[] MD5(byte[] b) {
        try {
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("MD5");
            return messageDigest.digest(b);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
