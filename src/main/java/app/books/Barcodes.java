/*
 * Scans a photo for EAN-13 barcodes with ML Kit and reports the distinct ISBNs, normalized,
 * through a callback. One scanner configured for that format alone is created on first use and
 * shared. read() hands the bitmap to it and passes the result to isbnsOf(), which normalizes and
 * de-duplicates the codes. Every path, including exceptions and scan failures, ends with the
 * callback receiving a list, empty when nothing usable was found.
 */
package app.books;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

/** Finding ISBNs in a photo with ML Kit's barcode scanner, looking for
 *  EAN-13 codes only. */
final class Barcodes {

    private Barcodes() {}

    /** Created on first use and shared. */
    private static BarcodeScanner scanner;

    /**
     * Synchronized so that concurrent first calls create only one client.
     */
    static synchronized BarcodeScanner scanner() {
        if (scanner == null) {
            scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_EAN_13)
                .build());
        }
        return scanner;
    }

    interface Done { void done(List<String> isbns); }

    /** Run detection on the photo and report the distinct ISBNs found; on any
     *  failure the list is empty. */
    static void read(Bitmap upright, final Done onDone) {
        try {
            // The rotation passed is 0, so the bitmap must already be upright. The callback runs
            // later from ML Kit's success or failure listener, not before read() returns.
            scanner().process(InputImage.fromBitmap(upright, 0))
                .addOnSuccessListener(codes -> onDone.done(isbnsOf(codes)))
                .addOnFailureListener(e -> onDone.done(new ArrayList<String>()));
        } catch (RuntimeException e) {
            // A scanner that cannot scan reports what it found: nothing.
            onDone.done(new ArrayList<String>());
        }
    }

    /**
     * Keeps the first occurrence of each ISBN in scan order. Codes without a raw value, or those
     * Isbn.normalize turns into an empty string, are left out.
     */
    static List<String> isbnsOf(List<Barcode> codes) {
        List<String> out = new ArrayList<>();
        if (codes == null) return out;
        for (Barcode b : codes) {
            String raw = b.getRawValue();
            String isbn = raw == null ? "" : Isbn.normalize(raw);
            if (!isbn.isEmpty() && !out.contains(isbn)) out.add(isbn);
        }
        return out;
    }
}
