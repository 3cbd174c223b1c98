/*
 * Checks the author-works helpers through what they return: choosing a catalogue author among
 * candidates, the per-name file cache with its expiry and offline fallback, spotting sets and
 * subtitles, finding a work in the list, listing missing works, and series gaps. The load test
 * wraps Web.net, which AppTest points at the catalogue for each test, to count requests, so each
 * expected count shows whether a call fetched or read the cache. Books are built with
 * AppTest.book, so "t", "s", "se" and "no" are record keys.
 */
package app.books;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

import app.books.AuthorTitles.Cand;
import app.books.AuthorTitles.Found;
import app.books.AuthorTitles.Gap;
import app.books.AuthorTitles.Work;

import static app.books.AuthorTitles.*;
import static org.junit.Assert.*;

public class AuthorTitlesTest extends AppTest {

    /**
     * Only "John Smithson" is not the exact name; "john  smith" counts as exact despite case and
     * the double space. Among the three exact names the most works wins, so more (4) beats few
     * (3), and more also beats tie (4) by coming first. With no exact name, near is expected, both
     * the first and the richest.
     */
    @Test public void pickPrefersTheExactNameWithMostWorks() {
        Cand near = new Cand("A", "John Smithson", 50), few = new Cand("B", "John Smith", 3),
            more = new Cand("C", "john  smith", 4), tie = new Cand("D", "John Smith", 4);
        assertSame(more, pick(List.of(near, few, more, tie), "John Smith"));
        assertSame(near, pick(List.of(near, few), "Jon Smyth"));
        assertNull(pick(List.of(), "John Smith"));
    }

    /**
     * A load that reaches the network raises calls by two, so each step of 2, 4, 6, 8 marks one
     * fetch.
     */
    @Test public void loadKeepsTheAnswerThirtyDaysAndFallsBackWhenOffline() throws Exception {
        File dir = new File(app().getFilesDir(), "authors");
        AtomicInteger calls = new AtomicInteger();
        Web.Net net = Web.net;
        // Not restored afterwards, since AppTest's @Before sets Web.net again before every test.
        Web.net = u -> { calls.incrementAndGet(); return net.get(u); };

        Found f = load(dir, "John Smith", "", false);
        assertEquals("OL1000004A", f.who.key);
        assertEquals(2, f.others.size());
        assertEquals(4, f.works.size());
        assertEquals(2, calls.get());
        // The cache is found by the folded name, as Norm.norm folds it, so this differently
        // spelled name reads the cached answer and calls stays 2.
        f = load(dir, "john smith", "", false);
        assertEquals(2, calls.get());
        assertEquals("OL1000004A", f.who.key);
        assertEquals(4, f.works.size());
        assertFalse(f.stale);

        // A given author key fetches again and its works replace the pick's; after ageing, a blank
        // key still gives OL1000005A, so the choice stays with the name, while true fetches and
        // returns the pick OL1000004A.
        f = load(dir, "John Smith", "OL1000005A", false);
        assertEquals(4, calls.get());
        assertEquals("Kitchen Gardening for Beginners", f.works.get(0).title);
        age(dir);
        assertEquals("OL1000005A", load(dir, "John Smith", "", false).who.key);
        assertEquals(6, calls.get());
        assertEquals("OL1000004A", load(dir, "John Smith", "", true).who.key);
        assertEquals(8, calls.get());

        // An expired entry that cannot be refreshed is still returned, marked stale; a name never
        // cached lets the IOException through unchanged.
        Web.net = u -> { throw new IOException("offline"); };
        age(dir);
        f = load(dir, "John Smith", "", false);
        assertTrue(f.stale);
        assertEquals("OL1000004A", f.who.key);
        assertEquals(4, f.works.size());
        try {
            load(dir, "Jane Austen", "", false);
            fail();
        } catch (IOException e) {
            assertEquals("offline", e.getMessage());
        }
    }

    /**
     * Sets "fetched" a minute past TTL_MS ago in the "John Smith" entry, so the next load treats
     * it as expired without waiting.
     */
    private static void age(File dir) throws Exception {
        File f = cacheFile(dir, "John Smith");
        JSONObject j = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        j.put("fetched", System.currentTimeMillis() - TTL_MS - 60_000);
        Files.write(f.toPath(), j.toString().getBytes("UTF-8"));
    }

    /**
     * "Recollections" holds "collection" inside a longer word and is not noise, so set words count
     * only as whole words; "Abc: Def" keeps its colon part.
     */
    @Test public void titlesOfSetsAndSubtitles() {
        assertTrue(looksLikeNoise("Astrid Lindgren Collection"));
        assertTrue(looksLikeNoise("Short Stories Collections"));
        assertTrue(looksLikeNoise("The Complete Works of Jane Austen"));
        assertFalse(looksLikeNoise("Recollections of a Summer"));
        assertEquals("The Hobbit", mainTitle("The Hobbit: Illustrated Edition"));
        assertEquals("Dune", mainTitle("Dune - The Desert Planet"));
        assertEquals("Abc: Def", mainTitle("Abc: Def"));
    }

    /**
     * "The Wonderful Adventures of Nils" finds the list title without the leading article, but
     * "The Emma" does not find "Emma", and a title with an extra word ("Holgersson") or a missing
     * one ("of Nils") is not found.
     */
    @Test public void inListByMainTitleOrWordsBothWays() throws Exception {
        List<Book> books = List.of(new Book(book("1", "t", "The Hobbit", "s", "Emma")),
            new Book(book("2", "s", "Wonderful Adventures of Nils")));
        assertTrue(inList("The Hobbit: or There and Back Again", books));
        assertTrue(inList("The Wonderful Adventures of Nils", books));
        assertFalse(inList("Wonderful Adventures of Nils Holgersson", books));
        assertTrue(inList("emma", books));
        assertFalse(inList("The Emma", books));
        assertFalse(inList("Wonderful Adventures", List.of(new Book(book("3", "t", "The Wonderful Adventures of Nils")))));
    }

    /**
     * Expected with limit 3: Heretics is dropped as owned and Box Set as a set; Dune and "Dune:
     * Deluxe" merge into one work with the known year 1965 and the larger count 40; of what
     * remains the three with most editions are kept, so Children of Dune (2) falls out; they come
     * ordered by year with year 0 last.
     */
    @Test public void missingFiltersMergesAndSortsByYear() throws Exception {
        List<Work> works = List.of(new Work("Dune", 1965, 12), new Work("Dune: Deluxe", 0, 40),
            new Work("Dune Box Set", 1900, 50), new Work("Children of Dune", 1976, 2),
            new Work("Sandworms", 0, 5), new Work("Heretics of Dune", 1984, 6), new Work("Early", 1950, 3));
        List<String> got = new ArrayList<>();
        for (Work w : missing(works, List.of(new Book(book("1", "t", "Heretics of Dune"))), 3))
            got.add(w.title + " " + w.year + " " + w.editions);
        assertEquals(List.of("Early 1950 3", "Dune 1965 40", "Sandworms 0 5"), got);
    }

    /**
     * "12-14" expands to 12, 13, 14 and "2+3" lists both, but "1-9" gives nothing.
     */
    @Test public void seriesNumbersAndGaps() throws Exception {
        assertEquals(List.of(1), numbersOf("1"));
        assertEquals(List.of(12, 13, 14), numbersOf("12-14"));
        assertEquals(List.of(2, 3), numbersOf("2+3"));
        assertEquals(List.of(), numbersOf("1-9"));
        List<Book> books = new ArrayList<>();
        // Only A (2 and 5) is reported, missing 1, 3 and 4 below its highest 5; B with a single
        // book and C with 1 and 40 give no gap.
        for (String[] sn : new String[][] { {"A", "2"}, {"A", "5"}, {"B", "4"}, {"C", "1"}, {"C", "40"} })
            books.add(new Book(book(sn[0] + sn[1], "se", sn[0], "no", sn[1])));
        List<Gap> gaps = seriesGaps(books);
        assertEquals(1, gaps.size());
        assertEquals("A", gaps.get(0).series);
        assertEquals(List.of(1, 3, 4), gaps.get(0).missing);
        assertEquals(5, gaps.get(0).highest);
    }
}
