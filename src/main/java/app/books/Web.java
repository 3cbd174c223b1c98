/*
 * Fetches a URL with HTTP GET and returns the body decoded as UTF-8, with fixed timeouts and a
 * size cap. HTTP errors, timeouts and connection failures all come out as IOException with a
 * readable message. The net field holds the fetch function to call, by default httpGet, and q
 * encodes values for query strings.
 */
package app.books;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/** HTTP GET access over HttpURLConnection. */
final class Web {

    /** Replaceable network access. */
    interface Net { String get(String url) throws IOException; }

    /**
     * Volatile so a replacement Net set on one thread is seen by requests on others.
     */
    static volatile Net net = Web::httpGet;

    private Web() {}

    /**
     * Form-encodes a value, so a space becomes "+"; every Java platform supports UTF-8, so the
     * catch does not occur in practice.
     */
    static String q(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String httpGet(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("GET");
            con.setConnectTimeout(8000);
            con.setReadTimeout(15000);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("User-Agent", "Books/1 (personal book list)");
            con.setRequestProperty("Accept", "application/json");
            int code = con.getResponseCode();
            // Rate limiting gets its own message; any other status of 400 or above gets the
            // generic one with the code.
            if (code == 429) {
                throw new IOException("The catalogue says: too many requests. Try again in a while.");
            }
            if (code >= 400) {
                throw new IOException("The catalogue answered " + code + ".");
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // The check runs after each write, so the buffer can pass 2,000,000 bytes by
                    // up to one read before the error is thrown.
                    if (out.size() > 2_000_000) { // cap on the answer size
                        throw new IOException("The catalogue answer was too big.");
                    }
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (UnknownHostException | ConnectException e) {
            throw new IOException("No connection (no network?).");
        } catch (SocketTimeoutException timeout) {
            throw new IOException("The catalogue did not answer in time.");
        } finally {
            // Runs on success and on every error, so the connection is released in each case.
            con.disconnect();
        }
    }
}
