/*
 * Builds a timestamped query and parses the reply into OTP accounts or token strings. Each
 * constructor checks the eight-byte timestamp, sets the header, maps response type and press
 * policy to a one-byte command type, lays out the data and switches to extended length. The same
 * instance must parse the reply, because both parsers branch on the response type and policy it
 * was built with.
 */
package com.mividex.authenticatorsdk.apdu.otp;

import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.HashAlgorithm;
import com.mividex.authenticatorsdk.apdu.ApduCommand;
import com.mividex.authenticatorsdk.apdu.ApduResponse;
import com.mividex.authenticatorsdk.apdu.TimeStampProvider;
import com.mividex.authenticatorsdk.util.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class OtpQueryCommand extends ApduCommand implements TimeStampProvider {

    /**
     * Set by resolveCommandType to 1 for type ONE with policy FOUR, 2 for THREE with FOUR and 3
     * for ONE with ONE; it stays 0 for values outside those switches.
     */
    private byte commandType;
    private int contentType, pressPolicy;
    private byte[] timeStamp;

    private int issuerLength;
    private byte[] issuer;

    private int accountLength;
    private byte[] account;

    /**
     * Response kinds as plain ints; TWO is always rejected, and THREE is accepted only with press
     * policy FOUR.
     */
    public static final class ResponseType {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
        private static final int[] VALUES = {ONE, TWO, THREE};

        public static int[] values() {
            return VALUES.clone();
        }

        protected ResponseType() {
        }
    }

    /**
     * Press policy paired with the response type; resolveCommandType decides which pairs are accepted.
     */
    public static final class PressPolicy {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
        public static final int FOUR = 4;
        private static final int[] VALUES = {ONE, TWO, THREE, FOUR};

        public static int[] values() {
            return VALUES.clone();
        }

        protected PressPolicy() {
        }
    }

    /**
     * Queries all entries: issuer and account stay null with length 0, so type ONE with policy
     * FOUR gives 11 data bytes, namely the command type, the timestamp and two zero lengths.
     */
    public OtpQueryCommand(final int responseType,
                           final int pressPolicy, byte[] timeStampSec) {
        if (timeStampSec == null || timeStampSec.length != 8) {
            throw new IllegalArgumentException("wrong timeStampSec");
        }
        setHeader();
        this.contentType = responseType;
        this.pressPolicy = pressPolicy;
        this.timeStamp = timeStampSec;
        // resolveCommandType must run before buildCommandData, which switches on the command type
        // it sets.
        resolveCommandType();
        buildCommandData();
        // Switching to extended form rebuilds the bytes with a seven-byte header, so 11 data bytes
        // give 18 bytes in all, with length bytes 00 00 0B.
        super.setExtended();
    }

    /**
     * Queries one named account; the press policy is fixed to FOUR, so type ONE gives command type
     * 1 and type THREE gives 2.
     */
    public OtpQueryCommand(final int responseType, byte[] issuer,
                           byte[] account, byte[] timeStampSec) {
        if (account == null || timeStampSec == null || timeStampSec.length != 8) {
            throw new IllegalArgumentException("account is null or wrong timeStampSec");
        }
        setHeader();
        this.contentType = responseType;
        this.issuerLength = (issuer == null) ? 0 : issuer.length;
        this.issuer = issuer;
        this.account = account;
        this.accountLength = account.length;
        this.timeStamp = timeStampSec;
        this.pressPolicy = PressPolicy.FOUR;
        resolveCommandType();
        buildCommandData();
        super.setExtended();
    }

    @Override
    public boolean hasResponse() {
        return false;
    }

    @Override
    public byte[] getTimeStamp() {
        return this.timeStamp;
    }

    private void setHeader() {
        super.cla = (byte) 0x80;
        super.ins = (byte) 0xC5;
        super.p1 = 0x05;
        super.p2 = 0x00;
    }

    /**
     * Command type 0 matches no case and leaves the data null, which produces a header with a zero
     * length.
     */
    private void buildCommandData() {
        byte[] commandData = null;
        switch (this.commandType) {
            case 1:
            case 2:
                // type, time stamp, issuer length, issuer, account length, account
                commandData = new byte[1 + this.timeStamp.length + 2 +
                        this.issuerLength + this.accountLength];
                commandData[0] = this.commandType;
                System.arraycopy(this.timeStamp, 0, commandData, 1, this.timeStamp.length);
                // For example, a 6-byte issuer and a 5-byte account give 22 bytes: the issuer
                // length at index 9, the issuer at 10 to 15, the account length at 16 and the
                // account at 17 to 21.
                commandData[this.timeStamp.length + 1] = (byte) this.issuerLength;
                if (this.issuerLength != 0) {
                    System.arraycopy(this.issuer, 0, commandData, this.timeStamp.length + 2,
                            this.issuerLength);
                }
                commandData[this.timeStamp.length + 2 + this.issuerLength] =
                        (byte) this.accountLength;
                if (this.accountLength != 0) {
                    System.arraycopy(this.account, 0, commandData, this.timeStamp.length + 3 +
                            this.issuerLength, this.accountLength);
                }
                break;
            case 3:
                commandData = new byte[1 + this.timeStamp.length];
                commandData[0] = this.commandType;
                System.arraycopy(this.timeStamp, 0, commandData, 1, this.timeStamp.length);
                break;
        }
        super.setData(commandData);
    }

    /**
     * Accepted pairs set the command type, and unsupported pairs throw IllegalArgumentException
     * before any data is built.
     */
    private void resolveCommandType() {
        switch (this.contentType) {
            case ResponseType.ONE:
                switch (this.pressPolicy) {
                    case PressPolicy.FOUR:
                        this.commandType = 1;
                        break;
                    case PressPolicy.THREE:
                        throw new IllegalArgumentException("Unsupported(InfoWithToken|NeedPress)");
                    case PressPolicy.TWO:
                        throw new IllegalArgumentException(
                                "Unsupported(InfoWithToken|NoNeedPress)");
                    case PressPolicy.ONE:
                        this.commandType = 3;
                }
                break;
            case ResponseType.TWO:
                throw new IllegalArgumentException("Unsupported(OnlyInfo)");
            case ResponseType.THREE:
                switch (this.pressPolicy) {
                    case PressPolicy.FOUR:
                        this.commandType = 2;
                        break;
                    case PressPolicy.THREE:
                        throw new IllegalArgumentException("Unsupported(OnlyToken|NeedPress)");
                    case PressPolicy.TWO:
                        throw new IllegalArgumentException("Unsupported(OnlyToken|NoNeedPress)");
                    case PressPolicy.ONE:
                        throw new IllegalArgumentException("Unsupported(OnlyToken|All)");
                }
        }
    }

    /**
     * Rejects response type THREE, and a null response gives an empty list. Each entry holds six
     * fixed bytes, then a length-prefixed issuer and account, and for some entries a
     * length-prefixed token.
     */
    public List parseAccounts(ApduResponse resp) {
        if (this.contentType == ResponseType.THREE) {
            throw new UnsupportedOperationException("Can not parse response to account list");
        }

        List accounts = new ArrayList();

        if (resp == null) {
            return accounts;
        }

        byte[] payload = resp.getResponseData();

        int i = 0, j;
        while (i < payload.length) {
            // Every read is bounds-checked first, so truncated data throws
            // IllegalArgumentException instead of reading past the end.
            requireAvailable(payload, i, 6);
            ESOTPType type = ESOTPType.getFromValue(payload[i++]);
            HashAlgorithm algo = HashAlgorithm.getFromValue(payload[i++]);
            byte[] periodBytes = new byte[2];
            System.arraycopy(payload, i, periodBytes, 0, 2);
            i += 2;
            int period = BytesUtil.byteArrayToInt(periodBytes);
            byte digits = payload[i++];
            boolean requireTouch = payload[i++] == 1;

            requireAvailable(payload, i, 1);
            // Lengths are masked to 0 to 255, so the byte 0xC8 reads as 200, not as a negative
            // number.
            int issuerLen = payload[i++] & 0xFF;
            requireAvailable(payload, i, issuerLen);
            byte[] issuer = Arrays.copyOfRange(payload, i, i + issuerLen);
            i = i + issuerLen;
            requireAvailable(payload, i, 1);
            int accountLen = payload[i++] & 0xFF;
            requireAvailable(payload, i, accountLen);
            byte[] account = Arrays.copyOfRange(payload, i, i + accountLen);
            i = i + accountLen;

            byte[] token = null;
            // A token field exists only for type ONE and non-HOTP entries, and for touch entries
            // only under policy FOUR; under policy ONE a touch entry has no token byte, so this
            // test keeps the parser aligned.
            if (this.contentType == ResponseType.ONE && type != ESOTPType.HOTP &&
                    (!requireTouch || this.pressPolicy == PressPolicy.FOUR)) {
                requireAvailable(payload, i, 1);
                j = payload[i] & 0xFF;
                // A zero length means no token: only the length byte is consumed, and the token
                // stays null.
                if (j != 0) {
                    requireAvailable(payload, i + 1, j);
                    token = Arrays.copyOfRange(payload, i + 1, i + 1 + j);
                    i = i + 1 + j;
                } else {
                    i = i + 1;
                    token = null;
                }
            }
            accounts.add(new ESOTPAccount(new String(account), new String(issuer),
                    token == null ? null : new String(token),
                    algo, digits, period, type, requireTouch));
        }
        return accounts;
    }

    /**
     * Rejects response type TWO, and a null response gives an empty list; the data is a run of
     * length-prefixed tokens.
     */
    public List parseTokens(ApduResponse resp) {
        if (this.contentType == ResponseType.TWO) {
            throw new UnsupportedOperationException("Can not parse response to token list");
        }

        List tokens = new ArrayList();

        if (resp == null) {
            return tokens;
        }

        byte[] payload = resp.getResponseData();

        int i = 0;
        while (i < payload.length) {
            int j = payload[i++] & 0xFF;
            byte[] token;
            // Zero-length entries add nothing, because i has already passed their length byte;
            // lengths 2, 0 and 1 give two tokens.
            if (j != 0) {
                requireAvailable(payload, i, j);
                token = Arrays.copyOfRange(payload, i, i + j);
                i = i + j;
                tokens.add(new String(token));
            }
        }

        return tokens;
    }

    private static void requireAvailable(byte[] payload, int offset, int count) {
        // Throws unless count bytes starting at offset fit inside payload; comparing against
        // length minus count avoids the int overflow that offset plus count could hit.
        if (count < 0 || offset < 0 || offset > payload.length - count) {
            throw new IllegalArgumentException("Malformed response data");
        }
    }

}
