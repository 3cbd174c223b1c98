// Stand-in for CameraX's CameraControl: the torch is a remembered on/off state.
package androidx.camera.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/** Controls of the bound camera. */
public final class CameraControl {
    /** Whether the torch was last switched on. */
    volatile boolean torch;

    CameraControl() {}

    /** Switches the torch; the returned future is already done. */
    public ListenableFuture<Void> enableTorch(boolean on) {
        torch = on;
        return Futures.immediateVoidFuture();
    }
}
