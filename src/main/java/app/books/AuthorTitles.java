/*
 * Finds which of an author's catalogue works the user's list lacks, and which numbers are missing
 * from the user's own series. load() asks the Open Library author search for up to eight
 * candidates and chooses one by a forced key, an earlier choice or pick(). It then fetches up to
 * 100 of that candidate's works and saves everything to a per-author JSON cache file that is
 * reused for TTL_MS. missing() filters those works, merges titles that share a main title, removes
 * those inList() finds in the user's books and sorts the rest by year. seriesGaps() works only
 * from the user's records, using numbersOf() on each series number.
 */
package app.books;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The "what have I missed" logic. Asks the library catalogue for every work
 *  it knows by an author, caches the answer in a small file, and compares
 *  what it finds with the books in the user's list. No Android here.
 *  <p>
 *  A catalogue is not an authority: editions are mislabelled
 *  ("collection", "omnibus", "study guide"), two authors share a name, and
 *  titles carry subtitles. Everything found here is a guess worth checking. */
final class AuthorTitles {

    static final int EVERYTHING = 1;
    static final int MAIN_WORKS = 5;
    static final int MORE_WORKS = 3;

    /**
     * Thirty days in milliseconds: 30*24*60*60*1000 is 2,592,000,000, which exceeds int's
     * 2,147,483,647. The 30L keeps the whole product in long arithmetic.
     */
    static final long TTL_MS = 30L * 24 * 60 * 60 * 1000;

    /** A catalogue entry for "someone with this name". Several entries often
     *  share one name. {@code works} is how many works the catalogue lists
     *  for each. */
    static final class Cand {
        final String key;
        final String name;
        /**
         * This is 0 when the catalogue omits work_count. pick() uses it only to rank candidates
         * whose names match.
         */
        final int works;

        Cand(String key, String name, int works) {
            this.key = key;
            this.name = name;
            this.works = works;
        }
    }

    /** One work, exactly as the catalogue wrote it down. {@code editions} is
     *  how many editions of it the catalogue knows. */
    static final class Work {
        final String title;
        /**
         * A year of 0 means no first publication year was given, and missing() sorts such works
         * last. editions defaults to 1 when the count is absent.
         */
        final int year;
        final int editions;

        Work(String title, int year, int editions) {
            this.title = title;
            this.year = year;
            this.editions = editions;
        }
    }

    /** What a look-up leaves behind. {@code stale} means the network failed
     *  and these are older, saved results. */
    static final class Found {
        /**
         * works stays empty when no candidate was chosen. fetched holds the epoch milliseconds of
         * the network look-up and is what a later load() compares with TTL_MS.
         */
        List<Work> works = new ArrayList<>();
        List<Cand> others = new ArrayList<>();
        Cand who;
        long fetched;
        boolean stale;
    }

    /** Words that mark a catalogue entry as a set, guide or collection rather
     *  than one book. */
    private static final String[] NOT_A_BOOK = {
        "omnibus", "box set", "boxed set", "boxset", "collection", "anthology",
        "bundle", "gift set", "coffret", "study guide", "sparknotes",
        "cliffsnotes", "summary of", "workbook", "complete works",
        "selected stories", "trilogy",
    };

    private AuthorTitles() {}

    /** Parse the author look-up. Entries without a name or an id cannot be
     *  shown and cannot do anything, so they are dropped here once. */
    static List<Cand> parseCandidates(String json) throws IOException {
        try {
            JSONArray docs = new JSONObject(json).optJSONArray("docs");
            List<Cand> out = new ArrayList<>();
            if (docs != null) {
                for (int i = 0; i < docs.length(); i++) {
                    JSONObject d = docs.optJSONObject(i);
                    if (d == null) continue;
                    String key = d.optString("key");
                    String name = d.optString("name");
                    // optString returns an empty string for a missing field, so a missing field
                    // and an empty one are both dropped.
                    if (key.isEmpty() || name.isEmpty()) continue;
                    out.add(new Cand(key, name, d.optInt("work_count")));
                }
            }
            return out;
        } catch (JSONException e) {
            // Malformed JSON is turned into an IOException, so load() treats an unreadable answer
            // like a network failure and falls back to saved results.
            throw new IOException("The catalogue answer was not understood.");
        }
    }

    /** The entry we think is meant by {@code author}: among names that match
     *  outright, the one with the most works; otherwise the first entry. */
    static Cand pick(List<Cand> all, String author) {
        // Only candidates whose normalized name equals the normalized author count. Among those, a
        // strictly larger works count wins, so on a tie the earlier entry stays. For example,
        // matches with 40, 120 and 120 works give the first 120 entry.
        String want = Norm.norm(author);
        Cand best = null;
        for (Cand c : all) {
            if (!Norm.norm(c.name).equals(want)) continue;
            if (best == null || c.works > best.works) best = c;
        }
        // With no exact match the catalogue's first entry is used. With an empty list the result
        // is null and load() fetches no works.
        return best != null ? best : (all.isEmpty() ? null : all.get(0));
    }

    static List<Work> parseWorks(String json) throws IOException {
        try {
            JSONArray docs = new JSONObject(json).optJSONArray("docs");
            List<Work> out = new ArrayList<>();
            if (docs != null) {
                for (int i = 0; i < docs.length(); i++) {
                    JSONObject d = docs.optJSONObject(i);
                    if (d == null) continue;
                    String title = d.optString("title").trim();
                    if (title.isEmpty()) continue;
                    // first_publish_year reads as 0 when absent, while edition_count defaults to 1
                    // so an unlisted work still passes a minimum of one edition.
                    out.add(new Work(title, d.optInt("first_publish_year"),
                        d.optInt("edition_count", 1)));
                }
            }
            return out;
        } catch (JSONException e) {
            throw new IOException("The catalogue answer was not understood.");
        }
    }

    // --- cache: one small file per author -----------------------------------

    static File cacheFile(File cacheDir, String author) {
        // The file name is the normalized author with spaces turned into underscores. Any two
        // spellings that normalize alike share one file and one saved choice.
        return new File(cacheDir, Norm.norm(author).replace(' ', '_') + ".json");
    }

    /** Look the author up - or hand back the saved answer while it is younger
     *  than TTL_MS. {@code forceKey} means "the user picked this candidate";
     *  otherwise an earlier choice is kept unless {@code refresh} is set.
     *  If the network fails, saved results are returned marked stale. */
    static Found load(File cacheDir, String author, String forceKey,
                      boolean refresh) throws IOException {
        File f = cacheFile(cacheDir, author);
        JSONObject saved = read(f);
        // The saved answer is reused only when nothing asks for a new look-up and its age is under
        // TTL_MS. A file without "fetched" reads as 0, so its age is huge and the catalogue is
        // asked again.
        if (saved != null && !refresh && forceKey.isEmpty()
                && System.currentTimeMillis() - saved.optLong("fetched") < TTL_MS) {
            return fromSaved(saved, false);
        }
        try {
            List<Cand> cands = parseCandidates(Web.net.get(
                "https://openlibrary.org/search/authors.json?q="
                + Web.q(author) + "&limit=8"));
            Found out = new Found();
            Cand who;
            // A forced key wins first, then the saved choice unless refreshing, then pick(). If
            // the wanted key is not among the new candidates, pick() decides anyway.
            if (!forceKey.isEmpty()) {
                who = candWithKey(cands, forceKey);
                if (who == null) who = pick(cands, author);
            } else if (saved != null && !saved.optString("chosen").isEmpty() && !refresh) {
                who = candWithKey(cands, saved.optString("chosen"));
                if (who == null) who = pick(cands, author);
            } else {
                who = pick(cands, author);
            }
            out.who = who;
            out.others = cands;
            out.fetched = System.currentTimeMillis();
            if (out.who != null) {
                // Works are searched by the chosen candidate's key rather than by name, sorted by
                // editions and capped at 100. Only title, year and edition count are requested.
                String q = "author_key:" + out.who.key;
                out.works = parseWorks(Web.net.get("https://openlibrary.org/search.json?q="
                    + Web.q(q)
                    + "&fields=title,first_publish_year,edition_count&sort=editions&limit=100"));
            }
            // The result is saved before it is returned; write() swallows its own failures, so a
            // cache that cannot be written never fails the look-up.
            write(f, out);
            return out;
        } catch (IOException e) {
            // With no saved file the failure goes to the caller. Otherwise the older results come
            // back with stale set, whatever their age.
            if (saved == null) throw e;
            return fromSaved(saved, true);
        }
    }

    /** The last candidate with this key, or null. */
    private static Cand candWithKey(List<Cand> all, String key) {
        Cand found = null;
        // The loop does not stop at the first match, so with duplicate keys the last candidate
        // wins.
        for (Cand c : all) if (c.key.equals(key)) found = c;
        return found;
    }

    private static JSONObject read(File f) {
        if (!f.isFile()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the whole file in 8 KB chunks until read() reports end of stream, then
            // decodes the bytes as UTF-8.
            for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
            return new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;   // a cache that cannot be read is a cache that does not exist
        }
    }

    private static void write(File f, Found found) {
        try {
            JSONObject json = new JSONObject();
            json.put("fetched", found.fetched);
            // An empty "chosen" stores "no candidate". fromSaved() then finds no key equal to it
            // among the saved candidates with non-empty keys, so who stays null.
            json.put("chosen", found.who == null ? "" : found.who.key);
            JSONArray others = new JSONArray();
            for (Cand c : found.others) others.put(new JSONObject()
                .put("key", c.key).put("name", c.name).put("works", c.works));
            json.put("cands", others);
            JSONArray works = new JSONArray();
            // The short keys t, y and e are the format fromSaved() reads back; renaming one side
            // alone loses the saved works.
            for (Work w : found.works) works.put(new JSONObject()
                .put("t", w.title).put("y", w.year).put("e", w.editions));
            json.put("works", works);
            File dir = f.getParentFile();
            // Creates the cache directory on first use; if that fails, opening the stream throws
            // and the catch gives up quietly.
            if (dir != null) dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            // No cache now: the next look-up simply asks again.
        }
    }

    private static Found fromSaved(JSONObject o, boolean stale) {
        Found out = new Found();
        out.stale = stale;
        out.fetched = o.optLong("fetched");
        JSONArray cands = o.optJSONArray("cands");
        if (cands != null) for (int i = 0; i < cands.length(); i++) {
            JSONObject c = cands.optJSONObject(i);
            if (c != null) out.others.add(new Cand(c.optString("key"), c.optString("name"),
                c.optInt("works")));
        }
        String chosen = o.optString("chosen");
        // who is restored only when the saved key is among the saved candidates; otherwise it
        // stays null even though works may be present.
        for (Cand c : out.others) if (c.key.equals(chosen)) out.who = c;
        JSONArray works = o.optJSONArray("works");
        if (works != null) for (int i = 0; i < works.length(); i++) {
            JSONObject w = works.optJSONObject(i);
            if (w != null) out.works.add(new Work(w.optString("t"), w.optInt("y"),
                w.optInt("e", 1)));
        }
        return out;
    }

    // --- what is missing ----------------------------------------------------

    /** Whether a catalogue entry is most likely packaging rather than a book:
     *  box set, study guide, collected shorts. missing() leaves these out. */
    static boolean looksLikeNoise(String title) {
        // Padding with spaces lets each marker match only whole words at any position, including
        // the first and last. The second test accepts a plural with a trailing s, so "collections"
        // counts as "collection".
        String t = " " + Norm.norm(title) + " ";
        for (String marker : NOT_A_BOOK) {
            if (t.contains(" " + marker + " ") || t.contains(" " + marker + "s ")) return true;
        }
        return false;
    }

    /** The part of a catalogue title that is the work itself: everything
     *  before a colon ("The Hobbit: Illustrated Edition" -> "The Hobbit")
     *  or the first " - " that is plainly a subtitle. */
    static String mainTitle(String title) {
        String t = title;
        int colon = t.indexOf(':');
        // A colon or " - " counts only from index 4 onward. For example, "The Hobbit: Illustrated
        // Edition" has its colon at 10 and becomes "The Hobbit", while "Abc: Def" (colon at 3) is
        // kept whole.
        if (colon > 3) t = t.substring(0, colon);
        int dash = t.indexOf(" - ");
        if (dash > 3) t = t.substring(0, dash);
        return t.trim();
    }

    /** Is this title already in the user's list, under either of a book's
     *  two titles? An equal main title counts, and for titles with enough
     *  significant letters so does an 85% word overlap in both directions. */
    static boolean inList(String title, Collection<Book> books) {
        // The catalogue title is reduced to its main title once, both for the exact comparison and
        // for the significant words whose letters are totalled in sig.
        String nt = Norm.norm(mainTitle(title));
        List<String> wt = Matcher.significant(mainTitle(title));
        int sig = 0;
        for (String w : wt) sig += w.length();
        for (Book b : books) {
            for (String lt : new String[] { b.t(), b.s() }) {
                if (lt.isEmpty()) continue;
                String nl = Norm.norm(mainTitle(lt));
                if (nl.equals(nt)) return true;
                // Exact main-title equality is tried for every title. The word comparison is
                // reached only when the significant words total at least 8 letters, so for
                // instance "Emma" (4) can match only exactly.
                if (sig < 8) continue;   // too short for a safe word comparison
                List<String> wl = Matcher.significant(mainTitle(lt));
                if (wl.isEmpty()) continue;
                int[] bn = new int[2];
                // Both directions must reach 0.85. A short list title inside a long catalogue
                // title, or the reverse, is not enough. bn is scratch space shared by the two
                // calls.
                if (Matcher.coverage(wt, Norm.tokens(lt), bn) >= 0.85
                    && Matcher.coverage(wl, Norm.tokens(title), bn) >= 0.85) return true;
            }
        }
        return false;
    }

    /** The proposal: the author's works that the user does not have, oldest
     *  first. {@code minEditions} is the least number of editions a work
     *  needs. Titles that occur several times are merged into the entry with
     *  the most editions. */
    static List<Work> missing(List<Work> works, Collection<Book> books, int minEditions) {
        Map<String, Work> byTitle = new HashMap<>();
        for (Work w : works) {
            // Works below the edition minimum or looking like sets and guides are dropped before
            // merging, so they cannot lend their year to a real book.
            if (w.editions < minEditions || looksLikeNoise(w.title)) continue;
            String k = Norm.norm(mainTitle(w.title));
            if (k.isEmpty()) continue;
            Work old = byTitle.get(k);
            // A later duplicate replaces the stored one only with strictly more editions; on equal
            // counts the first seen stays.
            if (old != null && w.editions <= old.editions) continue;
            // The stored title is the main title, and a known year survives replacement. For
            // example, "Dune" (12 editions, 1965) followed by "Dune: Deluxe" (40, year 0) leaves
            // "Dune", 40 editions, 1965.
            byTitle.put(k, new Work(mainTitle(w.title),
                w.year != 0 ? w.year : (old == null ? 0 : old.year), w.editions));
        }
        List<Work> out = new ArrayList<>();
        for (Work w : byTitle.values()) if (!inList(w.title, books)) out.add(w);
        Collections.sort(out, (a, b) -> {
            // Unknown years sort as 9999, after every real year. Equal years fall back to the
            // normalized title's natural order.
            int ya = a.year == 0 ? 9999 : a.year, yb = b.year == 0 ? 9999 : b.year;
            int c = Integer.compare(ya, yb);
            return c != 0 ? c : Norm.norm(a.title).compareTo(Norm.norm(b.title));
        });
        return out;
    }

    /** The numbers a series field claims it covers ("1", "12-14", "2+3"). */
    static List<Integer> numbersOf(String seriesNumber) {
        List<Integer> out = new ArrayList<>();
        String sn = seriesNumber == null ? "" : seriesNumber.trim();
        // Matches two numbers of up to three digits joined by a hyphen, plus, en dash or
        // ampersand, with optional spaces around the joiner.
        java.util.regex.Matcher m = Pattern.compile("^(\\d{1,3})\\s*([-+–&])\\s*(\\d{1,3})$").matcher(sn);
        if (m.find()) {
            int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(3));
            if (m.group(2).equals("+") || m.group(2).equals("&")) {
                out.add(a); out.add(b);   // "2+3" or "2&3": just these two
            } else if (b >= a && b - a <= 6) {
                for (int i = a; i <= b; i++) out.add(i);
            }
        } else if (sn.matches("^\\d{1,3}$")) {
            out.add(Integer.parseInt(sn));
        }
        return out;
    }

    /** A series where the user has a higher number but lacks lower ones. */
    static final class Gap {
        /**
         * missing is in ascending order, since it is built by counting up from 1, and highest is
         * the largest number the user has.
         */
        final String series;
        final List<Integer> missing;
        final int highest;

        Gap(String series, List<Integer> missing, int highest) {
            this.series = series;
            this.missing = missing;
            this.highest = highest;
        }
    }

    /** Gaps in the user's own series, by the gaps in their own numbering.
     *  Two records or more is needed before a series is worth a line: a
     *  single book is not a series, it is a book. */
    static List<Gap> seriesGaps(Collection<Book> books) {
        // All three maps share the normalized series as key. names is a TreeMap, so gaps come out
        // ordered by that key, and it keeps the first spelling seen for display.
        Map<String, String> names = new TreeMap<>();
        Map<String, TreeSet<Integer>> nums = new HashMap<>();
        Map<String, Integer> counted = new HashMap<>();
        for (Book b : books) {
            if (b.deleted() || b.se().isEmpty()) continue;
            List<Integer> ns = numbersOf(b.no());
            if (ns.isEmpty()) continue;
            String k = Norm.norm(b.se());
            names.putIfAbsent(k, b.se());
            if (!nums.containsKey(k)) nums.put(k, new TreeSet<>());
            nums.get(k).addAll(ns);
            // This counts records, not numbers. A single record numbered "1-3" adds three numbers
            // but a count of 1, so its series is still skipped.
            counted.put(k, counted.containsKey(k) ? counted.get(k) + 1 : 1);
        }
        List<Gap> out = new ArrayList<>();
        for (Map.Entry<String, String> e : names.entrySet()) {
            TreeSet<Integer> have = nums.get(e.getKey());
            // Only series with two counted records pass. For example, records numbered 2 and 5
            // give top 5 and missing 1, 3 and 4.
            if (counted.get(e.getKey()) < 2) continue;
            int top = have.last();
            List<Integer> miss = new ArrayList<>();
            for (int i = 1; i < top; i++) if (!have.contains(i)) miss.add(i);
            // A series with nothing missing, or with more than 30 missing numbers, produces no
            // Gap.
            if (miss.isEmpty() || miss.size() > 30) continue;
            out.add(new Gap(e.getValue(), miss, top));
        }
        return out;
    }
}
