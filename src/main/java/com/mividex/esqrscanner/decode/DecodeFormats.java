/*
 * Builds fixed lists of ZXing barcode formats in a static initializer. There is a product group of
 * five retail symbologies and a one-dimensional group that copies it and adds four more. The QR
 * code and Data Matrix groups hold one format each, and only the QR code list is public.
 */
package com.mividex.esqrscanner.decode;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * This class provides the constants to use when the
 * uses choose to decode.
 */
public final class DecodeFormats {

    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    private static Vector PRODUCT_FORMATS;
    private static Vector ONE_D_FORMATS;
    public static final Vector QR_CODE_FORMATS;
    private static Vector DATA_MATRIX_FORMATS;

    static {
        PRODUCT_FORMATS = new Vector<BarcodeFormat>(5);
        PRODUCT_FORMATS.add(BarcodeFormat.UPC_A);
        PRODUCT_FORMATS.add(BarcodeFormat.UPC_E);
        PRODUCT_FORMATS.add(BarcodeFormat.EAN_13);
        PRODUCT_FORMATS.add(BarcodeFormat.EAN_8);
        PRODUCT_FORMATS.add(BarcodeFormat.RSS_14);
        // Sized for the five product formats plus the four added below, so it ends up holding nine
        // entries.
        ONE_D_FORMATS = new Vector<BarcodeFormat>(PRODUCT_FORMATS.size() + 4);
        ONE_D_FORMATS.addAll(PRODUCT_FORMATS);
        ONE_D_FORMATS.add(BarcodeFormat.CODE_39);
        ONE_D_FORMATS.add(BarcodeFormat.CODE_93);
        ONE_D_FORMATS.add(BarcodeFormat.CODE_128);
        ONE_D_FORMATS.add(BarcodeFormat.ITF);
        QR_CODE_FORMATS = new Vector<BarcodeFormat>(1);
        QR_CODE_FORMATS.add(BarcodeFormat.QR_CODE);
        DATA_MATRIX_FORMATS = new Vector<BarcodeFormat>(1);
        DATA_MATRIX_FORMATS.add(BarcodeFormat.DATA_MATRIX);

    }
}
