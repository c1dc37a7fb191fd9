package clubbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the club's backend server: serves the geofence config from the given JSON file, and
 * keeps and prints each member region event and log entry after the member token that came with it.
 * Start: java stubs/backend/clubbackend/ClubBackend.java CONFIG_JSON [PORT]
 */
public class ClubBackend {
    public final List<String> memberRegions = new CopyOnWriteArrayList<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ClubBackend(Path configFile, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/geofence/config", exchange -> {
            try {
                answer(exchange, 200, Files.readString(configFile));
            } catch (IOException e) {
                answer(exchange, 500, "geofence config can't be read: " + e);
            }
        });
        server.createContext("/geofence/member-region", exchange -> keep(exchange, memberRegions));
        server.createContext("/geofence/log", exchange -> keep(exchange, logs));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void keep(HttpExchange exchange, List<String> received) throws IOException {
        String entry = exchange.getRequestHeaders().getFirst("Authorization") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(entry);
        System.out.println(exchange.getRequestURI().getPath() + " " + entry);
        answer(exchange, 200, "{}");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        ClubBackend backend = new ClubBackend(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Club backend stand-in answering on 127.0.0.1:" + backend.getPort());
    }
}
