// Stand-in for the app's backend, which holds each device's subscription status and server links: a small HTTP
// server on this machine's loopback. GET <baseUrl>/device/<deviceId> answers {"status": "...", "links": [...]}.
// A device's status is "unpaid" unless setStatus set it; its links are those addLink gave it.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BackendServer {
    private final Map<String, String> statuses = new ConcurrentHashMap<>();
    private final Map<String, List<String>> links = new ConcurrentHashMap<>();
    private final HttpServer server;

    // Port 0 picks a free port.
    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/device/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/device/".length());
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("status", statuses.getOrDefault(id, "unpaid"));
            body.put("links", new ArrayList<>(links.getOrDefault(id, List.of())));
            byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void setStatus(String deviceId, String status) {
        statuses.put(deviceId, status);
    }

    public void addLink(String deviceId, String link) {
        links.computeIfAbsent(deviceId, k -> new CopyOnWriteArrayList<>()).add(link);
    }

    public void stop() {
        server.stop(0);
    }
}
