package app.books;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Text recognition with ML Kit's Latin recognizer, plus the crops used to read live frames
 * and stills.
 */
final class Ocr {
    /** A recognised line: its text, its bounding box in the upright image's coordinates (or null),
     *  and the turn it was read with. */
    static final class Line {
        final String text;
        final Rect box;
        final int turn;
        Line(String text, Rect box, int turn) { this.text = text; this.box = box; this.turn = turn; }
    }

    interface Done { void done(List<Line> lines); }

    private static TextRecognizer rec;

    private Ocr() {}

    /**
     * Synchronized so two first calls cannot each create a client; every caller then shares the
     * one recognizer.
     */
    static synchronized TextRecognizer recognizer() {
        if (rec == null) {
            rec = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return rec;
    }

    /** Rotate a bitmap by the given degrees; returns it unchanged when that is a whole turn. */
    static Bitmap turned(Bitmap bmp, int degrees) {
        // Normalises any angle into 0..359, so -90 becomes 270 and 450 becomes 90.
        int d = ((degrees % 360) + 360) % 360;
        if (d == 0) return bmp;
        Matrix m = new Matrix();
        m.postRotate(d);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
    }

    /** @param degrees recorded on every line as its turn. A failed recognition reports no lines. */
    static void read(InputImage img, int degrees, Done cb) {
        // A failure reports an empty list, so callers cannot tell a failed read from a picture
        // with no text.
        recognizer().process(img)
                .addOnSuccessListener(t -> cb.done(lines(t, degrees)))
                .addOnFailureListener(e -> cb.done(new ArrayList<>()));
    }

    static List<Line> lines(Text result, int degrees) {
        List<Line> out = new ArrayList<>();
        for (Text.TextBlock b : result.getTextBlocks()) {
            for (Text.Line l : b.getLines()) {
                String s = l.getText();
                // Blank lines are dropped, and kept text is trimmed.
                if (s != null && !s.trim().isEmpty()) {
                    out.add(new Line(s.trim(), l.getBoundingBox(), degrees));
                }
            }
        }
        return out;
    }

    // ---- crops ----

    /** The live views as {left, top, right, bottom}: the whole frame first, then its left and
     *  right 60% strips. */
    static int[][] liveViews(int w, int h) {
        // Integer division. With w = 1000, the left strip is 0..600 and the right is 400..1000,
        // sharing the middle 200 px.
        return new int[][] {
                {0, 0, w, h},          // whole frame
                {0, 0, w * 6 / 10, h}, // left 60%
                {w * 4 / 10, 0, w, h}, // right 60%
        };
    }

    /** The still views as {left, top, right, bottom}: the whole picture, then four overlapping
     *  crops of 60% width and height at its corners. */
    static int[][] stillViews(int w, int h) {
        // With w = 1000 and h = 800, each corner crop is 600 by 480, and neighbours overlap by 200
        // px across and 160 px down.
        int sw = w * 6 / 10, sh = h * 6 / 10;
        return new int[][] {
                {0, 0, w, h},           // everything, the baseline
                {0, 0, sw, sh},         // top-left
                {w - sw, 0, w, sh},     // top-right
                {0, h - sh, sw, h},     // bottom-left
                {w - sw, h - sh, w, h}, // bottom-right
        };
    }

    /** OCR one crop of an upright bitmap; line boxes come back in full-image coordinates. */
    static void readView(Bitmap upright, int[] v, Done cb) {
        // A view covering the whole bitmap reuses it instead of copying.
        Bitmap crop = (v[0] == 0 && v[1] == 0 && v[2] >= upright.getWidth() && v[3] >= upright.getHeight())
                ? upright
                : Bitmap.createBitmap(upright, v[0], v[1], v[2] - v[0], v[3] - v[1]);
        // Boxes are shifted back by the crop origin. A box at left 10 in a crop starting at x =
        // 400 ends up at 410.
        int cx = v[0], cy = v[1];
        read(InputImage.fromBitmap(crop, 0), 0, lines -> {
            List<Line> out = new ArrayList<>();
            for (Line l : lines) {
                Rect b = l.box == null ? null : new Rect(
                        l.box.left + cx, l.box.top + cy, l.box.right + cx, l.box.bottom + cy);
                // Turn 0 because crops are taken from an already upright bitmap.
                out.add(new Line(l.text, b, 0));
            }
            cb.done(out);
        });
    }

    /** Read a still through every still view, one after another, and hand all lines to the
     *  callback on the UI thread. */
    static void readStill(Bitmap bmp, int baseRotation, Done cb) {
        Bitmap up = turned(bmp, baseRotation);
        int[][] views = stillViews(up.getWidth(), up.getHeight());
        // Views are read one at a time, each starting in the previous one's callback. Overlapping
        // crops can report the same line more than once.
        readNext(up, views, 0, new ArrayList<>(), cb);
    }

    private static void readNext(Bitmap up, int[][] views, int i, List<Line> all, Done cb) {
        if (i >= views.length) {
            Lib.ui(() -> cb.done(all));
            return;
        }
        readView(up, views[i], lines -> {
            all.addAll(lines);
            readNext(up, views, i + 1, all, cb);
        });
    }

    /** Plain text, one line per element. */
    static List<String> texts(List<Line> lines) {
        List<String> out = new ArrayList<>();
        for (Line l : lines) out.add(l.text);
        return out;
    }
}
