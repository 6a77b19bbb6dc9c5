// Stand-in for Google Maps' Polyline (Play services can't run here): a line drawn on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;
    /** The map's own list of lines; the line is on the map while it is in this list. */
    private final List<Polyline> mapPolylines;

    /**
     * Made by GoogleMap.addPolyline, which passes its list of lines and adds the new line to it.
     */
    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.mapPolylines = mapPolylines;
    }

    /** A copy of the line's points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        mapPolylines.remove(this);
    }
}
