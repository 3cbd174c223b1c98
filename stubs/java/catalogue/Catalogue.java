// A stand-in for Open Library, Google Books and LIBRIS, which cannot be reached here: a small
// local HTTP server that answers the app's five catalogue requests in each service's JSON shape,
// computing every answer by searching the data file /catalogue/catalogue.json on the class path.
package catalogue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's catalogue lookups offline over HTTP on a loopback port. start() parses the
 * data file into three arrays; handle() routes each request by its path, whose first segment is
 * the real host that local() moved there; and the five answer methods filter those arrays through
 * the shared helpers. A lookup is an exact match in the data file, not a real search. Unknown
 * paths get a 404, and any JSON or runtime failure gets a 500 with a hand-built error object. The
 * port is picked anew on each start, and stop() frees it along with the worker threads.
 */
public final class Catalogue {

    private final HttpServer server;
    private final ExecutorService pool;
    private final JSONArray editions, authors, works;

    private Catalogue(JSONObject data) throws IOException {
        editions = data.optJSONArray("editions");
        authors = data.optJSONArray("authors");
        works = data.optJSONArray("works");
        if (editions == null || authors == null || works == null)
            throw new IOException("catalogue.json needs editions, authors and works");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Daemon threads: a test that forgets stop() must not keep the JVM alive.
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "catalogue");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Loads the data file from the class path and serves it on a free loopback port. */
    public static Catalogue start() throws IOException {
        try (InputStream in = Catalogue.class.getResourceAsStream("/catalogue/catalogue.json")) {
            if (in == null) throw new IOException("/catalogue/catalogue.json is not on the class path");
            Catalogue c = new Catalogue(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            c.server.start();
            return c;
        } catch (JSONException e) {
            throw new IOException("/catalogue/catalogue.json is not valid JSON: " + e.getMessage(), e);
        }
    }

    /** "https://host/path?query" becomes "http://127.0.0.1:port/host/path?query", query untouched. */
    public String local(String url) {
        int start = url.startsWith("https://") ? 8 : url.startsWith("http://") ? 7 : -1;
        if (start < 0) throw new IllegalArgumentException("not an http(s) URL: " + url);
        String rest = url.substring(start);
        // A URL with no path ("https://host?x") still needs the host as its own path segment.
        int cut = rest.indexOf('/') >= 0 ? rest.indexOf('/') : rest.indexOf('?') >= 0 ? rest.indexOf('?') : rest.length();
        String host = rest.substring(0, cut), tail = rest.substring(cut);
        if (!tail.startsWith("/")) tail = "/" + tail;
        InetSocketAddress a = server.getAddress();
        String ip = a.getAddress().getHostAddress();
        if (ip.contains(":")) ip = "[" + ip + "]";
        return "http://" + ip + ":" + a.getPort() + "/" + host + tail;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- routing -----------------------------------------------------------------------------

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (path.equals("/openlibrary.org/api/books")) body = openLibraryBooks(q).toString();
            else if (path.equals("/www.googleapis.com/books/v1/volumes")) body = googleVolumes(q).toString();
            else if (path.equals("/libris.kb.se/xsearch")) body = librisSearch(q).toString();
            else if (path.equals("/openlibrary.org/search/authors.json")) body = authorSearch(q).toString();
            else if (path.equals("/openlibrary.org/search.json")) body = workSearch(q).toString();
            else { code = 404; body = error("no such path: " + path); }
        } catch (JSONException | RuntimeException e) {
            code = 500;
            body = error(String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    // ---- the five answers --------------------------------------------------------------------

    /** bibkeys=ISBN:a[,ISBN:b]: one entry per known edition, keyed by the bibkey as asked. */
    JSONObject openLibraryBooks(Map<String, String> q) throws JSONException {
        JSONObject out = new JSONObject();
        // Only bibkeys is read, so any jscmd or format parameter is ignored and the answer is
        // always a JSON object keyed by bibkey. The real Books API answers JavaScript unless
        // format=json is asked for.
        for (String key : q.getOrDefault("bibkeys", "").split(",")) {
            String isbn = after("ISBN:", key.trim());
            for (JSONObject e : editionsIn("ol", isbn)) {
                JSONObject d = new JSONObject().put("title", e.optString("title"));
                if (!e.optString("subtitle").isEmpty()) d.put("subtitle", e.optString("subtitle"));
                JSONArray names = new JSONArray();
                for (String n : strings(e.optJSONArray("authors"))) names.put(new JSONObject().put("name", n));
                d.put("authors", names)
                    .put("languages", new JSONArray().put(new JSONObject().put("key", "/languages/" + e.optString("language"))))
                    .put("physical_format", e.optString("format"))
                    .put("publish_date", String.valueOf(e.optInt("year")))
                    .put("isbn_13", new JSONArray().put(e.optString("isbn")));
                out.put(key.trim(), new JSONObject().put("bib_key", key.trim()).put("details", d));
            }
        }
        return out;
    }

    /** q=isbn:<isbn>: Google omits "items" altogether when nothing matches. */
    JSONObject googleVolumes(Map<String, String> q) throws JSONException {
        List<JSONObject> found = editionsIn("gb", after("isbn:", q.getOrDefault("q", "")));
        JSONObject out = new JSONObject().put("kind", "books#volumes").put("totalItems", found.size());
        JSONArray items = new JSONArray();
        // Only q and maxResults are read, so startIndex is ignored and every page starts at the
        // first match. Google's limit on maxResults is not applied either: any non-negative number
        // is taken, and a negative or unreadable one falls back to 10.
        for (JSONObject e : found.subList(0, Math.min(found.size(), intParam(q, "maxResults", 10)))) {
            JSONObject v = new JSONObject().put("title", e.optString("title"));
            if (!e.optString("subtitle").isEmpty()) v.put("subtitle", e.optString("subtitle"));
            v.put("authors", new JSONArray(strings(e.optJSONArray("authors"))))
                .put("publishedDate", String.valueOf(e.optInt("year")))
                .put("industryIdentifiers", new JSONArray().put(
                    new JSONObject().put("type", "ISBN_13").put("identifier", e.optString("isbn"))))
                .put("language", twoLetter(e.optString("language")));
            items.put(new JSONObject().put("kind", "books#volume").put("volumeInfo", v));
        }
        if (items.length() > 0) out.put("items", items);
        return out;
    }

    /** query=isbn:<isbn>: LIBRIS style, "Title : subtitle / Names" and "Last, First, years". */
    JSONObject librisSearch(Map<String, String> q) throws JSONException {
        // Only query and n are read, and the answer is always JSON. The real xsearch picks its
        // output format from a format parameter that is ignored here.
        List<JSONObject> found = editionsIn("libris", after("isbn:", q.getOrDefault("query", "")));
        JSONArray list = new JSONArray();
        for (JSONObject e : found.subList(0, Math.min(found.size(), intParam(q, "n", 10)))) {
            List<String> names = strings(e.optJSONArray("authors"));
            String title = e.optString("title");
            if (!e.optString("subtitle").isEmpty()) title += " : " + e.optString("subtitle");
            if (!names.isEmpty()) title += " / " + String.join(" ; ", names);
            JSONArray creators = new JSONArray();
            for (String n : names) creators.put(inverted(n));
            JSONObject r = new JSONObject().put("title", title);
            // A single creator is a plain string in LIBRIS, several are an array.
            if (creators.length() == 1) r.put("creator", creators.get(0));
            else if (creators.length() > 1) r.put("creator", creators);
            list.put(r.put("language", e.optString("language")).put("date", String.valueOf(e.optInt("year")))
                .put("type", "book").put("isbn", e.optString("isbn")));
        }
        return new JSONObject().put("xsearch", new JSONObject().put("from", 1).put("to", list.length())
            .put("records", found.size()).put("list", list));
    }

    /** q=<name>: authors whose folded name contains every folded word of the query. */
    JSONObject authorSearch(Map<String, String> q) throws JSONException {
        List<String> words = new ArrayList<>();
        for (String w : fold(q.getOrDefault("q", "")).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
        JSONArray docs = new JSONArray();
        int found = 0, limit = intParam(q, "limit", 100);
        for (JSONObject a : each(authors)) {
            String name = fold(a.optString("name"));
            boolean all = !words.isEmpty();
            for (String w : words) all &= name.contains(w);
            if (!all) continue;
            if (found++ < limit) docs.put(new JSONObject().put("key", a.optString("key"))
                .put("name", a.optString("name")).put("work_count", a.optInt("work_count")));
        }
        return new JSONObject().put("numFound", found).put("start", 0).put("docs", docs);
    }

    /** q=author_key:<key>: that author's works, only the asked fields, most editions first. */
    JSONObject workSearch(Map<String, String> q) throws JSONException {
        // Only an author_key query finds anything; any other q gives numFound 0, unlike the real
        // search.json, which takes free text.
        String key = after("author_key:", q.getOrDefault("q", "").trim());
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject w : each(works)) if (w.optString("author").equals(key)) found.add(w);
        // List.sort is stable, so equal counts keep the data file's order.
        if (q.getOrDefault("sort", "").equals("editions"))
            found.sort((a, b) -> Integer.compare(b.optInt("editions"), a.optInt("editions")));
        String fields = "," + q.getOrDefault("fields", "title,first_publish_year,edition_count") + ",";
        boolean any = fields.equals(",*,");
        JSONArray docs = new JSONArray();
        for (JSONObject w : found.subList(0, Math.min(found.size(), intParam(q, "limit", 100)))) {
            JSONObject d = new JSONObject();
            if (any || fields.contains(",title,")) d.put("title", w.optString("title"));
            // Open Library leaves first_publish_year out when it does not know it.
            if ((any || fields.contains(",first_publish_year,")) && w.has("year")) d.put("first_publish_year", w.optInt("year"));
            if (any || fields.contains(",edition_count,")) d.put("edition_count", w.optInt("editions"));
            docs.put(d);
        }
        return new JSONObject().put("numFound", found.size()).put("start", 0).put("docs", docs);
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Editions with this ISBN (hyphens and spaces ignored) that the given catalogue lists. */
    List<JSONObject> editionsIn(String catalogue, String isbn) {
        List<JSONObject> out = new ArrayList<>();
        String want = isbn == null ? "" : isbn.replaceAll("[-\\s]", "");
        if (want.isEmpty()) return out;
        for (JSONObject e : each(editions))
            if (e.optString("isbn").equals(want) && strings(e.optJSONArray("in")).contains(catalogue)) out.add(e);
        return out;
    }

    /** "Astrid Lindgren" -> "Lindgren, Astrid, 1907-2002", life dates from the authors list. */
    String inverted(String name) {
        int sp = name.lastIndexOf(' ');
        String out = sp > 0 ? name.substring(sp + 1) + ", " + name.substring(0, sp) : name;
        for (JSONObject a : each(authors))
            if (a.optString("name").equals(name) && !a.optString("lived").isEmpty()) return out + ", " + a.optString("lived");
        return out;
    }

    static String twoLetter(String code) {
        switch (code) {
            case "eng": return "en"; case "swe": return "sv"; case "nor": return "no"; case "dan": return "da";
            case "ger": return "de"; case "fre": return "fr"; case "fin": return "fi"; default: return code;
        }
    }

    /** The rest of value after a case-insensitive prefix, or "" when it does not start so. */
    static String after(String prefix, String value) {
        return value.regionMatches(true, 0, prefix, 0, prefix.length()) ? value.substring(prefix.length()) : "";
    }

    /** Lower case without accents, so "Lagerlof" finds "Lagerlöf". */
    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    /** Form-decoded query parameters (UTF-8, '+' is a space); the first of a repeated name wins. */
    static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static int intParam(Map<String, String> q, String name, int dflt) {
        try {
            int n = Integer.parseInt(q.getOrDefault(name, "").trim());
            return n >= 0 ? n : dflt;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static List<JSONObject> each(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    static String error(String message) {
        // Built by hand: an org.json failure may be the very thing being reported.
        return "{\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }
}
