/*
 * Carries one person's identity, map position and profile as strings, and flattens all sixteen
 * into a Parcel so the object can travel between screens. writeToParcel and the Parcel constructor
 * must walk the fields in exactly the same order, because a Parcel stores values by position, not
 * by name. The public constructor takes only the name; every other field is filled through its
 * setter, so fields never set stay null, except latitud, longitud and imagen.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An executive on the map, or the signed-in user's own profile, passed to the detail screen as a
 * Parcelable. Map entries carry only id, nombre and coordinates; the profile fields arrive later
 * from DetallesAfiliado. imagen is the picture's URL and starts as "", never null, because the
 * detail screen checks its length before loading it. The coordinates also start as "".
 */
public class Ejecutivo implements Parcelable {

    /**
     * id has no default and stays null until setId runs; writeString accepts null and readString
     * returns it, so a null id survives the round trip.
     */
    private String id;
    private String nombre;
    /**
     * Coordinates stay strings and are stored exactly as given; comparing them against "" tells
     * whether a position was ever set.
     */
    private String latitud = "";
    private String longitud = "";
    private String cargo;
    private String ciudad;
    private String direccion;
    private String telefonofijo;
    private String tiposangre;
    private String observaciones;
    private String contactoemergencia;
    private String contactoemergenciatel;
    private String contactoemergenciamail;
    private String eps;
    private String vehiculo;
    private String imagen = "";

    /**
     * Field initialisers run before this body, so latitud, longitud and imagen already hold ""
     * when only the name is supplied.
     */
    public Ejecutivo(String nombre) {
        this.nombre = nombre;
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

    public void setNombre(String nombre) {
        this.nombre = nombre;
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

    public String getCargo() {
        return cargo;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }

    public String getCiudad() {
        return ciudad;
    }

    public void setCiudad(String ciudad) {
        this.ciudad = ciudad;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getTelefonofijo() {
        return telefonofijo;
    }

    public void setTelefonofijo(String telefonofijo) {
        this.telefonofijo = telefonofijo;
    }

    public String getTiposangre() {
        return tiposangre;
    }

    public void setTiposangre(String tiposangre) {
        this.tiposangre = tiposangre;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public String getContactoemergencia() {
        return contactoemergencia;
    }

    public void setContactoemergencia(String contactoemergencia) {
        this.contactoemergencia = contactoemergencia;
    }

    public String getContactoemergenciatel() {
        return contactoemergenciatel;
    }

    public void setContactoemergenciatel(String contactoemergenciatel) {
        this.contactoemergenciatel = contactoemergenciatel;
    }

    public String getContactoemergenciamail() {
        return contactoemergenciamail;
    }

    public void setContactoemergenciamail(String contactoemergenciamail) {
        this.contactoemergenciamail = contactoemergenciamail;
    }

    public String getEps() {
        return eps;
    }

    public void setEps(String eps) {
        this.eps = eps;
    }

    public String getVehiculo() {
        return vehiculo;
    }

    public void setVehiculo(String vehiculo) {
        this.vehiculo = vehiculo;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no value written is a file descriptor; all sixteen are plain strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, nombre, latitud, longitud, the profile fields, then imagen last; a new
        // field must go in at the same position here and in the Parcel constructor, or every later
        // field shifts by one on read.
        dest.writeString(this.id);
        dest.writeString(this.nombre);
        dest.writeString(this.latitud);
        dest.writeString(this.longitud);
        dest.writeString(this.cargo);
        dest.writeString(this.ciudad);
        dest.writeString(this.direccion);
        dest.writeString(this.telefonofijo);
        dest.writeString(this.tiposangre);
        dest.writeString(this.observaciones);
        dest.writeString(this.contactoemergencia);
        dest.writeString(this.contactoemergenciatel);
        dest.writeString(this.contactoemergenciamail);
        dest.writeString(this.eps);
        dest.writeString(this.vehiculo);
        dest.writeString(this.imagen);
    }

    /**
     * Reads back in the write order; a value written as null comes back null, so the "" defaults
     * can end up replaced by null after a round trip.
     */
    protected Ejecutivo(Parcel in) {
        this.id = in.readString();
        this.nombre = in.readString();
        this.latitud = in.readString();
        this.longitud = in.readString();
        this.cargo = in.readString();
        this.ciudad = in.readString();
        this.direccion = in.readString();
        this.telefonofijo = in.readString();
        this.tiposangre = in.readString();
        this.observaciones = in.readString();
        this.contactoemergencia = in.readString();
        this.contactoemergenciatel = in.readString();
        this.contactoemergenciamail = in.readString();
        this.eps = in.readString();
        this.vehiculo = in.readString();
        this.imagen = in.readString();
    }

    /**
     * Android calls this creator when unparcelling, for instance when reading the object back from
     * an Intent extra; newArray only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<Ejecutivo> CREATOR = new Parcelable.Creator<Ejecutivo>() {
        @Override
        public Ejecutivo createFromParcel(Parcel source) {
            return new Ejecutivo(source);
        }

        @Override
        public Ejecutivo[] newArray(int size) {
            return new Ejecutivo[size];
        }
    };
}
