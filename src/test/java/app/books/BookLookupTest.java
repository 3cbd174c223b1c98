/*
 * Checks looking up a book by ISBN: each catalogue's parser on a recorded answer, the merge of
 * catalogues asked in turn with failures skipped, Libris title and name clean-up, language codes,
 * and matching a result against the list. answers replaces Web.net with one that replies by host
 * and records each host asked. fields flattens an Info into one pipe-joined line, so one assertion
 * checks all six fields.
 */
package app.books;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.books.BookLookup.Info;

import static app.books.BookLookup.*;
import static org.junit.Assert.*;

public class BookLookupTest extends AppTest {
    /**
     * A valid ISBN-13: Isbn.check13's weighted sum of the first twelve digits is 123, giving check
     * digit 7.
     */
    private static final String ISBN = "9780141439587";
    /**
     * The answer is keyed "ISBN:" plus the ISBN, so parsing it for another ISBN finds nothing
     * (checked below).
     */
    private static final String OL = "{\"ISBN:" + ISBN + "\":{\"bib_key\":\"ISBN:" + ISBN + "\",\"details\":{"
        + "\"title\":\"Emma\",\"subtitle\":\"A Novel\",\"authors\":[{\"name\":\"Jane Austen\"}],"
        + "\"physical_format\":\"Paperback\",\"publish_date\":\"March 3, 2003\"}}}";
    private static final String GB = "{\"totalItems\":1,\"items\":[{\"volumeInfo\":{\"title\":\"EMMA\","
        + "\"authors\":[\"Jane Austen\",\"Fiona Stafford\"],\"language\":\"en\",\"publishedDate\":\"2003-05-01\"}}]}";
    /**
     * The first record is a map, so the book is the second; its title carries subtitle and
     * authors, and creators are "Last, First, years".
     */
    private static final String LIBRIS = "{\"xsearch\":{\"records\":2,\"list\":[{\"title\":\"Karta\",\"type\":\"map\"},"
        + "{\"title\":\"Emma : roman / Jane Austen ; Fiona Stafford\",\"creator\":[\"Austen, Jane, 1775-1817\","
        + "\"Stafford, Fiona\"],\"language\":\"eng\",\"date\":\"2011\",\"type\":\"book\"}]}}";

    @Test public void parsersReadEachCatalogueShape() throws IOException {
        Info ol = parseOpenLibrary(OL, ISBN);
        // The subtitle joins the title after a colon, the year is taken from "March 3, 2003", and
        // Open Library gives no language here.
        assertEquals("Emma: A Novel|Jane Austen||Paperback|2003|OL", fields(ol));
        Info gb = parseGoogle(GB, ISBN);
        assertEquals("EMMA|Jane Austen, Fiona Stafford|en||2003|GB", fields(gb));
        Info li = parseLibris(LIBRIS, ISBN);
        assertEquals("Emma|Jane Austen, Fiona Stafford|en||2011|LIBRIS", fields(li));
        assertNull(parseOpenLibrary(OL, "9789129661453"));
        assertNull(parseGoogle("{\"totalItems\":0}", ISBN));
        // A body that is not JSON fails with the user-facing message rather than returning null.
        try {
            parseLibris("<html>", ISBN);
            fail();
        } catch (IOException e) {
            assertEquals("The catalogue answer was not understood.", e.getMessage());
        }
    }

    /**
     * Open Library gives title, author and format and Google only adds the language "en", hence
     * "OL+GB"; Libris is expected not to be asked once both have answered.
     */
    @Test public void lookupMergesSourcesInOrderAndSkipsFailures() throws IOException {
        List<String> asked = answers(OL, GB, LIBRIS);
        assertEquals("Emma: A Novel|Jane Austen|en|Paperback|2003|OL+GB", fields(lookup(ISBN)));
        assertEquals(List.of("openlibrary.org", "www.googleapis.com"), asked);

        // So the same ISBN is looked up afresh under the new answers.
        clearCache();
        answers(null, "{}", LIBRIS);
        assertEquals("LIBRIS", lookup(ISBN).source);

        // When every catalogue fails, the error is the first failure, Open Library's.
        clearCache();
        answers(null, null, null);
        try {
            lookup(ISBN);
            fail();
        } catch (IOException e) {
            assertEquals("openlibrary.org", e.getMessage());
        }
    }

    /** Web.net answering each catalogue with the given body; null fails with the host's name. */
    private static List<String> answers(String ol, String gb, String libris) {
        List<String> asked = new ArrayList<>();
        Web.net = u -> {
            String host = u.split("/")[2];
            asked.add(host);
            // Any host not matched first is answered as Libris.
            String a = host.startsWith("openlibrary") ? ol : host.startsWith("www.google") ? gb : libris;
            // The host as message lets the caller's catch check which catalogue failed first.
            if (a == null) throw new IOException(host);
            return a;
        };
        return asked;
    }

    private static String fields(Info i) {
        return String.join("|", i.title, i.author, i.language, i.format, i.year, i.source);
    }

    /**
     * Titles lose " / author" and keep " : " as ": " unless the subtitle is long; names turn
     * "Last, First" round and drop years; codes become two letters, "und" gives "" and an unknown
     * code is kept trimmed in lower case.
     */
    @Test public void librisTitlesNamesAndLanguageCodes() {
        assertEquals("Gösta Berlings saga", cleanLibrisTitle("Gösta Berlings saga : roman / Selma Lagerlöf"));
        assertEquals("Mio: en saga", cleanLibrisTitle("Mio : en saga / Astrid Lindgren"));
        assertEquals("Bok", cleanLibrisTitle("Bok : " + "en mycket lång undertitel som aldrig tar slut"));
        assertEquals("Selma Lagerlöf", personName("Lagerlöf, Selma, 1858-1940"));
        assertEquals("August Strindberg", personName("Strindberg, August (1849-1912)"));
        assertEquals("Lindgren", personName("Lindgren,"));
        assertEquals("A, B, C", personName("A, B, C"));
        assertEquals("Astrid Lindgren", personName("Astrid Lindgren"));
        assertEquals("en", langCode("/languages/eng"));
        assertEquals("en", langCode("en-GB"));
        assertEquals("sv", langCode("swe"));
        assertEquals("no", langCode("nob"));
        assertEquals("", langCode("und"));
        assertEquals("por", langCode(" POR "));
    }

    /**
     * A full title with its author finds book 1; "Mio" alone is too little of "Mio, min Mio", and
     * an empty title matches nothing.
     */
    @Test public void matchNeedsEightyFivePercent() throws Exception {
        List<Book> books = List.of(new Book(book("1", "a", "Astrid Lindgren", "s", "Bröderna Lejonhjärta")),
            new Book(book("2", "a", "Astrid Lindgren", "s", "Mio, min Mio")));
        Info i = new Info();
        i.title = "Bröderna Lejonhjärta";
        i.author = "Astrid Lindgren";
        assertEquals("1", match(i, books).book.id());
        i.title = "Mio";
        assertNull(match(i, books));
        i.title = "";
        assertNull(match(i, books));
    }
}
