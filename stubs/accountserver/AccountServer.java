/*
 * Serves the /api/v1/ account endpoints from an in-memory HTTP server on 127.0.0.1. handle strips
 * the prefix, parses the JSON body and resolves an "ApiKey email:key" header through authorized,
 * then switches on the path; any other path gives 404. Registration stores the request body itself
 * as the account with a random key added, so a later login is checked against the password sent at
 * registration. Subscription bodies and team-instruction emails are kept in public lists for tests
 * to read.
 */
package accountserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the account server, a sign-in service that is not rebuilt here: an HTTP server on
 * 127.0.0.1 that keeps accounts in memory. It checks user names, registers (for a trial too),
 * logs in, takes subscription updates and settings, and records team creation requests. Every
 * account it answers for is unpaid. The app reaches it through the "api_base_url" setting.
 */
public final class AccountServer {

    public final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    public final List<JsonObject> subscriptionUpdates = new CopyOnWriteArrayList<>();
    public final List<String> teamInstructionRequests = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    /**
     * Port 0 takes any free one.
     */
    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        String query = exchange.getRequestURI().getRawQuery();
        JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                JsonObject.class);
        JsonObject answer = new JsonObject();
        int code = 200;
        JsonObject account = authorized(exchange.getRequestHeaders().getFirst("Authorization"));
        switch (path) {
            case "account/check-username":
                answer.addProperty("available", !accounts.containsKey(param(query, "email")));
                break;
            case "account/register":
            case "account/register-trial":
                String email = body.get("email").getAsString();
                if (!email.contains("@") || accounts.putIfAbsent(email, body) != null) {
                    code = 400;
                    answer.addProperty("message", "An account with this email can not be created.");
                } else {
                    code = 201;
                    body.addProperty("key", UUID.randomUUID().toString());
                }
                break;
            case "account/login":
                JsonObject found = accounts.get(body.get("username").getAsString());
                if (found == null || !found.get("password").equals(body.get("password"))) {
                    code = 401;
                    answer.addProperty("message", "Wrong user name or password.");
                } else {
                    answer.addProperty("username", found.get("email").getAsString());
                    answer.addProperty("key", found.get("key").getAsString());
                    answer.addProperty("pro_mode", false);
                    answer.addProperty("is_trial", false);
                    answer.addProperty("email_verified", false);
                }
                break;
            case "account/subscription":
            case "account/settings":
                if (account == null) {
                    code = 401;
                } else if (path.endsWith("subscription")) {
                    body.addProperty("account", account.get("email").getAsString());
                    subscriptionUpdates.add(body);
                    answer.addProperty("pro_mode", false);
                }
                break;
            case "teams/instructions":
                String manager = param(query, "email");
                code = account == null ? 401 : manager == null || !manager.contains("@") ? 400 : 200;
                if (code == 200) {
                    teamInstructionRequests.add(manager);
                }
                break;
            default:
                code = 404;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject authorized(String header) {
        if (header == null || !header.startsWith("ApiKey ") || !header.contains(":")) {
            return null;
        }
        String[] parts = header.substring("ApiKey ".length()).split(":", 2);
        JsonObject account = accounts.get(parts[0]);
        return account != null && parts[1].equals(account.get("key").getAsString()) ? account : null;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
