// Stand-in for the directions helper library's GDLegs (that library is served nowhere): one leg
// of a route, with its length, its duration and one path per step.
package com.android2ee.formation.librairies.google.map.utils.direction.model;

import java.util.List;

public class GDLegs {

    private final List<GDPath> pathsList;
    private final int mDistance;
    private final int mDuration;

    /** distance in metres, duration in seconds. */
    public GDLegs(List<GDPath> pathsList, int distance, int duration) {
        this.pathsList = pathsList;
        this.mDistance = distance;
        this.mDuration = duration;
    }

    public List<GDPath> getPathsList() {
        return pathsList;
    }

    /** Metres. */
    public int getmDistance() {
        return mDistance;
    }

    /** Seconds. */
    public int getmDuration() {
        return mDuration;
    }
}
