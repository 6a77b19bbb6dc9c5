/*
 * Pairs a liability option's id with its display name; the id is read through getId, and the name
 * only through toString.
 */
package co.com.calvodor.realtimesecurity.domain;

/**
 * Liability option offered in the accident form's spinner, filled from
 * ListarAccidenteResponsabilidades (idresponsabilidad, nombreresponsabilidad).
 */
public class Responsabilidad {

    private String idResponsabilidad;
    private String nombreResponsabilidad;

    public Responsabilidad(String idResponsabilidad, String nombreResponsabilidad) {
        this.idResponsabilidad = idResponsabilidad;
        this.nombreResponsabilidad = nombreResponsabilidad;
    }

    /**
     * Returns the stored id unchanged; the constructor does not check it for null or blank values.
     */
    public String getId() {
        return idResponsabilidad;
    }

    /**
     * Shows only the name, so a spinner built on an ArrayAdapter lists nombreResponsabilidad.
     */
    @Override
    public String toString() {
        return this.nombreResponsabilidad;
    }
}
