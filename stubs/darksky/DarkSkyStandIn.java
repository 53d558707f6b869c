// Stand-in for the DarkSky API, which is closed: a small HTTP server on this machine. It answers
// GET /forecast/KEY/LAT,LNG,TIME with the 24 hours of the UTC day holding TIME as hourly.data,
// each with its time and, where the records hold snow for that place and hour, its
// precipAccumulation in inches. The records file holds one observation a line: latitude,
// longitude, the Unix time of the hour's start and the inches of snow in that hour. It is read at
// each request, so every answer comes from the request and the records.
// Run on its own: java stubs/darksky/DarkSkyStandIn.java PORT RECORDS
package darksky;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class DarkSkyStandIn {
    private static final double NEAR_DEGREES = 0.01;
    private static final long SECONDS_IN_HOUR = 3600;
    private static final long SECONDS_IN_DAY = 86400;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }

    public static HttpServer start(int port, Path records) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/forecast/", exchange -> answer(exchange, records));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path records) throws IOException {
        int status = 200;
        String body;
        try {
            // "", "forecast", KEY, "LAT,LNG,TIME"
            String[] path = exchange.getRequestURI().getPath().split("/");
            String[] request = path.length == 4 && !path[2].isEmpty() ? path[3].split(",") : new String[0];
            if (request.length != 3) {
                throw new IllegalArgumentException(exchange.getRequestURI().getPath());
            }
            body = hourly(Double.parseDouble(request[0]), Double.parseDouble(request[1]),
                    Long.parseLong(request[2]), Files.readAllLines(records));
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String hourly(double latitude, double longitude, long time, List<String> records) {
        long dayStart = Math.floorDiv(time, SECONDS_IN_DAY) * SECONDS_IN_DAY;
        int hours = (int) (SECONDS_IN_DAY / SECONDS_IN_HOUR);
        boolean[] snowed = new boolean[hours];
        double[] inches = new double[hours];
        for (String line : records) {
            String[] record = line.trim().split("[,\\s]+");
            if (record.length == 4 && Math.abs(Double.parseDouble(record[0]) - latitude) <= NEAR_DEGREES
                    && Math.abs(Double.parseDouble(record[1]) - longitude) <= NEAR_DEGREES) {
                long hour = Math.floorDiv(Long.parseLong(record[2]) - dayStart, SECONDS_IN_HOUR);
                if (hour >= 0 && hour < hours) {
                    snowed[(int) hour] = true;
                    inches[(int) hour] += Double.parseDouble(record[3]);
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"latitude\":" + latitude + ",\"longitude\":" + longitude
                + ",\"hourly\":{\"data\":[");
        for (int hour = 0; hour < hours; hour++) {
            json.append(hour == 0 ? "" : ",").append("{\"time\":").append(dayStart + hour * SECONDS_IN_HOUR)
                    .append(snowed[hour] ? ",\"precipAccumulation\":" + inches[hour] : "").append("}");
        }
        return json.append("]}}").toString();
    }
}
