package app.books;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local library store: books, photos and sync metadata, kept in
 * `library.json`. Records carry `_d` (dirty) and `_f` (photo file pending
 * upload) markers that are stripped before pushing and cleared once the
 * server has acked. Every mutation is written to disk. */
final class Library {

    /**
     * Called through Lib.ui after every change; listeners that are already registered are not
     * added twice.
     */
    interface Listener { void libraryChanged(); }

    final File file;
    private final Map<String, Book> books = new LinkedHashMap<>();
    private final Map<String, JSONObject> photos = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    long seq, lastSync;
    /** Last load, save or sync error; cleared after a successful merge. */
    String lastError = "";
    String imported = "";

    Library(File file) { this.file = file; }

    private static Library inst;
    static synchronized Library get(Context c) {
        if (inst == null) {
            inst = new Library(new File(c.getApplicationContext().getFilesDir(), "library.json"));
            inst.load();
        }
        return inst;
    }
    /** Installs the given library as the singleton, for tests. */
    static synchronized void useForTest(Library l) { inst = l; }

    /** Listeners are notified through Lib.ui after every change. */
    void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    void removeListener(Listener l) { listeners.remove(l); }
    /**
     * The copy-on-write list lets a listener remove itself while being notified without breaking
     * this loop.
     */
    private void changed() { for (Listener l : listeners) Lib.ui(l::libraryChanged); }

    /** Random id of 12 hex digits. */
    static String newId() {
        byte[] b = new byte[6];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        // The & 255 keeps a negative byte as two digits: -1 gives "ff", not a sign-extended value.
        // Six bytes give 12 hex digits.
        for (byte x : b) s.append(String.format("%02x", x & 255));
        return s.toString();
    }
    private static final SecureRandom RND = new SecureRandom();

    synchronized boolean load() {
        books.clear();
        photos.clear();
        // A missing file is not an error: the library starts empty, false is returned and
        // lastError is left unchanged.
        if (!file.isFile()) return false;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
            JSONObject root = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
            seq = root.optLong("seq");
            lastSync = root.optLong("last_sync");
            imported = root.optString("imported");
            JSONObject bb = root.optJSONObject("books");
            if (bb != null) for (Iterator<String> it = bb.keys(); it.hasNext(); ) {
                String k = it.next();
                books.put(k, new Book(bb.getJSONObject(k)));
            }
            JSONObject pp = root.optJSONObject("photos");
            if (pp != null) for (Iterator<String> it = pp.keys(); it.hasNext(); ) {
                String k = it.next();
                photos.put(k, pp.getJSONObject(k));
            }
            return true;
        } catch (IOException | JSONException e) {
            // The maps stay empty after a failure, and any fields read before the error keep their
            // new values.
            lastError = "The library file could not be read: " + e.getMessage();
            return false;
        }
    }

    synchronized void save() {
        try {
            JSONObject root = new JSONObject();
            // The format marker is written, but load does not check it.
            root.put("v", 1);
            root.put("seq", seq);
            root.put("last_sync", lastSync);
            root.put("imported", imported);
            JSONObject bb = new JSONObject();
            for (Map.Entry<String, Book> e : books.entrySet()) bb.put(e.getKey(), e.getValue().j);
            JSONObject pp = new JSONObject();
            for (Map.Entry<String, JSONObject> e : photos.entrySet()) pp.put(e.getKey(), e.getValue());
            root.put("books", bb);
            root.put("photos", pp);
            // Write a temp file first, then rename it over the library file.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                // Flushes the bytes to disk before the rename, so the renamed file is complete.
                out.getFD().sync();
            }
            if (!tmp.renameTo(file)) {
                // If the first rename fails, the old file is deleted and the rename is tried
                // again; a second failure is only recorded in lastError.
                file.delete();
                if (!tmp.renameTo(file)) throw new IOException("rename failed");
            }
        } catch (JSONException | IOException e) {
            lastError = "The library could not be saved: " + e.getMessage();
        }
    }

    // ---- queries -----------------------------------------------------

    synchronized List<Book> live() {
        List<Book> out = new ArrayList<>();
        for (Book b : books.values()) if (!b.deleted()) out.add(b);
        return out;
    }

    synchronized int size() { return live().size(); }

    /**
     * Unlike live(), this also returns deleted records.
     */
    synchronized Book get(String id) { return books.get(id); }

    synchronized Book byIsbn(String isbn13) {
        if (isbn13 == null || isbn13.isEmpty()) return null;
        // The first matching record is the answer.
        for (Book b : live()) if (b.hasIsbn(isbn13)) return b;
        return null;
    }

    synchronized boolean linkIsbn(Book b, String isbn13) {
        if (!b.addIsbn(isbn13)) return false;
        saveBook(b);
        return true;
    }

    /** All authors sorted by normalized name, ties broken by the raw name. */
    synchronized List<String> authors() {
        // Set equality follows the comparator: names that differ only in raw spelling are both
        // kept, and exact duplicates collapse to one.
        Set<String> s = new TreeSet<>((x, y) -> {
            int c = Norm.norm(x).compareTo(Norm.norm(y)); return c != 0 ? c : x.compareTo(y);
        });
        for (Book b : live()) if (!b.a().isEmpty()) s.add(b.a());
        return new ArrayList<>(s);
    }

    /** Authors of the books matching a box query; all authors for an empty
     * query. */
    synchronized List<String> authorsMatching(String query) {
        if (Norm.tokens(query).isEmpty() && Isbn.normalize(query).isEmpty())
            return authors();
        // Keeps the order of the search results, which ORDER has already sorted.
        Set<String> s = new LinkedHashSet<>();
        for (Book b : search(query, "", ALL)) if (!b.a().isEmpty()) s.add(b.a());
        return new ArrayList<>(s);
    }

    // Quick filter modes for search().
    static final int ALL = 0, MISSING = 1, POCKET = 2, UNREAD = 3, HAVE = 4;

    private static boolean matchesMode(Book b, int mode) {
        switch (mode) {
            case MISSING: return b.sv().equals("miss");
            case POCKET:  return b.pk() && b.hasSwedish();
            case UNREAD:  return (b.su() && b.hasSwedish())
                               || (b.ou() && b.o().equals("have"));
            case HAVE:    return b.hasSwedish() || b.o().equals("have");
            default:      return true;
        }
    }

    /** Box search by text tokens (or an ISBN), optionally scoped to an author,
     * combined with a quick-filter mode. */
    synchronized List<Book> search(String query, String author, int mode) {
        List<String> toks = Norm.tokens(query);
        String isbn = Isbn.normalize(query);
        // A query that normalizes to an ISBN is matched as that one token; its text tokens are
        // ignored.
        if (!isbn.isEmpty()) toks = Collections.singletonList(isbn);
        List<Book> out = new ArrayList<>();
        search:
        for (Book b : live()) {
            if (author != null && !author.isEmpty() && !b.a().equals(author)) continue;
            if (!matchesMode(b, mode)) continue;
            if (!toks.isEmpty()) {
                String h = b.hay();
                // Every token must occur (AND). The labelled continue skips to the next book at
                // the first missing token.
                for (String t : toks) if (!h.contains(t)) continue search;
            }
            out.add(b);
        }
        Collections.sort(out, ORDER);
        return out;
    }

    /** Author → series → number (numeric-aware) → year → title. */
    static final Comparator<Book> ORDER = (x, y) -> {
        int c;
        c = Norm.norm(x.a()).compareTo(Norm.norm(y.a())); if (c != 0) return c;
        c = Norm.norm(x.se()).compareTo(Norm.norm(y.se())); if (c != 0) return c;
        c = numKey(x.no(), y.no()); if (c != 0) return c;
        // Compared as plain strings, not numbers.
        c = x.y().compareTo(y.y()); if (c != 0) return c;
        return Norm.norm(x.title()).compareTo(Norm.norm(y.title()));
    };
    /** Numeric-aware: "2" before "10", numbers before other text. */
    private static int numKey(String a, String b) {
        Double da = num(a), db = num(b);
        if (da != null && db != null) return Double.compare(da, db);
        if (da != null) return -1;
        if (db != null) return 1;
        // Both values are non-numeric, so plain string order applies. For example "" sorts after
        // "3", and "2,5" parses as 2.5.
        return a.compareTo(b);
    }
    private static Double num(String s) {
        try { return Double.parseDouble(s.replace(',', '.')); } catch (NumberFormatException e) { return null; }
    }

    /** [all, Swedish, missing, pocket, unread, original "have"] counts,
     * optionally scoped to an author. */
    synchronized int[] counts(String author) {
        int[] c = new int[6];
        for (Book b : live()) {
            if (author != null && !author.isEmpty() && !b.a().equals(author)) continue;
            c[0]++;
            if (b.hasSwedish()) c[1]++;
            if (b.sv().equals("miss")) c[2]++;
            if (b.pk() && b.hasSwedish()) c[3]++;
            if (b.su() && b.hasSwedish()) c[4]++;
            if (b.o().equals("have")) c[5]++;
        }
        return c;
    }

    // ---- mutations ---------------------------------------------------

    /** Mark dirty, bump the revision, persist and notify listeners. */
    synchronized void saveBook(Book b) {
        long tick = System.currentTimeMillis();
        // The revision always grows, even if the clock went backwards.
        b.set("u", Math.max(tick, b.u() + 1));
        b.set("_d", true);
        // A record from newBook() joins the library only here, on its first save.
        if (!books.containsKey(b.id())) books.put(b.id(), b);
        save();
        changed();
    }

    /**
     * The record is not stored until saveBook is called, so a discarded new book leaves no trace.
     */
    synchronized Book newBook() {
        JSONObject j = new JSONObject();
        try {
            j.put("id", newId());
            j.put("a", ""); j.put("se", ""); j.put("no", ""); j.put("y", "");
            j.put("t", ""); j.put("s", ""); j.put("o", ""); j.put("sv", "");
            j.put("pk", false); j.put("ou", false); j.put("su", false); j.put("n", "");
            j.put("tg", new JSONArray());
            j.put("ol", "en");
            j.put("ph", new JSONArray());
            j.put("u", System.currentTimeMillis());
            j.put("d", false);
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return new Book(j);
    }

    /**
     * Deletion leaves a tombstone: the record stays in the map, dirty, so the deletion syncs, and
     * live() hides it.
     */
    synchronized void deleteBook(Book b) { b.set("d", true); saveBook(b); }

    /** Register a new photo record, linked to a book or pending (b == ""). */
    synchronized JSONObject addPhotoRecord(String id, String bookId) {
        JSONObject p = new JSONObject();
        try {
            p.put("id", id);
            p.put("b", bookId == null ? "" : bookId);
            p.put("ts", System.currentTimeMillis());
            p.put("n", "");
            p.put("st", "new");
            p.put("u", System.currentTimeMillis());
            p.put("d", false);
            p.put("_d", true);
            p.put("_f", true); // file must be uploaded
        } catch (JSONException e) { throw new IllegalStateException(e); }
        photos.put(id, p);
        save();
        changed();
        return p;
    }

    /** Attach a photo to a book. */
    synchronized void attachPhoto(String photoId, Book b) {
        JSONObject p = photos.get(photoId);
        if (p == null) return;
        try {
            p.put("b", b.id());
            // Same rule as saveBook: u always grows.
            p.put("u", Math.max(System.currentTimeMillis(), p.optLong("u") + 1));
            p.put("_d", true);
        } catch (JSONException e) { throw new IllegalStateException(e); }
        b.addPhoto(photoId);
        // This one save and notify also persists the photo change above.
        saveBook(b);
    }

    synchronized JSONObject photo(String id) { return photos.get(id); }

    /** Photo ids whose FILE still needs uploading. */
    synchronized List<String> photosToUpload() {
        List<String> out = new ArrayList<>();
        for (JSONObject p : photos.values()) if (p.optBoolean("_f")) out.add(p.optString("id"));
        return out;
    }

    synchronized void photoUploaded(String photoId) {
        JSONObject p = photos.get(photoId);
        // Only the file flag is cleared. _d stays, so the photo's metadata joins the next push,
        // and listeners are not notified.
        if (p != null) { p.remove("_f"); save(); }
    }

    /** Photos with dirty metadata or a file still to upload. */
    synchronized int photosWaiting() {
        int n = 0;
        // A photo with both flags counts once.
        for (JSONObject p : photos.values()) if (p.optBoolean("_d") || p.optBoolean("_f")) n++;
        return n;
    }
    synchronized int changesWaiting() {
        int n = 0;
        for (Book b : books.values()) if (b.dirty()) n++;
        return photosWaiting() + n;
    }

    // ---- sync payloads (markers stripped) ----------------------------

    /** Clean copies of dirty records for a push: [0] books, [1] photos whose
     * file is already uploaded. Nothing is cleared until the server acks. */
    synchronized JSONObject[] pushBody() {
        JSONObject sb = new JSONObject(), sp = new JSONObject();
        try {
            // clean() returns copies, so the stored records keep their markers until markPushed
            // runs.
            for (Book b : books.values()) if (b.dirty()) sb.put(b.id(), clean(b.j));
            for (JSONObject p : photos.values()) {
                // A photo whose file is still pending is held back until photoUploaded clears _f.
                if (p.optBoolean("_d") && !p.optBoolean("_f")) sp.put(p.optString("id"), clean(p));
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return new JSONObject[] { sb, sp };
    }

    private static JSONObject clean(JSONObject r) throws JSONException {
        JSONObject c = new JSONObject();
        for (Iterator<String> it = r.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_")) c.put(k, r.get(k));
        }
        return c;
    }

    /** Ack for a pushed batch: clear dirty flags, but ONLY where the stored
     * version is still the one pushed — an edit racing the push stays dirty
     * for the next round. */
    synchronized void markPushed(JSONObject sentBooks, JSONObject sentPhotos) {
        for (Iterator<String> it = sentBooks.keys(); it.hasNext(); ) {
            String k = it.next();
            Book b = books.get(k);
            // For example, if u was pushed as 1501 and an edit moved it to 1600, _d stays set.
            // This method does not save; the next save writes the cleared flags.
            if (b != null && b.u() == sentBooks.optJSONObject(k).optLong("u")) {
                b.j.remove("_d");
            }
        }
        for (Iterator<String> it = sentPhotos.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONObject p = photos.get(k);
            if (p != null && p.optLong("u") == sentPhotos.optJSONObject(k).optLong("u")) {
                p.remove("_d");
            }
        }
    }

    /** Merge a server delta: newer `u` wins; unknown records accepted; local
     * file flags survive (a not-yet-uploaded photo must keep uploading). */
    synchronized int applyRemote(JSONObject rb, JSONObject rp, long newSeq) {
        int applied = 0;
        try {
            if (rb != null) for (Iterator<String> it = rb.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject r = rb.getJSONObject(k);
                Book cur = books.get(k);
                // > not >=: an equal revision must not replace the local record.
                if (cur == null || r.optLong("u") > cur.u()) {
                    // The accepted record arrives clean, so it is not pushed straight back.
                    r.remove("_d");
                    books.put(k, new Book(r));
                    applied++;
                } else if (r.optLong("u") == cur.u()) {
                    cur.j.remove("_d"); // echo of our own push
                }
            }
            if (rp != null) for (Iterator<String> it = rp.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject r = rp.getJSONObject(k);
                JSONObject cur = photos.get(k);
                if (cur == null || r.optLong("u") > cur.optLong("u")) {
                    // Keeps a pending upload alive when the remote record replaces the local one.
                    if (cur != null && cur.optBoolean("_f")) r.put("_f", true);
                    r.remove("_d");
                    photos.put(k, r);
                    applied++;
                } else if (r.optLong("u") == cur.optLong("u")) {
                    cur.remove("_d"); // echo of our own push
                }
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
        // Never rewind seq.
        if (newSeq > seq) seq = newSeq;
        // Stamped, cleared and saved on every call, even when nothing was applied.
        lastSync = System.currentTimeMillis();
        lastError = "";
        save();
        // Listeners hear only about records that were actually replaced.
        if (applied > 0) changed();
        return applied;
    }

    /** Cursor for the next pull: 0 whenever the library is empty. */
    synchronized long sinceSeq() { return books.isEmpty() ? 0 : seq; }

    /** Record an error reported from outside the library (e.g. the network). */
    synchronized void setError(String e) { lastError = e; }

    /** Import books and photos from a JSON document; returns the number of
     * books read. */
    synchronized int loadFromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        int n = 0;
        JSONObject bb = root.optJSONObject("books");
        if (bb != null) for (Iterator<String> it = bb.keys(); it.hasNext(); ) {
            String k = it.next();
            Book b = new Book(bb.getJSONObject(k));
            // Import replaces any record with the same key without comparing u. Records keep
            // whatever markers they carry, and seq, lastSync and imported are left unchanged.
            books.put(k, b);
            n++;
        }
        JSONObject pp = root.optJSONObject("photos");
        if (pp != null) for (Iterator<String> it = pp.keys(); it.hasNext(); ) {
            String k = it.next();
            photos.put(k, pp.getJSONObject(k));
        }
        save();
        changed();
        return n;
    }
}
