/*
 * Holds one template's seven strings, all set once in the constructor, with no setters. Only id,
 * titulo, fecha and tamano have getters; descripcion, nombreoriginal and nombre are stored but
 * cannot be read from outside.
 */
package co.com.calvodor.realtimesecurity.domain;

/**
 * Downloadable template, filled from CargarPlantillas in the order of the constructor's
 * parameters (id, titulo, descripcion, fecha, nombreoriginal, nombre, tamano).
 */
public class Plantilla {

    private String id;
    private String titulo;
    private String descripcion;
    private String fecha;
    private String nombreoriginal;
    private String nombre;
    /**
     * tamano is kept as text exactly as received; nothing here parses it into a number.
     */
    private String tamano;

    public Plantilla(String id, String titulo, String descripcion, String fecha,
                     String nombreoriginal, String nombre, String tamano) {
        this.id = id;
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.fecha = fecha;
        this.nombreoriginal = nombreoriginal;
        this.nombre = nombre;
        this.tamano = tamano;
    }

    public String getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getFecha() {
        return fecha;
    }

    public String getTamano() {
        return tamano;
    }
}
