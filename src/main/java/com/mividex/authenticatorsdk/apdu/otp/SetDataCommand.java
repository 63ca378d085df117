/*
 * Command that carries caller-supplied bytes as its data under parameter bytes 05 01; null data
 * gives a header-only command with a zero length.
 */
package com.mividex.authenticatorsdk.apdu.otp;

import com.mividex.authenticatorsdk.apdu.ApduCommand;

public final class SetDataCommand extends ApduCommand {

    public SetDataCommand(byte[] data) {
        super.cla = (byte) 0x80;
        super.ins = (byte) 0xC5;
        super.p1 = 0x05;
        super.p2 = 0x01;
        super.setData(data);
    }

    @Override
    public boolean hasResponse() {
        return false;
    }

}
