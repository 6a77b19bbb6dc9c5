/*
 * Holds one vehicle check record as strings and makes it Parcelable. The public constructor sets
 * only id and placa. toString returns placa, so a widget that renders items with toString lists
 * checks by plate. writeToParcel and the Parcel constructor move the ten fields in one fixed
 * order.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Chequeo implements Parcelable {
    /**
     * Every field is a string; values such as kilometraje and resultadovalor are neither parsed
     * nor range-checked here.
     */
    private String id;
    private String idvehiculo;
    private String placa;
    private String kilometraje;
    private String fecha;
    private String observacion;
    private String conforme;
    private String inconforme;
    private String resultadovalor;
    private String colorriesgo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdvehiculo() {
        return idvehiculo;
    }

    public void setIdvehiculo(String idvehiculo) {
        this.idvehiculo = idvehiculo;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getKilometraje() {
        return kilometraje;
    }

    public void setKilometraje(String kilometraje) {
        this.kilometraje = kilometraje;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getObservacion() {
        return observacion;
    }

    public void setObservacion(String observacion) {
        this.observacion = observacion;
    }

    public String getConforme() {
        return conforme;
    }

    public void setConforme(String conforme) {
        this.conforme = conforme;
    }

    public String getInconforme() {
        return inconforme;
    }

    public void setInconforme(String inconforme) {
        this.inconforme = inconforme;
    }

    public String getResultadoValor() {
        return resultadovalor;
    }

    public void setResultadovalor(String resultadovalor) {
        this.resultadovalor = resultadovalor;
    }

    public String getColorRiesgo() {
        return colorriesgo;
    }

    public void setColorRiesgo(String colorRiesgo) {
        this.colorriesgo = colorRiesgo;
    }

    /**
     * Static accessor for the same CREATOR instance the framework uses.
     */
    public static Creator<Chequeo> getCREATOR() {
        return CREATOR;
    }

    /**
     * All other fields start null and stay null until their setters run.
     */
    public Chequeo(String id, String placa) {
        this.id = id;
        this.placa = placa;
    }

    @Override
    public String toString() {
        // Can return null, since placa may be set to null or unparcelled as null.
        return this.placa;
    }

    @Override
    public int describeContents() {
        // Zero: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.idvehiculo);
        dest.writeString(this.placa);
        dest.writeString(this.kilometraje);
        dest.writeString(this.fecha);
        dest.writeString(this.observacion);
        dest.writeString(this.conforme);
        dest.writeString(this.inconforme);
        dest.writeString(this.resultadovalor);
        dest.writeString(this.colorriesgo);

    }


    /**
     * Must read in the same order as writeToParcel; a mismatch shifts every following value into
     * the wrong field without any error.
     */
    protected Chequeo(Parcel in) {
        this.id = in.readString();
        this.idvehiculo = in.readString();
        this.placa = in.readString();
        this.kilometraje = in.readString();
        this.fecha = in.readString();
        this.observacion = in.readString();
        this.conforme = in.readString();
        this.inconforme = in.readString();
        this.resultadovalor = in.readString();
        this.colorriesgo = in.readString();

    }

    /**
     * Android finds this under the name CREATOR when rebuilding a Chequeo from a parcel.
     */
    public static final Creator<Chequeo> CREATOR = new Creator<Chequeo>() {
        @Override
        public Chequeo createFromParcel(Parcel source) {
            return new Chequeo(source);
        }

        @Override
        public Chequeo[] newArray(int size) {
            return new Chequeo[size];
        }
    };
}
