// Stand-in for Google Maps' CameraUpdateFactory (Play services can't run here). The zoom scale is
// Web Mercator's: at zoom z the whole world is 256 * 2^z dp wide.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 2f;
    /**
     * Fixed here, unlike Google Maps, where a zoom above the range goes to the highest level the
     * map has for that area rather than always to 21.
     */
    static final float MAX_ZOOM = 21f;
    private static final double WORLD_DP = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, clampZoom(zoom)));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(cameraPosition.target, clampZoom(cameraPosition.zoom)));
    }

    /**
     * Centres the box and takes the largest zoom at which it fits inside the map, less padding
     * pixels on every side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // The map size is taken as given, unlike Google Maps, which throws when a bounds update is
        // applied before the map has been laid out.
        return new CameraUpdate((current, width, height, density) -> {
            double north = mercatorY(bounds.northeast.latitude);
            double south = mercatorY(bounds.southwest.latitude);
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            double availableWidth = Math.max(1, width - 2 * padding) / density;
            double availableHeight = Math.max(1, height - 2 * padding) / density;
            double zoom = MAX_ZOOM;
            if (lngSpan > 0) {
                zoom = Math.min(zoom, log2(availableWidth * 360.0 / (WORLD_DP * lngSpan)));
            }
            if (north > south) {
                zoom = Math.min(zoom, log2(availableHeight * 2 * Math.PI / (WORLD_DP * (north - south))));
            }
            LatLng centre = new LatLng(latitudeOf((north + south) / 2),
                    bounds.southwest.longitude + lngSpan / 2);
            return new CameraPosition(centre, clampZoom((float) zoom));
        });
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    /** Mercator y of a latitude, in radians of the projected plane. */
    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }
}
