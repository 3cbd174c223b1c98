/*
 * Runs MainActivity under Robolectric through adding, viewing, editing and deleting books,
 * checking both the screen and what files/library.json holds afterwards. Each test seeds the
 * library with libraryFile before the activity starts, clicks by visible text, then reads the
 * stored file back. The last two tests recreate the activity after Store.setScreen to see whether
 * a book opens in a side pane for a screen size and layout choice.
 */
package app.books;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BookViewTest extends AppTest {
    /**
     * setup takes the activity through create, start, resume and visible, so its views exist and
     * can be searched by text.
     */
    private static View main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    /**
     * Reads the file again on each call, so each assertion sees the last write; the books are
     * keyed by id.
     */
    private static JSONObject stored() throws Exception {
        File f = new File(app().getFilesDir(), "library.json");
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")).getJSONObject("books");
    }

    /**
     * In tree order, so an index is a field's place in the dialog; unlike texts, hidden fields are
     * included.
     */
    private static List<EditText> edits(View v) {
        List<EditText> out = new ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(edits(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Idling the main looper lets the results posted by Lib.ui run before anything is asserted.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * With an author chosen, "+" fills the author field; the title is stored trimmed, marked
     * "have". Filling only the third field under "All authors" makes the fourth book, and an OK on
     * the empty form adds none.
     */
    @Test public void addBook() throws Exception {
        libraryFile(book("1", "a", "Astrid Lindgren", "s", "Mio, min Mio"), book("2", "a", "Tove Jansson", "s", "Trollkarlens hatt"));
        View m = main();
        click(m, "Tove Jansson");
        click(m, "+");
        List<EditText> f = edits(dialog());
        assertEquals("Tove Jansson", f.get(0).getText().toString());
        f.get(1).setText(" Trollvinter ");
        ok();
        assertNotNull(withText(m, "Trollvinter"));
        JSONObject b = null;
        // The new book's id is not known, so it is found by its title.
        for (Iterator<String> i = stored().keys(); i.hasNext(); ) {
            JSONObject x = stored().getJSONObject(i.next());
            if (x.getString("s").equals("Trollvinter")) b = x;
        }
        assertEquals("Tove Jansson", b.getString("a"));
        assertEquals("have", b.getString("sv"));

        click(m, "All authors");
        click(m, "+");
        edits(dialog()).get(2).setText("Moominsummer Madness");
        ok();
        assertEquals(4, stored().length());
        click(m, "+");
        ok();
        assertEquals(4, stored().length());
    }

    /**
     * The record has both editions at "have" with pocket and unread flags and one photo, so every
     * choice row shows and "Unread" appears once per edition.
     */
    @Test public void bookDetail() throws Exception {
        libraryFile(book("1", "a", "Astrid Lindgren", "s", "Mio, min Mio", "t", "Mio, My Son", "sv", "have", "pk", true,
            "su", true, "o", "have", "ou", true, "ph", new JSONArray().put("p1")));
        View m = main();
        click(m, "Mio, min Mio");
        View d = dialog();
        List<String> t = texts(d);
        assertTrue(t.containsAll(Arrays.asList("Have", "Missing", "In a collection", "Unknown", "Pocket", "Not pocket",
            "English edition", "1 photo attached")));
        assertEquals(2, Collections.frequency(t, "Unread"));

        // The typed note is written with the status change, before the field loses focus.
        edits(d).get(0).setText("signed");
        click(d, "Missing");
        // The original edition's choices are the row after its label, so the click there cannot
        // hit the Swedish row's "Missing".
        View h = withText(d, "English edition");
        ViewGroup p = (ViewGroup) h.getParent();
        click(p.getChildAt(p.indexOfChild(h) + 1), "Missing");
        JSONObject b = stored().getJSONObject("1");
        assertEquals("miss", b.getString("sv"));
        assertEquals("miss", b.getString("o"));
        // Marking an edition missing clears its pocket and unread flags, and those choices are
        // then hidden.
        assertFalse(b.getBoolean("pk") || b.getBoolean("su") || b.getBoolean("ou"));
        assertEquals("signed", b.getString("n"));
        t = texts(d);
        assertFalse(t.contains("Pocket") || t.contains("Unread"));

        EditText n = edits(d).get(0);
        n.requestFocus();
        // The painted caret stands on the text's line, which the field's gravity centres.
        float[] bar = new float[2];
        // The Canvas only records drawRect calls in Ui.TEXT's colour, taken to be the caret; its
        // midpoint must lie within 1.5 px of the field's middle.
        n.draw(new Canvas(Bitmap.createBitmap(n.getWidth(), n.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawRect(float l, float t, float r, float b, Paint p) {
                if (p.getColor() == Ui.TEXT) { bar[0] = t; bar[1] = b; }
            }
        });
        assertEquals(n.getHeight() / 2f, (bar[0] + bar[1]) / 2, 1.5f);
        // Losing focus writes the note; OK on the detail dialog writes it too.
        n.setText("first edition");
        n.clearFocus();
        assertEquals("first edition", stored().getJSONObject("1").getString("n"));
        n.setText("gift");
        ok();
        assertEquals("gift", stored().getJSONObject("1").getString("n"));

        click(m, "Mio, min Mio");
        d = dialog();
        click(d, "Edit");
        assertEquals("Mio, My Son", edits(dialog()).get(2).getText().toString());
        // Index 1 is the Swedish title and index 2, prefilled with "Mio, My Son", the original;
        // the new title shows in both the detail and the list.
        edits(dialog()).get(1).setText("Mio");
        ok();
        assertNotNull(withText(d, "Mio"));
        assertNotNull(withText(m, "Mio"));
        // An Edit emptied of author and titles leaves the book as it was, also on a later change.
        click(d, "Edit");
        // Spaces only, so all three are blank once trimmed.
        for (EditText e : edits(dialog()).subList(0, 3)) e.setText(" ");
        ok();
        // A later status change writes the book, and it must still hold the old author and title.
        click(d, "Have");
        assertEquals("Astrid Lindgren", stored().getJSONObject("1").getString("a"));
        assertEquals("Mio", stored().getJSONObject("1").getString("s"));
        assertNotNull(withText(m, "Mio"));
        n = edits(d).get(0);
        // The note is left focused and unsaved when Delete is confirmed; the book stays in the
        // file marked "d" with the note "gift", and leaves the list.
        n.requestFocus();
        n.setText("lent out");
        click(d, "Delete");
        assertTrue(texts(dialog()).contains("Delete this book?"));
        ok();
        assertTrue(stored().getJSONObject("1").getBoolean("d"));
        // A note typed before Delete is not written to the deleted book.
        assertEquals("gift", stored().getJSONObject("1").getString("n"));
        assertNull(withText(m, "Mio"));
    }

    /**
     * Recreating applies the stored screen choice; the detail opens in the pane when its "In a
     * collection" row is found in the activity's own views and not only in a dialog.
     */
    private static boolean opensInPane(ActivityController<MainActivity> c, String screen) {
        Store.setScreen(app(), screen);
        c.recreate();
        View v = c.get().getWindow().getDecorView();
        click(v, "Mio");
        return withText(v, "In a collection") != null;
    }

    /**
     * On a tablet-sized screen "auto" gives the pane and "phone" turns it off.
     */
    @Test @Config(qualifiers = "sw600dp-w900dp-h700dp")
    public void sidePaneOnWideTablet() throws Exception {
        libraryFile(book("1", "a", "A", "s", "Mio"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(opensInPane(c, "auto"));
        assertFalse(opensInPane(c, "phone"));
    }

    /**
     * A wide but short screen gets no pane under "auto" and gets one only when "tablet" is chosen.
     */
    @Test @Config(qualifiers = "w900dp-h500dp")
    public void sidePaneOnWidePhoneOnlyWhenTabletChosen() throws Exception {
        libraryFile(book("1", "a", "A", "s", "Mio"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(opensInPane(c, "auto"));
        assertTrue(opensInPane(c, "tablet"));
    }
}
