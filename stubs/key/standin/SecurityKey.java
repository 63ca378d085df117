/*
 * Stand-in for the hardware security key (a device, not rebuilt): the OTP applet as the SDK's
 * commands expect it. It keeps accounts in memory and computes real codes (TOTP, RFC 6238, for the
 * time a command carries; HOTP, RFC 4226, with a counter). The shadows beside it hand it the
 * app's APDUs over NFC (IsoDep) and USB (HID-style packets over control transfers).
 */
package standin;

import com.mividex.authenticatorsdk.util.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityKey {
    static final byte[] OK = {(byte) 0x90, 0x00};
    static final byte[] NOT_FOUND = {0x6A, (byte) 0x83};
    static final byte[] FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    static final byte[] WRONG_DATA = {0x6A, (byte) 0x80};
    static final byte[] INS_NOT_SUPPORTED = {0x6D, 0x00};
    private static final int MAX_PART = 240;
    private static final byte[] IV = BytesUtil.hexStringToBytes("9DD8918E34F3CCAB08CB7518F71938F1");
    private static final List<String> AIDS = Arrays.asList("F00000014F747001", "A0000006472F0001");

    /** The key being held to the phone or plugged in; the shadows talk to it. */
    public static volatile SecurityKey current;

    public volatile boolean present = true;
    /** Set by the last command: the key waited for its button (USB shows that as 21 C3). */
    boolean touched;
    public final List<Account> accounts = new ArrayList<>();
    private final KeyPair keyPair;
    private final Deque<byte[]> parts = new ArrayDeque<>();

    public static class Account {
        public final boolean totp, sha256, touch;
        public final int period, digits;
        public final String issuer, account;
        public final byte[] secret;
        public long counter;

        Account(boolean totp, boolean sha256, int period, int digits, boolean touch, String issuer,
                String account, byte[] secret) {
            this.totp = totp;
            this.sha256 = sha256;
            this.period = period;
            this.digits = digits;
            this.touch = touch;
            this.issuer = issuer;
            this.account = account;
            this.secret = secret;
        }

        /** The code for a time in seconds (TOTP) or for the next counter value (HOTP). */
        String code(long seconds) {
            long moving = totp ? seconds / period : counter++;
            try {
                Mac mac = Mac.getInstance(sha256 ? "HmacSHA256" : "HmacSHA1");
                mac.init(new SecretKeySpec(secret, "RAW"));
                byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(moving).array());
                int o = h[h.length - 1] & 0xF;
                int binary = ((h[o] & 0x7F) << 24) | ((h[o + 1] & 0xFF) << 16) | ((h[o + 2] & 0xFF) << 8) | (h[o + 3] & 0xFF);
                String code = Integer.toString(binary % (int) Math.pow(10, digits));
                while (code.length() < digits) {
                    code = "0" + code;
                }
                return code;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public SecurityKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds an account as the app's add command would. */
    public Account put(boolean totp, boolean sha256, int period, int digits, boolean touch, String issuer,
                       String account, byte[] secret) {
        remove(issuer, account);
        Account a = new Account(totp, sha256, period, digits, touch, issuer, account, secret);
        accounts.add(a);
        return a;
    }

    /** The code the key would give now for an account, without moving an HOTP counter. */
    public static String expectedCode(Account a, long seconds) {
        long counter = a.counter;
        String code = a.code(seconds);
        a.counter = counter;
        return code;
    }

    public synchronized byte[] process(byte[] apdu) {
        touched = false;
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        boolean extended = ins == 0xC5 && p1 == 5 && (p2 == 0 || p2 == 1);
        byte[] data;
        if (apdu.length <= 4) {
            data = new byte[0];
        } else if (extended) {
            int length = ((apdu[4] & 0xFF) << 16) | ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            data = Arrays.copyOfRange(apdu, 7, 7 + length);
        } else {
            data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        }
        if (ins == 0xA4 && p1 == 4) {
            return data.length > 0 && AIDS.contains(BytesUtil.bytesToHexString(data).toUpperCase()) ? OK : FILE_NOT_FOUND;
        }
        if (ins != 0xC5) {
            return INS_NOT_SUPPORTED;
        }
        if (p1 == 1 && p2 == 0) {
            ECPoint w = ((ECPublicKey) keyPair.getPublic()).getW();
            return concat(fixed32(w.getAffineX()), fixed32(w.getAffineY()), OK);
        }
        if (p1 == 5 && p2 == 2) {
            if (data.length == 0) {
                touched = true;
                accounts.clear();
                return OK;
            }
            return change(data);
        }
        if (p1 == 5 && p2 == 1) {
            return parts.isEmpty() ? NOT_FOUND : parts.poll();
        }
        if (p1 == 5 && p2 == 0) {
            return query(data);
        }
        return INS_NOT_SUPPORTED;
    }

    /** Add or delete, sent as the app's public key and then AES-CBC ciphertext. */
    private byte[] change(byte[] data) {
        byte[] plain;
        try {
            KeyFactory factory = KeyFactory.getInstance("EC");
            ECPublicKeySpec spec = new ECPublicKeySpec(new ECPoint(new BigInteger(1, Arrays.copyOf(data, 32)),
                    new BigInteger(1, Arrays.copyOfRange(data, 32, 64))),
                    ((ECPublicKey) keyPair.getPublic()).getParams());
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(factory.generatePublic(spec), true);
            byte[] secret = Arrays.copyOf(agreement.generateSecret(), 32);
            byte[] sessionKey = MessageDigest.getInstance("SHA-256").digest(secret);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(IV));
            plain = cipher.doFinal(data, 64, data.length - 64);
        } catch (Exception e) {
            return WRONG_DATA;
        }
        ByteBuffer b = ByteBuffer.wrap(plain);
        boolean totp = b.get() == 1;
        boolean sha256 = b.get() == (byte) 0xC2;
        int period = b.getShort() & 0xFFFF;
        int digits = b.get();
        boolean touch = b.get() == 1;
        String issuer = new String(field(b));
        String account = new String(field(b));
        byte[] secret = field(b);
        if (secret.length == 0) {
            return remove(issuer, account) ? OK : NOT_FOUND;
        }
        put(totp, sha256, period, digits, touch, issuer, account, secret);
        return OK;
    }

    private byte[] query(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        int type = b.get();
        long seconds = b.getLong();
        parts.clear();
        if (type == 3) {
            if (accounts.isEmpty()) {
                return NOT_FOUND;
            }
            List<byte[]> records = new ArrayList<>();
            for (Account a : accounts) {
                records.add(record(a, a.totp && !a.touch, seconds));
            }
            return chain(records);
        }
        Account a = find(new String(field(b)), new String(field(b)));
        if (a == null) {
            return NOT_FOUND;
        }
        if (type == 1) {
            touched = a.touch && a.totp;
            return concat(record(a, a.totp, seconds), OK);
        }
        touched = a.touch;
        return concat(withLength(a.code(seconds).getBytes()), OK);
    }

    private byte[] record(Account a, boolean withCode, long seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a.totp ? 1 : 0);
        out.write(a.sha256 ? 0xC2 : 0xC1);
        out.write(a.period >> 8);
        out.write(a.period);
        out.write(a.digits);
        out.write(a.touch ? 1 : 0);
        out.write(withLength(a.issuer.getBytes()), 0, a.issuer.getBytes().length + 1);
        out.write(withLength(a.account.getBytes()), 0, a.account.getBytes().length + 1);
        if (withCode) {
            byte[] code = withLength(a.code(seconds).getBytes());
            out.write(code, 0, code.length);
        }
        return out.toByteArray();
    }

    /** Parts split at a record's start; bit 7 of a part's first byte is set while more follows. */
    private byte[] chain(List<byte[]> records) {
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        List<byte[]> all = new ArrayList<>();
        for (byte[] r : records) {
            if (part.size() > 0 && part.size() + r.length > MAX_PART) {
                all.add(part.toByteArray());
                part.reset();
            }
            part.write(r, 0, r.length);
        }
        all.add(part.toByteArray());
        for (int i = 0; i < all.size(); i++) {
            byte[] p = all.get(i);
            if (i < all.size() - 1) {
                p[0] |= (byte) 0x80;
            }
            parts.add(concat(p, OK));
        }
        return parts.poll();
    }

    private Account find(String issuer, String account) {
        for (Account a : accounts) {
            if (a.issuer.equals(issuer) && a.account.equals(account)) {
                return a;
            }
        }
        return null;
    }

    private boolean remove(String issuer, String account) {
        return accounts.remove(find(issuer, account));
    }

    private static byte[] field(ByteBuffer b) {
        byte[] f = new byte[b.get() & 0xFF];
        b.get(f);
        return f;
    }

    private static byte[] withLength(byte[] value) {
        return concat(new byte[]{(byte) value.length}, value);
    }

    private static byte[] fixed32(BigInteger value) {
        byte[] v = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(v.length, 32);
        System.arraycopy(v, v.length - n, out, 32 - n, n);
        return out;
    }

    static byte[] concat(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] a : arrays) {
            out.write(a, 0, a.length);
        }
        return out.toByteArray();
    }
}
