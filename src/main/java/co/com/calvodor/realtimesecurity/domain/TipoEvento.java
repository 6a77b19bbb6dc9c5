/*
 * Pairs an accident type's id with its display name; the id is read through getId, and the name
 * only through toString.
 */
package co.com.calvodor.realtimesecurity.domain;

/**
 * Accident type offered in the accident form's spinner, filled from ListarAccidenteTipos
 * (idtipoaccidente, nombretipoaccidente).
 */
public class TipoEvento {

    private String idTipoEvento;
    private String nombreTipoEvento;

    public TipoEvento(String idTipoEvento, String nombreTipoEvento) {
        this.idTipoEvento = idTipoEvento;
        this.nombreTipoEvento = nombreTipoEvento;
    }

    /**
     * Returns the stored id unchanged; nothing here validates it.
     */
    public String getId() {
        return idTipoEvento;
    }

    /**
     * Shows only the name, so a spinner built on an ArrayAdapter lists nombreTipoEvento.
     */
    @Override
    public String toString() {
        return this.nombreTipoEvento;
    }
}
