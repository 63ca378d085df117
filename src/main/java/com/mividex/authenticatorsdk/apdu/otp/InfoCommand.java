/*
 * Command with the same header bytes as the add-account command but no data, so getBytes yields
 * only the five-byte header.
 */
package com.mividex.authenticatorsdk.apdu.otp;

import com.mividex.authenticatorsdk.apdu.ApduCommand;

public final class InfoCommand extends ApduCommand {

    public InfoCommand() {
        super.cla = (byte) 0x80;
        super.ins = (byte) 0xC5;
        super.p1 = 0x05;
        super.p2 = 0x02;
    }

    @Override
    public boolean hasResponse() {
        return false;
    }

}
