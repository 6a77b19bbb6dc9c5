/*
 * Holds a news item's seven text fields, fixed by the constructor, plus coordinates that can be
 * set later, and flattens all nine into a Parcel for passing between screens. Only detalle and the
 * coordinates have setters. writeToParcel and the Parcel constructor must walk the fields in the
 * same order, because a Parcel is read by position.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * News item or incident passed to its detail screen as a Parcelable. ciudad and depto are names,
 * not ids. latitud and longitud start as "" and are set only for incidents placed on the route
 * map; the map skips an incident whose coordinates are "".
 */
public class Noticia implements Parcelable {

    private String id;
    private String titulo;
    private String detalle;
    private String fuente;
    private String fecha;
    private String ciudad;
    private String depto;
    /**
     * With "" declared here, an object built by the public constructor always has non-null
     * coordinates until a setter stores something else.
     */
    private String latitud = "";
    private String longitud = "";

    public Noticia(String id, String titulo, String detalle, String fuente, String fecha,
                   String ciudad, String depto) {
        this.id = id;
        this.titulo = titulo;
        this.detalle = detalle;
        this.fuente = fuente;
        this.fecha = fecha;
        this.ciudad = ciudad;
        this.depto = depto;
    }

    public String getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDetalle() {
        return detalle;
    }

    /**
     * detalle is the only constructor field with a setter.
     */
    public void setDetalle(String detalle) {
        this.detalle = detalle;
    }

    public String getFuente() {
        return fuente;
    }

    public String getFecha() {
        return fecha;
    }

    public String getCiudad() {
        return ciudad;
    }

    public String getDepto() {
        return depto;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, titulo, detalle, fuente, fecha, ciudad, depto, latitud, longitud; the
        // Parcel constructor reads in exactly this order, so adding a field in one place but not
        // the other shifts every later value.
        dest.writeString(this.id);
        dest.writeString(this.titulo);
        dest.writeString(this.detalle);
        dest.writeString(this.fuente);
        dest.writeString(this.fecha);
        dest.writeString(this.ciudad);
        dest.writeString(this.depto);
        dest.writeString(this.latitud);
        dest.writeString(this.longitud);
    }

    protected Noticia(Parcel in) {
        this.id = in.readString();
        this.titulo = in.readString();
        this.detalle = in.readString();
        this.fuente = in.readString();
        this.fecha = in.readString();
        this.ciudad = in.readString();
        this.depto = in.readString();
        // A value written as null comes back null here, so the "" default holds only for objects
        // made by the public constructor.
        this.latitud = in.readString();
        this.longitud = in.readString();
    }

    public static final Parcelable.Creator<Noticia> CREATOR = new Parcelable.Creator<Noticia>() {
        @Override
        public Noticia createFromParcel(Parcel source) {
            return new Noticia(source);
        }

        @Override
        public Noticia[] newArray(int size) {
            return new Noticia[size];
        }
    };
}
