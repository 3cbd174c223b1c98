// Stand-in for CameraX's CameraInfo: the stand-in camera has a flash unit.
package androidx.camera.core;

/** What the camera can do. */
public final class CameraInfo {
    CameraInfo() {}

    public boolean hasFlashUnit() { return true; }
}
