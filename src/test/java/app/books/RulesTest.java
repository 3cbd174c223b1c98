/*
 * Tests small rule helpers without a screen. Book edition states and status lines depend on sv,
 * pk, o, ol and t. Adding ISBNs rejects blanks and duplicates, and Isbn.normalize accepts only
 * valid codes. Norm folds case, accents and punctuation. Geo maps boxes from the raw camera frame
 * to the upright frame that Ocr.turned produces, and from there to the cropped view.
 */
package app.books;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest extends AppTest {

    @Test public void editionStateAndStatusLine() throws Exception {
        Book b = new Book(book("1", "s", "Pippi Långstrump", "t", "Pippi Longstocking", "ol", "en",
                "sv", "have", "pk", true, "o", "miss"));
        // sv "have" with pk set reads as pocket. The original language "en" takes the o state
        // ("miss" reads as missing), and any other language is "other".
        assertEquals("pocket", b.editionState("sv"));
        assertEquals("missing", b.editionState("en"));
        assertEquals("other", b.editionState("de"));
        String line = "Swedish: have (pocket - upgrade)  |  English: missing";
        // The original language's name may be given as one string or as an array; pocket Swedish
        // is shown as an upgrade.
        assertEquals(line, b.statusLine("English"));
        assertEquals(line, b.statusLine(new String[] { "English" }));
        Book noOriginal = new Book(book("2", "s", "Mio", "ol", "en", "sv", "miss"));
        assertEquals("missing", noOriginal.editionState("en"));
        // With no original title t the English part is left out, though editionState("en") still
        // reports missing.
        assertEquals("Swedish: MISSING", noOriginal.statusLine("English"));
        assertEquals("Swedish: MISSING", noOriginal.statusLine());
    }

    @Test public void addIsbnRefusesEmptyAndDuplicate() throws Exception {
        Book b = new Book(book("1"));
        assertTrue(b.addIsbn("9780804429573"));
        assertFalse(b.addIsbn("9780804429573"));
        assertFalse(b.addIsbn(""));
        assertEquals(Arrays.asList("9780804429573"), b.isbns());
    }

    @Test public void isbnNormalize() {
        assertEquals("9789129657166", Isbn.normalize("978-91-29-65716-6"));
        // A spaced ISBN-10 with a lower-case x check is accepted and returned in 13-digit form.
        assertEquals("9780804429573", Isbn.normalize("0 8044 2957 x"));
        for (String no : new String[] { "9789129657167", "0804429571", "2001234567893", "1945", "Pippi", null })
            assertEquals(no, "", Isbn.normalize(no));
        // Isbn.list skips entries that normalise to empty, and null gives an empty list.
        assertEquals(Arrays.asList("9789129657166"), Isbn.list(new JSONArray().put("").put("9789129657166")));
        assertTrue(Isbn.list(null).isEmpty());
    }

    @Test public void normFoldsAccentsCaseAndPunctuation() {
        assertEquals("selma lagerlof soren aero", Norm.norm("Selma LAGERLÖF, Søren Ærø"));
        assertEquals("stanislaw lem dorde balasevic", Norm.norm("Stanisław Lem, ĐORĐE Balašević"));
        // Slashes and dots act as separators and are trimmed at the ends.
        assertEquals("a b", Norm.norm("../a/b"));
        assertEquals(Arrays.asList("mio", "min", "mio"), Norm.tokens(" Mio, min — Mio! "));
        assertTrue(Norm.tokens(" .. ").isEmpty());
    }

    /** A box in the raw frame lands on the same pixel after Ocr.turned turns the frame upright. */
    @Test public void toUprightFollowsTheTurnedFrame() {
        Bitmap raw = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        raw.setPixel(5, 3, Color.RED);
        for (int turn : new int[] { 0, 90, 180, 270 }) {
            Bitmap up = Ocr.turned(raw, turn);
            RectF r = Geo.toUpright(new RectF(5, 3, 6, 4), turn, up.getWidth(), up.getHeight());
            // The pixel found at the mapped corner must be the one painted red, for every quarter
            // turn.
            assertEquals("turn " + turn, Color.RED, up.getPixel((int) r.left, (int) r.top));
            assertEquals(1, r.width(), 0);
        }
    }

    @Test public void toViewCropsTheCentre() {
        // The 1000×500 frame scales by 400/500 = 0.8 to 800×400 and loses 200 on each side. So x
        // 250..750 becomes 200..600 and then 0..400, and y 0..500 becomes 0..400.
        RectF v = Geo.toView(new RectF(250, 0, 750, 500), 1000, 500, 400, 400);
        assertEquals(new RectF(0, 0, 400, 400), v);
    }
}
