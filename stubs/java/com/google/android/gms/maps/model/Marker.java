// Stand-in for Google Maps' Marker (Play services can't run here): a marker on a GoogleMap that
// remembers what it shows and whether its info window is open.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String id;
    /**
     * Final here, while the library's Marker can be moved and retitled after it is added.
     */
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    /** The map's own list of markers; the marker is on the map while it is in this list. */
    private final List<Marker> mapMarkers;
    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker, which passes its list of markers and adds the new marker to it.
     */
    public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.mapMarkers = mapMarkers;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** What the marker was drawn with; null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * Opens this marker's info window and closes any other on the same map. A marker that has no
     * title or is no longer on the map shows none.
     */
    public void showInfoWindow() {
        if (title == null || !mapMarkers.contains(this)) {
            return;
        }
        for (Marker other : mapMarkers) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Takes the marker off its map; removing it twice does nothing. */
    public void remove() {
        infoWindowShown = false;
        mapMarkers.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + " title=" + title + "}";
    }
}
