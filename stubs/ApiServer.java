/*
 * Stand-in for the library's API server, which can't be had here. It serves only what the app
 * calls, POST /api/audio/{id}/play: it counts the plays of each id, answers {"id":…,"plays":…}
 * and prints a line for each play.
 *
 * Run: java stubs/ApiServer.java [port]   (port 8080 by default, on localhost)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Pattern playPath = Pattern.compile("/api/audio/(-?\\d+)/play");
        Map<Integer, Integer> plays = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/", exchange -> {
            Matcher match = playPath.matcher(exchange.getRequestURI().getPath());
            int status = 404;
            String body = "{\"error\":\"not found\"}";
            if ("POST".equals(exchange.getRequestMethod()) && match.matches()) {
                int id = Integer.parseInt(match.group(1));
                int count = plays.merge(id, 1, Integer::sum);
                status = 200;
                body = "{\"id\":" + id + ",\"plays\":" + count + "}";
                System.out.println("play of audio " + id + ", " + count + " in all");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        System.out.println("API stand-in on http://localhost:" + port + "/api/");
    }
}
