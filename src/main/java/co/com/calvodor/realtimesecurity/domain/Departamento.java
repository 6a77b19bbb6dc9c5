/*
 * Holds a department's id and display name as a fixed pair set in the constructor; callers read
 * the id through its getter, and the name only through toString.
 */
package co.com.calvodor.realtimesecurity.domain;

/**
 * Department offered in the news filter spinner, filled from Departamentos (id, nombre).
 */
public class Departamento {

    private String idDepartamento;
    private String nombreDepartamento;

    public Departamento(String idDepartamento, String nombreDepartamento) {
        this.idDepartamento = idDepartamento;
        this.nombreDepartamento = nombreDepartamento;
    }

    /**
     * Only the id has a getter; the name is reachable solely through toString.
     */
    public String getIdDepartamento() {
        return idDepartamento;
    }

    /**
     * Shows only the name, so a spinner built on an ArrayAdapter lists nombreDepartamento.
     */
    @Override
    public String toString() {
        return this.nombreDepartamento;
    }
}
