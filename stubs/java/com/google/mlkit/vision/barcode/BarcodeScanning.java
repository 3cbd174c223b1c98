// Stand-in for ML Kit's BarcodeScanning: hands out the ZXing-backed BarcodeScanner.
package com.google.mlkit.vision.barcode;

import com.google.mlkit.vision.barcode.common.Barcode;

/** Entry point to barcode scanning. */
public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner((options.formats & Barcode.FORMAT_EAN_13) != 0);
    }
}
