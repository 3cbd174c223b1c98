/*
 * Tests Matcher, which pairs lines of text read off a cover with library books. A hit needs the
 * title, and the full author name when only a title line is given. A hit records which lines were
 * used, whether the Swedish or the original title matched, and a score. Authors seen without any
 * title are listed apart. The word filter significant and the letter-weighted coverage are checked
 * directly.
 */
package app.books;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class MatcherTest extends AppTest {
    private static Matcher.Result match(List<Book> books, String... texts) {
        return Matcher.match(Arrays.asList(texts), books);
    }

    @Test public void titleOverTwoLinesIsSureWhenAuthorRead() throws Exception {
        Book pippi = new Book(book("p", "a", "Astrid Lindgren", "s", "Pippi Långstrump"));
        Book ombord = new Book(book("o", "a", "Astrid Lindgren", "s", "Pippi Långstrump går ombord"));
        Matcher.Result r = match(Arrays.asList(ombord, pippi), "ASTRID LINDGREN", "Pippi", "Långstrump");
        assertSame(ombord, r.hits.get(1).book);
        Matcher.Hit h = r.hits.get(0);
        assertSame(pippi, h.book);
        // lines holds the indexes of the text lines used, here 1 and 2.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(h.lines.toArray()));
        assertTrue(h.sure());
        assertTrue(h.viaSwedish);
        assertTrue(r.authorsWithoutTitle.isEmpty());
        // A part of the title with only a first name yields no hit.
        assertTrue(match(Arrays.asList(pippi), "Pippi", "Astrid").hits.isEmpty());
    }

    @Test public void titleAmongOtherWordsViaOriginal() throws Exception {
        Book b = new Book(book("b", "a", "Astrid Lindgren", "s", "Bröderna Lejonhjärta", "t", "The Brothers Lionheart"));
        // The English title is found inside a longer line: it scores 1.0 but is not sure, and not
        // via Swedish.
        Matcher.Hit h = match(Arrays.asList(b), "PUFFIN", "the BROTHERS lionheart a classic").hits.get(0);
        assertFalse(h.viaSwedish);
        assertFalse(h.sure());
        assertEquals(1.0, h.score, 0);
    }

    @Test public void authorWithoutTitle() throws Exception {
        List<Book> books = Arrays.asList(
                new Book(book("g", "a", "Selma Lagerlöf", "s", "Gösta Berlings saga")),
                new Book(book("m", "a", "Astrid Lindgren", "s", "Mio, min Mio")),
                new Book(book("e", "a", "Astrid Lindgren", "s", "Emil i Lönneberga")));
        // "MIO MIN MIO" with Astrid Lindgren's name gives m a hit. Only Selma Lagerlöf is then
        // seen without a title.
        Matcher.Result r = match(books, "SELMA LAGERLÖF", "Astrid Lindgren", "MIO MIN MIO");
        assertEquals(1, r.hits.size());
        assertEquals(Arrays.asList("Selma Lagerlöf"), r.authorsWithoutTitle);
    }

    @Test public void significantAndCoverage() {
        // Short words such as "på", "the" and "of" are dropped.
        assertEquals(Arrays.asList("mannen", "balkongen"), Matcher.significant("Mannen på balkongen"));
        assertEquals(Arrays.asList("lord", "rings"), Matcher.significant("The Lord of the Rings"));
        int[] bn = new int[2];
        // Coverage counts letters: "langstrump" (10) matched out of "pippi" + "langstrump" (5 + 10
        // = 15), giving 10/15. bn receives 10 and 15.
        assertEquals(10 / 15.0, Matcher.coverage(Arrays.asList("pippi", "langstrump"),
                Arrays.asList("langstrump", "astrid"), bn), 1e-9);
        assertArrayEquals(new int[] { 10, 15 }, bn);
    }
}
