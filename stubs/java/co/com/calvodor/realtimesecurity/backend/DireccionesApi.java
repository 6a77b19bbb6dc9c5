// Stands in for the Google Directions web service (maps/api/directions/json) that io/GDirectionsUtil
// calls: answers on the backend stand-in with a route computed from the two points.
package co.com.calvodor.realtimesecurity.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng&... → a route in the Directions
 * format: one leg along the straight line between the points, in a few steps. Its length is the
 * great-circle distance times ROAD_FACTOR, driven at SPEED_KMH.
 */
public class DireccionesApi implements HttpHandler {

    static final String PATH = "/maps/api/directions/";
    static final double ROAD_FACTOR = 1.3;
    static final double SPEED_KMH = 60.0;
    static final int STEPS = 4;

    public static void register(ApiServer s) {
        s.get(PATH, new DireccionesApi());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            double[] origin = latLng(q.get("origin"));
            double[] destination = latLng(q.get("destination"));
            boolean json = ex.getRequestURI().getPath().equals(PATH + "json");
            if (!json || origin == null || destination == null) {
                answer = new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray())
                        .put("geocoded_waypoints", new JSONArray());
            } else {
                answer = route(origin, destination);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    static JSONObject route(double[] a, double[] b) throws JSONException {
        long metres = Math.round(InformacionApi.km(a[0], a[1], b[0], b[1]) * 1000 * ROAD_FACTOR);
        long seconds = Math.round(metres / (SPEED_KMH * 1000 / 3600));

        JSONArray steps = new JSONArray();
        List<double[]> all = new ArrayList<>();
        long metresDone = 0;
        long secondsDone = 0;
        for (int i = 0; i < STEPS; i++) {
            double[] from = between(a, b, (double) i / STEPS);
            double[] mid = between(a, b, (i + 0.5) / STEPS);
            double[] to = between(a, b, (double) (i + 1) / STEPS);
            List<double[]> pts = new ArrayList<>();
            pts.add(from);
            pts.add(mid);
            pts.add(to);
            if (i == 0) {
                all.add(from);
            }
            all.add(mid);
            all.add(to);
            // The last step takes the rounding remainder, so the steps add up to the leg.
            long m = i == STEPS - 1 ? metres - metresDone : metres / STEPS;
            long s = i == STEPS - 1 ? seconds - secondsDone : seconds / STEPS;
            metresDone += m;
            secondsDone += s;
            steps.put(new JSONObject()
                    .put("distance", distance(m))
                    .put("duration", duration(s))
                    .put("start_location", location(from))
                    .put("end_location", location(to))
                    .put("polyline", new JSONObject().put("points", encode(pts)))
                    .put("html_instructions", i == 0 ? "Salga hacia el destino" : "Continúe hacia el destino")
                    .put("travel_mode", "DRIVING"));
        }

        JSONObject leg = new JSONObject()
                .put("distance", distance(metres))
                .put("duration", duration(seconds))
                .put("start_location", location(a))
                .put("end_location", location(b))
                .put("start_address", format(a))
                .put("end_address", format(b))
                .put("steps", steps)
                .put("via_waypoint", new JSONArray());

        JSONObject bounds = new JSONObject()
                .put("northeast", location(new double[]{Math.max(a[0], b[0]), Math.max(a[1], b[1])}))
                .put("southwest", location(new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1])}));

        JSONObject route = new JSONObject()
                .put("bounds", bounds)
                .put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", encode(all)))
                .put("summary", "Ruta directa")
                .put("warnings", new JSONArray())
                .put("waypoint_order", new JSONArray());

        return new JSONObject()
                .put("status", "OK")
                .put("geocoded_waypoints", new JSONArray()
                        .put(new JSONObject().put("geocoder_status", "OK"))
                        .put(new JSONObject().put("geocoder_status", "OK")))
                .put("routes", new JSONArray().put(route));
    }

    /** The encoded polyline algorithm: each coordinate ×1e5, as deltas, in 5-bit chunks + 63. */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    private static double[] between(double[] a, double[] b, double f) {
        return new double[]{Math.round((a[0] + (b[0] - a[0]) * f) * 1e6) / 1e6,
                Math.round((a[1] + (b[1] - a[1]) * f) * 1e6) / 1e6};
    }

    private static JSONObject location(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    private static String format(double[] p) {
        return String.format(Locale.US, "%.6f,%.6f", p[0], p[1]);
    }

    private static JSONObject distance(long metres) throws JSONException {
        String text = metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
        return new JSONObject().put("text", text).put("value", metres);
    }

    private static JSONObject duration(long seconds) throws JSONException {
        long minutes = Math.round(seconds / 60.0);
        String text;
        if (minutes >= 60) {
            text = (minutes / 60) + (minutes / 60 == 1 ? " hour " : " hours ") + (minutes % 60) + " mins";
        } else {
            long shown = Math.max(1, minutes);
            text = shown + (shown == 1 ? " min" : " mins");
        }
        return new JSONObject().put("text", text).put("value", seconds);
    }

    /** "lat,lng" → {lat, lng}; null when missing, malformed or out of range. */
    static double[] latLng(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }
}
