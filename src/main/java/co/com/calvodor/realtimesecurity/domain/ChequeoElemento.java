package co.com.calvodor.realtimesecurity.domain;

import java.util.ArrayList;

/**
 * A group of checklist or evaluation items, as DetallesChequeo and DetallesEvaluacion return them
 * (idelemento, nombreelemento, descripcionelemento, items). items stays null until it is set.
 */
public class ChequeoElemento {

    private String id;
    private String nombre;
    private String descripcion;
    private ArrayList<ChequeoItem> items;

    public ChequeoElemento(String id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public ArrayList<ChequeoItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<ChequeoItem> items) {
        this.items = items;
    }
}
