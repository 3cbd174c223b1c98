// Stand-in for CameraX's AspectRatioStrategy: a named choice that nothing here acts on.
package androidx.camera.core.resolutionselector;

/** The preferred aspect ratio. */
public final class AspectRatioStrategy {
    public static final AspectRatioStrategy RATIO_4_3_FALLBACK_AUTO_STRATEGY = new AspectRatioStrategy();

    private AspectRatioStrategy() {}
}
