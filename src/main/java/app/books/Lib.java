package app.books;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Where work runs: lookups, file and recognizer work in the background, results on the UI. */
final class Lib {
    private Lib() {}

    /** Daemon threads, so background work never keeps the process alive. */
    static final ExecutorService BG = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "books-bg");
        t.setDaemon(true);
        return t;
    });

    /** Posted, so it runs after the current UI work, as listeners and results expect. */
    static void ui(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
