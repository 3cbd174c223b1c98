// Stand-in for CameraX's ResolutionSelector: holds the strategies it is given; the stand-in
// camera always shows its one picture at the picture's own size.
package androidx.camera.core.resolutionselector;

/** How a use case's resolution would be chosen. */
public final class ResolutionSelector {
    private final AspectRatioStrategy aspectRatio;
    private final ResolutionStrategy resolution;

    private ResolutionSelector(AspectRatioStrategy aspectRatio, ResolutionStrategy resolution) {
        this.aspectRatio = aspectRatio;
        this.resolution = resolution;
    }

    public static final class Builder {
        private AspectRatioStrategy aspectRatio;
        private ResolutionStrategy resolution;

        public Builder setAspectRatioStrategy(AspectRatioStrategy strategy) {
            aspectRatio = strategy;
            return this;
        }

        public Builder setResolutionStrategy(ResolutionStrategy strategy) {
            resolution = strategy;
            return this;
        }

        public ResolutionSelector build() { return new ResolutionSelector(aspectRatio, resolution); }
    }
}
