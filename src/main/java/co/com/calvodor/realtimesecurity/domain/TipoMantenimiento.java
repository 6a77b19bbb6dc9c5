/*
 * Holds a maintenance type's id, name and description, all fixed at construction. The id and
 * description have getters, while the name is reachable only through toString.
 */
package co.com.calvodor.realtimesecurity.domain;

/**
 * Maintenance type offered in the maintenance form's spinner, filled from
 * ListarMantenimientoTipos (idtipomantenimiento, nombretipomantenimiento,
 * descripciontipomantenimiento).
 */
public class TipoMantenimiento {

    private String idTipoMantenimiento;
    private String nombreTipoMantenimiento;
    private String descripcion;

    public TipoMantenimiento(String idTipoMantenimiento, String nombreTipoMantenimiento,
                             String descripcion) {
        this.idTipoMantenimiento = idTipoMantenimiento;
        this.nombreTipoMantenimiento = nombreTipoMantenimiento;
        this.descripcion = descripcion;
    }

    public String getId() {
        return idTipoMantenimiento;
    }

    /**
     * The description is kept out of toString, so a spinner shows only the name, and the longer
     * text must be fetched through this getter.
     */
    public String getDescripcion() {
        return descripcion;
    }

    /**
     * Shows only the name, so a spinner built on an ArrayAdapter lists nombreTipoMantenimiento.
     */
    @Override
    public String toString() {
        return this.nombreTipoMantenimiento;
    }
}
