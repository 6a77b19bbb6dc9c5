/*
 * Holds one vehicle's record as plain strings (plate, owner, make and line with their ids, engine,
 * chassis and VIN numbers, mileage, insurers and several maintenance dates) and moves it between
 * Android components as a Parcelable. Every value, dates and mileage included, is a String, so
 * nothing here parses, validates or compares it. The four-argument constructor fills only id,
 * placa, propietario and marca; every other field stays null until a setter or the Parcel
 * constructor sets it. writeToParcel and the Parcel constructor must keep the exact same field
 * order, because a Parcel is read back by position.
 */
package co.com.calvodor.realtimesecurity.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Vehiculo implements Parcelable {

    /**
     * Written first to the parcel; nothing here checks it for null or uniqueness.
     */
    private String id;

    /**
     * toString returns this field, so anything that shows the object through toString displays the
     * plate.
     */
    private String placa;
    private String propietario;
    /**
     * Each id field (idmarca, idlinea, idaseguradorasoat, idaseguradoratodoriesgo) sits beside a
     * display field (marca, linea, aseguradorasoat, aseguradoratodoriesgo); nothing keeps a pair
     * consistent, so setting one does not change the other.
     */
    private String idmarca;
    private String numeromotor;
    private String idlinea;
    private String modelo;
    private String numerochasis;
    private String numerovim;
    private String color;
    /**
     * The mileage and the date it was read are separate strings, and nothing here links or parses
     * them.
     */
    private String fechakilometraje;
    private String kilometraje;
    private String idaseguradorasoat;
    private String aseguradorasoat;

    /**
     * The all-risk insurer id, its name and its date form a group; each is set on its own, so a
     * caller can leave the group half filled.
     */
    private String idaseguradoratodoriesgo;
    private String aseguradoratodoriesgo;
    private String fechatodoriesgo;

    /**
     * Maintenance and document dates are kept in whatever text format the caller supplies, so any
     * due-date logic has to parse them elsewhere.
     */
    private String fechaalineacion;
    private String fechatecnicomecanica;
    private String fechacambioaceite;
    private String fechacambiollanta;
    private String fechasoat;
    /**
     * Status as raw text; no set of allowed values is enforced here.
     */
    private String estado;
    private String marca;
    private String linea;
    /**
     * Carried only through getters, setters and the parcel; no logic in this class reads these two
     * values.
     */
    private String idmodulodestino;
    private String fechasincronizacion;

    /**
     * The constructor leaves the other 23 fields null, so code that reads them on an object built
     * here must handle null.
     */
    public Vehiculo(String id, String placa, String propietario, String marca) {
        this.id = id;
        this.placa = placa;
        this.propietario = propietario;
        this.marca = marca;
    }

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

    public String getPropietario() {
        return propietario;
    }

    public void setPropietario(String propietario) {
        this.propietario = propietario;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getIdmarca() {
        return idmarca;
    }

    public void setIdmarca(String idmarca) {
        this.idmarca = idmarca;
    }

    public String getKilometraje() {
        return kilometraje;
    }

    public void setKilometraje(String kilometraje) {
        this.kilometraje = kilometraje;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getFechacambioaceite() {
        return fechacambioaceite;
    }

    public void setFechacambioaceite(String fechacambioaceite) {
        this.fechacambioaceite = fechacambioaceite;
    }

    public String getFechaalineacion() {
        return fechaalineacion;
    }

    public void setFechaalineacion(String fechaalineacion) {
        this.fechaalineacion = fechaalineacion;
    }

    public String getFechatecnicomecanica() {
        return fechatecnicomecanica;
    }

    public void setFechatecnicomecanica(String fechatecnicomecanica) {
        this.fechatecnicomecanica = fechatecnicomecanica;
    }

    public String getFechasincronizacion() {
        return fechasincronizacion;
    }

    public void setFechasincronizacion(String fechasincronizacion) {
        this.fechasincronizacion = fechasincronizacion;
    }

    public String getFechacambiollanta() {
        return fechacambiollanta;
    }

    public void setFechacambiollanta(String fechacambiollanta) {
        this.fechacambiollanta = fechacambiollanta;
    }

    public String getFechasoat() {
        return fechasoat;
    }

    public void setFechasoat(String fechasoat) {
        this.fechasoat = fechasoat;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getIdmodulodestino() {
        return idmodulodestino;
    }

    public void setIdmodulodestino(String idmodulodestino) {
        this.idmodulodestino = idmodulodestino;
    }

    public String getIdlinea() {
        return idlinea;
    }

    public void setIdlinea(String idlinea) {
        this.idlinea = idlinea;
    }

    public String getLinea() {
        return linea;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public String getNumeromotor() {
        return numeromotor;
    }

    public void setNumeromotor(String numeromotor) {
        this.numeromotor = numeromotor;
    }

    public String getNumerochasis() {
        return numerochasis;
    }

    public void setNumerochasis(String numerochasis) {
        this.numerochasis = numerochasis;
    }

    public String getNumerovim() {
        return numerovim;
    }

    public void setNumerovim(String numerovim) {
        this.numerovim = numerovim;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFechakilometraje() {
        return fechakilometraje;
    }

    public void setFechakilometraje(String fechakilometraje) {
        this.fechakilometraje = fechakilometraje;
    }

    public String getIdaseguradorasoat() {
        return idaseguradorasoat;
    }

    public void setIdaseguradorasoat(String idaseguradorasoat) {
        this.idaseguradorasoat = idaseguradorasoat;
    }

    public String getAseguradorasoat() {
        return aseguradorasoat;
    }

    public void setAseguradorasoat(String aseguradorasoat) {
        this.aseguradorasoat = aseguradorasoat;
    }

    public String getIdaseguradoratodoriesgo() {
        return idaseguradoratodoriesgo;
    }

    public void setIdaseguradoratodoriesgo(String idaseguradoratodoriesgo) {
        this.idaseguradoratodoriesgo = idaseguradoratodoriesgo;
    }

    public String getAseguradoratodoriesgo() {
        return aseguradoratodoriesgo;
    }

    public void setAseguradoratodoriesgo(String aseguradoratodoriesgo) {
        this.aseguradoratodoriesgo = aseguradoratodoriesgo;
    }

    public String getFechatodoriesgo() {
        return fechatodoriesgo;
    }

    public void setFechatodoriesgo(String fechatodoriesgo) {
        this.fechatodoriesgo = fechatodoriesgo;
    }

    /**
     * Returns null when the plate was never set, for example after the constructor was given a
     * null placa.
     */
    @Override
    public String toString(){
        return this.placa;
    }

    /**
     * Returns 0 because the object holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all 27 fields as strings, with null allowed. The order is not the declaration order:
     * first the four constructor fields, then idmarca, kilometraje and modelo.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.placa);
        dest.writeString(this.propietario);
        dest.writeString(this.marca);
        dest.writeString(this.idmarca);
        dest.writeString(this.kilometraje);
        dest.writeString(this.modelo);

        // The remaining 20 fields follow. A new field needs a write here and a read at the same
        // position in the Parcel constructor.
        dest.writeString(this.fechacambioaceite);
        dest.writeString(this.fechaalineacion);
        dest.writeString(this.fechatecnicomecanica);
        dest.writeString(this.fechasincronizacion);
        dest.writeString(this.fechacambiollanta);
        dest.writeString(this.fechasoat);
        dest.writeString(this.estado);
        dest.writeString(this.idmodulodestino);
        dest.writeString(this.idlinea);
        dest.writeString(this.linea);
        dest.writeString(this.numeromotor);
        dest.writeString(this.numerochasis);
        dest.writeString(this.numerovim);
        dest.writeString(this.color);
        dest.writeString(this.fechakilometraje);
        dest.writeString(this.idaseguradorasoat);
        dest.writeString(this.aseguradorasoat);
        dest.writeString(this.idaseguradoratodoriesgo);
        dest.writeString(this.aseguradoratodoriesgo);
        dest.writeString(this.fechatodoriesgo);
    }

    /**
     * Android looks up a public static field named CREATOR to rebuild the object; createFromParcel
     * delegates to the protected constructor, and newArray gives a null-filled array for
     * typed-array reads.
     */
    public static final Parcelable.Creator<Vehiculo> CREATOR = new Parcelable.Creator<Vehiculo>() {
        @Override
        public Vehiculo createFromParcel(Parcel in) {
            return new Vehiculo(in);
        }

        @Override
        public Vehiculo[] newArray(int size) {
            return new Vehiculo[size];
        }
    };

    /**
     * Reads the 27 strings in the exact order writeToParcel wrote them. A mismatch silently puts
     * values into the wrong fields, and an extra read gets values the writer never put there.
     */
    protected Vehiculo(Parcel in) {
        this.id = in.readString();
        this.placa = in.readString();
        this.propietario = in.readString();
        this.marca = in.readString();
        this.idmarca = in.readString();
        this.kilometraje = in.readString();
        this.modelo = in.readString();

        this.fechacambioaceite = in.readString();
        this.fechaalineacion = in.readString();
        this.fechatecnicomecanica = in.readString();
        this.fechasincronizacion = in.readString();
        this.fechacambiollanta = in.readString();
        this.fechasoat = in.readString();
        this.estado = in.readString();
        this.idmodulodestino = in.readString();
        this.idlinea = in.readString();
        this.linea = in.readString();
        this.numeromotor = in.readString();
        this.numerochasis = in.readString();
        this.numerovim = in.readString();
        this.color = in.readString();
        this.fechakilometraje = in.readString();
        this.idaseguradorasoat = in.readString();
        this.aseguradorasoat = in.readString();
        this.idaseguradoratodoriesgo = in.readString();
        this.aseguradoratodoriesgo = in.readString();
        this.fechatodoriesgo = in.readString();
    }
}
