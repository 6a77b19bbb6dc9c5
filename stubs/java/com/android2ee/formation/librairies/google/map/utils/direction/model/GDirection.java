// Stand-in for the directions helper library's GDirection (that library is served nowhere): one
// route of a Directions reply.
package com.android2ee.formation.librairies.google.map.utils.direction.model;

import java.util.List;

public class GDirection {

    private final List<GDLegs> legsList;

    public GDirection(List<GDLegs> legsList) {
        this.legsList = legsList;
    }

    public List<GDLegs> getLegsList() {
        return legsList;
    }
}
