/*
 * Controls how map marker items are grouped and drawn. Groups of two or more items form a cluster.
 * A single item gets its title, a snippet only when one is present, and an icon chosen by its
 * tipo.
 */
package co.com.calvodor.realtimesecurity.utilities;

import android.content.Context;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.MarkerItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class CustomClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<MarkerItem> {

    /**
     * Create a new default renderer.
     *
     * @param context
     * @param map
     * @param clusterManager
     */
    public CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<MarkerItem> cluster) {
        // Any group of two or more items is drawn as one cluster; a lone item keeps its own
        // marker.
        return cluster.getSize() > 1;
    }

    @Override
    protected void onBeforeClusterItemRendered(MarkerItem markerItem, MarkerOptions markerOptions) {
        markerOptions.title(markerItem.getTitulo());
        // Null and empty snippets are skipped, so the info window then shows only the title.
        if (markerItem.getSnippet() != null && !markerItem.getSnippet().contentEquals("")){
            markerOptions.snippet(markerItem.getSnippet());
        }

        // Only "incidente" and "apoyo" get custom icons; any other tipo keeps the default marker
        // icon.
        if( markerItem.getTipo().contentEquals("incidente") ){
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.incidente));
        }else if( markerItem.getTipo().contentEquals("apoyo") ){
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icono_puntoapoyo));
        }
    }
}
