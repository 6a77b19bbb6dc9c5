// Stand-in for Google Maps' GoogleMap (Play services can't run here). It draws nothing: it keeps
// its markers, lines, camera and listeners so that the app's code runs and tests can read the
// results, and it has perform* methods that stand for a user's taps.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** Returns true when it handled the click; false lets the map open the info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int markerCount;
    /** The whole world, until the app moves the camera. */
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private boolean receivingLocations;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            performMyLocationChange(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++, options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and line. */
    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves the camera at once and tells the camera-change listener. */
    public void moveCamera(CameraUpdate update) {
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        // Before its first layout the map is taken to fill the screen.
        if (width == 0 || height == 0) {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        cameraPosition = update.move.apply(cameraPosition, width, height, metrics.density);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    /** There is no animation here: the camera ends where the animation would. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * With the my-location layer on and a my-location listener set, the map follows the
     * LocationManager's enabled providers (the app checks the location permission first).
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationRequests();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
        updateLocationRequests();
    }

    /** The markers now on the map, oldest first (a copy). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** The lines now on the map, oldest first (a copy). */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** A tap on the map away from any marker: closes the open info window, then tells the listener. */
    public void performMapClick(LatLng point) {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /**
     * A tap on a marker. Unless the listener says it handled it, the map opens the marker's info
     * window and centres the camera on it.
     */
    public void performMarkerClick(Marker marker) {
        requireOnMap(marker);
        boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!handled && markers.contains(marker)) {
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /** A tap on a marker's info window. */
    public void performInfoWindowClick(Marker marker) {
        requireOnMap(marker);
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A new fix for the my-location layer; the listener hears it while the layer is on. */
    public void performMyLocationChange(Location location) {
        if (myLocationEnabled && myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    /** Called by MapView.onDestroy. */
    void release() {
        myLocationChangeListener = null;
        updateLocationRequests();
        handler.removeCallbacksAndMessages(null);
    }

    private void requireOnMap(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException(marker + " is not on this map");
        }
    }

    private void updateLocationRequests() {
        boolean wanted = myLocationEnabled && myLocationChangeListener != null;
        if (wanted == receivingLocations) {
            return;
        }
        LocationManager manager = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            if (wanted) {
                Location latest = null;
                for (String provider : manager.getProviders(true)) {
                    // The passive provider only repeats the other providers' fixes.
                    if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                        continue;
                    }
                    manager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (latest == null || last.getTime() > latest.getTime())) {
                        latest = last;
                    }
                }
                receivingLocations = true;
                // The layer starts from the newest fix the device already has.
                if (latest != null) {
                    final Location first = latest;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            performMyLocationChange(first);
                        }
                    });
                }
            } else {
                manager.removeUpdates(locationListener);
                handler.removeCallbacksAndMessages(null);
                receivingLocations = false;
            }
        } catch (SecurityException e) {
            // Without the location permission the layer gets no fixes.
            receivingLocations = false;
        }
    }
}
