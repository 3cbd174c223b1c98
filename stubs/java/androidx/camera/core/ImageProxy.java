// Stand-in for CameraX's ImageProxy: one frame or photograph of the stand-in lens's picture.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

/** An image from the camera; it must be closed, and the next analysis frame waits for that. */
public final class ImageProxy implements AutoCloseable {
    private final Bitmap picture;
    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    ImageProxy(Bitmap picture, Runnable onClose) {
        this.picture = picture;
        this.onClose = onClose;
    }

    public ImageInfo getImageInfo() { return ImageInfo.UPRIGHT; }

    /** A new bitmap of the picture, each call its own copy. */
    public Bitmap toBitmap() { return picture.copy(Bitmap.Config.ARGB_8888, true); }

    /** Releases the image; closing twice does nothing more. */
    @Override public void close() {
        if (closed.compareAndSet(false, true)) onClose.run();
    }
}
