/*
 * Stand-in for the account's web portal, which cannot be had here: one account, JDK alone. It serves
 * the four calls that the app's Api makes (log in, glucose, thresholds read and save), computing
 * each answer from a readings file of "unix_seconds,mmol_per_l" lines, read anew at each call.
 * Start: java stubs/GlucosePortal.java PORT EMAIL PASSWORD READINGS
 * and run the app with -Dtornenix.server=http://127.0.0.1:PORT. The tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class GlucosePortal {
    private static final String[] KEYS = {"urgent_low", "low", "high", "very_high", "fast_rate"};
    /** From fast rising to fast falling: fast_rate or more, half of it or more, between, and likewise down. */
    private static final String[] TRENDS = {"быстро растёт", "растёт", "стабильно", "падает", "быстро падает"};
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓"};

    public final HttpServer server;
    private final Path readings;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The account's thresholds, in the order of KEYS. */
    private volatile double[] thresholds = {3.0, 3.9, 10.0, 13.9, 0.1};

    public GlucosePortal(int port, String email, String password, Path readings) throws IOException {
        this.readings = readings;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/login", exchange -> {
            Map<String, String> form = form(exchange);
            if (!email.equals(form.get("email")) || !password.equals(form.get("password"))) {
                send(exchange, 401, error("Неверная почта или пароль"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, "{\"token\":\"" + token + "\"}");
        });
        server.createContext("/api/glucose", exchange -> {
            if (authorized(exchange)) {
                String query = exchange.getRequestURI().getQuery();
                send(exchange, 200, glucose(Integer.parseInt(query.substring(query.indexOf("hours=") + 6))));
            }
        });
        server.createContext("/api/thresholds", exchange -> {
            if (!authorized(exchange)) return;
            if (exchange.getRequestMethod().equals("PUT")) {
                Map<String, String> form = form(exchange);
                double[] update = new double[KEYS.length];
                try {
                    for (int i = 0; i < KEYS.length; i++) update[i] = Double.parseDouble(form.get(KEYS[i]));
                } catch (NullPointerException | NumberFormatException e) {
                    send(exchange, 400, error("Нужны все пороги числами"));
                    return;
                }
                thresholds = update;
            }
            StringBuilder json = new StringBuilder("{");
            for (int i = 0; i < KEYS.length; i++) json.append(i > 0 ? "," : "").append('"').append(KEYS[i]).append("\":").append(thresholds[i]);
            send(exchange, 200, json.append('}').toString());
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new GlucosePortal(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
        System.out.println("Portal stand-in on http://127.0.0.1:" + args[0]);
    }

    /** The readings of the last hours, oldest first, and the snapshot of the newest among them. */
    private String glucose(int hours) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        List<double[]> points = Files.readAllLines(readings).stream().filter(line -> !line.isBlank())
                .map(line -> line.split(","))
                .map(parts -> new double[] {Long.parseLong(parts[0].trim()), Double.parseDouble(parts[1].trim())})
                .filter(p -> p[0] >= now - hours * 3600L)
                .sorted((a, b) -> Double.compare(a[0], b[0]))
                .collect(Collectors.toList());
        double[] t = thresholds;
        String value = "null", age = "null", status = "нет данных";
        int trend = 2;
        if (!points.isEmpty()) {
            double[] last = points.get(points.size() - 1);
            value = String.valueOf(last[1]);
            age = String.valueOf((now - (long) last[0]) / 60);
            status = last[1] < t[0] ? "срочно низкий" : last[1] < t[1] ? "низкий"
                    : last[1] > t[3] ? "очень высокий" : last[1] > t[2] ? "высокий" : "норма";
            double[] before = points.get(Math.max(0, points.size() - 2));
            double rate = last[0] > before[0] ? (last[1] - before[1]) / ((last[0] - before[0]) / 60) : 0;
            trend = rate >= t[4] ? 0 : rate >= t[4] / 2 ? 1 : rate <= -t[4] ? 4 : rate <= -t[4] / 2 ? 3 : 2;
        }
        String list = points.stream().map(p -> "[" + (long) p[0] + "," + p[1] + "]").collect(Collectors.joining(","));
        return "{\"snapshot\":{\"value\":" + value + ",\"age_min\":" + age + ",\"status\":\"" + status
                + "\",\"trend\":\"" + TRENDS[trend] + "\",\"arrow\":\"" + ARROWS[trend] + "\",\"low\":" + t[1]
                + ",\"high\":" + t[2] + "},\"points\":[" + list + "]}";
    }

    /** Answers 401 and returns false unless the request carries a token that a log in handed out. */
    private boolean authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && tokens.contains(header.replaceFirst("^Bearer ", ""))) return true;
        send(exchange, 401, error("Войдите снова"));
        return false;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String error(String text) {
        return "{\"error\":\"" + text + "\"}";
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
