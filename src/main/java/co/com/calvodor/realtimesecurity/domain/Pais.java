/*
 * Holds a country as an id, a display name and a permitido string, and passes it between Android
 * components as a Parcelable. The public constructor sets only the id and the name, so permitido
 * stays null until setPermitido or the Parcel constructor fills it. writeToParcel and the Parcel
 * constructor use one shared order: idPais, nombrePais, then permitido.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Pais implements Parcelable{

    private String idPais;
    private String nombrePais;
    private String permitido;

    public Pais(String idPais, String nombrePais) {
        this.idPais = idPais;
        this.nombrePais = nombrePais;
    }

    public String getPermitido() {
        return permitido;
    }

    public void setPermitido(String permitido) {
        this.permitido = permitido;
    }

    public String getIdPais() {
        return idPais;
    }

    public void setIdPais(String idPais) {
        this.idPais = idPais;
    }

    public String getNombrePais() {
        return nombrePais;
    }

    public void setNombrePais(String nombrePais) {
        this.nombrePais = nombrePais;
    }

    /**
     * Returns only the name, so any list or spinner that renders items through toString shows the
     * country name, or null if no name was given.
     */
    @Override
    public String toString(){
        return this.nombrePais;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idPais);
        dest.writeString(this.nombrePais);
        dest.writeString(this.permitido);
    }

    public static final Parcelable.Creator<Pais> CREATOR = new Parcelable.Creator<Pais>() {
        @Override
        public Pais createFromParcel(Parcel in) {
            return new Pais(in);
        }

        @Override
        public Pais[] newArray(int size) {
            return new Pais[size];
        }
    };

    /**
     * Reads the three strings by position, so this order must match writeToParcel or the values
     * land in the wrong fields.
     */
    protected Pais(Parcel in) {
        this.idPais = in.readString();
        this.nombrePais = in.readString();
        this.permitido = in.readString();
    }
}
