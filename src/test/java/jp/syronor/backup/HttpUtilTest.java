/*
 * Exercises HttpUtil against a local echo server built on the JDK's HttpServer. Its handler
 * answers each request with the method, raw query, X-Game header and body, joined by spaces, so
 * each assertion reads exactly what HttpUtil sent. The synchronous query and queryStream calls are
 * checked first. The two asynchronous calls follow; their results are collected through callbacks
 * and awaited with Flow.await.
 */
package jp.syronor.backup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    @Test
    public void queriesCarryParametersHeadersAndBodies() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back below through
        // getAddress.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", exchange -> {
            // String.join prints a missing query or header as "null", so a POST with neither gives
            // "POST null null text".
            byte[] answer = String.join(" ", exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("X-Game"),
                    new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            // Only the path /gone answers 410; every other path answers 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 410 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        echo.start();
        String url = "http://localhost:" + echo.getAddress().getPort();
        HashMap<String, String> params = new HashMap<>();
        params.put("a b", "1&2");
        HashMap<String, String> header = new HashMap<>();
        header.put("X-Game", "g");
        try {
            // Form encoding turns the space into "+" and "&" into "%26", giving a+b=1%262.
            assertEquals("a+b=1%262", HttpUtil.encodePostParam(params));
            // For GET the parameters travel in the query and the body is empty, which leaves the
            // trailing space after the header value g.
            assertEquals("GET a+b=1%262 g ", HttpUtil.query("GET", url + "/e", header, params, null).body);
            // For POST the same parameters go form-encoded into the body instead of the query.
            assertEquals("POST null null a+b=1%262", HttpUtil.query("POST", url + "/e", null, params, null).body);
            assertEquals("POST null null text", HttpUtil.query("POST", url + "/e", null, null, "text").body);
            // A 410 comes back as a result with result false and the status code kept, not as an
            // exception.
            HttpUtil.HttpResult gone = HttpUtil.query("GET", url + "/gone", null, null, null);
            assertFalse(gone.result);
            assertEquals(410, gone.statusCode);
            assertThrows(IllegalArgumentException.class, () -> HttpUtil.query("PUT", url, null, null, null));
            // queryStream sends a POST with the given bytes as body, keeps the query from the URL
            // and returns the raw answer in byteArrayBody.
            assertArrayEquals("POST x=1 null AB".getBytes(UTF_8),
                    HttpUtil.queryStream(url + "/e?x=1", "AB".getBytes(UTF_8)).byteArrayBody);

            // One slot per asynchronous call; Flow.await idles the main looper until both are
            // filled and fails after ten seconds.
            HttpUtil.HttpResult[] got = new HttpUtil.HttpResult[2];
            HttpUtil.postAsync(null, new HttpUtil.HttpCallback() {
                public void callback(HttpUtil.HttpResult result) { got[0] = result; }
            }, url + "/e", header, "async");
            HttpUtil.queryAsyncStream(url + "/e", "s".getBytes(UTF_8), new HttpUtil.HttpCallback() {
                public void callback(HttpUtil.HttpResult result) { got[1] = result; }
            }, null);
            Flow.await(() -> got[0] != null && got[1] != null);
            assertEquals("POST null g async", got[0].body);
            assertEquals("POST null null s", got[1].body);
        } finally {
            // Stopping with no delay frees the port even after a failed assertion.
            echo.stop(0);
        }
    }
}
