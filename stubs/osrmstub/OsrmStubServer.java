// A stand-in for the app's OSRM route servers (an OSRM HTTP server), because they cannot be had
// here. It answers /route/v1/driving/lng,lat;lng,lat from the request's own coordinates: a line
// through points between the two, its length in metres as the distance.
package osrmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class OsrmStubServer {
    /** The port that the default server list (remote config "my_server_settings") names. */
    public static final int DEFAULT_PORT = 5000;
    private static final int INNER_POINTS = 3;

    private final HttpServer server;

    public OsrmStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/route/v1/driving/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            // Reads only the first two pairs, where OSRM routes through every one. It also ignores
            // the query string, so the geometry is GeoJSON even though OSRM defaults to polyline.
            String[] ends = path.substring("/route/v1/driving/".length()).split(";");
            String[] a = ends[0].split(",");
            String[] b = ends[1].split(",");
            body = route(Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                    Double.parseDouble(b[0]), Double.parseDouble(b[1]));
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"code\":\"InvalidUrl\",\"message\":\"URL string malformed.\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The line holds the points at 1/4, 2/4 and 3/4 of the way, as [lng, lat] pairs. */
    static String route(double lng1, double lat1, double lng2, double lat2) {
        StringBuilder coordinates = new StringBuilder();
        double distance = 0;
        double prevLng = 0, prevLat = 0;
        for (int i = 1; i <= INNER_POINTS; i++) {
            // Uses no road data. The line leaves out both ends, so the distance sums only the two
            // gaps between the 1/4, 2/4 and 3/4 points, about half the straight-line length.
            double f = (double) i / (INNER_POINTS + 1);
            double lng = lng1 + (lng2 - lng1) * f;
            double lat = lat1 + (lat2 - lat1) * f;
            if (i > 1) {
                coordinates.append(',');
                distance += haversine(prevLat, prevLng, lat, lng);
            }
            coordinates.append(String.format(Locale.US, "[%.6f,%.6f]", lng, lat));
            prevLng = lng;
            prevLat = lat;
        }
        double duration = distance / 13.9;
        return String.format(Locale.US, "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"type\":\"LineString\","
                        + "\"coordinates\":[%s]},\"legs\":[{\"steps\":[],\"summary\":\"\",\"weight\":%.1f,"
                        + "\"duration\":%.1f,\"distance\":%.1f}],\"weight_name\":\"routability\",\"weight\":%.1f,"
                        + "\"duration\":%.1f,\"distance\":%.1f}],\"waypoints\":[{\"name\":\"\",\"location\":[%.6f,%.6f]},"
                        + "{\"name\":\"\",\"location\":[%.6f,%.6f]}]}",
                coordinates, duration, duration, distance, duration, duration, distance, lng1, lat1, lng2, lat2);
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }

    public static void main(String[] args) throws IOException {
        new OsrmStubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
    }
}
