package com.mividex.authenticatorsdk.apdu.otp;

import com.mividex.authenticatorsdk.apdu.ApduCommand;

/**
 * The data starts with six zero bytes, followed by the issuer and account fields, each preceded by
 * a 1-byte length.
 */
public final class VerifyCommand extends ApduCommand {

    private byte[] issuer;
    private int issuerLength;
    private byte[] account;
    private int accountLength;

    public VerifyCommand(byte[] issuer, byte[] account) {
        super.cla = (byte) 0x80;
        super.ins = (byte) 0xC5;
        super.p1 = 0x05;
        super.p2 = 0x02;
        this.issuer = issuer;
        this.issuerLength = (issuer == null) ? 0 : issuer.length;
        this.account = account;
        this.accountLength = account.length;

        // For example, a 4-byte issuer and a 2-byte account give 15 bytes; the last byte stays
        // zero.
        byte[] commandData = new byte[8 + this.issuerLength + this.accountLength + 1];
        int i = 6;
        commandData[i++] = (byte) this.issuerLength;
        if (this.issuerLength != 0) {
            System.arraycopy(this.issuer, 0, commandData, i, this.issuerLength);
            i += this.issuerLength;
        }
        commandData[i++] = (byte) this.accountLength;
        System.arraycopy(this.account, 0, commandData, i, this.accountLength);
        super.setData(commandData);
    }

    @Override
    public boolean hasResponse() {
        return true;
    }

}
