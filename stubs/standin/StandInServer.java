/*
 * Stand-in for the app's server, https://service.example/api/v3/, which is not part of this project:
 * a small HTTP server in plain Java on a local port, with its accounts in memory. Its app (user, hash
 * and config) is stubs/config.json. POST /api/v3/ with the form m=<call>&... answers the app's
 * calls, err unless the call's user and hash are the app's; GET /api/v3/images/<user>/<icon>
 * answers stubs/icon.png.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class StandInServer {
    private static final Path DIR = Paths.get("stubs");
    private static final String[] ACCOUNT_FIELDS = {"password", "name", "birthday", "city", "school"};

    private final JSONObject app;
    private final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts serving on the given port of this machine's loopback; 0 takes a free one. */
    public StandInServer(int port) throws IOException {
        app = (JSONObject) JSONValue.parse(new String(Files.readAllBytes(DIR.resolve("config.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v3/", this::handle);
        server.start();
    }

    /** The address that replaces the server's, for the app's mobappcreator.server property. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String icon = "/api/v3/images/" + app.get("user") + "/" + ((JSONObject) app.get("config")).get("icon");
        byte[] body = null;
        if (path.equals("/api/v3/"))
            body = call(form(new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .readLine())).toJSONString().getBytes(StandardCharsets.UTF_8);
        else if (path.equals(icon))
            body = Files.readAllBytes(DIR.resolve("icon.png"));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }

    private JSONObject call(Map<String, String> params) {
        if (!app.get("user").equals(params.get("user")) || !app.get("hash").equals(params.get("hash")))
            return answer("err", "This app is not known: its user and hash don't match");
        String email = params.get("email");
        switch (String.valueOf(params.get("m"))) {
            case "loginModule_signup":
                Map<String, String> account = new HashMap<>();
                for (String field : ACCOUNT_FIELDS)
                    account.put(field, params.get(field));
                if (email == null || accounts.putIfAbsent(email, account) != null)
                    return answer("err", "This email is already registered");
                return answer("ok", null);
            case "loginModule_registerPhone":
                Map<String, String> known = email == null ? null : accounts.get(email);
                if (known == null || !known.get("password").equals(params.get("password")))
                    return answer("err", "No account has this email and password");
                known.put("phone", params.get("phone"));
                return answer("ok", null);
            case "appConfig":
                JSONObject config = new JSONObject();
                config.put("config", app.get("config"));
                config.put("loginVCSection", app.get("loginVCSection"));
                return config;
            default:
                return answer("err", "Unknown call: " + params.get("m"));
        }
    }

    private static JSONObject answer(String status, String description) {
        JSONObject answer = new JSONObject();
        answer.put("status", status);
        if (description != null)
            answer.put("description", description);
        return answer;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body == null ? new String[0] : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
