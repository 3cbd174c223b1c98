// Stand-in for CameraX's ProcessCameraProvider: binds use cases to the one stand-in camera, whose
// picture is the file named by the system property books.camera.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The process's camera provider. */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** One flag per binding, cleared by unbindAll. */
    private final List<AtomicBoolean> bindings = new ArrayList<>();

    private ProcessCameraProvider() {}

    /** The provider, in a future that is already done. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /** Ends every binding: no more analysis frames. */
    public synchronized void unbindAll() {
        for (AtomicBoolean b : bindings) b.set(false);
        bindings.clear();
    }

    /**
     * Binds the use cases. Each ImageAnalysis gets frames until unbindAll, or until the owner is
     * destroyed.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector,
                                               UseCase... useCases) {
        AtomicBoolean bound = new AtomicBoolean(true);
        bindings.add(bound);
        Lifecycle lifecycle = owner.getLifecycle();
        for (UseCase u : useCases) {
            if (u instanceof ImageAnalysis) {
                ((ImageAnalysis) u).feedWhile(() -> bound.get()
                        && lifecycle.getCurrentState() != Lifecycle.State.DESTROYED);
            }
        }
        return new Camera();
    }
}
