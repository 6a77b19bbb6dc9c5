// Stand-in for android-maps-utils' ClusterItem, 0.4.x form (Google's map libraries can't run here).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
