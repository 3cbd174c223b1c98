package app.books;

import android.graphics.RectF;

/** Small coordinate helpers. */
final class Geo {
    private Geo() {}

    /** Map a rect from raw (unrotated) pixel space to upright image space
     *  of size upW x upH. turn is 0/90/180/270. */
    static RectF toUpright(RectF r, int turn, int upW, int upH) {
        // This normalises any multiple of 90 into 0 to 270, so -90 becomes 270 and 450 becomes 90.
        // Other values fall to the default.
        switch ((turn % 360 + 360) % 360) {
            case 90:  return new RectF(upW - r.bottom, r.left, upW - r.top, r.right);
            case 180: return new RectF(upW - r.right, upH - r.bottom,
                                      upW - r.left, upH - r.top);
            case 270: return new RectF(r.top, upH - r.right, r.bottom, upH - r.left);
            // This returns a copy, so the caller's rect is never shared with the result.
            default:  return new RectF(r);
        }
    }

    /** Map a rect from upright image space into centre-crop view coordinates. */
    static RectF toView(RectF r, int imgW, int imgH, int viewW, int viewH) {
        // The larger ratio lets the image cover the whole view, and the overflow is split evenly.
        // Example: a 1000x500 image in a 400x400 view gives scale 0.8, dx -200 and dy 0.
        float scale = Math.max((float) viewW / imgW, (float) viewH / imgH);
        float dx = (viewW - imgW * scale) / 2f;
        float dy = (viewH - imgH * scale) / 2f;
        return new RectF(r.left * scale + dx, r.top * scale + dy,
                         r.right * scale + dx, r.bottom * scale + dy);
    }
}
