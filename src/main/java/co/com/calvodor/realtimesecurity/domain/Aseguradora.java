package co.com.calvodor.realtimesecurity.domain;

/**
 * Insurer offered in the vehicle form's spinners, filled from ListarAseguradora (idaseguradora,
 * nombreaseguradora).
 */
public class Aseguradora {

    private String idAseguradora;
    private String nombreAseguradora;

    public Aseguradora(String idAseguradora, String nombreAseguradora) {
        this.idAseguradora = idAseguradora;
        this.nombreAseguradora = nombreAseguradora;
    }

    public String getId() {
        return idAseguradora;
    }

    /**
     * Shows only the name, so a spinner built on an ArrayAdapter lists nombreAseguradora.
     */
    @Override
    public String toString() {
        return this.nombreAseguradora;
    }
}
