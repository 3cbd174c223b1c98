// Stand-in for ML Kit's Barcode: one code found in an image, with its raw value.
package com.google.mlkit.vision.barcode.common;

/** A barcode read from an image. */
public final class Barcode {
    public static final int FORMAT_EAN_13 = 32;

    private final String rawValue;

    /** Made by the stand-in BarcodeScanner. */
    public Barcode(String rawValue) { this.rawValue = rawValue; }

    /** The code as encoded, e.g. the 13 digits of an EAN-13. */
    public String getRawValue() { return rawValue; }
}
