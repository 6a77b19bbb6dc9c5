package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * City (municipio) passed between screens as a Parcelable. latitud and longitud start as "" and
 * stay so when the server sends none; readers treat "" as 0.
 */
public class Ciudad implements Parcelable {

    private String idCiudad;
    private String nombreCiudad;
    private String latitud = "";
    private String longitud = "";

    public Ciudad(String idCiudad, String nombreCiudad) {
        this.idCiudad = idCiudad;
        this.nombreCiudad = nombreCiudad;
    }

    public String getIdCiudad() {
        return idCiudad;
    }

    public String getNombreCiudad() {
        return nombreCiudad;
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

    /**
     * Shows only the name, so a spinner built on an ArrayAdapter lists nombreCiudad.
     */
    @Override
    public String toString() {
        return this.nombreCiudad;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idCiudad);
        dest.writeString(this.nombreCiudad);
        dest.writeString(this.latitud);
        dest.writeString(this.longitud);
    }

    protected Ciudad(Parcel in) {
        this.idCiudad = in.readString();
        this.nombreCiudad = in.readString();
        this.latitud = in.readString();
        this.longitud = in.readString();
    }

    public static final Parcelable.Creator<Ciudad> CREATOR = new Parcelable.Creator<Ciudad>() {
        @Override
        public Ciudad createFromParcel(Parcel source) {
            return new Ciudad(source);
        }

        @Override
        public Ciudad[] newArray(int size) {
            return new Ciudad[size];
        }
    };
}
