// Stand-in for android-maps-utils' ClusterManager (Google's map libraries can't run here). Items
// at exactly the same position form one cluster; the renderer decides whether a cluster is drawn
// as one marker or as a marker per item. As with the real class, added items are drawn by
// cluster(), which a camera change runs when the items changed or their markers were cleared off
// the map. A real map's camera moves end after an animation, so the app's items added meanwhile
// are drawn then; here moves end at once, so changed items are also drawn on the main looper's next
// turn.
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        /** Returns true when it handled the click. */
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap map;
    private final MarkerManager.Collection markers;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private boolean itemsChanged;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (itemsChanged) {
                cluster();
            }
        }
    };
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        this.map = map;
        this.markers = markerManager.newCollection();
        setRenderer(new DefaultClusterRenderer<T>(context, map, this));
    }

    /** The collection that holds this manager's markers. */
    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
        renderer.setOnClusterClickListener(clusterClickListener);
        renderer.setOnClusterItemInfoWindowClickListener(itemInfoWindowClickListener);
        cluster();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
        renderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
        renderer.setOnClusterItemInfoWindowClickListener(listener);
    }

    public void addItem(T item) {
        items.add(item);
        changed();
    }

    public void clearItems() {
        items.clear();
        changed();
    }

    private void changed() {
        itemsChanged = true;
        handler.removeCallbacks(redraw);
        handler.post(redraw);
    }

    /** Groups the items by position and has the renderer redraw them. */
    public void cluster() {
        // Only items at an equal LatLng share a cluster, and grouping runs at once on the calling
        // thread, whereas the library groups items by screen distance at the current zoom in a
        // background task.
        Map<LatLng, PositionCluster<T>> byPosition = new LinkedHashMap<>();
        for (T item : items) {
            PositionCluster<T> cluster = byPosition.get(item.getPosition());
            if (cluster == null) {
                cluster = new PositionCluster<>(item.getPosition());
                byPosition.put(item.getPosition(), cluster);
            }
            cluster.items.add(item);
        }
        itemsChanged = false;
        renderer.onClustersChanged(new LinkedHashSet<Cluster<T>>(byPosition.values()));
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Zoom is never checked here, since grouping ignores it, whereas the library also
        // reclusters whenever the camera's zoom changes.
        if (itemsChanged || !map.getMarkers().containsAll(markers.getMarkers())) {
            cluster();
        }
    }

    private static final class PositionCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        PositionCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
