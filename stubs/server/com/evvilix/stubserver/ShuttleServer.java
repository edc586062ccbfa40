/*
 * STAND-IN for the CyberShuttle back end, which is not part of this project. It replaces: the
 * shuttle server's JSON API (every /user/*.html POST the app makes, on api.example,
 * transit-api.example, app-server.example, transit.example, api.transit.example and
 * shuttle-service.example), the company logo image, the page a shared TrackURL opens, the SMS and
 * mail gateways (their messages are printed to System.out) and the MQTT broker (a real Moquette)
 * that buses and phones publish to. One small program; data from seed.json, state in memory.
 * Run: see the README (java ... com.evvilix.stubserver.ShuttleServer), or ShuttleServer.start().
 */
package com.evvilix.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the app's JSON pages and the shared track pages over plain HTTP and HTTPS through one
 * handler, and runs an MQTT broker whose published positions feed the same in-memory state. start
 * must run first: it loads the seed into the static tenant, employees, routes and vehicles fields
 * that every answer reads, and only then opens the ports. Each request goes through handle, then
 * readParams, then answer, which dispatches on the page name and builds every reply with status,
 * so a /user page gets HTTP 200 unless it throws and its outcome travels in StatusCode and Status.
 * The broker's BrokerWatch passes positions to record, which fills buses for etaRequest's
 * liveSpeeds and updates the tracks that the track page shows. handle and record are both static
 * synchronized, so web requests and broker messages take turns on the class lock.
 */
public class ShuttleServer {

    // the phones' MQTT port takes TLS; buses, devices of their own, publish on the plain one
    static final String HOST = "127.0.0.1", MQTT_PORT = "8883", BUS_MQTT_PORT = "1883";
    static final Gson GSON = new Gson();
    /**
     * Drives both the signup passwords and the SMS passcodes.
     */
    static final Random RANDOM = new Random();
    static final Map<String, String> ALERT_KINDS = Map.of("1", "PANIC", "2", "AMBULANCE", "3", "POLICE");

    /**
     * Set by start from the seed and null until then; the arrays are the live lists that signup
     * and profileUpdate later change.
     */
    static JsonObject tenant;
    static JsonArray employees, routes, vehicles;
    // college sign-ups by msisdn: name, msisdn, passcode
    static final Map<String, JsonObject> registrations = new HashMap<>();
    /**
     * Tracks by their TrackId string; entries are never removed, so a stopped track stays here and
     * on its page.
     */
    static final Map<String, JsonObject> tracks = new HashMap<>();
    /**
     * The size of feedback numbers the feedback ids.
     */
    static final List<JsonObject> alerts = new ArrayList<>(), feedback = new ArrayList<>();
    // last position of each bus seen on rsshuttle/{tenant}/{route}/{bus}, keyed "route/bus":
    // latitude, longitude, clientTime (ms), speed since the message before (km/h)
    static final Map<String, double[]> buses = new HashMap<>();
    /**
     * The next id newTrack hands out; newTrack runs only under handle's lock, so increments happen
     * one at a time.
     */
    static int nextTrackId = 1001;

    /**
     * Blocks the main thread for good after start, so the program keeps running until it is
     * killed.
     */
    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /**
     * Starts the servers once per JVM. The "running" mark is a system property because Robolectric
     * may load this class in more than one class loader.
     */
    public static synchronized void start() throws Exception {
        // The mark is set only at the end of start, after all three servers are up, so a start
        // that throws part-way leaves it unset and a later call tries again.
        if (System.getProperty("shuttle.serverRunning") != null) {
            return;
        }
        // The seed path comes from -Dshuttle.seed, or else a path relative to the working
        // directory.
        JsonObject seed = JsonParser.parseString(Files.readString(
                Path.of(System.getProperty("shuttle.seed", "stubs/server/seed.json")))).getAsJsonObject();
        tenant = seed.getAsJsonObject("tenant");
        employees = seed.getAsJsonArray("employees");
        routes = seed.getAsJsonArray("routes");
        vehicles = seed.getAsJsonArray("vehicles");

        // Both servers send every path to handle; a backlog of 0 takes the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
        http.createContext("/", ShuttleServer::handle);
        http.start();

        char[] password = "changeit".toCharArray();
        // With no keystore property, start stops here with this message, before HTTPS and the
        // broker come up.
        String keyStore = Objects.requireNonNull(System.getProperty("shuttle.serverKeystore"), "-Dshuttle.serverKeystore is not set");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; with only key managers given,
        // the server presents its certificate and does not ask clients for one.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", ShuttleServer::handle);
        https.start();

        // The broker reuses the HTTPS keystore for its TLS port, lets any client connect without
        // credentials and keeps nothing on disk, so sessions and retained messages end with the
        // process.
        Properties broker = new Properties();
        broker.setProperty("host", HOST);
        broker.setProperty("port", BUS_MQTT_PORT);
        broker.setProperty("ssl_port", MQTT_PORT);
        broker.setProperty("jks_path", keyStore);
        broker.setProperty("key_store_type", "pkcs12");
        broker.setProperty("key_store_password", "changeit");
        broker.setProperty("key_manager_password", "changeit");
        broker.setProperty("allow_anonymous", "true");
        broker.setProperty("persistence_enabled", "false");
        broker.setProperty("telemetry_enabled", "false");
        // BrokerWatch sees every publish and passes positions on to record.
        new Server().startServer(new MemoryConfig(broker), List.of(new BrokerWatch()));

        System.setProperty("shuttle.serverRunning", "true");
        log("shuttle server up: http " + HOST + ":80, https :443, mqtt :" + BUS_MQTT_PORT + ", mqtt tls :" + MQTT_PORT
                + ", tenant " + tenantId() + ", " + employees.size() + " employees, " + routes.size() + " routes");
    }

    /**
     * Synchronized on the class, as record is, so the HTTP threads, the HTTPS threads and the
     * broker's watcher never touch the shared maps at once. A RuntimeException from answering
     * becomes a 500 whose body is the exception's text.
     */
    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), type = "application/json; charset=utf-8", outcome;
        int code = 200;
        byte[] body;
        Map<String, String> params = readParams(exchange);
        try {
            if (path.matches("/user/\\w+\\.html")) {
                // "/user/" is 6 characters and ".html" 5, so "/user/signin.html" gives "signin";
                // the regex lets only letters, digits and underscores through.
                JsonObject answer = answer(path.substring(6, path.length() - 5), params);
                body = answer.toString().getBytes(UTF_8);
                // Every answer is built by status, so both keys are present; an unknown page name
                // still gets HTTP 200 with StatusCode "404" inside.
                outcome = answer.get("StatusCode").getAsString() + " " + answer.get("Status").getAsString();
            } else if (path.equals("/images/logo.png")) {
                body = logoPng();
                type = "image/png";
                outcome = "logo " + body.length + " bytes";
            } else if (path.startsWith("/track/") && tracks.containsKey(path.substring(7))) {
                body = tracks.get(path.substring(7)).toString().getBytes(UTF_8);
                outcome = "track " + path.substring(7);
            } else {
                code = 404;
                body = "not found\n".getBytes(UTF_8);
                outcome = "404";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = String.valueOf(e).getBytes(UTF_8);
            outcome = "500 " + e;
        }
        StringBuilder shown = new StringBuilder();
        // Only the log line cuts values past 40 characters; answer saw them whole.
        params.forEach((k, v) -> shown.append(' ').append(k).append('=')
                .append(v != null && v.length() > 40 ? v.substring(0, 40) + "..." : v));
        log(exchange.getRequestMethod() + " " + (exchange instanceof HttpsExchange ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host") + path
                + shown + " -> " + outcome);
        exchange.getResponseHeaders().set("Content-Type", type);
        // Every body here is non-empty, so the positive length sends a fixed Content-Length.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to POST /user/{name}.html, from the form (or multipart) parameters. */
    static JsonObject answer(String name, Map<String, String> p) {
        // A missing MSISDN becomes an empty string, so msisdn is never null below. Parameter keys
        // are matched with their exact case, which differs between pages (ROUTEID and routeId,
        // PASSCODE and password).
        String msisdn = p.getOrDefault("MSISDN", "");
        switch (name) {
            case "signup": {
                // The e-mail check ignores case, and a missing EMAIL matches no one. Signup
                // answers no config: the user must then sign in with the mailed password.
                if (employeeBy("email", p.get("EMAIL")) != null) {
                    return status("201", "E-mail already registered");
                }
                JsonObject employee = new JsonObject();
                employee.addProperty("name", p.get("NAME"));
                employee.addProperty("email", p.get("EMAIL"));
                // A password from cs1000 to cs9999.
                employee.addProperty("password", "cs" + (1000 + RANDOM.nextInt(9000)));
                employee.addProperty("msisdn", msisdn);
                employees.add(employee);
                log("Mail to " + p.get("EMAIL") + ": Welcome " + p.get("NAME") + ", your CyberShuttle account is"
                        + " active. Your password is " + employee.get("password").getAsString());
                return status("200", "Success");
            }
            case "signin": {
                JsonObject employee = employeeBy("email", p.get("EMAILID"));
                if (employee == null) {
                    return status("201", "E-mail is not registered");
                }
                // The e-mail was looked up ignoring case, but the password is compared exactly.
                if (!employee.get("password").getAsString().equals(p.get("PASSWORD"))) {
                    return status("201", "Invalid password");
                }
                return config(employee);
            }
            case "register": {
                JsonObject registration = new JsonObject();
                registration.addProperty("name", p.get("NAME"));
                registration.addProperty("msisdn", msisdn);
                // A second register for the same msisdn replaces the first one and its passcode;
                // an employee with that number is not checked.
                registrations.put(msisdn, registration);
                sendPasscode(registration);
                JsonObject answer = status("200", "Success");
                answer.addProperty("TenantId", tenantId());
                return answer;
            }
            case "resendOTP": {
                JsonObject registration = registrations.get(msisdn);
                if (registration == null) {
                    return status("201", "Mobile number is not registered");
                }
                // The new passcode replaces the stored one, so earlier codes stop working.
                sendPasscode(registration);
                return status("200", "Passcode sent");
            }
            case "validate": {
                // An employee's password, under the lower-case key, is tried before a
                // registration's passcode, so a number present in both signs in as the employee
                // when the password matches. A registration always has a passcode, set when it was
                // made.
                JsonObject employee = employeeBy("msisdn", msisdn);
                if (employee != null && employee.get("password").getAsString().equals(p.get("password"))) {
                    return config(employee);
                }
                JsonObject registration = registrations.get(msisdn);
                if (registration != null && registration.get("passcode").getAsString().equals(p.get("PASSCODE"))) {
                    return config(registration);
                }
                // The text tells a known registration with a wrong code apart from a number with
                // no registration.
                return status("201", registration != null ? "Invalid passcode" : "Invalid credentials");
            }
            case "companyLogo": {
                // The id must match exactly; a missing tenantId fails too.
                if (!tenantId().equals(p.get("tenantId"))) {
                    return status("201", "Unknown tenant");
                }
                JsonObject answer = status("200", "Success");
                answer.addProperty("imagePath", "http://app-server.example/images/logo.png");
                answer.add("timeStamp", tenant.get("logoTimeStamp"));
                return answer;
            }
            case "showmap": {
                JsonObject route = route(p.get("ROUTEID"));
                if (route == null) {
                    return status("209", "Route not available");
                }
                // The Google Directions shape: routes[0].legs[0].steps[0].polyline.points, one
                // step holding the whole route, so the decoded points keep the route's indices.
                JsonObject polyline = new JsonObject(), step = new JsonObject();
                polyline.addProperty("points", encodePolyline(points(route)));
                step.add("polyline", polyline);
                JsonObject answer = status("200", "Success");
                answer.add("RoutePoints", listIn("routes", listIn("legs", listIn("steps", step))));
                answer.add("circularTrip", route.get("circularTrip"));
                answer.add("RouteSpeedDetails", route.get("hourlySpeeds"));
                return answer;
            }
            case "etaRequest": {
                JsonObject route = route(p.get("routeId"));
                if (route == null) {
                    return status("209", "Route not available");
                }
                JsonObject answer = status("200", "Success");
                answer.add("RouteSpeedDetails", liveSpeeds(route));
                return answer;
            }
            case "startTracking":
                // Only an msisdn is needed, and each call opens a new track, even for a number
                // already being tracked.
                if (msisdn.isEmpty()) {
                    return status("201", "Mobile number missing");
                }
                return trackAnswer(newTrack(msisdn), "Tracking started");
            case "stopTracking": {
                JsonObject track = tracks.get(p.get("TRACKID"));
                // Only the number that opened a track can stop it; an unknown TRACKID gets the
                // same answer.
                if (track == null || !track.get("msisdn").getAsString().equals(msisdn)) {
                    return status("201", "No such track for " + msisdn);
                }
                // A second stop answers 213, and the track stays in the map.
                if (track.get("status").getAsString().equals("STOPPED")) {
                    return status("213", "Tracking already stopped");
                }
                track.addProperty("status", "STOPPED");
                return status("200", "Tracking stopped");
            }
            case "locationUpdate": {
                // Without a TRACKID (the user is not tracking) the alert starts a track.
                String trackId = p.get("TRACKID");
                boolean starts = trackId == null || trackId.isEmpty();
                // A TRACKID that names no track leaves track null: the alert is still stored, and
                // the answer echoes the id as sent.
                JsonObject track = starts ? newTrack(msisdn) : tracks.get(trackId);
                if (track != null) {
                    // These are stored as the form's strings, where record stores numbers.
                    track.addProperty("latitude", p.get("latitude"));
                    track.addProperty("longitude", p.get("longitude"));
                    track.addProperty("clientTime", p.get("clientTime"));
                }
                // An alerttype of 1, 2 or 3 maps to PANIC, AMBULANCE or POLICE; 7 gives "type 7"
                // and a missing one "type null".
                String kind = ALERT_KINDS.getOrDefault(p.get("alerttype"), "type " + p.get("alerttype"));
                // The alert keeps every parameter as sent, plus kind.
                JsonObject alert = GSON.toJsonTree(p).getAsJsonObject();
                alert.addProperty("kind", kind);
                alerts.add(alert);
                log("ALERT " + kind + " from " + msisdn + " at " + p.get("latitude") + "," + p.get("longitude")
                        + " (track " + (track != null ? track.get("TrackId").getAsString() : trackId) + ")");
                if (starts) {
                    return trackAnswer(track, "Alert received");
                }
                JsonObject answer = status("200", "Alert received");
                answer.addProperty("TrackId", trackId);
                return answer;
            }
            case "feedback": {
                JsonObject entry = GSON.toJsonTree(p).getAsJsonObject();
                feedback.add(entry);
                // Only an ESCALATION of exactly "true" is logged as one.
                log(("true".equals(p.get("ESCALATION")) ? "ESCALATION" : "FEEDBACK") + " #" + feedback.size()
                        + " from " + msisdn + " [" + p.get("CATEGORY") + "]: " + p.get("FEEDBACK"));
                JsonObject answer = status("200", "Thank you for your message");
                // The id is the list size after adding, so the first message gets 1.
                answer.addProperty("FeedbackId", String.valueOf(feedback.size()));
                return answer;
            }
            case "profileUpdate": {
                // An employee takes precedence over a registration with the same number.
                JsonObject user = employeeBy("msisdn", msisdn);
                if (user == null) {
                    user = registrations.get(msisdn);
                }
                if (user == null) {
                    return status("201", "Mobile number is not registered");
                }
                for (Map.Entry<String, String> field : p.entrySet()) {
                    if (!field.getKey().equals("MSISDN")) {
                        // Every parameter but MSISDN is copied onto the user: NAME becomes name
                        // and any other key keeps its spelling, so EMAIL lands beside an
                        // employee's email field, not on it.
                        user.addProperty(field.getKey().equals("NAME") ? "name" : field.getKey(), field.getValue());
                    }
                }
                return status("200", "Profile updated");
            }
            default:
                return status("404", "Unknown request " + name);
        }
    }

    /**
     * Every answer starts here, which handle relies on when it logs StatusCode and Status.
     */
    static JsonObject status(String code, String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("StatusCode", code);
        answer.addProperty("Status", text);
        return answer;
    }

    static String tenantId() {
        // Needs start to have loaded tenant first.
        return tenant.get("id").getAsString();
    }

    /** The config that validate and signin answer: the tenant's texts plus the user, broker, vehicles and routes. */
    static JsonObject config(JsonObject user) {
        JsonObject answer = status("200", "Success");
        // The tenant's config keys go in first, so any key of the same name added after them
        // (UserName, TenantId, Routes and the rest) wins.
        tenant.getAsJsonObject("config").entrySet().forEach(e -> answer.add(e.getKey(), e.getValue()));
        answer.add("UserName", user.get("name"));
        answer.add("Msisdn", user.get("msisdn"));
        answer.addProperty("TenantId", tenantId());
        // Phones are sent the TLS broker port, never the plain one the buses use.
        answer.addProperty("MQTT_IP", HOST);
        answer.addProperty("MQTT_PORT", MQTT_PORT);
        answer.add("Vehicles", vehicles);
        JsonArray list = new JsonArray();
        for (JsonElement element : routes) {
            JsonObject route = element.getAsJsonObject(), item = new JsonObject();
            item.add("routeId", route.get("routeId"));
            item.add("routeName", route.get("routeName"));
            item.add("routeType", route.get("routeType"));
            // The seed's stops are sent as routeDetails; points and segments stay on the server
            // for showmap and etaRequest.
            item.add("routeDetails", route.get("stops"));
            list.add(item);
        }
        answer.add("Routes", list);
        return answer;
    }

    static JsonObject employeeBy(String field, String value) {
        for (JsonElement element : employees) {
            // The first match wins. equalsIgnoreCase of a null value is false, so a missing
            // parameter finds no one.
            if (element.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    static void sendPasscode(JsonObject registration) {
        // %04d zero-pads, so 42 becomes "0042"; codes run from 0000 to 9999.
        String passcode = String.format("%04d", RANDOM.nextInt(10000));
        registration.addProperty("passcode", passcode);
        log("SMS to " + registration.get("msisdn").getAsString() + ": Your CyberShuttle passcode is " + passcode);
    }

    static JsonObject newTrack(String msisdn) {
        JsonObject track = new JsonObject();
        // Ids count up from 1001 for the life of the process; startedAt is server time in ms.
        track.addProperty("TrackId", String.valueOf(nextTrackId++));
        track.addProperty("msisdn", msisdn);
        track.addProperty("status", "ACTIVE");
        track.addProperty("startedAt", System.currentTimeMillis());
        tracks.put(track.get("TrackId").getAsString(), track);
        return track;
    }

    static JsonObject trackAnswer(JsonObject track, String text) {
        JsonObject answer = status("200", text);
        answer.add("TrackId", track.get("TrackId"));
        // The TrackURL ends in the id, which the /track/ branch of handle strips back off.
        answer.addProperty("TrackURL", "http://shuttle.example/track/" + track.get("TrackId").getAsString());
        return answer;
    }

    static JsonObject route(String routeId) {
        for (JsonElement element : routes) {
            // An exact match; a null routeId finds nothing, and the callers then answer 209.
            if (element.getAsJsonObject().get("routeId").getAsString().equals(routeId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    static List<double[]> points(JsonObject route) {
        List<double[]> points = new ArrayList<>();
        // Each seed point is a JSON array read as [lat, lng]; its list index is the route index
        // that segments and nearestIndex use.
        route.getAsJsonArray("points").forEach(e -> points.add(GSON.fromJson(e, double[].class)));
        return points;
    }

    /**
     * The route's segments (route point indices) with the speed of a bus now in that segment,
     * measured from its last two MQTT positions, or else the seed's speed, and the time (s) the
     * segment takes at that speed.
     */
    static JsonArray liveSpeeds(JsonObject route) {
        List<double[]> points = points(route);
        // buses are keyed by the route name that their topics carry
        String routeName = route.get("routeName").getAsString();
        JsonArray details = new JsonArray();
        // Each seed segment gives start_index, end_index and a default speed in km/h.
        for (JsonElement element : route.getAsJsonArray("segments")) {
            JsonObject segment = element.getAsJsonObject();
            int from = segment.get("start_index").getAsInt(), to = segment.get("end_index").getAsInt();
            double speed = segment.get("speed").getAsDouble(), metres = 0;
            // A bus counts for this segment when its key is on this route, its last position lies
            // nearest a route point in [from, to], and its measured speed is above 0. If several
            // do, the one met last in HashMap order wins.
            for (Map.Entry<String, double[]> bus : buses.entrySet()) {
                int at = nearestIndex(points, bus.getValue());
                // The "/" keeps route R1 from matching a bus key such as "R10/7".
                if (bus.getKey().startsWith(routeName + "/") && at >= from && at <= to && bus.getValue()[3] > 0) {
                    speed = bus.getValue()[3];
                }
            }
            // The segment's length sums the legs between consecutive route points from start_index
            // to end_index.
            for (int i = from; i < to; i++) {
                metres += metres(points.get(i), points.get(i + 1));
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("start_index", String.valueOf(from));
            detail.addProperty("end_index", String.valueOf(to));
            // Speed is rounded to one decimal: 36.27 becomes 36.3.
            detail.addProperty("speed", String.valueOf(Math.round(speed * 10) / 10.0));
            // Going from km/h to m/s divides by 3.6, so seconds = metres × 3.6 / speed: 1000 m at
            // 36 km/h gives 100 s.
            detail.addProperty("duration", String.valueOf(Math.round(metres * 3.6 / speed)));
            details.add(detail);
        }
        return details;
    }

    static int nearestIndex(List<double[]> points, double[] position) {
        int nearest = 0;
        // A strict < keeps the earlier index on a tie; an empty or one-point list gives 0.
        for (int i = 1; i < points.size(); i++) {
            if (metres(points.get(i), position) < metres(points.get(nearest), position)) {
                nearest = i;
            }
        }
        return nearest;
    }

    /** Great-circle distance in metres between two [lat, lng, ...] arrays. */
    static double metres(double[] a, double[] b) {
        // The haversine formula with a 6371 km Earth. Only the first two elements are read, so bus
        // arrays carrying time and speed can be passed; 0.001° of latitude comes to about 111 m.
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline format (1e-5 degrees, zig-zag, 5-bit chunks + 63). */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            // Coordinates round to 1e-5 degrees, and each is coded as the change from the point
            // before it, the first from 0.
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                // Zig-zag coding: doubling frees the low bit for the sign and negatives are
                // inverted, so 0 gives 0, −1 gives 1 and 1 gives 2.
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                // Five bits go in each character, low bits first, with 0x20 marking that more
                // follow, all offset by 63 to stay printable: 200 is 6·32+8, so it gives (32|8)+63
                // = "g", then 6+63 = "E".
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    static JsonObject listIn(String key, JsonObject item) {
        // Wraps item as {key: [item]}; nested three times it gives the routes/legs/steps shape.
        JsonArray list = new JsonArray();
        list.add(item);
        JsonObject holder = new JsonObject();
        holder.add(key, list);
        return holder;
    }

    /** The tenant's logo: a square of its colour. */
    static byte[] logoPng() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        // logoColor is read as hex after its first character, so "#1A2B3C" gives 0x1A2B3C; the RGB
        // image type carries no alpha.
        int colour = Integer.parseInt(tenant.get("logoColor").getAsString().substring(1), 16);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                image.setRGB(x, y, colour);
            }
        }
        // The PNG is rebuilt on every request.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Query and body parameters: form-encoded, or multipart (a file part is kept as its size). */
    static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        // The body is read in full before any parsing, whatever its type.
        byte[] raw = exchange.getRequestBody().readAllBytes();
        // With no Content-Type, String.valueOf gives "null", which is not multipart, so the body
        // is read as a form.
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        // Query parameters go in first, so a body parameter of the same name overwrites them;
        // LinkedHashMap keeps arrival order for the log.
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        if (type.startsWith("multipart/form-data")) {
            // "multipart/form-data; boundary=\"xyz\"" gives xyz, with the quotes dropped.
            String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            // ISO-8859-1 maps each byte to one char and back, so splitting on the boundary keeps
            // binary parts intact. The preamble and the closing "--" piece have no blank line and
            // are skipped below.
            for (String part : new String(raw, ISO_8859_1).split("--" + boundary)) {
                int split = part.indexOf("\r\n\r\n");
                if (split >= 0) {
                    String head = part.substring(0, split);
                    // The value runs from after the blank line to before the CRLF ahead of the
                    // next boundary; Math.max gives an empty value when the part is shorter.
                    String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                    // "[; ]name=" keeps "filename=" from matching, and (?s) lets the header span
                    // lines. A file part is stored as its byte count, one char per byte here; text
                    // is turned back to bytes and decoded as UTF-8.
                    params.put(head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1"), head.contains("filename=")
                            ? "(file of " + value.length() + " bytes)" : new String(value.getBytes(ISO_8859_1), UTF_8));
                }
            }
        } else {
            decodeForm(new String(raw, UTF_8), params);
        }
        return params;
    }

    static void decodeForm(String form, Map<String, String> params) {
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                // Only the first "=" splits, so "a=b=c" gives a = "b=c" and a bare "flag" gives
                // flag = ""; URLDecoder turns "+" into a space.
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
    }

    static void log(String line) {
        System.out.println("[shuttle-server] " + line);
    }

    /** Watches what the broker carries: bus positions (for etaRequest) and tracked users' positions. */
    static class BrokerWatch extends AbstractInterceptHandler {
        @Override
        public String getID() {
            // The name the broker knows this interceptor by.
            return "shuttle-server";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            log("mqtt session error: " + error);
        }

        @Override
        public void onPublish(InterceptPublishMessage message) {
            try {
                // A payload that is not a JSON object with latitude and longitude throws here and
                // is only logged.
                JsonObject json = JsonParser.parseString(message.getPayload().toString(UTF_8)).getAsJsonObject();
                record(message.getTopicName().split("/"), json);
            } catch (RuntimeException e) {
                log("mqtt " + message.getTopicName() + ": not a position (" + e + ")");
            } finally {
                // The base handler runs on every path, failure included.
                super.onPublish(message);
            }
        }
    }

    /**
     * Shares the class lock with handle, so a position is never half-recorded while an answer
     * reads buses or tracks.
     */
    static synchronized void record(String[] topic, JsonObject json) {
        double lat = json.get("latitude").getAsDouble(), lng = json.get("longitude").getAsDouble();
        // A missing clientTime falls back to the server clock in ms.
        double time = json.has("clientTime") ? json.get("clientTime").getAsDouble() : System.currentTimeMillis();
        // Bus topics have four parts, rsshuttle/{tenant}/{route}/{bus}; the tenant part is not
        // checked.
        if (topic[0].equals("rsshuttle") && topic.length == 4) {
            double[] last = buses.get(topic[2] + "/" + topic[3]);
            // Metres per ms × 3600 gives km/h: 500 m in 60000 ms gives 30 km/h. The first message
            // for a bus, or one not later than the last, stores 0, which liveSpeeds ignores.
            double speed = last != null && time > last[2] ? metres(last, new double[]{lat, lng}) / (time - last[2]) * 3600 : 0;
            buses.put(topic[2] + "/" + topic[3], new double[]{lat, lng, time, speed});
        } else if (topic[0].equals("rsshuttleuser") && json.has("trackId") && tracks.containsKey(json.get("trackId").getAsString())) {
            JsonObject track = tracks.get(json.get("trackId").getAsString());
            track.addProperty("latitude", lat);
            track.addProperty("longitude", lng);
            track.add("clientTime", json.get("clientTime"));
        }
    }
}
