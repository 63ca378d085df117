/*
 * Select command with header 00 A4 04 00 whose data is the application identifier, given as a hex
 * string and converted to bytes.
 */
package com.mividex.authenticatorsdk.apdu;

import com.mividex.authenticatorsdk.util.BytesUtil;

public final class SelectCommand extends ApduCommand {

    public SelectCommand(final String aid) {
        super.cla = 0x00;
        super.ins = (byte) 0xA4;
        super.p1 = 0x04;
        super.p2 = 0x00;
        super.setData(BytesUtil.hexStringToBytes(aid));
    }

    @Override
    public boolean hasResponse() {
        return false;
    }

}
