// Stand-in for ML Kit's BarcodeScanner: EAN-13 codes are read by ZXing on a background thread.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Finds barcodes in images; EAN-13 is the one format this stand-in reads. */
public final class BarcodeScanner {
    /** Every scanner's work runs here, one image after another. */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "barcode-scanner");
        t.setDaemon(true);
        return t;
    });

    private final boolean ean13;

    BarcodeScanner(boolean ean13) { this.ean13 = ean13; }

    /**
     * Every EAN-13 code in the image, in an empty list when there is none, read on a background
     * thread; listeners added without an executor run on the main thread.
     */
    public Task<List<Barcode>> process(InputImage image) {
        Bitmap bitmap = image.getBitmap();
        TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<>();
        WORK.execute(() -> {
            try { result.setResult(ean13 ? read(bitmap) : new ArrayList<>()); }
            catch (Exception e) { result.setException(e); }
        });
        return result.getTask();
    }

    private static List<Barcode> read(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.EAN_13));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Barcode> out = new ArrayList<>();
        try {
            for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints))
                out.add(new Barcode(r.getText()));
        } catch (NotFoundException none) {
            // no code: the empty list
        }
        return out;
    }
}
