/*
 * Drives the main list screen under Robolectric. Rows group under author and series headers,
 * search folds text, author chips can be swiped, and quick filters narrow the list. Back unwinds
 * one layer at a time, and the picked author and filter are remembered. startWithBooks writes the
 * library file and then start() launches the launcher activity. Tests act through clicks on
 * visible text, setText on the one EditText and hand-built touch events. rows() and chips() read
 * what is shown back out. A restart is ctl.pause().stop().destroy() followed by start(), with
 * Library.useForTest(null) first when the file must be reread.
 */
package app.books;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    /**
     * Controller of the current activity, used to stop it and start a new one as a restart.
     */
    private ActivityController<MainActivity> ctl;
    /**
     * Decor view of the activity from the latest start(); all lookups search under it.
     */
    private View root;

    private void start() {
        ctl = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        root = ctl.get().getWindow().getDecorView();
    }

    private void startWithBooks() throws Exception {
        // Book 6 is deleted (d) and must never show, and book 8 has only an original-language
        // state (o). Eight books under three authors plus the Emil series header give 12 rows.
        libraryFile(
            book("1", "a", "Astrid Lindgren", "s", "Pippi Långstrump", "y", "1945", "sv", "have", "pk", true),
            book("2", "a", "Astrid Lindgren", "s", "Mio, min Mio", "y", "1954", "sv", "miss"),
            book("3", "a", "Astrid Lindgren", "s", "Bröderna Lejonhjärta", "y", "1954", "sv", "have"),
            book("4", "a", "Astrid Lindgren", "se", "Emil", "no", "10", "s", "Emil tio", "sv", "have", "su", true),
            book("5", "a", "Astrid Lindgren", "se", "Emil", "no", "2", "s", "Emil två", "sv", "have"),
            book("6", "a", "Astrid Lindgren", "s", "Borttagen", "sv", "have", "d", true),
            book("7", "a", "Selma Lagerlöf", "s", "Gösta Berlings saga", "y", "1891", "sv", "have"),
            book("8", "a", "Selma Lagerlöf", "t", "Nils Holgersson", "y", "1906", "o", "have", "ou", true,
                "isbn", new JSONArray().put("9789113000206")),
            book("9", "a", "Åsa Larsson", "s", "Solstorm", "n", "Gösta", "sv", "miss"));
        start();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> c) {
        // A depth-first walk that returns the first view of the class; this screen has one
        // ListView and one EditText.
        if (c.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** The first text of every list row: author and series headers and book titles. */
    private List<String> rows() {
        ListView l = find(root, ListView.class);
        List<String> out = new ArrayList<>();
        // Builds each row from the adapter instead of reading child views, so rows off screen
        // count too.
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.add(texts(l.getAdapter().getView(i, null, l)).get(0));
        return out;
    }

    /**
     * The chips are read as the siblings of the "All authors" chip.
     */
    private List<String> chips() { return texts((View) withText(root, "All authors").getParent()); }

    /**
     * A picked chip is shown with black text.
     */
    private boolean picked(String chip) { return withText(root, chip).getCurrentTextColor() == Color.BLACK; }

    /**
     * Only the text is set; the test relies on the screen reacting to that change alone.
     */
    private void type(String s) { find(root, EditText.class).setText(s); }

    private boolean shown(String s) { return withText(root, s) != null; }

    /** A quick swipe starting on the list's first row (y 30). */
    private void fling(float dx, float dy) {
        // The move and up come 20 and 40 ms after down, fast enough to be a fling. Idling the main
        // looper runs whatever the gesture posted.
        ListView l = find(root, ListView.class);
        long t = SystemClock.uptimeMillis();
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 30, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 30 + dy / 2, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, 30 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void browse() throws Exception {
        start();
        assertTrue(shown("Your list is empty. Add a book with +."));
        // The empty-library screen is checked first, then the activity is destroyed and the
        // library reloaded with books.
        ctl.pause().stop().destroy();
        Library.useForTest(null);
        startWithBooks();
        // Accents fold when sorting, so "Åsa" sorts as "asa", before "astrid". The Emil series is
        // a header row whose titles carry their numbers, 2 before 10. The deleted book is absent.
        assertEquals(Arrays.asList("Åsa Larsson", "Solstorm",
            "Astrid Lindgren", "Pippi Långstrump", "Bröderna Lejonhjärta", "Mio, min Mio",
            "Emil", "2. Emil två", "10. Emil tio",
            "Selma Lagerlöf", "Gösta Berlings saga", "Nils Holgersson"), rows());
        // The deleted book is excluded: 8 books, 5 with Swedish "have" (1, 3, 4, 5, 7), 2 missing
        // (2, 9), 1 pocket.
        assertTrue(shown("Books: 8 · in Swedish: 5 · missing: 2 · pocket: 1"));
        assertFalse(shown("Nothing found."));
        type("zzz");
        assertTrue(shown("Nothing found."));
    }

    @Test public void search() throws Exception {
        startWithBooks();
        // Case, ö and the double space fold away. Both tokens must match one book, and book 9
        // fails on "lagerlof" despite its "Gösta".
        type("LAGERLOF  gösta");
        assertEquals(Arrays.asList("Selma Lagerlöf", "Gösta Berlings saga"), rows());
        // Only authors with hits keep a chip.
        assertEquals(Arrays.asList("All authors", "Selma Lagerlöf"), chips());
        // A hyphenated ISBN-10 finds book 8 by its stored 13-digit code.
        type("91-1-300020-9");
        assertEquals(Arrays.asList("Selma Lagerlöf", "Nils Holgersson"), rows());
        click(root, "✕");
        assertEquals("", find(root, EditText.class).getText().toString());
        assertEquals(12, rows().size());
        assertEquals(Arrays.asList("All authors", "Åsa Larsson", "Astrid Lindgren", "Selma Lagerlöf"), chips());
    }

    @Test public void author() throws Exception {
        startWithBooks();
        // With all authors shown only the filter chip reads Missing. Picking an author adds the
        // report button of the same name.
        assertEquals(1, texts(root).stream().filter("Missing"::equals).count());
        click(root, "Åsa Larsson");
        assertEquals(Arrays.asList("Solstorm"), rows());
        assertEquals(2, texts(root).stream().filter("Missing"::equals).count());
        // A left swipe moves to the next chip, here "Astrid Lindgren".
        fling(-250, 0);
        // The swipe only swipes: the row it started on does not open.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("Pippi Långstrump", "Bröderna Lejonhjärta", "Mio, min Mio",
            "Emil", "2. Emil två", "10. Emil tio"), rows());
        // With this much vertical travel the swipe does not change author; "Astrid Lindgren" stays
        // picked.
        fling(-250, 150);
        assertTrue(picked("Astrid Lindgren"));
        // The picked author keeps its chip; the swipe steps only through the chips shown.
        type("solstorm");
        assertEquals(Arrays.asList("All authors", "Åsa Larsson", "Astrid Lindgren"), chips());
        // "Astrid Lindgren" is the last chip shown, so a further left swipe stays on it.
        fling(-250, 0);
        assertTrue(picked("Astrid Lindgren"));
        fling(250, 0);
        assertEquals(Arrays.asList("Solstorm"), rows());
        fling(250, 0);
        assertTrue(picked("All authors"));
        // Back at all authors the report button is gone again.
        assertEquals(1, texts(root).stream().filter("Missing"::equals).count());
    }

    @Test public void quickFilters() throws Exception {
        startWithBooks();
        click(root, "Missing");
        // Missing keeps books with sv "miss".
        assertEquals(Arrays.asList("Åsa Larsson", "Solstorm", "Astrid Lindgren", "Mio, min Mio"), rows());
        click(root, "Pocket");
        assertEquals(Arrays.asList("Astrid Lindgren", "Pippi Långstrump"), rows());
        // Unread shows exactly books 4 and 8, the ones with su or ou set.
        click(root, "Unread");
        assertEquals(Arrays.asList("Astrid Lindgren", "Emil", "10. Emil tio", "Selma Lagerlöf", "Nils Holgersson"), rows());
        click(root, "Have");
        // Have includes book 8 through its original "have", though it has no Swedish state.
        assertEquals(Arrays.asList("Astrid Lindgren", "Pippi Långstrump", "Bröderna Lejonhjärta",
            "Emil", "2. Emil två", "10. Emil tio", "Selma Lagerlöf", "Gösta Berlings saga", "Nils Holgersson"), rows());
        click(root, "All");
        assertEquals(12, rows().size());
    }

    @Test public void back() throws Exception {
        startWithBooks();
        click(root, "Astrid Lindgren");
        click(root, "Unread");
        type("emil");
        // The first Back clears only the search, keeping author and filter.
        ctl.get().onBackPressed();
        assertEquals("", find(root, EditText.class).getText().toString());
        assertEquals(Arrays.asList("Emil", "10. Emil tio"), rows());
        // The second Back resets author and filter together; only a third Back finishes.
        ctl.get().onBackPressed();
        assertTrue(picked("All authors"));
        assertTrue(picked("All"));
        assertEquals(12, rows().size());
        assertFalse(ctl.get().isFinishing());
        ctl.get().onBackPressed();
        assertTrue(ctl.get().isFinishing());
    }

    @Test public void remembersAuthorAndFilter() throws Exception {
        startWithBooks();
        click(root, "Astrid Lindgren");
        click(root, "Missing");
        ctl.pause().stop().destroy();
        // The new activity restores the author and filter picked before the restart.
        start();
        assertTrue(picked("Astrid Lindgren"));
        assertTrue(picked("Missing"));
        assertEquals(Arrays.asList("Mio, min Mio"), rows());
    }

    @Test public void rememberedAuthorGoneFallsBackToAll() throws Exception {
        startWithBooks();
        click(root, "Åsa Larsson");
        ctl.pause().stop().destroy();
        // The file now has no books by the remembered author, and the library is reloaded from it.
        libraryFile(book("1", "a", "Astrid Lindgren", "s", "Pippi Långstrump", "sv", "have"));
        Library.useForTest(null);
        start();
        // The remembered author has no books any more, so the screen falls back to all authors.
        assertTrue(picked("All authors"));
        assertEquals(Arrays.asList("Astrid Lindgren", "Pippi Långstrump"), rows());
        assertFalse(shown("Åsa Larsson"));
    }
}
