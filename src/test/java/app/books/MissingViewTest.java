/*
 * Exercises the per-author Missing report opened from the main screen. It lists books marked
 * missing, reports gaps in numbered series, and fetches the author's works from the catalogue
 * through Web.net. Works already in the library are hidden, and the list is paged by More and All.
 * The answer is saved under authors/ in the files directory, and when a reload fails after
 * AuthorTitles.TTL_MS, the saved answer is shown. Web.net is wrapped to count requests.
 */
package app.books;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MissingViewTest extends AppTest {

    @Test public void missingReportForAnAuthor() throws Exception {
        libraryFile(
            book("1", "a", "Astrid Lindgren", "s", "Pippi Långstrump", "se", "Pippi", "no", "1", "sv", "have"),
            book("2", "a", "Astrid Lindgren", "s", "Pippi Långstrump i Söderhavet", "se", "Pippi", "no", "3"),
            book("3", "a", "Astrid Lindgren", "s", "Mio, min Mio", "sv", "miss"),
            book("4", "a", "Selma Lagerlöf", "s", "Jerusalem", "sv", "miss"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
            new Intent(app(), MainActivity.class)).setup().get();
        AtomicInteger calls = new AtomicInteger();
        Web.Net net = Web.net;
        // Counts each request while still passing it to the previous Web.net.
        Web.net = u -> { calls.incrementAndGet(); return net.get(u); };
        View root = a.getWindow().getDecorView();
        click(root, "Astrid Lindgren");
        // The first "Missing" in the tree is the filter chip, so the report button is found as the
        // last.
        lastWithText(root, "Missing").performClick();
        View d = dialog();
        // The series has numbers 1 and 3 in the library, so #2 is the gap and #3 the highest held.
        assertTrue(texts(d).containsAll(List.of("Missing: Astrid Lindgren", "Marked missing (1)",
            "• Mio, min Mio", "Pippi: #2 (you have up to #3)", "Asking the catalogue…")));

        // One load of the author's works takes two requests.
        until(() -> withText(d, "Astrid Lindgren, 19 works") != null);
        assertEquals(2, calls.get());
        assertNotNull(withText(d, "Bröderna Lejonhjärta"));
        // Works already in the library are hidden; Sunnanäng and Kajsa Kavat appear only after
        // More and All.
        assertNull(withText(d, "Pippi Långstrump"));
        assertNull(withText(d, "Sunnanäng"));
        click(d, "More");
        assertNotNull(withText(d, "Sunnanäng"));
        assertNull(withText(d, "Kajsa Kavat"));
        click(d, "All");
        assertNotNull(withText(d, "Kajsa Kavat"));
        // The saved file is named from the lower-cased author name with an underscore for the
        // space.
        File saved = new File(app().getFilesDir(), "authors/astrid_lindgren.json");
        assertTrue(saved.isFile());

        click(d, "Not this author?");
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Astrid Lindgren (19 works)", items.getAdapter().getItem(0));
        // Picking the same author again reloads (calls reach 4); Refresh then makes two more.
        items.performItemClick(null, 0, 0);
        until(() -> calls.get() == 4 && withText(d, "Astrid Lindgren, 19 works") != null);
        click(d, "Refresh");
        until(() -> calls.get() == 6 && withText(d, "Astrid Lindgren, 19 works") != null);

        JSONObject j = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Backdates the saved answer a minute past TTL_MS, so the next open must fetch again.
        Files.write(saved.toPath(), j.put("fetched", System.currentTimeMillis() - AuthorTitles.TTL_MS - 60_000)
            .toString().getBytes("UTF-8"));
        // Every fetch now fails, so only the saved answer can fill the report.
        Web.net = u -> { throw new IOException("offline"); };
        // android.R.id.button1 is the dialog's positive button, which closes the report.
        d.findViewById(android.R.id.button1).performClick();
        lastWithText(root, "Missing").performClick();
        View again = dialog();
        until(() -> texts(again).stream().anyMatch(t -> t.startsWith("Saved answer from ")));
        assertNotNull(withText(again, "Bröderna Lejonhjärta"));
    }

    /** The Missing button: the filter chip of the same name comes first. */
    private static View lastWithText(View v, String text) {
        // The walk keeps overwriting found, so it returns the last matching view in depth-first
        // order.
        View found = v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? v : null;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = lastWithText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) found = f;
        }
        return found;
    }
}
