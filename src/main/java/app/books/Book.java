/*
 * Wraps one book record held as a JSON object and reads its short-keyed fields, giving empty
 * strings, false or zero when a key is absent. Values such as the display title, the edition state
 * for a language and the status line are worked out from the record on every call. The search text
 * from hay() is built once and kept until set() writes a field. addIsbn and addPhoto both write
 * through set(), so the cached text follows their changes.
 */
package app.books;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Book {
    /**
     * The record itself; writing to it directly instead of through set() leaves a stale hay value.
     */
    final JSONObject j;
    /**
     * Search text built on demand; it is null until first requested and again after any set().
     */
    private String hay;

    Book(JSONObject j) { this.j = j; }

    String id() { return j.optString("id"); }
    String a() { return j.optString("a"); }
    String se() { return j.optString("se"); }
    String no() { return j.optString("no"); }
    String y() { return j.optString("y"); }
    String t() { return j.optString("t"); }
    String s() { return j.optString("s"); }
    String o() { return j.optString("o"); }
    String sv() { return j.optString("sv"); }
    String n() { return j.optString("n"); }
    /**
     * Falls back to "en" when the record has no original-language key.
     */
    String ol() { return j.optString("ol", "en"); }
    boolean pk() { return j.optBoolean("pk"); }
    boolean ou() { return j.optBoolean("ou"); }
    boolean su() { return j.optBoolean("su"); }
    boolean deleted() { return j.optBoolean("d"); }
    long u() { return j.optLong("u"); }
    boolean dirty() { return j.optBoolean("_d"); }

    String title() {
        String swedish = s();
        // The Swedish title wins, so with s empty and t "Dune" the result is "Dune".
        return swedish.isEmpty() ? t() : swedish;
    }

    boolean hasSwedish() {
        String r = sv();
        return "have".equals(r) || "part".equals(r);
    }

    List<String> tags() {
        List<String> out = new ArrayList<>();
        JSONArray a = j.optJSONArray("tg");
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
    List<String> photoIds() {
        List<String> out = new ArrayList<>();
        JSONArray a = j.optJSONArray("ph");
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
    List<String> isbns() { return Isbn.list(j.optJSONArray("isbn")); }
    boolean hasIsbn(String isbn13) { return isbns().contains(isbn13); }
    boolean addIsbn(String isbn13) {
        List<String> all = isbns();
        // Returns false and leaves the record untouched for a null or empty ISBN, or one already
        // listed.
        if (isbn13 == null || isbn13.isEmpty() || all.contains(isbn13)) return false;
        all.add(isbn13);
        set("isbn", new JSONArray(all));
        return true;
    }

    /** Which edition state to surface for the given language. */
    String editionState(String lang) {
        boolean wantsSwedish = lang.equals("sv");
        boolean hasOriginal = !t().isEmpty();
        // With no original title, the original language stands in for the Swedish edition: with t
        // empty, ol "en" and lang "en", the Swedish state is reported.
        if (wantsSwedish || !hasOriginal && lang.equals(ol())) {
            if (hasSwedish()) return pk() ? "pocket" : "have";
            return "miss".equals(sv()) ? "missing" : "unknown";
        }
        // Reached only for a language other than "sv"; any language that differs from ol falls
        // through to "other".
        if (hasOriginal && lang.equals(ol())) {
            if ("have".equals(o())) return "have";
            if ("miss".equals(o())) return "missing";
            return "unknown";
        }
        return "other";
    }

    String hay() {
        if (hay == null) {
            StringBuilder b = new StringBuilder();
            b.append(a()).append(' ').append(se()).append(' ')
                    .append(t()).append(' ').append(s()).append(' ')
                    .append(y()).append(' ').append(n()).append(' ').append(no());
            for (String tag : tags()) b.append(' ').append(tag);
            for (String i : isbns()) b.append(' ').append(i);
            // Tags and ISBNs are appended after the fixed fields, so all of them can be searched
            // in one normalised string.
            hay = Norm.norm(b.toString());
        }
        return hay;
    }

    void set(String key, Object val) {
        try { j.put(key, val); } catch (JSONException e) { throw new IllegalStateException(e); }
        // Clears the cached search text so the next hay() rebuilds it from the updated record.
        hay = null;
    }

    void addPhoto(String pid) {
        JSONArray a = j.optJSONArray("ph");
        // Starts a new array when the record has no photo list yet.
        if (a == null) a = new JSONArray();
        a.put(pid);
        set("ph", a);
    }

    /** The Swedish status and, when there is an original title, the original-edition status. */
    String statusLine(String... editions) {
        String sv = sv().equals("have") ? "have"
                : sv().equals("part") ? "inside a collection"
                : sv().equals("miss") ? "MISSING" : "-";
        // The upgrade note is added only when a Swedish edition is held and is a pocket edition.
        if (hasSwedish() && pk()) sv += " (pocket - upgrade)";
        StringBuilder b = new StringBuilder("Swedish: ").append(sv);
        if (!t().isEmpty()) {
            String orig = o().equals("have") ? "have" : o().equals("miss") ? "missing" : "-";
            // Only the first edition label is read, and only when t is non-empty, so callers must
            // pass at least one label for such books.
            b.append("  |  ").append(editions[0]).append(": ").append(orig);
        }
        return b.toString();
    }

    static String langName(String code) {
        switch (code) {
            case "en": return "English";
            case "no": return "Norwegian";
            case "da": return "Danish";
            case "sv": return "Swedish";
            case "de": return "German";
            case "fr": return "French";
            case "fi": return "Finnish";
            case "es": return "Spanish";
            case "it": return "Italian";
            // Any code not listed, including "ru", is shown as "Original".
            default: return "Original";
        }
    }
}
