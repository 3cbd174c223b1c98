// Stand-in for CameraX's ResolutionStrategy: holds a bound size and a fallback rule.
package androidx.camera.core.resolutionselector;

import android.util.Size;

/** The preferred resolution. */
public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 3;

    private final Size boundSize;
    private final int fallbackRule;

    public ResolutionStrategy(Size boundSize, int fallbackRule) {
        this.boundSize = boundSize;
        this.fallbackRule = fallbackRule;
    }
}
