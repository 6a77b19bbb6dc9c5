/*
 * Pairs a vehicle line's id with its display name; callers read the id through getId, and the name
 * only through toString.
 */
package co.com.calvodor.realtimesecurity.domain;

/**
 * Vehicle line of a brand offered in the vehicle form's spinner, filled from ListarMarcasLinea
 * (idlinea, nombrelinea).
 */
public class Linea {

    private String idLinea;
    private String nombreLinea;

    public Linea(String idLinea, String nombreLinea) {
        this.idLinea = idLinea;
        this.nombreLinea = nombreLinea;
    }

    /**
     * Returns the stored id unchanged; the constructor does not check it.
     */
    public String getId() {
        return idLinea;
    }

    /**
     * Shows only the name, so a spinner built on an ArrayAdapter lists nombreLinea.
     */
    @Override
    public String toString() {
        return this.nombreLinea;
    }
}
