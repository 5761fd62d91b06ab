/*
 * Stand-in for the Supabase server (its REST interface, /rest/v1/<table>): a loopback HTTP server
 * with the tables in memory. It serves the requests the app makes: GET with eq./in. filters,
 * select, order and limit; POST (any other method too) insert of one row, and upsert with
 * on_conflict and Prefer: resolution=merge-duplicates. A request without the anon key as apikey is
 * refused.
 */
package com.selvevio.school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SupabaseStandIn implements AutoCloseable {
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX").withZone(ZoneOffset.UTC);
    private final String anonKey;
    private final HttpServer server;
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private long nextId = 1;

    public SupabaseStandIn(String anonKey) throws IOException {
        this.anonKey = anonKey;
        tables.put("notifications", new ArrayList<>());
        tables.put("device_tokens", new ArrayList<>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rest/v1/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds rows through the REST interface, as an admin would. */
    public void insert(String table, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url() + "/rest/v1/" + table).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("apikey", anonKey);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (conn.getResponseCode() != 201)
            throw new IOException("insert into " + table + " answered " + conn.getResponseCode());
    }

    /** Reads rows through the REST interface; query as PostgREST takes it, e.g. "token=eq.abc". */
    public JSONArray select(String table, String query) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url() + "/rest/v1/" + table + "?" + query).openConnection();
        conn.setRequestProperty("apikey", anonKey);
        try (InputStream in = conn.getInputStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            List<JSONObject> table = tables.get(exchange.getRequestURI().getPath().substring("/rest/v1/".length()));
            // A wrong key gets the same missing-key message here, while Supabase's gateway answers
            // a wrong key with a separate invalid-API-key message.
            if (!anonKey.equals(exchange.getRequestHeaders().getFirst("apikey"))) {
                send(exchange, 401, "{\"message\":\"No API key found in request\"}");
            } else if (table == null) {
                send(exchange, 404, "{\"message\":\"relation does not exist\"}");
            } else if (exchange.getRequestMethod().equals("GET")) {
                send(exchange, 200, select(table, query(exchange)).toString());
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String prefer = exchange.getRequestHeaders().getFirst("Prefer");
                String onConflict = prefer != null && prefer.contains("resolution=merge-duplicates")
                        ? query(exchange).get("on_conflict") : null;
                // The body must be one JSON object; an array, which PostgREST accepts as a bulk
                // insert, throws here and gets a 400.
                upsert(table, new JSONObject(body), onConflict);
                send(exchange, 201, "");
            }
        } catch (Exception e) {
            send(exchange, 400, JSONObject.quote(String.valueOf(e.getMessage())));
        }
    }

    private void upsert(List<JSONObject> table, JSONObject row, String onConflict) throws Exception {
        if (onConflict != null) {
            for (JSONObject existing : table) {
                if (String.valueOf(existing.opt(onConflict)).equals(String.valueOf(row.opt(onConflict)))) {
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        existing.put(key, row.get(key));
                    }
                    return;
                }
            }
        }
        if (!row.has("id"))
            row.put("id", nextId++);
        if (!row.has("created_at"))
            row.put("created_at", TIMESTAMP.format(Instant.now()));
        table.add(row);
    }

    private static JSONArray select(List<JSONObject> table, Map<String, String> query) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table) {
            if (matches(row, query))
                rows.add(row);
        }
        String order = query.get("order");
        if (order != null) {
            String[] parts = order.split("\\.");
            // Values are compared as strings, so numeric columns sort lexically (id 10 before 9),
            // unlike PostgREST, which orders by the column's type.
            Comparator<JSONObject> byColumn = Comparator.comparing(row -> String.valueOf(row.opt(parts[0])));
            rows.sort(parts.length > 1 && parts[1].equals("desc") ? byColumn.reversed() : byColumn);
        }
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : rows.size();
        String select = query.getOrDefault("select", "*");
        JSONArray result = new JSONArray();
        for (JSONObject row : rows.subList(0, Math.min(limit, rows.size()))) {
            JSONObject out = select.equals("*") ? row : new JSONObject();
            if (!select.equals("*")) {
                for (String column : select.split(",")) {
                    out.put(column, row.opt(column));
                }
            }
            result.put(out);
        }
        return result;
    }

    private static boolean matches(JSONObject row, Map<String, String> query) {
        for (Map.Entry<String, String> filter : query.entrySet()) {
            if (Arrays.asList("select", "order", "limit", "on_conflict").contains(filter.getKey()))
                continue;
            String value = String.valueOf(row.opt(filter.getKey()));
            String condition = filter.getValue();
            // Only eq. and in. are applied; any other operator, such as gt. or is., lets every row
            // pass here, whereas PostgREST applies it.
            if (condition.startsWith("eq.") && !value.equals(condition.substring(3)))
                return false;
            if (condition.startsWith("in.(") && !Arrays.asList(
                    condition.substring(4, condition.length() - 1).split(",")).contains(value))
                return false;
        }
        return true;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
