/*
 * Stand-in for OpenWeather's current-weather endpoint (/data/2.5/weather), for runs and tests on
 * this machine. A JDK HttpServer on localhost that answers, from a data file of observations, the
 * observation nearest to the asked lat/lon, with its temperature in the asked units. It answers
 * only the fields that the app reads: weather[0].id and main.temp. A request without appid gets
 * 401, as the real service answers.
 *
 * Data file: one observation a line, "place,lat,lon,temperature in Celsius,condition id"; lines
 * starting with # are skipped.
 * Start: java stubs/openweather/OpenWeatherStub.java PORT stubs/observations.csv
 */
package openweather;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherStub {

    private final List<String[]> observations = new ArrayList<>();
    private final HttpServer server;

    /** Port 0 takes a free port; getPort() tells which. */
    public OpenWeatherStub(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) observations.add(line.split(","));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        if (query.getOrDefault("appid", "").isEmpty()) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] observation : observations) {
            double distance = distance(lat, lon, Double.parseDouble(observation[1]), Double.parseDouble(observation[2]));
            if (distance < nearestDistance) {
                nearest = observation;
                nearestDistance = distance;
            }
        }
        double celsius = Double.parseDouble(nearest[3]);
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("metric") ? celsius : units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
        send(exchange, 200, String.format(Locale.ROOT, "{\"weather\":[{\"id\":%s}],\"main\":{\"temp\":%.2f}}",
                nearest[4].trim(), temp));
    }

    /** Great-circle distance in radians (haversine). */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        OpenWeatherStub stub = new OpenWeatherStub(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("OpenWeather stand-in on http://127.0.0.1:" + stub.getPort() + "/data/2.5/weather");
    }
}
