// Stand-in for CameraX's ImageCapture: a photograph is the stand-in lens's picture (see Lens).
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/** The photograph use case. */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;

    /** Told of the photograph, or of why there is none. */
    public abstract static class OnImageCapturedCallback {
        /** The photograph; the receiver closes it. */
        public void onCaptureSuccess(ImageProxy image) { image.close(); }

        public void onError(ImageCaptureException exception) {}
    }

    private final int captureMode;
    private final ResolutionSelector resolution;

    private ImageCapture(int captureMode, ResolutionSelector resolution) {
        this.captureMode = captureMode;
        this.resolution = resolution;
    }

    /**
     * Takes the picture on a new daemon thread, then calls back on {@code executor}: with the
     * picture, or with an ImageCaptureException when books.camera names no readable picture.
     */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        Thread t = new Thread(() -> {
            Runnable report;
            try {
                Bitmap picture = Lens.picture();
                report = () -> callback.onCaptureSuccess(new ImageProxy(picture, () -> {}));
            } catch (IOException e) {
                report = () -> callback.onError(new ImageCaptureException(e.getMessage(), e));
            }
            try { executor.execute(report); }
            catch (RejectedExecutionException gone) { /* nobody left to tell */ }
        }, "camera-capture");
        t.setDaemon(true);
        t.start();
    }

    public static final class Builder {
        private int captureMode;
        private ResolutionSelector resolution;

        public Builder setCaptureMode(int mode) {
            captureMode = mode;
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector selector) {
            resolution = selector;
            return this;
        }

        public ImageCapture build() { return new ImageCapture(captureMode, resolution); }
    }
}
