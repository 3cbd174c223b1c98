// Stand-in for CameraX's Camera: what bindToLifecycle returns, with its info and its torch.
package androidx.camera.core;

/** A bound camera. */
public final class Camera {
    private final CameraInfo info = new CameraInfo();
    private final CameraControl control = new CameraControl();

    /** Made by the stand-in ProcessCameraProvider when it binds. */
    public Camera() {}

    public CameraInfo getCameraInfo() { return info; }

    public CameraControl getCameraControl() { return control; }
}
