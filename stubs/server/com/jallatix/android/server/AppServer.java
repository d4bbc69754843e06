/*
 * Replacement for the app's own server behind app.example and api.example, which can't be had
 * here. It runs as a process of its own and serves HTTPS on 127.0.0.1:443 with the certificate
 * that build-res.sh makes; the app's JVM reaches it by those names through target/tls/hosts (see
 * the pom's argLine). Users live as long as the server; academies, classes and events come from
 * stubs/server/places.json. Check-ins and error reports are printed, one line each.
 */
package com.jallatix.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's HTTP calls by matching each request's method and path in handle and passing it
 * to signup, a nearby-list query or a check-in, with any thrown exception turned into a 400 whose
 * message is the exception text. Signup requires every field in SIGNUP_FIELDS to be non-empty,
 * refuses a repeated email with 409, and returns a fresh random token mapped to the stored user.
 * The nearby and check-in calls look that token up from an "Authorization: Bearer" header and
 * answer 401 when it is absent or unknown. Nearby keeps the places.json entries within NEARBY_KM
 * by great-circle distance from the given point, nearest first. A check-in succeeds only when its
 * type is event or academy, its id matches a place of that kind, and its body parses as a JSON
 * object.
 */
public class AppServer {

    private static final String[] SIGNUP_FIELDS =
            {"email", "password", "fName", "lName", "nationality", "belt", "ageMin", "lang"};
    private static final double NEARBY_KM = 10;
    private static final Pattern AVAILABLE =
            Pattern.compile("/api/checkins/available/lat/([-0-9.]+)/lon/([-0-9.]+)");
    private static final Pattern CHECKIN = Pattern.compile("/api/checkins/checkin/([^/]+)/([^/]+)");

    private final Map<String, JSONObject> usersByEmail = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> usersByToken = new ConcurrentHashMap<>();
    private final JSONArray places;
    private final HttpsServer server;

    private AppServer() throws Exception {
        places = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/places.json")),
                StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves until its standard input closes, so it ends with the process that started it. */
    public static void main(String[] args) throws Exception {
        new AppServer();
        System.out.println("[server] listening on 127.0.0.1:443");
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(exchange.getRequestMethod());
            Matcher available = AVAILABLE.matcher(path);
            Matcher checkin = CHECKIN.matcher(path);
            if (post && path.equals("/api/users/signup")) {
                signUp(exchange, parseForm(body));
            } else if (post && path.equals("/api/utils/report/error")) {
                record("error report " + new JSONObject(body));
                reply(exchange, 200, new JSONObject().put("message", "Reported").toString());
            } else if (!post && available.matches()) {
                if (user(exchange) == null) {
                    reply(exchange, 401, "{\"message\":\"Unauthorized\"}");
                } else {
                    reply(exchange, 200, nearby(Double.parseDouble(available.group(1)),
                            Double.parseDouble(available.group(2))).toString());
                }
            } else if (post && checkin.matches()) {
                checkIn(exchange, checkin.group(1), checkin.group(2), body);
            } else {
                reply(exchange, 404, "{\"message\":\"Not found\"}");
            }
        } catch (Exception e) {
            try {
                reply(exchange, 400, new JSONObject().put("message", String.valueOf(e)).toString());
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    private void signUp(HttpExchange exchange, Map<String, String> form) throws Exception {
        for (String field : SIGNUP_FIELDS) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                reply(exchange, 400, new JSONObject().put("message", "Missing " + field).toString());
                return;
            }
        }
        JSONObject user = new JSONObject().put("_id", UUID.randomUUID().toString().replace("-", ""))
                .put("email", form.get("email")).put("fName", form.get("fName"))
                .put("lName", form.get("lName")).put("belt", form.get("belt")).put("lang", form.get("lang"));
        if (usersByEmail.putIfAbsent(form.get("email"), user) != null) {
            reply(exchange, 409, "{\"message\":\"Email in use\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        usersByToken.put(token, user);
        reply(exchange, 200, new JSONObject().put("message", "Auth Successful").put("token", token)
                .put("appReloadToken", UUID.randomUUID().toString())
                .put("user", new JSONObject().put("_id", user.getString("_id")).put("lang", user.getString("lang")))
                .toString());
    }

    /**
     * Entries within NEARBY_KM, nearest first: one per academy class, one per event. An event
     * without a title or academy name in places.json is sent without them.
     */
    private JSONArray nearby(double lat, double lon) throws Exception {
        List<Object[]> found = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double km = distanceKm(lat, lon, place.getDouble("lat"), place.getDouble("lon"));
            if (km > NEARBY_KM) {
                continue;
            }
            if (place.has("eventId")) {
                found.add(new Object[]{km, new JSONObject().put("eventId", place.getString("eventId"))
                        .put("eventTitle", place.opt("eventTitle"))
                        .put("academyId", place.getString("academyId"))
                        .put("academy", place.opt("academy"))
                        .put("startTime", place.getInt("startTime"))});
                continue;
            }
            JSONArray classes = place.getJSONArray("classes");
            for (int c = 0; c < classes.length(); c++) {
                JSONObject course = classes.getJSONObject(c);
                found.add(new Object[]{km, new JSONObject().put("academyId", place.getString("academyId"))
                        .put("academy", place.getString("academy"))
                        .put("className", course.getString("className"))
                        .put("academyClassId", course.getString("academyClassId"))
                        .put("startTime", course.getInt("startTime"))});
            }
        }
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        JSONArray result = new JSONArray();
        for (Object[] entry : found) {
            result.put(entry[1]);
        }
        return result;
    }

    private void checkIn(HttpExchange exchange, String type, String id, String body) throws Exception {
        JSONObject user = user(exchange);
        if (user == null) {
            reply(exchange, 401, "{\"message\":\"Unauthorized\"}");
            return;
        }
        boolean event = "event".equals(type);
        boolean held = false;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            held |= place.has("eventId") == event && id.equals(place.getString(event ? "eventId" : "academyId"));
        }
        if (!held || !(event || "academy".equals(type))) {
            reply(exchange, 404, "{\"message\":\"No such " + type + "\"}");
            return;
        }
        record("checkin user=" + user.getString("_id") + " type=" + type + " id=" + id + " body=" + new JSONObject(body));
        reply(exchange, 200, new JSONObject().put("message", "Checked in").put("type", type).put("id", id).toString());
    }

    private JSONObject user(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? usersByToken.get(auth.substring(7)) : null;
    }

    private void record(String line) {
        System.out.println("[server] " + line);
    }

    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static void reply(HttpExchange exchange, int status, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
