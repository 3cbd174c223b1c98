package app.books;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ISBN lookup. Open Library first, then Google Books, then LIBRIS, merged field by field until the
 * result is complete. Keeps an in-memory cache of results and holds the direct-match logic.
 */
final class BookLookup {

    /** Normalised catalogue fields. Missing fields are empty strings, never null. */
    static final class Info {
        /**
         * Defaults of "" let merge() and complete() test isEmpty() without null checks.
         */
        String isbn = "";
        String title = "";
        String author = "";
        /** Short language code (en, sv, no, ...), empty if unknown. */
        String language = "";
        /** Physical format as given by the catalogue. */
        String format = "";
        /** Published year, empty if unknown. */
        String year = "";
        /** Which sources supplied it (OL, GB, LIBRIS), joined with "+". */
        String source = "";
    }

    // ---- cache: last lookup per ISBN ---------------------------------------------------------
    private static final Map<String, Info> CACHE = new HashMap<>();

    private BookLookup() {}

    /**
     * CACHE is a plain HashMap, so every read and write goes through the BookLookup.class lock.
     */
    static synchronized Info cached(String isbn13) { return CACHE.get(isbn13); }

    /** A result is complete when it has a title, a language and an author. */
    private static boolean complete(Info i) {
        return i != null && !i.title.isEmpty() && !i.language.isEmpty() && !i.author.isEmpty();
    }

    /**
     * Look up an ISBN, trying the sources in order until the merged result is complete. Throws the
     * first network failure only if no source answered at all.
     */
    static Info lookup(String isbn13) throws IOException {
        Info cached = cached(isbn13);
        // Only non-null results are cached, so an ISBN that no source knew is queried again on
        // each call.
        if (cached != null) return cached;

        IOException failure = null;
        boolean answered = false;
        Info result = null;
        // Sources in order: Open Library, then Google Books, then LIBRIS as the Swedish catalogue
        // fallback, keeping the best field values across sources until a complete result exists.
        for (int step = 0; step < 3 && !complete(result); step++) {
            try {
                Info source;
                if (step == 0) {
                    source = parseOpenLibrary(Web.net.get(
                            "https://openlibrary.org/api/books?bibkeys=ISBN:" + isbn13
                                    + "&format=json&jscmd=details"), isbn13);
                } else if (step == 1) {
                    source = parseGoogle(Web.net.get(
                            "https://www.googleapis.com/books/v1/volumes?q=isbn:" + isbn13
                                    + "&maxResults=3"), isbn13);
                } else {
                    source = parseLibris(Web.net.get(
                            "https://libris.kb.se/xsearch?query=isbn:" + isbn13
                                    + "&format=json&n=5"), isbn13);
                }
                // Set even when the parser returned null: a reply with no match still counts as
                // answered.
                answered = true;
                // Earlier sources keep their field values; later sources only fill gaps.
                result = merge(result, source);
            } catch (IOException e) {
                // A parser's JSONException also arrives here as an IOException, so an unreadable
                // body counts as a failed source.
                if (failure == null) failure = e;
            }
        }
        // Throws only when every source failed; if any answered, earlier failures are dropped and
        // the result, possibly null, is returned.
        if (!answered && failure != null) throw failure;
        // Two concurrent lookups of one ISBN may both reach the network; the later put replaces
        // the earlier entry.
        if (result != null) synchronized (BookLookup.class) { CACHE.put(isbn13, result); }
        return result;
    }

    static synchronized void clearCache() { CACHE.clear(); }

    /** Does this looked-up book name an existing collection entry? Matches on the title and the
     *  author and returns the first hit scoring at least 0.85. */
    static Matcher.Hit match(Info info, java.util.Collection<Book> books) {
        if (info == null || info.title.isEmpty()) return null;
        List<String> cands = new ArrayList<>();
        cands.add(info.title);
        if (!info.author.isEmpty()) cands.add(info.author);
        Matcher.Result r = Matcher.match(cands, books);
        // Takes the first hit in the order Matcher returns that reaches 0.85, which need not be
        // the highest score.
        for (Matcher.Hit h : r.hits) if (h.score >= 0.85) return h;
        return null;
    }

    /** Field-wise merge of two drafts, keeping whichever has the value. */
    static Info merge(Info a, Info b) {
        // If a is null, b is returned as is, even when b is also null.
        if (a == null) return b;
        if (b == null) return a;
        // Mutates and returns a; isbn is never taken from b.
        if (a.title.isEmpty()) a.title = b.title;
        if (a.author.isEmpty()) a.author = b.author;
        if (a.language.isEmpty()) a.language = b.language;
        if (a.format.isEmpty()) a.format = b.format;
        if (a.year.isEmpty()) a.year = b.year;
        // Records the order of contributing sources, e.g. "OL" then "GB" gives "OL+GB".
        a.source = a.source + "+" + b.source;
        return a;
    }

    // ---- parsers -------------------------------------------------------------------------

    /** {"ISBN:<isbn>":{"details":{title, subtitle, authors[{name}], languages[{key:"/languages/eng"}],
     *  physical_format, publish_date}}}. */
    static Info parseOpenLibrary(String body, String isbn13) throws IOException {
        try {
            JSONObject root = new JSONObject(body);
            JSONObject doc = root.optJSONObject("ISBN:" + isbn13);
            if (doc == null) return null;
            JSONObject d = doc.optJSONObject("details");
            if (d == null) return null;
            Info i = new Info(); i.isbn = isbn13;
            String title = d.optString("title").trim();
            String sub = d.optString("subtitle").trim();
            // Only a subtitle under 40 characters is kept: "Title" and "A novel" become "Title: A
            // novel".
            if (!title.isEmpty() && !sub.isEmpty() && sub.length() < 40) title = title + ": " + sub;
            i.title = title;
            i.author = names(d.optJSONArray("authors"));
            JSONArray langs = d.optJSONArray("languages");
            if (langs != null && langs.length() > 0) {
                JSONObject lng = langs.optJSONObject(0);
                i.language = langCode(lng == null ? "" : lng.optString("key"));
            }
            i.format = d.optString("physical_format").trim();
            i.year = year(d.optString("publish_date"));
            i.source = "OL";
            // An untitled record counts as no match, so merge() ignores it.
            return i.title.isEmpty() ? null : i;
        } catch (org.json.JSONException e) {
            throw new IOException("The catalogue answer was not understood.");
        }
    }

    /** {"items":[{"volumeInfo":{title, subtitle, authors[], language, publishedDate}}]} */
    static Info parseGoogle(String body, String isbn13) throws IOException {
        try {
            JSONObject root = new JSONObject(body);
            JSONArray items = root.optJSONArray("items");
            if (items == null || items.length() == 0) return null;
            // getJSONObject throws if the first item is not an object, and that surfaces as an
            // IOException.
            JSONObject v = items.getJSONObject(0).optJSONObject("volumeInfo");
            if (v == null) return null;
            Info i = new Info(); i.isbn = isbn13;
            String title = v.optString("title").trim();
            String sub = v.optString("subtitle").trim();
            if (!title.isEmpty() && !sub.isEmpty() && sub.length() < 40) title = title + ": " + sub;
            i.title = title;
            JSONArray authors = v.optJSONArray("authors");
            StringBuilder au = new StringBuilder();
            if (authors != null) for (int k = 0; k < authors.length(); k++)
                au.append(au.length() > 0 ? ", " : "").append(authors.optString(k));
            i.author = au.toString();
            i.language = langCode(v.optString("language"));
            i.year = year(v.optString("publishedDate"));
            i.source = "GB";
            return i.title.isEmpty() ? null : i;
        } catch (org.json.JSONException e) {
            throw new IOException("The catalogue answer was not understood.");
        }
    }

    /** LIBRIS xsearch: {"xsearch":{"list":[{title, creator, language, date, type}]}} */
    static Info parseLibris(String body, String isbn13) throws IOException {
        try {
            JSONObject root = new JSONObject(body).optJSONObject("xsearch");
            if (root == null) return null;
            JSONArray list = root.optJSONArray("list");
            if (list == null || list.length() == 0) return null;
            // Prefer the first titled record of book or text type (or no type) when several match.
            JSONObject pick = null;
            for (int k = 0; k < list.length() && pick == null; k++) {
                JSONObject e = list.optJSONObject(k);
                String type = e == null ? "" : e.optString("type");
                if (e != null && !e.optString("title").trim().isEmpty()
                        && (type.isEmpty() || type.equals("book") || type.equals("text")))
                    pick = e;
            }
            // Falls back to the first record even if untitled; an empty title then yields null
            // below.
            if (pick == null) pick = list.optJSONObject(0);
            if (pick == null) return null;
            Info i = new Info(); i.isbn = isbn13;
            i.title = cleanLibrisTitle(pick.optString("title"));
            StringBuilder au = new StringBuilder();
            for (String c : each(pick.opt("creator"))) {
                String nm = personName(c);
                if (!nm.isEmpty()) au.append(au.length() > 0 ? ", " : "").append(nm);
            }
            i.author = au.toString();
            List<String> langs = each(pick.opt("language"));
            i.language = langs.isEmpty() ? "" : langCode(langs.get(0));
            List<String> dates = each(pick.opt("date"));
            i.year = !dates.isEmpty() ? year(dates.get(0)) : "";
            i.source = "LIBRIS";
            return i.title.isEmpty() ? null : i;
        } catch (org.json.JSONException e) {
            throw new IOException("The catalogue answer was not understood.");
        }
    }

    /** Trimmed, non-blank values of a field that may be a lone string or an array of strings. */
    private static List<String> each(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++)
                if (!a.optString(i).trim().isEmpty()) out.add(a.optString(i).trim());
        } else if (o instanceof String && !((String) o).trim().isEmpty()) {
            out.add(((String) o).trim());
        }
        return out;
    }

    /** Strip LIBRIS cataloguing noise from a title: drop the " / creator" attribution and keep a
        meaningful subtitle. */
    static String cleanLibrisTitle(String title) {
        String t = title == null ? "" : title.trim();
        int slash = t.indexOf(" / ");
        // slash > 0 keeps a title that starts with " / " unchanged.
        if (slash > 0) t = t.substring(0, slash).trim();
        // Keep a short subtitle unless it is only a generic genre label such as "roman".
        int colon = t.indexOf(" : ");
        if (colon > 0) {
            String part = t.substring(colon + 3).trim();
            String sub = t.substring(0, colon).trim();
            // Compared in lower case with Locale.ROOT; the same 40-character limit applies as in
            // the other parsers. "Title : roman / Author" becomes "Title".
            if (!GENERIC_SUBTITLES.contains(part.toLowerCase(Locale.ROOT)) && part.length() < 40)
                t = sub + ": " + part;
            else t = sub;
        }
        return t;
    }

    private static final java.util.Set<String> GENERIC_SUBTITLES = new java.util.HashSet<>(java.util.Arrays.asList(
            "roman", "romaner", "en roman", "novell", "noveller", "berättelse", "berättelser",
            "deckare", "kriminalroman", "spänningsroman", "thriller", "ungdomsroman",
            "dikter", "dikt", "pjäs", "skådespel", "biografi", "en berättelse", "kriminalnovell",
            "kriminalnoveller"));

    /** LIBRIS creator strings may look like "Last, First, 1890-1976". Drop trailing life dates and
        reorder a single "Last, First" to "First Last". */
    static String personName(String raw) {
        String s = raw == null ? "" : raw.trim();
        // Trailing life dates: ", 1890-1976" / " (1890-1976)" / " 1890-" and friends.
        s = s.replaceAll(",?\\s*\\(?\\s*(f\\.|d\\.|ca\\.?)?\\s*\\d{3,4}\\s*(-|\u2013)?\\s*(\\d{3,4})?\\s*\\)?\\s*$"
                , "").trim();
        // Dates are stripped first so their comma does not block the reordering below.
        int c = s.indexOf(',');
        // Reorders only with exactly one comma; strings with more commas are returned unchanged.
        if (c > 0 && s.indexOf(',', c + 1) < 0) {
            String sur = s.substring(0, c).trim(), given = s.substring(c + 1).trim();
            // "Last," with nothing after the comma gives just "Last".
            return given.isEmpty() ? sur : given + " " + sur;
        }
        return s;
    }

    private static String names(JSONArray authors) {
        StringBuilder sb = new StringBuilder();
        if (authors != null) for (int k = 0; k < authors.length(); k++) {
            JSONObject an = authors.optJSONObject(k);
            String nm = an == null ? "" : an.optString("name").trim();
            if (!nm.isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(nm);
        }
        return sb.toString();
    }

    private static String year(String date) {
        if (date == null) return "";
        // Takes the first year between 1500 and 2099 anywhere in the text: "March 3, 1987" gives
        // "1987".
        java.util.regex.Matcher ym = java.util.regex.Pattern.compile("(1[5-9]\\d\\d|20\\d\\d)").matcher(date);
        return ym.find() ? ym.group(1) : "";
    }

    /** Normalise a language code (ISO 639-2/3 or bare) to a 2-letter form (en, sv, no, ...); ""
     *  for undetermined, multiple or no language, and any other code as given. Open Library
     *  returns "/languages/eng", Google "en", LIBRIS "eng". */
    static String langCode(String c) {
        if (c == null) return "";
        String x = c.trim().toLowerCase(Locale.ROOT);
        // "/languages/eng" reduces to "eng", which maps to "en".
        int slash = x.lastIndexOf('/'); if (slash >= 0) x = x.substring(slash + 1);
        // Region suffixes are dropped: "en-GB" becomes "en".
        int dash = x.indexOf('-'); if (dash > 0) x = x.substring(0, dash);
        switch (x) {
            case "eng": return "en"; case "swe": return "sv"; case "nor": case "nob": case "nno": return "no";
            case "dan": return "da"; case "ger": case "deu": return "de"; case "fre": case "fra": return "fr";
            case "fin": return "fi"; case "spa": return "es"; case "ita": return "it"; case "rus": return "ru";
            // Unmapped codes pass through trimmed and lower-cased, e.g. "por" stays "por".
            case "und": case "mul": case "zxx": return ""; default: return x;
        }
    }

    /** Human name for the language display ("English", "Swedish"). */
    static String langName(String code) {
        // Checked first because Book.langName would turn "" into "Original".
        if (code.isEmpty()) return "";
        String n = Book.langName(code);
        // Codes Book does not name fall back to "Russian" for "ru", otherwise the code in upper
        // case, e.g. "pt" gives "PT".
        return n.equals("Original") ? code.equals("ru") ? "Russian" : code.toUpperCase(Locale.ROOT) : n;
    }

}
