/*
 * Builds the command that stores one OTP account on the device. The static factory turns account
 * data into bytes, decoding the secret as Base32 and falling back to hex. The private constructor
 * then packs type, algorithm, period, digits, touch flag and the length-prefixed issuer, account
 * and secret into the command data.
 */
package com.mividex.authenticatorsdk.apdu.otp;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESOTPData;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.apdu.ApduCommand;
import com.mividex.authenticatorsdk.util.Base32;
import com.mividex.authenticatorsdk.util.BytesUtil;

public final class AddAccountCommand extends ApduCommand {

    private byte otpType, algorithm, period, digits, requireTouch;
    private int issuerLength;
    private byte[] issuer;
    private int accountLength;
    private byte[] account;
    private int secretLength;
    private byte[] secret;

    private AddAccountCommand(byte otpType, byte algorithm, byte period, byte digits,
                              byte requireTouch, byte[] issuer, byte[] account, byte[] secret) {
        super.cla = (byte) 0x80;
        super.ins = (byte) 0xC5;
        super.p1 = 0x05;
        super.p2 = 0x02;
        this.otpType = otpType;
        this.algorithm = algorithm;
        this.period = period;
        this.digits = digits;
        this.requireTouch = requireTouch;
        this.issuerLength = (issuer == null) ? 0 : issuer.length;
        this.issuer = issuer;
        this.accountLength = account.length;
        this.account = account;
        this.secretLength = secret.length;
        this.secret = secret;

        // Nine fixed bytes cover type, algorithm, two period bytes, digits, touch flag and three
        // length bytes; for example a 6-byte issuer, 5-byte account and 10-byte secret give 30
        // bytes.
        byte[] commandData = new byte[9 + this.issuerLength + this.accountLength +
                this.secretLength];
        commandData[0] = this.otpType;
        commandData[1] = this.algorithm;
        // The period byte is widened to an int, and its two low-order bytes fill positions 2 and
        // 3, so a period of 30 becomes 00 1E.
        byte[] a = BytesUtil.intToByteArray(this.period);
        System.arraycopy(a, 2, commandData, 2, 2);
        commandData[4] = this.digits;
        commandData[5] = this.requireTouch;

        int i = 6;
        // Lengths are cast to one byte; a null issuer is written as a zero length with no bytes
        // after it.
        commandData[i++] = (byte) this.issuerLength;
        if (this.issuerLength != 0) {
            System.arraycopy(this.issuer, 0, commandData, i, this.issuerLength);
            i += this.issuerLength;
        }
        // Unlike the issuer, the account and secret are copied without a length check, so an empty
        // one leaves just its zero length byte.
        commandData[i++] = (byte) this.accountLength;
        System.arraycopy(this.account, 0, commandData, i, this.accountLength);
        int j = i + this.accountLength;
        commandData[j++] = (byte) this.secretLength;
        System.arraycopy(this.secret, 0, commandData, j, this.secretLength);

        super.setData(commandData);
    }

    @Override
    public boolean hasResponse() {
        return true;
    }

    public static AddAccountCommand create(final ESOTPData data, boolean requireTouch)
            throws ESException {
        byte[] secret;
        byte otpType = data.getType().value;
        byte algorithm = data.getAlgorithm().value;
        // HOTP is sent with a period of 1, and other types cast their period to a byte.
        byte period = data.getType() == ESOTPType.HOTP ? 0x01 : (byte) data.getPeriod();
        byte digits = (byte) data.getDigits();
        byte rt = requireTouch ? (byte) 1 : (byte) 0;
        final byte[] issuer = (data.getIssuer() == null) ?
                null : data.getIssuer().getBytes();
        final byte[] account = data.getAccount().getBytes();

        try {
            secret = Base32.decode(data.getSecret());
        } catch (Base32.DecodingException e) {
            // Fall back to a hex-encoded secret
            if (data.getSecret() != null && data.getSecret().length() % 2 == 0
                    && data.getSecret().matches("^[0-9a-fA-F]+$")) {
                // Hex is tried only after Base32 decoding fails, and only for non-null,
                // even-length strings of hex digits, so a string that is valid in both forms is
                // taken as Base32.
                secret = BytesUtil.hexStringToBytes(data.getSecret());
                // A null result from the hex conversion becomes an invalid-parameter error instead
                // of being passed on.
                if (secret == null) {
                    throw new ESException(ESException.INVALID_PARAMETER,
                            "Invalid secret in Hex format");
                }
            } else {
                e.printStackTrace();
                throw new ESException(ESException.INVALID_PARAMETER,
                        "Invalid secret in Base32 format");
            }
        }

        return new AddAccountCommand(otpType, algorithm, period, digits, rt, issuer,
                account, secret);
    }

}
