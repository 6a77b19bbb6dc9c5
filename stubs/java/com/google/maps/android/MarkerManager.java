// Stand-in for android-maps-utils' MarkerManager (Google's map libraries can't run here): splits a
// GoogleMap's markers into collections, each with its own click listeners. Set as the map's
// marker-click and info-window-click listener, it passes each click to the marker's collection.
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the android-maps-utils class, this stub is no info-window adapter or marker-drag listener
 * and lacks named collections and remove(Marker).
 */
public class MarkerManager implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    private final GoogleMap map;
    private final Map<Marker, Collection> owners = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Collection collection = owners.get(marker);
        return collection != null && collection.markerClickListener != null
                && collection.markerClickListener.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Collection collection = owners.get(marker);
        if (collection != null && collection.infoWindowClickListener != null) {
            collection.infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * Unlike the library's Collection, this has no remove(Marker), so its markers leave it only
     * all together through clear().
     */
    public class Collection {
        private final List<Marker> markers = new ArrayList<>();
        private GoogleMap.OnMarkerClickListener markerClickListener;
        private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            owners.put(marker, this);
            return marker;
        }

        /** Takes this collection's markers off the map. */
        public void clear() {
            for (Marker marker : markers) {
                marker.remove();
                owners.remove(marker);
            }
            markers.clear();
        }

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableList(markers);
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClickListener = listener;
        }

        public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
            infoWindowClickListener = listener;
        }
    }
}
