/*
 * Dataless command with parameter bytes 01 00, so getBytes yields just the header ending in a zero
 * length byte.
 */
package com.mividex.authenticatorsdk.apdu.otp;

import com.mividex.authenticatorsdk.apdu.ApduCommand;

public final class PlainCommand extends ApduCommand {

    public PlainCommand() {
        super.cla = (byte) 0x80;
        super.ins = (byte) 0xC5;
        super.p1 = 0x01;
        super.p2 = 0x00;
    }

    @Override
    public boolean hasResponse() {
        return false;
    }

}
