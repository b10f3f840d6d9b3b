// Stand-in WebPageTest server, not WebPageTest itself: no registry serves one. It answers the three
// URLs that maestro's WebPageTest test type uses, on 127.0.0.1 at the port it is given, and measures
// for real: runtest loads the page once for the first view and once more for the repeat view, timing
// each load. Start it with: java stubs/WebPageTestServer.java <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers the WebPageTest start, status and result pages from an in-memory table of tests, timing
 * each test's two page fetches on a background thread.
 */
public class WebPageTestServer {
    /** Per test id: null while running, the two load times in seconds once complete, or an error. */
    static final Map<String, Object> tests = new ConcurrentHashMap<>();
    static final AtomicInteger nextId = new AtomicInteger(1);
    static String base;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/runtest.php", WebPageTestServer::runTest);
        server.createContext("/testStatus.php", WebPageTestServer::testStatus);
        server.createContext("/result/", WebPageTestServer::result);
        server.start();
        System.out.println("WebPageTest stand-in listening on " + base);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            parameters.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    static void runTest(HttpExchange exchange) throws IOException {
        String url = query(exchange).get("url");
        String id = String.valueOf(nextId.getAndIncrement());
        tests.put(id, "running");
        new Thread(() -> {
            try {
                // Each view is a single timed fetch of the page's bytes, with no browser,
                // subresources or cache, unlike WebPageTest, which loads the page in a real
                // browser and runs the repeat view with a warm cache.
                tests.put(id, new double[] { load(url), load(url) });
            } catch (Exception e) {
                tests.put(id, "failed: " + e);
            }
        }).start();
        // This stub does not serve the xmlUrl it hands back, whereas WebPageTest serves the XML
        // result there.
        answer(exchange, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><statusCode>200</statusCode><statusText>Ok</statusText>"
                + "<data><testId>" + id + "</testId><xmlUrl>" + base + "/xmlResult/" + id + "/</xmlUrl>"
                + "<userUrl>" + base + "/result/" + id + "/</userUrl></data></response>\n");
    }

    /** Seconds taken to fetch the whole page. */
    static double load(String url) throws IOException {
        long start = System.nanoTime();
        try (InputStream in = URI.create(url).toURL().openStream()) {
            in.readAllBytes();
        }
        return (System.nanoTime() - start) / 1e9;
    }

    static void testStatus(HttpExchange exchange) throws IOException {
        Object test = tests.get(String.valueOf(query(exchange).get("test")));
        String status = test == null ? "400</statusCode><statusText>Test not found"
                : test.equals("running") ? "101</statusCode><statusText>Test Started"
                : test instanceof double[] ? "200</statusCode><statusText>Test Complete"
                : "400</statusCode><statusText>" + test;
        answer(exchange, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><statusCode>" + status + "</statusText></response>\n");
    }

    static void result(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().replaceAll("[^0-9]", "");
        if (!(tests.get(id) instanceof double[])) {
            answer(exchange, "text/html", "<html><body>No result for test " + id + "</body></html>\n");
            return;
        }
        double[] times = (double[]) tests.get(id);
        answer(exchange, "text/html", String.format(Locale.ROOT, "<html><body><table>\n<tr><th>Document Complete</th><th>Load Time</th></tr>\n"
                + "<tr><th>First View</th>\n<td id=\"fvLoadTime\" valign=\"middle\">%.3fs</td>\n</tr>\n"
                + "<tr><th>Repeat View</th>\n<td id=\"rvLoadTime\" valign=\"middle\">%.3fs</td>\n</tr>\n</table></body></html>\n", times[0], times[1]));
    }

    static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
