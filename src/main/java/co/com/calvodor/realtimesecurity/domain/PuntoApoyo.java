/*
 * Holds a support point's name and detail from the constructor, with id, coordinates and toll
 * value set later through setters, and flattens all six strings into a Parcel. Fields never set
 * stay null, except latitud and longitud, which default to "". writeToParcel and the Parcel
 * constructor must keep the same field order, because a Parcel is read by position.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Support point passed to its detail screen as a Parcelable. detalle is free text that may hold
 * phone numbers. id, the coordinates and valorpeaje (toll value) are set only for points placed
 * on the route map; the coordinates start as "" and the map skips a point whose coordinates are
 * "".
 */
public class PuntoApoyo implements Parcelable {

    private String id;
    private String nombre;
    private String detalle;
    private String latitud = "";
    private String longitud = "";
    /**
     * valorpeaje stays null until setValorpeaje runs, and it is stored as text with no numeric
     * parsing.
     */
    private String valorpeaje;

    /**
     * nombre and detalle are fixed here; neither has a setter.
     */
    public PuntoApoyo(String nombre, String detalle) {
        this.nombre = nombre;
        this.detalle = detalle;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDetalle() {
        return detalle;
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getValorpeaje() {
        return valorpeaje;
    }

    public void setValorpeaje(String valorpeaje) {
        this.valorpeaje = valorpeaje;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, nombre, detalle, latitud, longitud, valorpeaje; the Parcel constructor
        // mirrors it, and a null written here comes back null there.
        dest.writeString(this.id);
        dest.writeString(this.nombre);
        dest.writeString(this.detalle);
        dest.writeString(this.latitud);
        dest.writeString(this.longitud);
        dest.writeString(this.valorpeaje);
    }

    protected PuntoApoyo(Parcel in) {
        this.id = in.readString();
        this.nombre = in.readString();
        this.detalle = in.readString();
        this.latitud = in.readString();
        this.longitud = in.readString();
        this.valorpeaje = in.readString();
    }

    public static final Parcelable.Creator<PuntoApoyo> CREATOR = new Parcelable.Creator<PuntoApoyo>() {
        @Override
        public PuntoApoyo createFromParcel(Parcel source) {
            return new PuntoApoyo(source);
        }

        @Override
        public PuntoApoyo[] newArray(int size) {
            return new PuntoApoyo[size];
        }
    };
}
