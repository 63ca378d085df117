package com.mividex.authenticatorsdk.apdu.otp;

import com.mividex.authenticatorsdk.apdu.ApduCommand;

/**
 * The data starts with six zero bytes, followed by the payload and extra fields, each preceded by
 * a 1-byte length.
 */
public final class VerifyCommand extends ApduCommand {

    private byte[] payload;
    private int payloadLength;
    private byte[] extra;
    private int extraLength;

    public VerifyCommand(byte[] payload, byte[] extra) {
        super.cla = (byte) 0x80;
        super.ins = (byte) 0xC5;
        super.p1 = 0x05;
        super.p2 = 0x02;
        this.payload = payload;
        this.payloadLength = (payload == null) ? 0 : payload.length;
        this.extra = extra;
        this.extraLength = extra.length;

        // For example, a 4-byte payload and 2 bytes of extra give 15 bytes; the last byte stays
        // zero.
        byte[] commandData = new byte[8 + this.payloadLength + this.extraLength + 1];
        int i = 6;
        commandData[i++] = (byte) this.payloadLength;
        if (this.payloadLength != 0) {
            System.arraycopy(this.payload, 0, commandData, i, this.payloadLength);
            i += this.payloadLength;
        }
        commandData[i++] = (byte) this.extraLength;
        System.arraycopy(this.extra, 0, commandData, i, this.extraLength);
        super.setData(commandData);
    }

    @Override
    public boolean hasResponse() {
        return true;
    }

}
