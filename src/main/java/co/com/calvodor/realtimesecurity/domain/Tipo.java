/*
 * Holds an id and name fixed at construction, plus a tipo label that starts null and is filled
 * only by setTipo. getTipo therefore returns null for any object whose label was never set.
 */
package co.com.calvodor.realtimesecurity.domain;

/**
 * Incident type or support-point type shown in the map configuration, filled from
 * CargarTiposIncidentes and CargarTiposPuntosApoyo (id, nombre). tipo tells the two lists apart:
 * "TiposIncidentes" or "TiposApoyos".
 */
public class Tipo {

    private String id;
    private String nombre;
    private String tipo;

    public Tipo(String id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
