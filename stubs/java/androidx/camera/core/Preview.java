// Stand-in for CameraX's Preview: holds its settings and surface provider; shows nothing.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

/** The viewfinder use case. */
public final class Preview extends UseCase {
    /** Where the preview would be drawn; PreviewView hands one out. */
    public interface SurfaceProvider {}

    private final ResolutionSelector resolution;
    private SurfaceProvider surfaceProvider;

    private Preview(ResolutionSelector resolution) { this.resolution = resolution; }

    public void setSurfaceProvider(SurfaceProvider provider) { surfaceProvider = provider; }

    public static final class Builder {
        private ResolutionSelector resolution;

        public Builder setResolutionSelector(ResolutionSelector selector) {
            resolution = selector;
            return this;
        }

        public Preview build() { return new Preview(resolution); }
    }
}
