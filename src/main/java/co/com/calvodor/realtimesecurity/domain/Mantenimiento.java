/*
 * Holds one maintenance record as five strings and makes it Parcelable. The public constructor
 * sets id, placa, fecha and kilometraje; clase stays null until setClase runs. writeToParcel and
 * the Parcel constructor move the five fields in one fixed order.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Mantenimiento implements Parcelable {
    private String id;
    private String placa;
    private String fecha;
    /**
     * Stored as text; no numeric parsing or check happens here.
     */
    private String kilometraje;
    private String clase;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getKilometraje() {
        return kilometraje;
    }

    public void setKilometraje(String kilometraje) {
        this.kilometraje = kilometraje;
    }

    public String getClase() {
        return clase;
    }

    public void setClase(String clase) {
        this.clase = clase;
    }

    public static Creator<Mantenimiento> getCREATOR() {
        return CREATOR;
    }

    public Mantenimiento(String id, String placa, String fecha, String kilometraje) {
        this.id = id;
        this.placa = placa;
        this.fecha = fecha;
        this.kilometraje = kilometraje;
    }

    @Override
    public int describeContents() {
        // Zero: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.placa);
        dest.writeString(this.fecha);
        dest.writeString(this.kilometraje);
        dest.writeString(this.clase);
    }


    /**
     * Reads the five strings in the order writeToParcel wrote them; a clase that was null comes
     * back as null.
     */
    protected Mantenimiento(Parcel in) {
        this.id = in.readString();
        this.placa = in.readString();
        this.fecha = in.readString();
        this.kilometraje = in.readString();
        this.clase = in.readString();
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild a Mantenimiento from a parcel.
     */
    public static final Parcelable.Creator<Mantenimiento> CREATOR = new Parcelable.Creator<Mantenimiento>() {
        @Override
        public Mantenimiento createFromParcel(Parcel source) {
            return new Mantenimiento(source);
        }

        @Override
        public Mantenimiento[] newArray(int size) {
            return new Mantenimiento[size];
        }
    };
}
