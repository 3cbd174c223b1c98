/*
 * Tests how Library keeps, syncs and queries books: the JSON file is written on each change and
 * read back at start, and a corrupt file starts an empty library with lastError set. It also
 * covers the push/ack cycle and how remote records merge by their u revision. Photo files are
 * cleaned up, search and counts fold case, accents and ISBN forms, and saving always raises the
 * revision. Each test reaches the library through Library.get(app()). Library.useForTest(null) is
 * called wherever the next get must read the file again.
 */
package app.books;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;

public class LibraryTest extends AppTest {
    /**
     * Calls Library.get every time, so a call made after Library.useForTest(null) sees the freshly
     * loaded library rather than a stale reference.
     */
    private static Library lib() { return Library.get(app()); }

    /**
     * Keeps list order, so order-sensitive assertions can compare plain id strings.
     */
    private static List<String> ids(List<Book> bs) {
        List<String> out = new ArrayList<>();
        for (Book b : bs) out.add(b.id());
        return out;
    }

    @Test public void changeIsWrittenAndReadAtStartAndBadFileStartsEmpty() throws Exception {
        // libraryFile returns the file the library is read from; the test later reads it raw and
        // also corrupts it.
        File f = libraryFile(book("m", "a", "Astrid Lindgren", "s", "Mio, min Mio", "sv", "have"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a.getWindow().getDecorView(), "Mio, min Mio");
        // Picking Missing in the book's dialog must reach disk at once as sv "miss" under the
        // book's id.
        click(dialog(), "Missing");
        JSONObject saved = new JSONObject(Files.readString(f.toPath())).getJSONObject("books");
        assertEquals("miss", saved.getJSONObject("m").getString("sv"));
        // After a completed save no ".tmp" sibling may be left next to the library file.
        assertFalse(new File(f.getPath() + ".tmp").exists());
        Library.useForTest(null);
        assertEquals("miss", lib().get("m").sv());

        // An unclosed array makes the file unparseable.
        Files.writeString(f.toPath(), "{\"books\": [");
        Library.useForTest(null);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(withText(a.getWindow().getDecorView(), a.getString(R.string.empty_library)));
        // lastError doubles as the failure message, so a mismatch shows what was actually
        // recorded.
        assertTrue(lib().lastError, lib().lastError.contains("could not be read"));
    }

    @Test public void pushWaitsForPhotoFileAndAckKeepsRacingEditDirty() throws Exception {
        Library l = lib();
        // A library that has never synced asks for changes since sequence 0.
        assertEquals(0, l.sinceSeq());
        Book a = l.newBook(), b = l.newBook();
        l.saveBook(a);
        l.saveBook(b);
        l.addPhotoRecord("p", "");
        // Two saved books plus one photo record give three pending changes.
        assertEquals(3, l.changesWaiting());
        assertEquals(Arrays.asList("p"), l.photosToUpload());
        // pushBody returns books at index 0 and photos at index 1.
        JSONObject[] body = l.pushBody();
        assertEquals(2, body[0].length());
        // The local dirty marker _d is not part of what is sent.
        assertFalse(body[0].getJSONObject(a.id()).has("_d"));
        // The photo record is held back while its file still waits for upload.
        assertEquals(0, body[1].length());
        l.photoUploaded("p");
        assertTrue(l.photosToUpload().isEmpty());
        body = l.pushBody();
        assertTrue(body[1].has("p"));
        // b is edited after the body was built and before the ack arrives. markPushed must then
        // leave b dirty, because what was sent is no longer its latest state. a, unchanged since,
        // becomes clean.
        b.set("n", "edited");
        l.saveBook(b);
        l.markPushed(body[0], body[1]);
        assertFalse(a.dirty());
        assertTrue(b.dirty());
        assertEquals(1, l.changesWaiting());
    }

    @Test public void importThenRemoteNewerWinsEqualIsEchoOlderIgnored() throws Exception {
        Library l = lib();
        // All three books start dirty (_d) at revision 5, and photo p still has its file pending
        // (_f).
        assertEquals(3, l.loadFromJson("{books: {n: {id: n, u: 5, _d: true}, e: {id: e, u: 5, _d: true},"
                + " o: {id: o, u: 5, s: Mine, _d: true}}, photos: {p: {id: p, u: 5, _f: true}}}"));
        assertEquals(Arrays.asList("p"), l.photosToUpload());
        // n is newer remotely (6 > 5), so it replaces the local record. e has an equal revision
        // and is taken as the echo of our own push, which only clears dirty. o is older (4 < 5)
        // and is ignored, keeping "Mine" and its dirty flag. Of the books and photos, n and p (6 >
        // 5) count as applied, giving 2.
        int applied = l.applyRemote(new JSONObject("{n: {id: n, u: 6, s: New, _d: true}, e: {id: e, u: 5},"
                + " o: {id: o, u: 4, s: Old}}"), new JSONObject("{p: {id: p, u: 6, n: x}}"), 7);
        assertEquals(2, applied);
        assertEquals("New", l.get("n").s());
        assertFalse(l.get("n").dirty());
        assertFalse(l.get("e").dirty());
        assertEquals("Mine", l.get("o").s());
        assertTrue(l.get("o").dirty());
        assertEquals("x", l.photo("p").optString("n"));
        // Taking the newer remote photo record does not drop the pending upload of its file.
        assertEquals(Arrays.asList("p"), l.photosToUpload());
        // A lower sequence with no data must not move sinceSeq back; it stays at 7.
        l.applyRemote(null, null, 3);
        assertEquals(7, l.sinceSeq());
    }

    @Test public void cleanupDeletesFilesOfDoneOrDeletedPhotos() throws Exception {
        Library l = lib();
        // Files are removed only for photos marked st "done" or d true. A photo still "new" and a
        // file with no record ("stray") are left.
        l.loadFromJson("{photos: {done: {id: done, st: done}, gone: {id: gone, d: true}, kept: {id: kept, st: new}}}");
        File[] f = { Photos.file(app(), "done"), Photos.file(app(), "gone"),
                Photos.file(app(), "kept"), Photos.file(app(), "stray") };
        for (File x : f) assertTrue(x.createNewFile());
        Photos.cleanup(app(), l);
        assertFalse(f[0].exists());
        assertFalse(f[1].exists());
        assertTrue(f[2].exists());
        assertTrue(f[3].exists());
    }

    @Test public void searchAuthorsAndCounts() throws Exception {
        libraryFile(book("m", "a", "Astrid Lindgren", "s", "Mio, min Mio", "sv", "have", "pk", true, "su", true,
                        "isbn", new JSONArray().put("9780804429573")),
                book("b", "a", "Astrid Lindgren", "s", "Bröderna Lejonhjärta", "sv", "miss", "o", "have"),
                book("g", "a", "Selma Lagerlöf", "s", "Gösta Berlings saga", "sv", "part"));
        Library l = lib();
        // Every query token must match after case folding, across author and title together.
        assertEquals(Arrays.asList("m"), ids(l.search("lindgren MIO", "", Library.ALL)));
        assertEquals(Arrays.asList("b"), ids(l.search("broderna", "", Library.ALL)));
        // Both words exist in the library, but no single book has both, so nothing matches.
        assertTrue(l.search("lindgren saga", "", Library.ALL).isEmpty());
        // The hyphenated ISBN-10 normalises to the 13-digit code stored on m.
        assertEquals(Arrays.asList("m"), ids(l.search("0-8044-2957-X", "", Library.ALL)));
        assertEquals(Arrays.asList("m"), ids(l.search("978 0804429573", "", Library.ALL)));
        // The second argument restricts results to one author; results come in Library order, b
        // before m.
        assertEquals(Arrays.asList("b", "m"), ids(l.search("", "Astrid Lindgren", Library.ALL)));
        // A blank query lists every author.
        assertEquals(Arrays.asList("Astrid Lindgren", "Selma Lagerlöf"), l.authorsMatching(" "));
        assertEquals(Arrays.asList("Selma Lagerlöf"), l.authorsMatching("saga"));
        // Authors also match on the ISBNs of their books.
        assertEquals(Arrays.asList("Astrid Lindgren"), l.authorsMatching("080442957X"));
        assertArrayEquals(new int[] { 3, 2, 1, 1, 1, 1 }, l.counts(""));
        // With the author restricted, only g is counted: 1 in the first two places and 0
        // elsewhere.
        assertArrayEquals(new int[] { 1, 1, 0, 0, 0, 0 }, l.counts("Selma Lagerlöf"));
    }

    @Test public void orderPutsNumbersFirstInNumericOrder() throws Exception {
        List<Book> bs = new ArrayList<>();
        // Each book's id equals its series number, so the sorted ids show the order directly.
        for (String no : new String[] { "x", "10", "", "2" }) bs.add(new Book(book(no, "a", "A", "se", "S", "no", no)));
        bs.sort(Library.ORDER);
        // Numeric numbers come first in numeric order (2 before 10, not text order), then the
        // empty number, then "x".
        assertEquals(Arrays.asList("2", "10", "", "x"), ids(bs));
    }

    @Test public void saveAlwaysGrowsRevisionAndDeleteLeavesDirtyTombstone() throws Exception {
        // A stored revision far ahead of the clock.
        long future = System.currentTimeMillis() + 1_000_000;
        libraryFile(book("m", "s", "Mio", "u", future));
        Library l = lib();
        Book m = l.get("m"), n = l.newBook();
        l.saveBook(m);
        // Saving never lowers the revision: with u ahead of the clock the new u is exactly future
        // + 1.
        assertEquals(future + 1, m.u());
        long u = n.u();
        l.saveBook(n);
        assertTrue(n.u() > u);
        // Deleting keeps m as a tombstone: gone from live(), still readable with deleted() set,
        // and still pushed.
        l.deleteBook(m);
        assertEquals(Arrays.asList(n.id()), ids(l.live()));
        assertTrue(l.get("m").deleted());
        assertTrue(l.pushBody()[0].has("m"));
    }
}
