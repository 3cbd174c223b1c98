/*
 * Drives the settings dialog on a one-book library: opens it from the settings icon, checks its
 * texts and the About text in three locales, then picks Tablet and checks that the choice is
 * stored, the activity is recreated and list rows keep the tablet scale after the scanner has
 * opened in between.
 */
package app.books;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    /**
     * Depth-first search for the ImageView whose drawable was made from res; returns that view's
     * parent, which the test clicks, or null when no image matches.
     */
    private static View icon(View v, int res) {
        if (v instanceof ImageView && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res)
            return (View) v.getParent();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = icon(((ViewGroup) v).getChildAt(i), res);
            if (c != null) return c;
        }
        return null;
    }

    @Test public void settings() throws Exception {
        libraryFile(book("1", "a", "Astrid Lindgren", "s", "Mio, min Mio"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = c.get();
        icon(first.getWindow().getDecorView(), R.drawable.ic_settings).performClick();
        shadowOf(getMainLooper()).idle();
        View d = dialog();
        assertTrue(texts(d).containsAll(Arrays.asList("Settings", "Auto", "Phone", "Tablet", "Books in the list: 1")));

        ((ViewGroup) withText(d, "About").getParent()).getChildAt(0).performClick();
        assertTrue(texts(dialog()).contains(app().getString(R.string.help_text)));

        // The default locale is process-wide, so it is put back in finally even when an assertion
        // fails.
        Locale was = Locale.getDefault();
        try {
            // Each pair is a language tag and the start of the text expected in it; the name and
            // version line must read the same in all three.
            for (String[] l : new String[][] {{"en", "Your list stays"}, {"sv", "Din lista"}, {"ru", "Ваш список"}}) {
                Locale.setDefault(new Locale(l[0]));
                click(d, "About");
                List<String> t = texts(dialog());
                assertTrue(t.toString(), t.contains("Your book list and shelf scanner\n1.0"));
                assertTrue(t.toString(), t.stream().anyMatch(s -> s.startsWith(l[1])));
            }
        } finally {
            Locale.setDefault(was);
        }

        click(d, "Tablet");
        assertEquals("tablet", Store.screen(app()));
        // Picking Tablet recreates the activity, so the controller now holds a new instance.
        assertNotSame(first, c.get());
        assertEquals(1.15f, Ui.k, 0);
        // The scanner builds at phone scale; rows built back on the main screen keep the tablet's.
        c.pause();
        Robolectric.buildActivity(ScanActivity.class).setup();
        c.resume();
        ListView l = (ListView) withText(c.get().getWindow().getDecorView(), "Mio, min Mio").getParent().getParent().getParent();
        // The tablet row's title is scaled: 16.5 × 1.15 = 18.975, compared within 0.01.
        assertEquals(16.5f * 1.15f, withText(l.getAdapter().getView(1, null, l), "Mio, min Mio").getTextSize(), 0.01f);
        click(c.get().getWindow().getDecorView(), "Mio, min Mio");
        assertNotNull(withText(dialog(), "In a collection"));
    }
}
