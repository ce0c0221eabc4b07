// Stand-in for the menu web API that NextWidgetHelper.AsyncFetch calls, which these machines can't
// reach: an HTTP server on 127.0.0.1 answering GET /api/3/menu/?school=&limit=&offset= with the JSON
// that se.syritec.mealui.data.Menu reads, built from the schools and weekday menus its caller gives.
package menuapi;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MenuApiStub {
    /**
     * A school's name and its entry for each weekday that has one: meals, a reason, or neither.
     */
    public static final class School {
        final String name;
        final Map<DayOfWeek, Map<String, Object>> days = new EnumMap<>(DayOfWeek.class);

        public School(String name) {
            this.name = name;
        }

        public School day(DayOfWeek dayOfWeek, String reason, String... meals) {
            final Map<String, Object> entry = new LinkedHashMap<>();
            if (meals.length > 0) {
                final List<Map<String, String>> values = new ArrayList<>();
                for (String meal : meals) {
                    values.add(Map.of("value", meal));
                }
                entry.put("meals", values);
            }
            if (reason != null) {
                entry.put("reason", reason);
            }
            days.put(dayOfWeek, entry);
            return this;
        }
    }

    private final Map<String, School> schools;
    private final HttpServer server;

    /**
     * Starts serving on a free port of 127.0.0.1; schools maps each school id to its data.
     */
    public MenuApiStub(Map<String, School> schools) throws IOException {
        this.schools = schools;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/3/menu/", this::answer);
        server.start();
    }

    /**
     * Scheme, host and port, as the se.syritec.mealui.menuApi setting takes them.
     */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            final String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        final School school = schools.get(query.get("school"));
        int status = 200;
        String body = "";
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (school == null) {
            status = 404;
        } else {
            body = new Gson().toJson(menu(school, Integer.parseInt(query.getOrDefault("limit", "1")),
                    Integer.parseInt(query.getOrDefault("offset", "0"))));
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * limit weeks from offset weeks after the current one, Monday to Sunday, with the school's days.
     */
    private static Map<String, Object> menu(School school, int limit, int offset) {
        final LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        final List<Object> weeks = new ArrayList<>();
        for (int w = offset; w < offset + limit; w++) {
            final List<Object> days = new ArrayList<>();
            for (int d = 0; d < 7; d++) {
                final LocalDate date = monday.plusWeeks(w).plusDays(d);
                final Map<String, Object> entry = school.days.get(date.getDayOfWeek());
                if (entry != null) {
                    final Map<String, Object> day = new LinkedHashMap<>();
                    day.put("date", date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
                    day.putAll(entry);
                    days.add(day);
                }
            }
            weeks.add(Map.of("days", days));
        }
        return Map.of("school", Map.of("name", school.name), "weeks", weeks);
    }
}
