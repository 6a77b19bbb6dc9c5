// Stand-in for Google Maps' BitmapDescriptor (Play services can't run here): names the image of a
// marker by the drawable resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
