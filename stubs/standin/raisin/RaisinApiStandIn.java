/**
 * Stand-in for the Raisin deposit platform's API, which can't be had here: a small HTTP server on localhost that
 * tests start. GET {@code /subscriptions/<id>/accounts?page=<n>&size=<m>} with the header {@code X-API-Key} answers
 * the subscription's accounts in pages, as {@code {"page":n,"total_pages":t,"accounts":[{"iban","name","currency",
 * "balance","partner_bank"}]}}; a wrong key gets 401, an unknown subscription 404, and the first request of all is
 * answered once as throttled (429 with Retry-After in seconds).
 */
package standin.raisin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RaisinApiStandIn implements AutoCloseable {

    private final HttpServer server;
    private final String apiKey;
    private final int retryAfterSeconds;
    private final Map<String, List<Map<String, Object>>> accounts = new ConcurrentHashMap<>();
    private final AtomicBoolean throttled = new AtomicBoolean();
    private final AtomicInteger requests = new AtomicInteger();

    /** Starts the API on a free port of localhost. */
    public RaisinApiStandIn(String apiKey, int retryAfterSeconds) throws IOException {
        this.apiKey = apiKey;
        this.retryAfterSeconds = retryAfterSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/subscriptions/", this::handle);
        server.start();
    }

    /** The API's base URL. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Sets the accounts of a subscription. */
    public void setAccounts(String subscription, List<Map<String, Object>> list) {
        accounts.put(subscription, List.copyOf(list));
    }

    /** How many requests were answered, the throttled one included. */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
            answer(exchange, 401, Map.of("error", "invalid api key"));
        } else if (throttled.compareAndSet(false, true)) {
            exchange.getResponseHeaders().add("Retry-After", String.valueOf(retryAfterSeconds));
            answer(exchange, 429, Map.of("error", "too many requests"));
        } else if (path.length != 4 || !"accounts".equals(path[3]) || !accounts.containsKey(path[2])) {
            answer(exchange, 404, Map.of("error", "unknown subscription"));
        } else {
            List<Map<String, Object>> all = accounts.get(path[2]);
            int page = Integer.parseInt(query.getOrDefault("page", "0"));
            int size = Math.max(1, Integer.parseInt(query.getOrDefault("size", "100")));
            int from = Math.min(all.size(), page * size);
            answer(exchange, 200, Map.of("page", page, "total_pages", (all.size() + size - 1) / size,
                    "accounts", all.subList(from, Math.min(all.size(), from + size))));
        }
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] json = new ObjectMapper().writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
