/*
 * Gives the cluster manager a fixed position for each marker, plus labels that change. The
 * constructor builds the position once from plain doubles, and it never changes afterwards. The
 * id, type, title and snippet are filled later through setters and stay null until then.
 */
package co.com.calvodor.realtimesecurity.domain;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Incident or support point placed on the route map through the cluster manager. tipo is
 * "incidente" or "apoyo" and picks the marker icon; idMarker is the id of that incident or
 * support point. snippet may stay null.
 */
public class MarkerItem implements ClusterItem {

    /**
     * The position is final, so moving a marker means creating a new item; getPosition hands out
     * this same immutable LatLng on every call.
     */
    private final LatLng position;
    private String idMarker;
    private String tipo;
    private String titulo;
    private String snippet;

    public MarkerItem(double lat, double lng) {
        this.position = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public String getIdMarker() {
        return idMarker;
    }

    public void setIdMarker(String idMarker) {
        this.idMarker = idMarker;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
