package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's API server, which can't be had here: a small working server on this
 * machine, set by settings.properties beside it. It answers the version checks of both modes, hands
 * out domain lists to check (getDomain), answers pings on those domains, and takes the domain
 * report (submitDomainResult) for a takeId it handed out. Other paths answer 404.
 */
public class ApiServer {

    private final Properties settings = new Properties();
    private final List<String> domains = new ArrayList<>();
    private final Map<Integer, Set<String>> takes = new ConcurrentHashMap<>();
    private final AtomicInteger nextTakeId = new AtomicInteger(1);
    private final List<HttpServer> servers = new ArrayList<>();
    /** The reports accepted so far, by takeId. */
    public final Map<Integer, String> reports = new ConcurrentHashMap<>();

    public ApiServer(Path settingsFile) throws IOException {
        try (InputStream in = Files.newInputStream(settingsFile)) {
            settings.load(in);
        }
        for (String domain : settings.getProperty("domains").split(",")) domains.add(domain.trim());
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(Path.of(args.length > 0 ? args[0] : "stubs/api-server/settings.properties")).start();
    }

    public ApiServer start() throws IOException {
        HttpServer api = listen(Integer.parseInt(settings.getProperty("port")));
        api.createContext("/", exchange -> answer(exchange, 404, "{\"status\":false,\"message\":\"not found\"}"));
        api.createContext("/apis/version_check", this::versionCheck);
        api.createContext("/app_check_version", this::appCheckVersion);
        api.createContext("/apis/getDomain", this::getDomain);
        api.createContext("/apis/submitDomainResult", this::submitDomainResult);
        for (String domain : domains) {
            HttpServer site = listen(URI.create(domain).getPort());
            site.createContext("/", exchange -> answer(exchange, 404, "not found"));
            site.createContext("/9ixlnnug512d/ping", exchange -> answer(exchange, 200, "pong " + domain));
        }
        servers.forEach(HttpServer::start);
        System.out.println("API stand-in listening on port " + settings.getProperty("port") + ", domains " + domains);
        return this;
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    private HttpServer listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        servers.add(server);
        return server;
    }

    private void versionCheck(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        JsonObject json = new JsonObject();
        if (!query.containsKey("vers") || !query.containsKey("pf")) {
            json.addProperty("status", "failed");
            json.addProperty("msg", "vers and pf are required");
        } else {
            json.addProperty("status", "success");
            json.addProperty("msg", settings.getProperty("update_message"));
            json.addProperty("update_flag", isOlder(query.get("vers")) ? 1 : 0);
            json.addProperty("mobile_download_link", settings.getProperty("download_link"));
            json.addProperty("lang", settings.getProperty("lang"));
            json.add("domain_list", new Gson().toJsonTree(domains));
        }
        answer(exchange, 200, json.toString());
    }

    private void appCheckVersion(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        JsonObject json = new JsonObject();
        if (!query.containsKey("app_version") || !query.containsKey("app_platform")) {
            json.addProperty("status", 0);
        } else {
            json.addProperty("status", 1);
            json.addProperty("app_update_flag", isOlder(query.get("app_version")) ? 1 : 0);
            json.addProperty("app_update_msg", settings.getProperty("update_message"));
            json.addProperty("app_download_link", settings.getProperty("download_link"));
            json.addProperty("app_ssl_domain", domains.get(0));
        }
        answer(exchange, 200, json.toString());
    }

    private void getDomain(HttpExchange exchange) throws IOException {
        int takeId = nextTakeId.getAndIncrement();
        Set<String> ids = new TreeSet<>();
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < domains.size(); i++) {
            Map<String, Object> domain = new LinkedHashMap<>();
            domain.put("id", i + 1);
            domain.put("url", domains.get(i));
            list.add(domain);
            ids.add(String.valueOf(i + 1));
        }
        takes.put(takeId, ids);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("takeId", takeId);
        data.put("domainList", list);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("status", true);
        json.put("message", "");
        json.put("data", data);
        answer(exchange, 200, new Gson().toJson(json));
    }

    private void submitDomainResult(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean accepted = false;
        try {
            JsonObject report = JsonParser.parseString(body).getAsJsonObject();
            int takeId = report.get("takeId").getAsInt();
            Set<String> ids = new TreeSet<>();
            for (JsonElement domain : report.getAsJsonArray("domainList")) {
                ids.add(domain.getAsJsonObject().get("domainId").getAsString());
            }
            accepted = "POST".equals(exchange.getRequestMethod()) && ids.equals(takes.get(takeId))
                    && takes.remove(takeId) != null;
            if (accepted) reports.put(takeId, body);
            System.out.println("Domain report for takeId " + takeId + (accepted ? " accepted: " : " refused: ") + body);
        } catch (RuntimeException e) {
            System.out.println("Domain report refused, not readable: " + body);
        }
        answer(exchange, 200, "{\"status\":" + accepted + ",\"message\":\"" + (accepted ? "accepted" : "refused") + "\"}");
    }

    /** Whether the asked version is older than the latest, by its dotted numbers. */
    private boolean isOlder(String version) {
        String[] asked = version.split("\\.");
        String[] latest = settings.getProperty("latest_version").split("\\.");
        for (int i = 0; i < Math.max(asked.length, latest.length); i++) {
            int a = i < asked.length ? number(asked[i]) : 0;
            int l = i < latest.length ? number(latest[i]) : 0;
            if (a != l) return a < l;
        }
        return false;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && !kv[1].isEmpty()) {
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
