// Stand-in for the directions helper library's GDPoint (that library is served nowhere): one point
// of a path.
package com.android2ee.formation.librairies.google.map.utils.direction.model;

import com.google.android.gms.maps.model.LatLng;

public class GDPoint {

    private final LatLng latLng;

    public GDPoint(double latitude, double longitude) {
        this.latLng = new LatLng(latitude, longitude);
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
