// Stand-in for the directions helper library's GDPath (that library is served nowhere): the
// points of one step of a leg.
package com.android2ee.formation.librairies.google.map.utils.direction.model;

import java.util.List;

public class GDPath {

    private final List<GDPoint> path;

    public GDPath(List<GDPoint> path) {
        this.path = path;
    }

    public List<GDPoint> getPath() {
        return path;
    }
}
