// Stand-in for ML Kit's InputImage: a bitmap and how far it must be turned to stand upright.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** An image to read. */
public final class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    /** @param rotationDegrees clockwise turn that makes the bitmap upright */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    /**
     * Not ML Kit's: the stand-in recognizers' way in. The bitmap turned upright, so results are
     * in the upright image's pixels; the bitmap itself when there is nothing to turn.
     */
    public Bitmap getBitmap() {
        int d = ((rotationDegrees % 360) + 360) % 360;
        if (d == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(d);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
    }
}
