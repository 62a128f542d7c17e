/*
 * Stand-in for the care team's sync server (BuildConfig.HEALTH_SYNC_URL), on the JDK's
 * com.sun.net.httpserver, listening on 127.0.0.1 only. POST /health-sync/readings takes
 * "Authorization: Bearer <token>" for a token it was given (401 otherwise) and a body
 * {"readings":[...]} (400 otherwise); it stores the readings and answers {"data":{"saved":N}}, N being
 * the readings it had not stored before. Starting one points this JVM's https URLs on the app's sync
 * host at it, and refuses the others, so nothing leaves the machine.
 */
package space.melrarel.twa.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import space.melrarel.twa.BuildConfig;

public final class SyncServer implements AutoCloseable {
    private static final String PORT = "melrarel.sync.port";

    private final HttpServer server;
    private final Set<String> tokens;
    private final Set<String> stored = new HashSet<>();
    /** Every reading stored, in the order it came. */
    public final List<JSONObject> readings = new ArrayList<>();
    /** How many readings each accepted request carried. */
    public final List<Integer> batches = new ArrayList<>();

    public SyncServer(String... tokens) throws IOException {
        this.tokens = Set.of(tokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/health-sync/readings", this::handle);
        server.start();
        if (System.getProperty(PORT) == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Local() : null);
        }
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        String answer = "";
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (authorization == null || !authorization.startsWith("Bearer ")
                || !tokens.contains(authorization.substring("Bearer ".length()))) {
            status = 401;
        } else {
            try {
                JSONArray batch = new JSONObject(new String(
                        exchange.getRequestBody().readAllBytes(), UTF_8)).getJSONArray("readings");
                int saved = 0;
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject reading = batch.getJSONObject(i);
                    if (stored.add(reading.toString())) {
                        readings.add(reading);
                        saved++;
                    }
                }
                batches.add(batch.length());
                answer = new JSONObject().put("data", new JSONObject().put("saved", saved)).toString();
            } catch (JSONException e) {
                status = 400;
            }
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Opens an https URL on the sync host on the server that runs now, over plain HTTP on 127.0.0.1. */
    private static final class Local extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!url.getHost().equals(new URL(BuildConfig.HEALTH_SYNC_URL).getHost())) {
                throw new IOException("Not the sync host: " + url);
            }
            return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile())
                    .openConnection();
        }
    }
}
