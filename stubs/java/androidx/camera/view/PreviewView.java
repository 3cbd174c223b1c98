// Stand-in for CameraX's PreviewView: an empty view where the viewfinder would be.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

/** The viewfinder view. */
public class PreviewView extends FrameLayout {
    public enum ScaleType { FILL_CENTER }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};
    private ScaleType scaleType = ScaleType.FILL_CENTER;

    public PreviewView(Context context) { super(context); }

    public void setScaleType(ScaleType type) { scaleType = type; }

    public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }
}
