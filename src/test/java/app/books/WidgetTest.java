/*
 * Checks the search widget: its scan button starts ScanActivity, and its search button opens the
 * main screen showing the whole list with the search box focused and the keyboard up, despite a
 * stored last selection or a filter typed since.
 */
package app.books;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTest {
    /**
     * Clicks the view with that id and returns the intent Robolectric recorded as started next.
     */
    private static Intent press(View widget, int id) {
        widget.findViewById(id).performClick();
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Depth-first search for the first EditText under v, or null.
     */
    private static EditText box(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = box(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static boolean showsAll(MainActivity m) {
        // A line starting "Books: 2 " is taken as the sign that both books of the library are
        // listed.
        return texts(m.getWindow().getDecorView()).stream().anyMatch(s -> s.startsWith("Books: 2 "));
    }

    @Test public void widget() throws Exception {
        libraryFile(book("1", "a", "Astrid Lindgren", "s", "Mio, min Mio", "sv", "miss"), book("2", "a", "Tove Jansson", "s", "Trollvinter"));
        Store.setLast(app(), "Astrid Lindgren", 1);
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(app()));
        View v = w.getViewFor(w.createWidget(SearchWidget.class, R.layout.widget_search));

        assertEquals(ScanActivity.class.getName(), press(v, R.id.widget_scan).getComponent().getClassName());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, press(v, R.id.widget_search)).setup();
        MainActivity m = c.get();
        EditText box = box(m.getWindow().getDecorView());
        assertTrue(showsAll(m));
        assertTrue(box.isFocused());
        assertEquals(1, m.focusRequests);
        // Lets a second of posted main-looper work run before the keyboard is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(m.getSystemService(InputMethodManager.class)).isSoftInputVisible());

        click(m.getWindow().getDecorView(), "Tove Jansson");
        box.setText("troll");
        assertFalse(showsAll(m));
        // Delivering the widget's search intent again to the live activity clears the filter and
        // the box and asks for focus a second time.
        c.newIntent(press(v, R.id.widget_search));
        assertTrue(showsAll(m));
        assertEquals("", box.getText().toString());
        assertEquals(2, m.focusRequests);
    }
}
