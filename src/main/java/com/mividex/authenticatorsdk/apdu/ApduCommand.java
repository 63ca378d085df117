/*
 * Base for command messages: subclasses set the class, instruction and parameter bytes, then
 * setData or setExtended rebuilds the cached byte form from header plus data. getBytes builds that
 * form only when nothing has built it yet, so a command with no data gets a five-byte header
 * ending in a zero length byte.
 */
package com.mividex.authenticatorsdk.apdu;

import com.mividex.authenticatorsdk.util.BytesUtil;

public abstract class ApduCommand {
    protected byte cla, ins, p1, p2;
    private byte[] commandBytes;
    private byte[] data;
    private int dataLength = 0;
    private boolean extended;

    protected ApduCommand() {

    }

    public final byte[] getBytes() {
        if (this.commandBytes == null) {
            rebuild();
        }

        return this.commandBytes;
    }

    public final void setData(byte[] data) {
        this.dataLength = data == null ? 0 : data.length;
        this.data = data;

        // The header bytes are copied at this moment, so subclasses must set cla, ins, p1 and p2
        // before calling setData or setExtended, because later changes would not reach getBytes.
        rebuild();
    }

    public abstract boolean hasResponse();

    public final void setExtended() {
        this.extended = true;
        rebuild();
    }

    private void rebuild() {
        byte[] header;

        if (this.extended) {
            // Extended length: the three low-order bytes of the length follow the header
            header = new byte[7];
            byte[] len = BytesUtil.intToByteArray(this.dataLength);
            byte[] tmp = {this.cla, this.ins, this.p1, this.p2};
            System.arraycopy(tmp, 0, header, 0, 4);
            System.arraycopy(len, 1, header, 4, 3);
        } else {
            byte len = (byte) this.dataLength;
            header = new byte[]{this.cla, this.ins, this.p1, this.p2, len};
        }

        this.commandBytes = new byte[header.length + this.dataLength];

        System.arraycopy(header, 0, this.commandBytes, 0, header.length);

        // Null or empty data is skipped here, so the data array is never read when there is none.
        if (this.dataLength != 0) {
            System.arraycopy(this.data, 0, this.commandBytes, header.length, data.length);
        }
    }

    public final byte[] getData() {
        return this.data;
    }

    public final String getHexString() {
        return BytesUtil.bytesToHexString(this.getBytes());
    }

}
