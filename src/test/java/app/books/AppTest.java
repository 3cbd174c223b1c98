package app.books;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import catalogue.Catalogue;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests that run the app share: a fresh library, the catalogue stand-in behind
 *  Web.net, waiting for background work, and finding views by their text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h780dp-mdpi")
abstract class AppTest {
    private static Catalogue catalogue;

    @Before public void freshApp() throws IOException {
        if (catalogue == null) catalogue = Catalogue.start();
        Web.net = url -> Web.httpGet(catalogue.local(url));
        Library.useForTest(null);
        BookLookup.clearCache();
        System.clearProperty("books.camera");
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A book record: key/value pairs such as "a", "Astrid Lindgren", "s", "Mio, min Mio". */
    static JSONObject book(String id, Object... kv) throws Exception {
        JSONObject j = new JSONObject().put("id", id).put("u", 1);
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    /** Writes files/library.json as the app keeps it, for the app to read at start. */
    static File libraryFile(JSONObject... books) throws Exception {
        JSONObject bb = new JSONObject();
        for (JSONObject b : books) bb.put(b.getString("id"), b);
        File f = new File(app().getFilesDir(), "library.json");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new JSONObject().put("books", bb).toString().getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** Runs the main looper with the clock moving until done holds, while background threads work. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The texts of the visible text views under v, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The first visible view under v whose text is exactly this, or null. */
    static TextView withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = withText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Clicks the view with this text under v (or its clickable parent), then lets the UI settle. */
    static void click(View v, String text) {
        View t = withText(v, text);
        if (t == null) fail("no view shows \"" + text + "\" in " + texts(v));
        while (!t.hasOnClickListeners() && t.getParent() instanceof View) t = (View) t.getParent();
        t.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content of the dialog shown last. */
    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) fail("no dialog");
        return d.getWindow().getDecorView();
    }
}
