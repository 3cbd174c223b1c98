/*
 * Drives the scan screen under Robolectric with pictures drawn in code: large bold text and EAN-13
 * bars on white. Live frames come from the file named in the books.camera system property, and
 * shared pictures arrive through ACTION_SEND. Lookups for codes go through Web.net, which some
 * tests make fail. Results are polled from the visible texts with see and until. Bought, Same book
 * and Add are then used, and saved(id) reads the library file back from disk. start() first stops
 * any running activity, and @After stops the last one.
 */
package app.books;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.camera.core.CameraControl;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScanActivityTest extends AppTest {
    private ActivityController<ScanActivity> c;

    @After public void stop() { if (c != null) c.pause().stop().destroy(); }

    /**
     * The camera permission is granted only on request, so a test can start without it.
     */
    private ScanActivity start(Intent in, boolean camera) {
        stop();
        if (camera) shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        c = Robolectric.buildActivity(ScanActivity.class, in).setup();
        return c.get();
    }

    private View root() { return c.get().getWindow().getDecorView(); }

    private List<String> screen() { return texts(root()); }

    /**
     * Polls with until, as the read result shows up some time after start.
     */
    private void see(String text) { until(() -> screen().contains(text)); }

    /** A white picture with a line of big black text and EAN-13 codes under it. */
    private static Bitmap draw(String text, String... codes) {
        // Height grows by 300 px per code. The text baseline is at y 140, and each code's bars are
        // 200 px tall starting at y 250 + 300·i.
        Bitmap b = Bitmap.createBitmap(1800, 200 + 300 * codes.length, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        cv.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(100);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        cv.drawText(text, 60, 140, p);
        for (int i = 0; i < codes.length; i++) {
            BitMatrix m = new EAN13Writer().encode(codes[i], BarcodeFormat.EAN_13, 700, 200);
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, 0)) cv.drawRect(100 + x, 250 + 300 * i, 101 + x, 450 + 300 * i, p);
        }
        return b;
    }

    private static File file(Bitmap b, Bitmap.CompressFormat format) throws IOException {
        // The extension comes from the format name, such as ".png" or ".jpeg".
        File f = File.createTempFile("pic", "." + format.name().toLowerCase());
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(format, 90, out); }
        return f;
    }

    private static File pic(String text, String... codes) throws IOException {
        return file(draw(text, codes), Bitmap.CompressFormat.PNG);
    }

    /**
     * Changing this property mid-test changes what the next live frames show.
     */
    private static void camera(File f) { System.setProperty("books.camera", f.getPath()); }

    private static Intent shared(File f) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
    }

    private static JSONObject saved(String id) throws Exception {
        // Reads library.json straight from disk, so assertions prove the change was written.
        return new JSONObject(new String(Files.readAllBytes(new File(app().getFilesDir(), "library.json").toPath())))
                .getJSONObject("books").getJSONObject(id);
    }

    /** Clicks Bought on the row of this title; returns the editions offered. */
    private List<String> bought(String title) {
        // The title's grandparent is its row, so the click reaches that row's Bought and no other.
        click((View) withText(root(), title).getParent().getParent(), "Bought");
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) out.add(lv.getItemAtPosition(i).toString());
        return out;
    }

    private static void choose(int i) {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        lv.performItemClick(lv, i, i);
    }

    private View flash() {
        View v = c.get().findViewById(android.R.id.content);
        // A fixed path of child indexes from the content view down to the flash button; a layout
        // change must update it.
        for (int i : new int[] {0, 0, 0, 3, 2}) v = ((ViewGroup) v).getChildAt(i);
        return v;
    }

    private boolean torch() throws Exception {
        // Reads the torch state by reflection from the private camera field of the activity and a
        // private torch field of its control.
        Field cam = ScanActivity.class.getDeclaredField("camera"), on = CameraControl.class.getDeclaredField("torch");
        cam.setAccessible(true);
        on.setAccessible(true);
        return on.getBoolean(((androidx.camera.core.Camera) cam.get(c.get())).getCameraControl());
    }

    @Test public void liveScanShowsTitlesAuthorsAndTogglesTorch() throws Exception {
        libraryFile(book("p", "a", "Jane Austen", "t", "Pride and Prejudice"));
        camera(pic("PRIDE AND PREJUDICE"));
        start(new Intent(), true);
        see("Pride and Prejudice  ?");
        flash().performClick();
        assertTrue(torch());
        flash().performClick();
        assertFalse(torch());
        // With a camera present, toggling the torch raises no toast.
        assertNull(ShadowToast.getLatestToast());

        camera(pic("JANE AUSTEN"));
        // An author read with no title is still reported, and Add opens a dialog naming that
        // author.
        see("Jane Austen: no title read");
        click(root(), "Add");
        assertTrue(texts(dialog()).contains("Jane Austen"));
    }

    @Test public void refusedCameraShowsHint() {
        ScanActivity a = start(new Intent(), false);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // The camera request is answered as denied.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(screen().contains("No camera: allow it in the settings to scan."));
        click(root(), "Photo");
        assertEquals("No camera: allow it in the settings to scan.", ShadowToast.getTextOfLatestToast());
        // Without a camera the flash button answers with a toast instead of toggling.
        flash().performClick();
        assertEquals("No flash on this camera.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void photoIsStoredReadAndAttachedWhenBought() throws Exception {
        libraryFile(book("m", "a", "Astrid Lindgren", "s", "Mio, min Mio"));
        camera(pic("MIO MIN MIO"));
        start(new Intent(), true);
        click(root(), "Photo");
        // The clock stands still, so the live pass (at most every 450 ms of it) reads no frame.
        long end = System.currentTimeMillis() + 30_000;
        while (!screen().containsAll(List.of("Photo saved.", "Mio, min Mio  ?"))) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File[] photos = new File(app().getFilesDir(), "photos").listFiles();
        assertEquals(1, photos.length);
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        BitmapFactory.Options o = new BitmapFactory.Options();
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        assertEquals("image/jpeg", o.outMimeType);
        // The stored photo is JPEG and 1600 px wide, while the drawn picture is 1800 px.
        assertEquals(1600, o.outWidth);
        // m has no original title, so two editions are offered.
        assertEquals(2, bought("Mio, min Mio  ?").size());
        choose(1);
        // The book's ph list holds the photo id, which is the file name without ".jpg".
        assertEquals(photos[0].getName(), saved("m").getJSONArray("ph").getString(0) + ".jpg");
        assertTrue(screen().contains("Photo attached to the book."));
    }

    @Test public void sharedPictureIsReadOrSaysItCannotBe() throws Exception {
        libraryFile(book("p", "a", "Jane Austen", "t", "Pride and Prejudice"));
        // Stored turned a quarter to the left, with EXIF orientation 6 saying to turn it back.
        Matrix m = new Matrix();
        // Stores the picture turned a quarter to the left, with EXIF orientation 6 saying to turn
        // it back; the title is only found if that turn is applied.
        m.postRotate(-90);
        Bitmap b = draw("PRIDE AND PREJUDICE");
        File f = file(Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false), Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        start(shared(f), false);
        see("Pride and Prejudice  ?");
        File junk = File.createTempFile("junk", ".png");
        Files.write(junk.toPath(), new byte[] {1, 2, 3});
        start(shared(junk), false);
        // Three bytes that are no image give the read error.
        see("The picture could not be read.");
        start(shared(pic("")), false);
        // A blank picture decodes but yields no text.
        see("Nothing readable in the picture.");
    }

    @Test public void barcodesShowTheBookLinkOrAdd() throws Exception {
        libraryFile(book("p", "a", "Jane Austen", "t", "Pride and Prejudice", "isbn", new JSONArray().put("9780141439518")),
                book("q", "a", "Astrid Lindgren", "s", "Pippi Långstrump"));
        // Three codes: one already stored on p, one stored on no book, and one that matches
        // nothing in the library.
        camera(pic("", "9780141439518", "9789129661453", "9780141439587"));
        start(new Intent(), true);
        // The second code resolves through its catalogue answer to Pippi Långstrump, already in
        // the list by title; Emma is not in the list.
        until(() -> screen().containsAll(List.of("Pride and Prejudice", "Pippi Långstrump", "Emma", "Not in your list")));
        // Same book writes the scanned code into the isbn list of the book matched by title.
        click(root(), "Same book");
        assertEquals("9789129661453", saved("q").getJSONArray("isbn").getString(0));
        click(root(), "Add");
        // Add opens a dialog filled from the catalogue's answer.
        assertTrue(texts(dialog()).containsAll(List.of("Jane Austen", "Emma", "2003")));
    }

    @Test public void offlineCodeIsRetriedWhenSeenAfterSixSecondsAndBoughtLinksIt() throws Exception {
        libraryFile(book("p", "a", "Jane Austen", "s", "Stolthet och fördom", "t", "Pride and Prejudice"));
        Web.Net real = Web.net;
        // Every lookup fails from here until the real net is put back.
        Web.net = u -> { throw new IOException("offline"); };
        ScanActivity a = start(new Intent(), false);
        String note = "No answer from the catalogues. Tried again when seen again.";
        a.onIsbn("9780141439518");
        see(note);
        // The same code seen again at once is not retried and the note stays.
        a.onIsbn("9780141439518");
        // A new code redraws the panel, before any retry could have ended.
        a.onIsbn("9780141439587");
        assertTrue(screen().contains(note));
        // Advances the clock by six seconds, so seeing the code again retries the lookup.
        SystemClock.sleep(6000);
        Web.net = real;
        a.onIsbn("9780141439518");
        see("Stolthet och fördom");
        // An English code of a book whose original is English: the original edition first.
        assertEquals("Original edition (English)", bought("Stolthet och fördom").get(0));
        choose(0);
        // Choosing the original sets o to "have" and stores the scanned code.
        assertEquals("have", saved("p").getString("o"));
        assertEquals("9780141439518", saved("p").getJSONArray("isbn").getString(0));
    }

    @Test public void boughtOffersTheOriginalFirstUnlessMatchedBySwedishTitle() throws Exception {
        libraryFile(book("p", "a", "Jane Austen", "s", "Stolthet och fördom", "t", "Pride and Prejudice", "ol", "en"),
                book("m", "a", "Astrid Lindgren", "s", "Mio, min Mio", "t", "Mio, My Son", "ol", "en"));
        start(shared(pic("PRIDE AND PREJUDICE")), false);
        see("Stolthet och fördom  ?");
        // Matched through the original English title, so the original edition is offered first.
        assertEquals(List.of("Original edition (English)", "Swedish pocket", "Swedish edition"), bought("Stolthet och fördom  ?"));
        choose(0);
        assertEquals("have", saved("p").getString("o"));
        bought("Stolthet och fördom  ?");
        // Swedish edition at index 2 sets sv to "have" and leaves pk false.
        choose(2);
        assertEquals("have", saved("p").getString("sv"));
        assertFalse(saved("p").getBoolean("pk"));
        start(shared(pic("MIO MIN MIO")), false);
        see("Mio, min Mio  ?");
        // Matched through the Swedish title, so the pocket is offered first and the original last.
        assertEquals(List.of("Swedish pocket", "Swedish edition", "Original edition (English)"), bought("Mio, min Mio  ?"));
        choose(0);
        assertTrue(saved("m").getBoolean("pk"));
    }

    @Test public void atMostThreeCodesNewestFirstAndAnswersKept() throws Exception {
        String emma = "9780141439587";
        String[] codes = {"9780141439518", "9780141439662", "9780141439686"};
        JSONObject[] books = new JSONObject[3];
        for (int i = 0; i < 3; i++) books[i] = book("b" + i, "t", "Book " + i, "isbn", new JSONArray().put(codes[i]));
        libraryFile(books);
        ScanActivity a = start(new Intent(), false);
        a.onIsbn(emma);
        see("Emma");
        for (String code : codes) a.onIsbn(code);
        // Lookups fail from here, so Emma's panel can only come from the answer kept earlier.
        Web.net = u -> { throw new IOException("offline"); };
        a.onIsbn(emma);
        List<String> s = screen();
        s.retainAll(List.of("Emma", "Book 0", "Book 1", "Book 2"));
        // retainAll keeps screen order. At most three panels show, newest first, so the oldest,
        // "Book 0", is dropped.
        assertEquals(List.of("Emma", "Book 2", "Book 1"), s);
    }
}
