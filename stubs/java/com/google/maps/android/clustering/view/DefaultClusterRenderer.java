// Stand-in for android-maps-utils' DefaultClusterRenderer (Google's map libraries can't run here):
// puts the ClusterManager's clusters on the map as markers, one per cluster or one per item, and
// turns clicks on those markers into the manager's cluster and item callbacks.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final ClusterManager<T> clusterManager;
    private final Map<Marker, T> itemMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private ClusterManager.OnClusterClickListener<T> clusterClickListener;
    private ClusterManager.OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    /** By default a cluster of more than one item is drawn as one marker. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // The library needs more than four items by default before drawing one marker; here two
        // items at one position already do.
        return cluster.getSize() > 1;
    }

    /** Lets a subclass set the title, snippet and icon of an item's marker. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** A cluster's marker is titled with its number of items and has the default icon. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        // Only a title is set here, whereas the library draws the item count into a bucketed icon.
        markerOptions.title(String.valueOf(cluster.getSize()));
    }

    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    /** Replaces the manager's markers with markers for these clusters. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        MarkerManager.Collection markers = clusterManager.getMarkerCollection();
        // Every marker is removed and re-added at once, with none of the library's marker reuse or
        // animation.
        markers.clear();
        itemMarkers.clear();
        clusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterMarkers.put(markers.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    itemMarkers.put(markers.addMarker(options), item);
                }
            }
        }
        markers.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Cluster<T> cluster = clusterMarkers.get(marker);
                return cluster != null && clusterClickListener != null
                        && clusterClickListener.onClusterClick(cluster);
            }
        });
        markers.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                T item = itemMarkers.get(marker);
                if (item != null && itemInfoWindowClickListener != null) {
                    itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
                }
            }
        });
    }
}
