/*
 * Holds one accident record as plain strings with getters and setters, and lets it travel between
 * Android components as a Parcelable. The public constructor sets only id, fechaaccidente and
 * placa; the other thirteen fields stay null until a setter fills them. writeToParcel and the
 * Parcel constructor handle all sixteen fields in one fixed order. CREATOR is the hook the
 * framework uses to rebuild an instance from a Parcel.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Accidente implements Parcelable {
    /**
     * Fields have package access, so other classes in the domain package can read or write them
     * without the accessors.
     */
    String id;
    String idvehiculo;
    String placa;
    String idmunicipio;
    String nombremunicipio;
    /**
     * Kept as text; nothing in this class parses or checks the date format.
     */
    String fechaaccidente;
    String detalleaccidente;
    String idtipoaccidente;
    String nombretipoaccidente;
    String idresponsabilidad;
    String nombreresponsabilidad;
    /**
     * These four are stored as strings too, and nothing here checks which values they hold.
     */
    String personaltransito;
    String personalaseguradora;
    String vehiculosustituto;
    String serviciogrua;
    String nombreimagen;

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

    public String getIdmunicipio() {
        return idmunicipio;
    }

    public void setIdmunicipio(String idmunicipio) {
        this.idmunicipio = idmunicipio;
    }

    public String getNombremunicipio() {
        return nombremunicipio;
    }

    public void setNombremunicipio(String nombremunicipio) {
        this.nombremunicipio = nombremunicipio;
    }

    public String getFechaaccidente() {
        return fechaaccidente;
    }

    public void setFechaaccidente(String fechaaccidente) {
        this.fechaaccidente = fechaaccidente;
    }

    public String getDetalleaccidente() {
        return detalleaccidente;
    }

    public void setDetalleaccidente(String detalleaccidente) {
        this.detalleaccidente = detalleaccidente;
    }

    public String getIdtipoaccidente() {
        return idtipoaccidente;
    }

    public void setIdtipoaccidente(String idtipoaccidente) {
        this.idtipoaccidente = idtipoaccidente;
    }

    public String getNombretipoaccidente() {
        return nombretipoaccidente;
    }

    public void setNombretipoaccidente(String nombretipoaccidente) {
        this.nombretipoaccidente = nombretipoaccidente;
    }

    public String getIdresponsabilidad() {
        return idresponsabilidad;
    }

    public void setIdresponsabilidad(String idresponsabilidad) {
        this.idresponsabilidad = idresponsabilidad;
    }

    public String getNombreresponsabilidad() {
        return nombreresponsabilidad;
    }

    public void setNombreresponsabilidad(String nombreresponsabilidad) {
        this.nombreresponsabilidad = nombreresponsabilidad;
    }

    public String getPersonaltransito() {
        return personaltransito;
    }

    public void setPersonaltransito(String personaltransito) {
        this.personaltransito = personaltransito;
    }

    public String getPersonalaseguradora() {
        return personalaseguradora;
    }

    public void setPersonalaseguradora(String personalaseguradora) {
        this.personalaseguradora = personalaseguradora;
    }

    public String getVehiculosustituto() {
        return vehiculosustituto;
    }

    public void setVehiculosustituto(String vehiculosustituto) {
        this.vehiculosustituto = vehiculosustituto;
    }

    public String getServiciogrua() {
        return serviciogrua;
    }

    public void setServiciogrua(String serviciogrua) {
        this.serviciogrua = serviciogrua;
    }

    /**
     * Returns the same CREATOR instance that the framework looks up by name.
     */
    public static Parcelable.Creator<Accidente> getCREATOR() {
        return CREATOR;
    }

    public String getNombreimagen() {
        return nombreimagen;
    }

    public void setNombreimagen(String nombreimagen) {
        this.nombreimagen = nombreimagen;
    }

    /**
     * Fields other than these three start null; a Parcel round trip keeps them null, because
     * writeString and readString carry null values.
     */
    public Accidente(String id, String fechaaccidente, String placa) {
        this.id = id;
        this.fechaaccidente = fechaaccidente;
        this.placa = placa;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.idvehiculo);
        dest.writeString(this.placa);
        dest.writeString(this.idmunicipio);
        dest.writeString(this.nombremunicipio);
        dest.writeString(this.fechaaccidente);
        dest.writeString(this.detalleaccidente);
        dest.writeString(this.idtipoaccidente);
        dest.writeString(this.nombretipoaccidente);
        dest.writeString(this.idresponsabilidad);
        dest.writeString(this.nombreresponsabilidad);
        dest.writeString(this.personaltransito);
        dest.writeString(this.personalaseguradora);
        dest.writeString(this.vehiculosustituto);
        dest.writeString(this.serviciogrua);
        dest.writeString(this.nombreimagen);
    }


    /**
     * Reads back the sixteen strings written by writeToParcel; a new field has to go at the same
     * place in both methods, or every later field shifts.
     */
    protected Accidente(Parcel in) {
        this.id = in.readString();
        this.idvehiculo = in.readString();
        this.placa = in.readString();
        this.idmunicipio = in.readString();
        this.nombremunicipio = in.readString();
        this.fechaaccidente = in.readString();
        this.detalleaccidente = in.readString();
        this.idtipoaccidente = in.readString();
        this.nombretipoaccidente = in.readString();
        this.idresponsabilidad = in.readString();
        this.nombreresponsabilidad = in.readString();
        this.personaltransito = in.readString();
        this.personalaseguradora = in.readString();
        this.vehiculosustituto = in.readString();
        this.serviciogrua = in.readString();
        this.nombreimagen = in.readString();
    }

    /**
     * Android finds this field by the exact name CREATOR through reflection when unparcelling, so
     * it must stay public, static and named as is.
     */
    public static final Parcelable.Creator<Accidente> CREATOR = new Parcelable.Creator<Accidente>() {
        @Override
        public Accidente createFromParcel(Parcel source) {
            return new Accidente(source);
        }

        @Override
        public Accidente[] newArray(int size) {
            // Returns an array of the given size with every slot null.
            return new Accidente[size];
        }
    };
}
