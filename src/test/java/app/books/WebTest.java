/*
 * Checks Web.httpGet against a local HTTP server whose path picks the status code: a 200 returns
 * the UTF-8 body as a string, and 429, other codes and a refused connection each fail with their
 * own IOException message.
 */
package app.books;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Plain JUnit: Web needs no Android. */
public class WebTest {

    @Test public void httpGetReadsTheBodyAndNamesEachFailure() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The path names the status to send, e.g. "/404" answers 404, always with the same
            // body.
            int code = Integer.parseInt(ex.getRequestURI().getPath().substring(1));
            byte[] body = "{\"t\":\"Röda rummet\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            assertEquals("{\"t\":\"Röda rummet\"}", Web.httpGet(base + "200"));
            assertFails("The catalogue says: too many requests. Try again in a while.", base + "429");
            assertFails("The catalogue answered 404.", base + "404");
            assertFails("The catalogue answered 503.", base + "503");
        } finally {
            server.stop(0);
        }
        // Binds a free port and closes it at once, so nothing listens there and the request is
        // refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        assertFails("No connection (no network?).", "http://127.0.0.1:" + closed + "/");
    }

    private static void assertFails(String message, String url) {
        try {
            Web.httpGet(url);
            // fail throws an AssertionError, not an IOException, so a call that succeeds escapes
            // the catch and fails the test.
            fail(url);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
