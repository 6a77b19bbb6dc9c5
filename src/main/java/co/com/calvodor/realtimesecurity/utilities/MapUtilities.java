package co.com.calvodor.realtimesecurity.utilities;

import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class MapUtilities {

    /**
     * Space left between the markers and the map's edges, in pixels.
     */
    private static final int PADDING = 100;

    /**
     * Moves the camera so that every marker shows. An empty list leaves the camera alone.
     */
    public static void zoomToMarkers(ArrayList<Marker> markers, GoogleMap map) {
        if (markers.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), PADDING));
    }

    /**
     * Draws a line through the points; color is an Android colour string such as "#FF0A20A2".
     */
    public static void drawLine(List<LatLng> points, GoogleMap map, int width, String color) {
        map.addPolyline(new PolylineOptions()
                .addAll(points)
                .width(width)
                .color(Color.parseColor(color)));
    }
}
