package offerwall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the offerwall's ad server, which is not to be had here; plain Java on the JDK's
 * HttpServer, listening on this machine only. GET /settings answers the settings read from a JSON
 * file (settings.json beside this file by default) with "urls" pointing back at this server, and
 * NG to a request without said. POST /installing, /install and /result remember each offer's
 * steps; result is OK only for an offer whose install was posted. Each request is printed.
 *
 * Run from the project's root: java stubs/server/offerwall/OfferwallServer.java [port] [settings file]
 */
public class OfferwallServer {
    public static final int DEFAULT_PORT = 18290;
    public static final Path DEFAULT_SETTINGS = Paths.get("stubs/server/offerwall/settings.json");

    /** Each request received, as "METHOD path parameters". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> steps = new ConcurrentHashMap<>();
    private final Path settingsFile;
    private final HttpServer server;

    public OfferwallServer(int port, Path settingsFile) throws IOException {
        this.settingsFile = settingsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = "POST".equals(method)
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        String line = method + " " + path + " " + query;
        System.out.println(line);
        requests.add(line);
        Map<String, String> params = parse(query);

        String answer;
        if ("GET".equals(method) && path.equals("/settings")) {
            answer = settings(params, "http://" + exchange.getRequestHeaders().getFirst("Host"));
        } else if ("POST".equals(method) && path.matches("/(installing|install|result)")) {
            answer = step(path.substring(1), params);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String settings(Map<String, String> params, String self) throws IOException {
        String said = params.get("said");
        if (said == null || said.isEmpty()) {
            return ng("said is missing");
        }
        String file = new String(Files.readAllBytes(settingsFile), StandardCharsets.UTF_8).trim();
        String urls = "\"urls\":{\"installing\":\"" + self + "/installing\",\"install\":\"" + self
                + "/install\",\"result\":\"" + self + "/result\"}";
        return "{\"result\":\"OK\"," + urls + "," + file.substring(1);
    }

    private String step(String step, Map<String, String> params) {
        String offer = params.get("app_id") + "/" + params.get("campaign_id") + "/" + params.get("package_name");
        Set<String> done = steps.computeIfAbsent(offer, key -> ConcurrentHashMap.newKeySet());
        if (step.equals("result") && !done.contains("install")) {
            return ng("no install was posted for " + offer);
        }
        done.add(step);
        return "{\"result\":\"OK\"}";
    }

    private static String ng(String message) {
        return "{\"result\":\"NG\",\"message\":\"" + message + "\"}";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path settings = args.length > 1 ? Paths.get(args[1]) : DEFAULT_SETTINGS;
        new OfferwallServer(port, settings).start();
        System.out.println("Offerwall stand-in server on 127.0.0.1:" + port + ", settings from " + settings);
    }
}
