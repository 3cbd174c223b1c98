// Stand-in for CameraX's ImageAnalysis: while bound, its analyzer gets frames of the stand-in
// lens's picture (see Lens), one at a time.
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The frame-analysis use case. */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;

    /** Pause between one frame's close and the next frame, and between looks for a picture. */
    private static final long PAUSE_MS = 50;

    /** Receives frames; each must be closed before the next one comes. */
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final ResolutionSelector resolution;
    private final int backpressure, format;
    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis(ResolutionSelector resolution, int backpressure, int format) {
        this.resolution = resolution;
        this.backpressure = backpressure;
        this.format = format;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Not CameraX's: called by the stand-in ProcessCameraProvider when it binds this use case.
     * Starts a daemon thread that hands frames to the analyzer on its executor for as long as
     * {@code bound} holds and the executor takes them.
     */
    public void feedWhile(BooleanSupplier bound) {
        Thread t = new Thread(() -> feed(bound), "camera-analysis");
        t.setDaemon(true);
        t.start();
    }

    private void feed(BooleanSupplier bound) {
        try {
            while (bound.getAsBoolean()) {
                Executor ex;
                Analyzer an;
                synchronized (this) { ex = executor; an = analyzer; }
                Bitmap picture = null;
                if (an != null) {
                    try { picture = Lens.picture(); } catch (IOException noPicture) { /* no frame */ }
                }
                if (picture == null) { Thread.sleep(PAUSE_MS); continue; }

                CountDownLatch closed = new CountDownLatch(1);
                ImageProxy frame = new ImageProxy(picture, closed::countDown);
                try { ex.execute(() -> an.analyze(frame)); }
                catch (RejectedExecutionException shutDown) { return; }
                // The next frame comes only after this one was closed.
                while (!closed.await(PAUSE_MS, TimeUnit.MILLISECONDS)) {
                    if (!bound.getAsBoolean()) return;
                }
                Thread.sleep(PAUSE_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static final class Builder {
        private ResolutionSelector resolution;
        private int backpressure = STRATEGY_KEEP_ONLY_LATEST;
        private int format;

        public Builder setResolutionSelector(ResolutionSelector selector) {
            resolution = selector;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            backpressure = strategy;
            return this;
        }

        public Builder setOutputImageFormat(int outputImageFormat) {
            format = outputImageFormat;
            return this;
        }

        public ImageAnalysis build() { return new ImageAnalysis(resolution, backpressure, format); }
    }
}
