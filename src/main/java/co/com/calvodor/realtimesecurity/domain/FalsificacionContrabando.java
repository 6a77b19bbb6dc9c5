/*
 * Pairs a label with a value, exposes the label through getId and the value through getNombre, and
 * travels between components as a Parcelable.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class FalsificacionContrabando implements Parcelable {
    String etiqueta;
    String valor;

    public FalsificacionContrabando(String etiq, String valor) {
        this.etiqueta = etiq;
        this.valor = valor;
    }

    /**
     * Returns etiqueta; setId below writes that same field.
     */
    public String getId() {
        return etiqueta;
    }

    public void setId(String etiqueta) {
        this.etiqueta = etiqueta;
    }

    /**
     * Returns valor, which setNombre also writes and toString shows.
     */
    public String getNombre() {
        return valor;
    }

    public void setNombre(String valor) {
        this.valor = valor;
    }

    @Override
    public String toString() {
        // A widget that draws items with toString shows valor, not etiqueta.
        return this.valor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.etiqueta);
        dest.writeString(this.valor);
    }


    protected FalsificacionContrabando(Parcel in) {
        this.etiqueta = in.readString();
        this.valor = in.readString();
    }

    public static final Parcelable.Creator<FalsificacionContrabando> CREATOR = new Parcelable.Creator<FalsificacionContrabando>() {
        @Override
        public FalsificacionContrabando createFromParcel(Parcel source) {
            return new FalsificacionContrabando(source);
        }

        @Override
        public FalsificacionContrabando[] newArray(int size) {
            return new FalsificacionContrabando[size];
        }
    };
}
