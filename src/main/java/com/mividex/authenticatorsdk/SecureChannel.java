/*
 * Encrypts command data for the card under a session key set up on the first encrypt call. The
 * setup sends a PlainCommand to get the card's public key, generates a 256-bit EC key pair and
 * runs ECDH. The session key is the SHA-256 of the first 32 bytes of the shared secret. Data is
 * encrypted with AES-CBC and PKCS5 padding, and the same key is reused for later calls.
 * getPublicKey returns the app's public key as X then Y, 32 bytes each, and returns null before
 * the first agreement.
 */
package com.mividex.authenticatorsdk;

import com.mividex.authenticatorsdk.apdu.ApduResponse;
import com.mividex.authenticatorsdk.apdu.CommandTransmitter;
import com.mividex.authenticatorsdk.apdu.otp.PlainCommand;
import com.mividex.authenticatorsdk.util.BytesUtil;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SecureChannel {

    private byte[] publicKey;
    /**
     * A null sessionKey means no agreement has finished yet. A failed agreement leaves it null, so
     * the next encrypt tries again.
     */
    private byte[] sessionKey;

    /**
     * Used to send the key agreement command.
     */
    private CommandTransmitter channel;

    SecureChannel(CommandTransmitter cmdChannel) {
        channel = cmdChannel;
    }

    final byte[] encrypt(byte[] data) throws ESException {
        if (sessionKey == null) {
            //1. Agreement
            PlainCommand agreementCmd = new PlainCommand();
            // The card's key is expected as 32 bytes of X followed by 32 of Y. Shorter data makes
            // the copies below throw, which is reported as an agreement failure.
            ApduResponse response = channel.transmit(agreementCmd);
            if (!response.isSuccess()) {
                throw new ESException(ESException.OPERATION_FAILED, "Agreement failed");
            }
            byte[] cardPublicKey = response.getResponseData();

            try {
                //2. Generate the app's pubkey and privkey.
                KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("EC");
                keyPairGen.initialize(256);
                KeyPair kp = keyPairGen.genKeyPair();
                ECPrivateKey localPrivateKey = (ECPrivateKey) kp.getPrivate();
                ECPublicKey localPublicKey = (ECPublicKey) kp.getPublic();

                // toByteArray gives a minimal two's-complement form. That can be 33 bytes with a
                // leading sign byte, or fewer than 32 bytes. Taking the last bytes and
                // right-aligning them gives a fixed 32-byte slot. Example: a 31-byte X lands at
                // offsets 1 to 31, and offset 0 stays zero.
                byte[] s1 = localPublicKey.getW().getAffineX().toByteArray();
                byte[] s2 = localPublicKey.getW().getAffineY().toByteArray();
                //Generated pubkey should be 64 bytes.
                publicKey = new byte[64];
                int xLength = Math.min(s1.length, 32);
                int yLength = Math.min(s2.length, 32);
                System.arraycopy(s1, s1.length - xLength, publicKey, 32 - xLength, xLength);
                System.arraycopy(s2, s2.length - yLength, publicKey, 64 - yLength, yLength);

                //3.Use card's public key and the app's private key to obtain a secret key.
                ECParameterSpec ecParameterSpec = localPublicKey.getParams();
                // The extra leading zero byte keeps each BigInteger positive even when a
                // coordinate's top bit is set. For example, a first byte 0xFF would otherwise be
                // read as negative.
                byte[] rx = new byte[33];
                byte[] ry = new byte[33];
                System.arraycopy(cardPublicKey, 0, rx, 1, 32);
                System.arraycopy(cardPublicKey, 32, ry, 1, 32);
                ECPoint w = new ECPoint(new BigInteger(rx), new BigInteger(ry));
                // The card's point is read with the app key's curve parameters. A point not on
                // that curve makes generatePublic or doPhase throw, and this is reported as an
                // agreement failure.
                ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(w, ecParameterSpec);
                KeyFactory kfactory = KeyFactory.getInstance("EC");
                PublicKey cardPub = kfactory.generatePublic(pubKeySpec);
                KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
                keyAgreement.init(localPrivateKey);
                keyAgreement.doPhase(cardPub, true);
                byte[] sessionKeyA = keyAgreement.generateSecret();
                // copyOf cuts or zero-pads the shared secret to 32 bytes, and hashing it gives a
                // 32-byte key, so AES runs with a 256-bit key.
                sessionKeyA = Arrays.copyOf(sessionKeyA, 32);
                MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
                sessionKey = messageDigest.digest(sessionKeyA);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ESException(ESException.OPERATION_FAILED, "Agreement failed");
            }


        }
        //4. Encryption
        try {
            SecretKeySpec sessionKeySpec = new SecretKeySpec(sessionKey, "AES");
            byte[] iv = BytesUtil.hexStringToBytes("9DD8918E34F3CCAB08CB7518F71938F1");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sessionKeySpec, ivParameterSpec);
            // PKCS5 padding rounds up to the next multiple of 16 bytes: 20 bytes become 32, and
            // exactly 16 bytes also become 32.
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any cipher failure is reported as OPERATION_FAILED without the original cause.
            throw new ESException(ESException.OPERATION_FAILED, "Failed to encrypt");
        }
    }

    final byte[] getPublicKey() {
        return publicKey;
    }
}
