// Stand-in for CameraX's CameraSelector: there is one camera, so there is one selector.
package androidx.camera.core;

/** Names the camera to bind. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
