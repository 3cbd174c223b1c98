// Stand-in for CameraX's ImageInfo: the stand-in lens's pictures are already upright.
package androidx.camera.core;

/** Facts about one image. */
public final class ImageInfo {
    static final ImageInfo UPRIGHT = new ImageInfo();

    private ImageInfo() {}

    /** Always 0: the picture needs no turning. */
    public int getRotationDegrees() { return 0; }
}
