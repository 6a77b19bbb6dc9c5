// Stand-in for Google Maps' CameraUpdate (Play services can't run here): a camera move, worked out
// from the current camera and the map's size when GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        /** Width and height are the map's size in pixels; density turns pixels into dp. */
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
