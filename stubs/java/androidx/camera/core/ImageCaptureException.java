// Stand-in for CameraX's ImageCaptureException: why a photograph could not be taken.
package androidx.camera.core;

/** A failed capture; the message says why. */
public class ImageCaptureException extends Exception {
    private static final long serialVersionUID = 1L;

    public ImageCaptureException(String message, Throwable cause) { super(message, cause); }
}
