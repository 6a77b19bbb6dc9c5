/*
 * Holds a point as a string id, longitude and latitude, plus a tipo and a second id, and makes it
 * Parcelable so it can travel in Intents or Bundles. Coordinates stay as strings, and nothing here
 * parses them or checks their range.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Punto implements Parcelable{

    private String idpunto;
    private String tipo;
    private String longitud;
    private String latitud;
    private String idpunto2;

    /**
     * Longitude comes before latitude in the arguments; tipo and idpunto2 stay null until their
     * setters or the Parcel constructor set them.
     */
    public Punto(String idpunto, String longitud, String latitud) {
        this.idpunto = idpunto;
        this.longitud = longitud;
        this.latitud = latitud;
    }

    public String getIdpunto() {
        return idpunto;
    }

    public void setIdpunto(String idpunto) {
        this.idpunto = idpunto;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getIdpunto2() {
        return idpunto2;
    }

    public void setIdpunto2(String idpunto2) {
        this.idpunto2 = idpunto2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all five fields as idpunto, tipo, longitud, latitud, idpunto2, an order that differs
     * from the public constructor's arguments; writeString accepts null, and null reads back as
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idpunto);
        dest.writeString(this.tipo);
        dest.writeString(this.longitud);
        dest.writeString(this.latitud);
        dest.writeString(this.idpunto2);
    }

    public static final Parcelable.Creator<Punto> CREATOR = new Parcelable.Creator<Punto>() {
        @Override
        public Punto createFromParcel(Parcel in) {
            return new Punto(in);
        }

        @Override
        public Punto[] newArray(int size) {
            return new Punto[size];
        }
    };

    /**
     * Reads by position in the same order as writeToParcel; adding a field needs a write and a
     * read at the same position in both, or every later field shifts.
     */
    protected Punto(Parcel in) {
        this.idpunto = in.readString();
        this.tipo = in.readString();
        this.longitud = in.readString();
        this.latitud = in.readString();
        this.idpunto2 = in.readString();
    }
}
