package com.mividex.esqrscanner.camera;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * The luminance of a whole preview frame (NV21: its Y plane comes first), read through ZXing's
 * own planar source.
 */
public final class PlanarYUVSource extends LuminanceSource {
    private final PlanarYUVLuminanceSource source;

    public PlanarYUVSource(byte[] yuvData, int width, int height) {
        super(width, height);
        source = new PlanarYUVLuminanceSource(yuvData, width, height, 0, 0, width, height, false);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
