// Stand-in for the directions helper library's DirectionsJSONParser (that library is served
// nowhere): reads a Directions reply, routes[] -> legs[] (distance.value in metres, duration.value
// in seconds) -> steps[] -> polyline.points, an encoded polyline, decoded into one path per step.
package com.android2ee.formation.librairies.google.map.utils.direction.parser;

import com.android2ee.formation.librairies.google.map.utils.direction.model.GDLegs;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDPath;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDPoint;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDirection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DirectionsJSONParser {

    public DirectionsJSONParser() {
    }

    /** A reply without routes (e.g. status ZERO_RESULTS with routes []) gives an empty list. */
    public List<GDirection> parse(JSONObject json) throws JSONException {
        List<GDirection> directions = new ArrayList<>();
        JSONArray routes = json.getJSONArray("routes");
        for (int r = 0; r < routes.length(); r++) {
            JSONArray legs = routes.getJSONObject(r).getJSONArray("legs");
            List<GDLegs> legsList = new ArrayList<>();
            for (int l = 0; l < legs.length(); l++) {
                JSONObject leg = legs.getJSONObject(l);
                int distance = leg.getJSONObject("distance").getInt("value");
                int duration = leg.getJSONObject("duration").getInt("value");
                JSONArray steps = leg.getJSONArray("steps");
                List<GDPath> paths = new ArrayList<>();
                for (int s = 0; s < steps.length(); s++) {
                    String points = steps.getJSONObject(s).getJSONObject("polyline").getString("points");
                    paths.add(new GDPath(decodePolyline(points)));
                }
                legsList.add(new GDLegs(paths, distance, duration));
            }
            directions.add(new GDirection(legsList));
        }
        return directions;
    }

    /**
     * Encoded polyline format: each point is two signed numbers, latitude then longitude, in
     * units of 1e-5 degree, each the difference from the previous point (the first from 0,0). A
     * number is shifted left one bit and inverted when negative, then written 5 bits at a time,
     * lowest first, each chunk plus 63 as one character, with 0x20 added to every chunk but the
     * last.
     */
    private static List<GDPoint> decodePolyline(String encoded) throws JSONException {
        List<GDPoint> points = new ArrayList<>();
        int[] index = {0};
        int latitude = 0;
        int longitude = 0;
        while (index[0] < encoded.length()) {
            latitude += readNumber(encoded, index);
            longitude += readNumber(encoded, index);
            points.add(new GDPoint(latitude / 1e5, longitude / 1e5));
        }
        return points;
    }

    private static int readNumber(String encoded, int[] index) throws JSONException {
        int value = 0;
        int shift = 0;
        int chunk;
        do {
            if (index[0] >= encoded.length()) {
                throw new JSONException("Truncated polyline: " + encoded);
            }
            chunk = encoded.charAt(index[0]++) - 63;
            if (chunk < 0 || chunk > 63) {
                throw new JSONException("Bad polyline character in: " + encoded);
            }
            value |= (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        return (value & 1) != 0 ? ~(value >> 1) : (value >> 1);
    }
}
