/*
 * Pairs a brand's id with its display name; the id is read through getIdMarca, and the name only
 * through toString.
 */
package co.com.calvodor.realtimesecurity.domain;

/**
 * Vehicle brand offered in the vehicle form's spinner, filled from ListarMarcas (idmarca,
 * nombremarca).
 */
public class Marca {

    private String idMarca;
    private String nombreMarca;

    public Marca(String idMarca, String nombreMarca) {
        this.idMarca = idMarca;
        this.nombreMarca = nombreMarca;
    }

    /**
     * Returns the stored id unchanged; nothing here validates or trims it.
     */
    public String getIdMarca() {
        return idMarca;
    }

    /**
     * Shows only the name, so a spinner built on an ArrayAdapter lists nombreMarca.
     */
    @Override
    public String toString() {
        return this.nombreMarca;
    }
}
