/*
 * Runs a book scanner: camera frames, photographs and picked or shared pictures are read for
 * barcodes and text, and what they match in the library fills a list under the viewfinder. Live
 * frames arrive on a single-thread analysis executor in analyze(), matching runs on Lib.BG, and
 * every result comes back through Lib.ui to absorb() or onIsbn(), which update the shared tracked,
 * authorsNoTitle and isbns maps on the main thread. renderPanel() rebuilds the whole list from
 * those maps each time, and Overlay redraws boxes from tracked. build() must run before anything
 * that touches panel, hint or photoNote.
 */
package app.books;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shelf scanner. Live camera frames, photographs and picked or shared pictures are read for
 * book text and ISBN barcodes; the matching books are shown under the viewfinder, where they can
 * be marked as bought, linked to a barcode or added.
 */
public class ScanActivity extends ComponentActivity {

    /**
     * Request codes that tell the permission answer and the picker result apart in their
     * callbacks.
     */
    private static final int REQ_CAMERA = 77, REQ_PICK = 78;
    /** Least time between two live recognizer runs. */
    private static final long EVERY_MS = 450L;
    /** How long a match is drawn in the viewfinder, and how long it is kept in the panel. */
    private static final long DRAW_MS = 1800L, KEEP_MS = 5000L;
    /** How long barcode readings, photo matches and the last photograph are kept: two minutes. */
    private static final long ISBN_KEEP_MS = 120_000L;

    /**
     * One thread for camera analysis, so frames are handled one at a time in arrival order;
     * onDestroy shuts it down.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * The library, read through lib.live() for matching and written when an ISBN is linked or a
     * book is added.
     */
    private Library lib;

    private PreviewView preview;
    private Overlay overlay;
    private TextView hint, photoNote;
    private LinearLayout panel;
    private ImageCapture capture;
    private Camera camera;
    /**
     * busy stays true from the start of a live run until its text match reaches absorb, so analyze
     * drops frames meanwhile; cameraOn only picks the empty-panel message.
     */
    private boolean torch, busy, cameraOn;
    /**
     * Uptime in milliseconds of the last live run, compared with EVERY_MS.
     */
    private long lastRun;
    /**
     * Counter that picks which live view the next run reads; it only grows and is taken modulo the
     * number of views.
     */
    private int nextView;

    /**
     * What is known about one matched book: the best hit, where it was last seen, and whether a
     * photograph ever matched it.
     */
    private static final class Tracked {
        Matcher.Hit hit;
        RectF box;                    // upright, in the frame the match was found in
        int upW, upH;                 // dimensions of that upright frame
        long seen;
        boolean fromPhoto;
    }
    /**
     * Keyed by book id, so each book has at most one entry however often it is matched.
     */
    private final Map<String, Tracked> tracked = new HashMap<>();
    /**
     * Authors the matcher read without a title, replaced as a whole by each result that has any;
     * authorsAt is when.
     */
    private final List<String> authorsNoTitle = new ArrayList<>();
    private long authorsAt;

    /** A barcode read from the frame. One row each — the same code twice is one row. */
    private static final class IsbnSeen {
        final String isbn;
        Matcher.Hit hit;               // a book in the list that the lookup matches
        Book linked;                   // already carries this isbn
        BookLookup.Info info;          // what the lookup said, once it has
        String error = "";
        boolean loading;
        long seen;                     // last time the camera saw it
        long lastTry;                  // last lookup attempt — used to space out retries

        IsbnSeen(String isbn) { this.isbn = isbn; }
    }
    /**
     * Insertion order is kept so that onIsbn can drop the oldest code and renderPanel can list the
     * newest first.
     */
    private final Map<String, IsbnSeen> isbns = new LinkedHashMap<>();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The library is fetched before build(), because build() ends with renderPanel(), which
        // reads it.
        lib = Library.get(this);
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.BLACK));
        // Keeps the display awake while the scanner is open.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        build();

        // A picture shared from another app is read like a picked one.
        Intent in = getIntent();
        // This runs after build(), since readPicture writes to photoNote.
        if (Intent.ACTION_SEND.equals(in.getAction())
                && in.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri)
            readPicture(in.getParcelableExtra(Intent.EXTRA_STREAM));

        // The camera starts at once when permission is already held; otherwise it starts from
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
        else requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    /**
     * shutdownNow stops the analysis thread; callbacks that are already queued check isDestroyed()
     * before they touch the views.
     */
    @Override protected void onDestroy() { super.onDestroy(); exec.shutdownNow(); }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        super.onRequestPermissionsResult(code, p, g);
        if (code != REQ_CAMERA) return;
        // An empty grant array, as after a cancelled request, counts as a refusal and shows the
        // no-camera hint.
        if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else hint.setText(R.string.scan_no_camera);
    }

    private void build() {
        Ui.k = 1.0F;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Lay the window out between the system bars and the display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // The padding covers whichever is larger on each side of the system bars and the
            // cutout; the insets are consumed, so no child applies them a second time.
            androidx.core.graphics.Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        // The viewfinder, with the marks, the hint and the top buttons over it.
        FrameLayout stack = new FrameLayout(this);
        preview = new PreviewView(this);
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        // The preview fills its cell and is cropped to fill it; the Overlay lies on top at the
        // same size, so Geo.toView maps boxes into the same area.
        stack.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = new Overlay();
        stack.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        hint = Ui.text(this, getString(R.string.scan_hint), 14, Color.WHITE, false);
        hint.setBackgroundColor(Color.parseColor("#99000000"));
        hint.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        stack.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        LinearLayout top = new LinearLayout(this);
        top.addView(Ui.iconButton(this, R.drawable.ic_back_arrow, 24, v -> finish()));
        View gap = new View(this);
        top.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
        top.addView(Ui.iconButton(this, R.drawable.ic_flash, 24, v -> toggleTorch()));
        stack.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Weights 5 and 4 give the viewfinder 5/9 of the column height and the list with its
        // buttons the other 4/9.
        col.addView(stack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 5));

        // Proposals and buttons.
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackgroundColor(Ui.BG);

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        ScrollView sv = new ScrollView(this);
        sv.addView(panel);
        // Zero height with weight 1 lets the scrolling list take whatever space photoNote and the
        // buttons leave.
        bottom.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        photoNote = Ui.text(this, "", 12.5f, Ui.DIM, false);
        photoNote.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 2));
        bottom.addView(photoNote);

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 10));
        // Weights 1.4 and 1 make the photo button wider than the gallery button.
        actions.addView(Ui.button(this, getString(R.string.scan_photo), Ui.ACCENT, Color.BLACK,
                        v -> takePhoto()),
                Ui.lpMargin(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f, 0, 0, 4, 0));
        actions.addView(Ui.button(this, getString(R.string.scan_gallery), Ui.BTN, Ui.TEXT, v -> pick()),
                Ui.lpMargin(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
        bottom.addView(actions);

        col.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4));
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The insets listener runs only after insets are requested again, which sets the first
        // padding.
        ViewCompat.requestApplyInsets(root);
        // The first render shows the waiting message, since cameraOn is still false.
        renderPanel();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so bind and any error text in hint run on the UI
        // thread.
        future.addListener(() -> {
            try { bind(future.get()); }
            catch (Exception e) { hint.setText(getString(R.string.scan_camera_failed, String.valueOf(e.getMessage()))); }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bind(ProcessCameraProvider provider) {
        // 4:3 for preview and capture; the analysis frames stay near 1440x1080.
        ResolutionSelector four3 = new ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY).build();
        // Analysis asks for 1440x1080 and otherwise takes the closest smaller size, or a larger
        // one when no smaller size exists.
        ResolutionSelector small = new ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(new ResolutionStrategy(new Size(1440, 1080),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER))
                .build();

        Preview p = new Preview.Builder().setResolutionSelector(four3).build();
        p.setSurfaceProvider(preview.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while one is still open, and RGBA_8888 lets
        // image.toBitmap() build the bitmap directly.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setResolutionSelector(small)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .build();
        analysis.setAnalyzer(exec, this::analyze);

        capture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setResolutionSelector(four3)
                .build();

        // Unbinding first keeps a second bind from leaving earlier use cases attached to the
        // camera.
        provider.unbindAll();
        // Preview, analysis and capture are tied to this activity's lifecycle, so the camera stops
        // and starts with it.
        camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, p, analysis, capture);
        cameraOn = true;
    }

    private void toggleTorch() {
        // The torch flag flips only when a camera with a flash unit is bound.
        if (camera == null || !camera.getCameraInfo().hasFlashUnit()) {
            Toast.makeText(this, R.string.scan_no_flash, Toast.LENGTH_SHORT).show();
            return;
        }
        torch = !torch;
        camera.getCameraControl().enableTorch(torch);
    }

    // ---- live pass ----------------------------------------------------------

    /** Runs on the analysis executor. At most every EVERY_MS a frame is turned upright, read for
     * barcodes, and read for text in the next of the live views, in turn. */
    private void analyze(androidx.camera.core.ImageProxy image) {
        long now = android.os.SystemClock.uptimeMillis();
        // Every frame must be closed, or with KEEP_ONLY_LATEST no new frame is delivered; skipped
        // frames are closed here at once.
        if (busy || now - lastRun < EVERY_MS) { image.close(); return; }
        busy = true;
        lastRun = now;
        int rotation = image.getImageInfo().getRotationDegrees();
        Bitmap upright;
        try {
            // The frame is turned by its rotation so later boxes are upright; when conversion
            // fails busy is cleared, so the next frame can run.
            upright = Ocr.turned(image.toBitmap(), rotation);
        } catch (RuntimeException e) {
            image.close(); busy = false; return;
        }
        // The frame is closed once its bitmap exists, so the camera can deliver the next one while
        // this one is read.
        image.close();

        // One frame feeds both barcodes and text.
        Barcodes.read(upright, codes -> { if (!isDestroyed()) for (String is : codes) onIsbn(is); });

        int w = upright.getWidth(), h = upright.getHeight();
        // liveViews divides the upright frame into regions, and one region is read per run.
        int[][] views = Ocr.liveViews(w, h);
        // nextView advances once per run. With three views, successive runs read views 0, 1, 2, 0
        // and so on, so each view is read about every 3 × 450 ms.
        int[] view = views[nextView++ % views.length];
        // Text matching runs on Lib.BG, and the result goes back to the UI thread, where busy is
        // cleared and absorb updates the shared state.
        Ocr.readView(upright, view, lines -> Lib.BG.execute(() -> {
            List<String> strings = Ocr.texts(lines);
            Matcher.Result r = Matcher.match(strings, lib.live());
            // absorb gets the upright width and height with a turn of 0, since the line boxes
            // already belong to the upright frame.
            Lib.ui(() -> { busy = false; if (!isDestroyed()) absorb(r, lines, 0, w, h, false); });
        }));
    }

    /** Collect hits, keeping the newest box per book and letting a stronger match win over a
     * weaker one. */
    private void absorb(Matcher.Result r, List<Ocr.Line> lines, int turn, int w, int h, boolean photo) {
        // All timing uses uptime, so it is not affected by changes to the wall clock.
        long now = android.os.SystemClock.uptimeMillis();
        for (Matcher.Hit hit : r.hits) {
            RectF box = null;
            // The box is the union of every valid line box the hit rests on; indexes out of range
            // and lines without a box are skipped, and with none left the box stays null, so the
            // book is listed but not drawn.
            for (int i : hit.lines) {
                if (i < 0 || i >= lines.size() || lines.get(i).box == null) continue;
                RectF rect = Geo.toUpright(new RectF(lines.get(i).box), turn, w, h);
                if (box == null) box = rect; else box.union(rect);
            }
            Tracked t = tracked.get(hit.book.id());
            if (t == null) { t = new Tracked(); tracked.put(hit.book.id(), t); }
            // Keep the stronger match; let a fresh one speak for a weaker one after a pause.
            if (t.hit == null || hit.score >= t.hit.score - 0.05 || (now - t.seen) > DRAW_MS)
                t.hit = hit;
            t.seen = now;
            // The box and frame size always take the newest sighting, even when the older hit is
            // kept.
            t.box = box;
            t.upW = w;
            t.upH = h;
            // Once a photograph has matched a book the flag stays set, so the entry is kept for
            // two minutes even after later live sightings.
            t.fromPhoto = t.fromPhoto || photo;
        }
        // An empty author list does not clear the shown authors; they are cleared only by the
        // timeout below.
        if (!r.authorsWithoutTitle.isEmpty()) {
            authorsNoTitle.clear();
            authorsNoTitle.addAll(r.authorsWithoutTitle);
            authorsAt = now;
        }
        // Forget old matches; those from a photograph are kept longer.
        for (Iterator<Tracked> it = tracked.values().iterator(); it.hasNext(); ) {
            Tracked t = it.next();
            // Example: a live-only entry last seen 5001 ms ago is removed, while a photo entry
            // lasts 120000 ms.
            if (now - t.seen > (t.fromPhoto ? ISBN_KEEP_MS : KEEP_MS)) it.remove();
        }
        // Author lines expire only on a live pass, so a photo result is not cleared by the time of
        // an older live reading.
        if (now - authorsAt > KEEP_MS && !photo) authorsNoTitle.clear();
        renderPanel();
        overlay.invalidate();
    }

    /** The strip under the viewfinder: barcodes, matched books, and authors read without a
     * title. */
    private void renderPanel() {
        // The list is rebuilt from scratch each time, so every state change ends with a
        // renderPanel() call.
        panel.removeAllViews();
        // Old readings go, unless a lookup for them is still running.
        isbns.values().removeIf(i -> !i.loading
                && android.os.SystemClock.uptimeMillis() - i.seen > ISBN_KEEP_MS);
        List<IsbnSeen> read = new ArrayList<>(isbns.values());
        // Reversed insertion order puts the code seen first most recently at the top; a code seen
        // again does not move.
        java.util.Collections.reverse(read);
        for (IsbnSeen i : read) panel.addView(isbnRow(i));

        List<Tracked> rows = new ArrayList<>(tracked.values());
        // Highest score first; at most eight books are listed below.
        rows.sort((a, b) -> Double.compare(b.hit.score, a.hit.score));
        // The empty message appears only when there are no codes, books or authors to show.
        if (rows.isEmpty() && authorsNoTitle.isEmpty() && read.isEmpty()) {
            panel.addView(Ui.text(this, getString(cameraOn ? R.string.scan_nothing : R.string.scan_waiting),
                    14, Ui.DIM, false));
        }
        int shown = 0;
        for (Tracked t : rows) {
            if (shown++ >= 8) break;
            panel.addView(resultRow(t));
        }
        for (String author : authorsNoTitle) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
            row.addView(Ui.text(this, getString(R.string.scan_author_only, author), 13.5f, Ui.DIM, false),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Adds a book with the author's name and "sv" set to "have", opens the edit form, and
            // redraws the list when the form is done.
            row.addView(Ui.button(this, getString(R.string.add), Ui.BTN, Ui.TEXT, v -> {
                Book b = lib.newBook();
                b.set("a", author);
                b.set("sv", "have");
                BookView.edit(this, b, true, this::renderPanel);
            }));
            panel.addView(row);
        }
    }

    private View resultRow(Tracked t) {
        Matcher.Hit h = t.hit;
        Book b = h.book;
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));

        View bar = new View(this);
        bar.setBackgroundColor(Ui.statusColor(b));
        row.addView(bar, new LinearLayout.LayoutParams(Ui.dpFixed(this, 6), ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 6), 0);
        // An unsure hit has "  ?" after its title.
        String title = b.title() + (h.sure() ? "" : "  ?");
        col.addView(Ui.text(this, title, 16, Ui.TEXT, true));
        col.addView(Ui.text(this, b.a() + (b.no().isEmpty() ? "" : " · #" + b.no()),
                12.5f, Ui.DIM, false));
        col.addView(Ui.text(this, b.statusLine(Book.langName(b.ol())), 13,
                Ui.statusColor(b), true));
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Same minimum height on every row.
        TextView bought = Ui.button(this, getString(R.string.bought), Ui.BTN, Ui.TEXT, v -> {
            // The last photograph is offered only within two minutes of being taken.
            String photo = (lastPhotoId != null && android.os.SystemClock.uptimeMillis() - lastPhotoAt < ISBN_KEEP_MS)
                    ? lastPhotoId : null;
            BookView.bought(this, h, photo, () -> {
                // After it is attached the id is cleared, so a second purchase does not get the
                // same photograph.
                if (photo != null) { lastPhotoId = null; photoNote.setText(R.string.photo_attached); }
                renderPanel();
                overlay.invalidate();
            });
        });
        bought.setMinHeight(Ui.dp(this, 44));
        row.addView(bought, Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 0));

        // Tapping the row outside the button opens the book, and the list is redrawn afterwards.
        row.setOnClickListener(v -> BookView.show(this, b, this::renderPanel));
        return row;
    }

    // ---- barcodes -----------------------------------------------------------

    /** A barcode read from a frame or a picture. A code seen again only refreshes its time, or
     * retries a failed lookup; a new one is matched against the list, or looked up. */
    void onIsbn(String isbn) {
        long now = android.os.SystemClock.uptimeMillis();
        IsbnSeen known = isbns.get(isbn);
        if (known != null) {
            // Seeing a known code again only renews its time, which keeps it from expiring in
            // renderPanel.
            known.seen = now;
            // A failed lookup is tried again when the code is seen again, but at most every six
            // seconds, not on every frame.
            if (!known.loading && known.linked == null && known.info == null
                    && !known.error.isEmpty() && now - known.lastTry > 6_000) {
                startLookup(known);
            }
            return;
        }
        IsbnSeen i = new IsbnSeen(isbn);
        i.seen = now;
        // A new code is added at the end of the map, after the codes already there.
        isbns.put(isbn, i);
        while (isbns.size() > 3) isbns.remove(isbns.keySet().iterator().next());
        // A code found means the picture was not empty after all.
        if (photoNote.getText().toString().equals(getString(R.string.scan_nothing_in_picture)))
            photoNote.setText("");

        // A code already stored on a book needs no lookup; otherwise a cached answer is used at
        // once, or a lookup is started.
        i.linked = lib.byIsbn(isbn);
        if (i.linked == null) {
            // An answer already looked up is reused.
            BookLookup.Info cached = BookLookup.cached(isbn);
            if (cached != null) resolve(i, cached);
            else startLookup(i);
        }
        renderPanel();
    }

    private void resolve(IsbnSeen i, BookLookup.Info info) {
        i.info = info;
        // The looked-up title and author are matched against the live list, so a book without this
        // code can still be proposed.
        i.hit = BookLookup.match(info, lib.live());
        i.error = "";
    }

    private void startLookup(IsbnSeen i) {
        // loading keeps the row from expiring and from offering Add until the answer comes.
        i.loading = true;
        i.lastTry = android.os.SystemClock.uptimeMillis();
        i.error = "";
        Lib.BG.execute(() -> {
            BookLookup.Info got = null;
            String err = "";
            try { got = BookLookup.lookup(i.isbn); }
            catch (IOException e) { err = String.valueOf(e.getMessage()); }
            BookLookup.Info done = got;
            String failed = err;
            Lib.ui(() -> {
                // loading is cleared before the destroyed check, so the entry never stays stuck as
                // loading.
                i.loading = false;
                if (isDestroyed()) return;
                i.lastTry = android.os.SystemClock.uptimeMillis();
                if (done != null) resolve(i, done);
                // On success failed is empty, so the error is cleared; on failure it holds the
                // message and makes the row offer the offline text.
                i.error = failed;
                renderPanel();
            });
        });
    }

    /** One line per barcode: what the book is called, the state of the edition in the code's
     * language, and the actions that follow from it. */
    private View isbnRow(IsbnSeen i) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));

        // A book that carries the code comes before a book the lookup only matched.
        Book b = i.linked != null ? i.linked : (i.hit != null ? i.hit.book : null);
        // Without a book the strip takes the info color; with a book but no known language,
        // editionColor uses the book's own status color.
        int color = b != null ? editionColor(b, i.info == null ? "" : i.info.language) : Ui.INFO;
        View bar = new View(this);
        bar.setBackgroundColor(color);
        row.addView(bar, new LinearLayout.LayoutParams(Ui.dpFixed(this, 6), ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 6), 0);
        String lang = i.info == null ? "" : i.info.language;
        if (b != null) {
            // A book found only through the lookup's match is marked when the match is not sure.
            boolean sure = i.linked != null || i.hit.sure();
            col.addView(Ui.text(this, b.title() + (sure ? "" : "  ?"), 16, Ui.TEXT, true));
            col.addView(Ui.text(this, b.a()
                            + (b.no().isEmpty() ? "" : " · #" + b.no()),
                    12.5f, Ui.DIM, false));
            col.addView(Ui.text(this, editionLine(b, lang), 13, color, true));
        } else if (i.loading) {
            col.addView(Ui.text(this, getString(R.string.isbn_looking, i.isbn), 14, Ui.TEXT, false));
        } else if (i.info != null) {
            col.addView(Ui.text(this, i.info.title, 16, Ui.TEXT, true));
            if (!i.info.author.isEmpty())
                col.addView(Ui.text(this, i.info.author, 12.5f, Ui.DIM, false));
            col.addView(Ui.text(this, getString(R.string.isbn_not_in_list), 13, Ui.INFO, true));
        } else if (!i.error.isEmpty()) {
            col.addView(Ui.text(this, getString(R.string.isbn_offline, i.isbn), 14, Ui.TEXT, false));
            col.addView(Ui.text(this, getString(R.string.isbn_offline_note), 12.5f, Ui.DIM, false));
        } else {
            col.addView(Ui.text(this, getString(R.string.isbn_unknown, i.isbn), 14, Ui.TEXT, false));
        }
        // The code itself, with what the lookup said about the edition.
        if (!i.loading) {
            StringBuilder proof = new StringBuilder("ISBN ").append(i.isbn);
            if (i.info != null) {
                if (!i.info.language.isEmpty()) proof.append(" · ").append(Ui.langLabel(this, i.info.language));
                if (!i.info.format.isEmpty()) proof.append(" · ").append(i.info.format);
                if (!i.info.year.isEmpty()) proof.append(" · ").append(i.info.year);
            }
            col.addView(Ui.text(this, proof.toString(), 11.5f, Ui.DIM, false));
        }
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout acts = new LinearLayout(this);
        acts.setOrientation(LinearLayout.VERTICAL);
        // A row with a book offers Bought, and also Same book when the code is not yet linked; a
        // row without a book offers Add once no lookup is running.
        if (b != null) {
            acts.addView(boughtButton(b, i));
            if (i.linked == null) acts.addView(Ui.button(this, getString(R.string.isbn_same_book),
                            Ui.BTN, Ui.TEXT, v -> {
                        // The code is stored on the matched book, so a later scan finds it through
                        // lib.byIsbn with no lookup.
                        lib.linkIsbn(b, i.isbn);
                        i.linked = b;
                        renderPanel();
                    }),
                    Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 0));
        } else if (!i.loading) {
            acts.addView(Ui.button(this, getString(R.string.add), Ui.BTN, Ui.TEXT,
                    v -> addFromIsbn(i)));
        }
        row.addView(acts, Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 0));
        return row;
    }

    private TextView boughtButton(Book b, IsbnSeen i) {
        TextView btn = Ui.button(this, getString(R.string.bought), Ui.BTN, Ui.TEXT, v -> {
            String photo = (lastPhotoId != null && android.os.SystemClock.uptimeMillis() - lastPhotoAt < ISBN_KEEP_MS)
                    ? lastPhotoId : null;
            // A non-Swedish code in the book's original language is its original edition.
            String lang = i.info == null ? "" : i.info.language;
            // Example: a lookup language of "en" on a book with a non-empty t field and ol "en"
            // counts as its original edition, and the third Hit argument is then false; an "sv"
            // code or an unknown language never counts.
            boolean edition = !lang.isEmpty() && !lang.equals("sv")
                    && !b.t().isEmpty()
                    && lang.equals(b.ol());
            // The Hit is built here with score 1, since the code itself names the book.
            Matcher.Hit hit = new Matcher.Hit(b, 1, !edition, true, new java.util.HashSet<>());
            BookView.bought(this, hit, photo, () -> {
                if (photo != null) { lastPhotoId = null; photoNote.setText(R.string.photo_attached); }
                // Remember the code on the book.
                lib.linkIsbn(b, i.isbn);
                i.linked = b;
                renderPanel();
            });
        });
        btn.setMinHeight(Ui.dp(this, 44));
        return btn;
    }

    /** The strip color for the edition in the code's language. */
    private static int editionColor(Book b, String lang) {
        // With no language, the color follows the book's general status.
        if (lang.isEmpty()) return Ui.statusColor(b);
        // Any state other than have, pocket or missing gets the unknown color.
        switch (b.editionState(lang)) {
            case "have":    return Ui.HAVE;
            case "pocket":  return Ui.POCKET;
            case "missing": return Ui.MISSING;
            default:        return Ui.UNKNOWN;
        }
    }

    private String editionLine(Book b, String lang) {
        // With no language known, the line is the book's general status in its original language.
        if (lang.isEmpty()) return b.statusLine(Book.langName(b.ol()));
        String state = b.editionState(lang);
        String name = Ui.langLabel(this, lang);
        switch (state) {
            case "have":    return getString(R.string.isbn_state_have, name);
            case "pocket":  return getString(R.string.isbn_state_pocket, name);
            case "missing": return getString(R.string.isbn_state_missing, name);
            case "unknown": return getString(R.string.isbn_state_unknown, name);
            // The state "unknown" has its own text; every other unlisted state falls through to
            // the generic one.
            default:        return getString(R.string.isbn_state_other, name);
        }
    }

    /** Turn what the lookup knows into the book's fields. A Swedish edition, or one of unknown
     * language, fills the Swedish title; anything else fills the original — then the form is
     * opened. */
    private void addFromIsbn(IsbnSeen i) {
        // The code is stored on the new book at once, so when the form is saved lib.byIsbn finds
        // it.
        Book b = lib.newBook();
        b.addIsbn(i.isbn);
        if (i.info != null) {
            // The first author, spelled as the list already spells it when it is known.
            String author = i.info.author.contains(",") ? i.info.author.substring(0, i.info.author.indexOf(',')).trim() : i.info.author;
            String shown = author;
            // When an author already in the list normalizes to the same text, that spelling is
            // used instead.
            for (String a : lib.authors()) if (Norm.norm(a).equals(Norm.norm(author))) { shown = a; break; }
            b.set("a", shown);
            b.set("y", i.info.year);
            boolean nonSwedish = !i.info.language.isEmpty() && !i.info.language.equals("sv");
            if (nonSwedish) {
                b.set("t", i.info.title);
                // A two-letter code that Book.langName knows is kept as the original language;
                // anything else, such as a three-letter code, becomes "en".
                b.set("ol",
                        i.info.language.length() == 2 && !Book.langName(i.info.language).equals("Original")
                                ? i.info.language : "en");
                b.set("o", "have");
            } else {
                b.set("s", i.info.title);
                b.set("sv", "have");
            }
        } else {
            // With no lookup answer, only the code and "sv" set to "have" are filled in.
            b.set("sv", "have");
        }
        // When the form closes the code is looked up in the library again, so a saved book turns
        // the row into a linked one.
        BookView.edit(this, b, true, () -> { i.linked = lib.byIsbn(i.isbn); renderPanel(); });
    }

    // ---- photographs --------------------------------------------------------

    private long lastPhotoAt;
    private String lastPhotoId;

    /** Takes a photograph, saves it, and reads it like a picked picture. */
    private void takePhoto() {
        // capture is null until the camera is bound.
        if (capture == null) { Toast.makeText(this, R.string.scan_no_camera, Toast.LENGTH_SHORT).show(); return; }
        photoNote.setText(R.string.photo_taking);
        // The capture callbacks run on the main executor, so they can write to photoNote directly.
        capture.takePicture(ContextCompat.getMainExecutor(this), new ImageCapture.OnImageCapturedCallback() {
            @Override public void onCaptureSuccess(androidx.camera.core.ImageProxy image) {
                int rotation = image.getImageInfo().getRotationDegrees();
                Bitmap bitmap;
                // The image is always closed, even when conversion throws, so the camera can
                // capture again.
                try { bitmap = image.toBitmap(); }
                finally { image.close(); }
                Lib.BG.execute(() -> {
                    String id = null;
                    String err = null;
                    // The photograph is saved off the UI thread; it is read for books only after
                    // the save succeeds, and otherwise the error text is shown.
                    try { id = Photos.save(ScanActivity.this, bitmap, rotation, ""); }
                    catch (IOException e) { err = e.getMessage(); }
                    final String fid = id;
                    final String ferr = err;
                    Lib.ui(() -> {
                        if (isDestroyed()) return;
                        if (fid == null) { photoNote.setText(ferr); return; }
                        lastPhotoId = fid;
                        // This time starts the two-minute window in which Bought attaches the
                        // photograph.
                        lastPhotoAt = android.os.SystemClock.uptimeMillis();
                        photoNote.setText(R.string.photo_saved);
                        readStill(bitmap, rotation);
                    });
                });
            }
            @Override public void onError(ImageCaptureException e) {
                photoNote.setText(getString(R.string.scan_camera_failed, String.valueOf(e.getMessage())));
            }
        });
    }

    /** Reads a still picture for barcodes and text; its matches are kept as photo matches. */
    private void readStill(Bitmap bitmap, int rotation) {
        // Barcodes are read from the turned copy, while the text reader gets the original bitmap
        // and its rotation.
        Bitmap upright = Ocr.turned(bitmap, rotation);
        Barcodes.read(upright, codes -> { if (!isDestroyed()) for (String is : codes) onIsbn(is); });
        Ocr.readStill(bitmap, rotation, lines -> Lib.BG.execute(() -> {
            Matcher.Result r = Matcher.match(Ocr.texts(lines), lib.live());
            Lib.ui(() -> {
                if (isDestroyed()) return;
                // An empty line list gives photo matches no box, so they are listed but never
                // drawn in the viewfinder.
                absorb(r, new ArrayList<>(), 0, bitmap.getWidth(), bitmap.getHeight(), true);
                // The "nothing found" note shows only when neither books, authors nor any
                // remembered code are present; onIsbn clears it if a code is found later.
                if (r.hits.isEmpty() && r.authorsWithoutTitle.isEmpty() && isbns.isEmpty())
                    photoNote.setText(getString(R.string.scan_nothing_in_picture));
            });
        }));
    }

    private void pick() {
        // GET_CONTENT with OPENABLE asks for a picture that can be opened as a stream; the chooser
        // lets the user pick the app.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(i, getString(R.string.scan_gallery)), REQ_PICK);
    }

    @Override protected void onActivityResult(int code, int res, Intent data) {
        super.onActivityResult(code, res, data);
        // A cancelled pick, or a result without a URI, is ignored.
        if (code == REQ_PICK && res == RESULT_OK && data != null && data.getData() != null)
            readPicture(data.getData());
    }

    private void readPicture(Uri uri) {
        photoNote.setText(R.string.scan_reading);
        Lib.BG.execute(() -> {
            Bitmap src = null;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A sample size of 2 halves each side, so a 4000x3000 picture is decoded as
                // 2000x1500.
                opts.inSampleSize = 2;
                src = BitmapFactory.decodeStream(in, null, opts);
            } catch (IOException | RuntimeException ignored) { }
            int rotation = 0;
            // The stream is opened a second time, because decoding has already used up the first
            // one.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ExifInterface ex = new ExifInterface(in);
                int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotations are mapped; mirrored and other orientations count
                // as 0.
                rotation = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (IOException | RuntimeException ignored) { }
            Bitmap bitmap = src;
            int rotationFinal = rotation;
            Lib.ui(() -> {
                if (isDestroyed()) return;
                // A picture that can't be opened or decoded leaves src null and shows the failure
                // text; a missing orientation only means no rotation.
                if (bitmap == null) { photoNote.setText(R.string.scan_picture_failed); return; }
                photoNote.setText("");
                readStill(bitmap, rotationFinal);
            });
        });
    }

    int trackedCount() {
        return tracked.size();
    }

    /** Viewfinder marks around live matches seen within the last DRAW_MS. */
    private final class Overlay extends View {
        /**
         * Each mark is drawn twice with the same color: as a faint fill and as a 3 dp outline.
         */
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Overlay() {
            super(ScanActivity.this);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(Ui.dpFixed(ScanActivity.this, 3));
            fill.setStyle(Paint.Style.FILL);
        }
        @Override protected void onDraw(Canvas c) {
            long now = android.os.SystemClock.uptimeMillis();
            for (Tracked t : tracked.values()) {
                // Marks are drawn only for live sightings with a box within the last 1800 ms;
                // photo matches and entries without a frame size are skipped.
                if (t.box == null || t.fromPhoto || now - t.seen > DRAW_MS || t.upW <= 0) continue;
                // The box is mapped from the upright analysis frame into this view's size, which
                // is the same as the preview's.
                RectF r = Geo.toView(t.box, t.upW, t.upH, getWidth(), getHeight());
                int col = Ui.statusColor(t.hit.book);
                stroke.setColor(col);
                // The book's RGB is kept with alpha 0x33: 0xFF4CAF50 becomes 0x334CAF50.
                fill.setColor((col & 0x00ffffff) | 0x33000000);
                c.drawRoundRect(r, 8, 8, fill);
                c.drawRoundRect(r, 8, 8, stroke);
            }
            // Redraw so that old marks disappear even when nothing else invalidates the view.
            postInvalidateDelayed(300);
        }
    }

    /**
     * Returns a layout that fills its parent in both directions.
     */
    @SuppressWarnings("unused")
    static ViewGroup.LayoutParams unused() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
