// Stand-in for CameraX's UseCase: the common type of what ProcessCameraProvider binds.
package androidx.camera.core;

/** Preview, ImageAnalysis or ImageCapture. */
public abstract class UseCase {
    UseCase() {}
}
