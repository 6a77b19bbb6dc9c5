package co.com.calvodor.realtimesecurity.domain;

/**
 * Text of an article screen; the text may hold phone numbers that the screen makes callable.
 */
public class Articulo {

    private String texto;

    public Articulo() {
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }
}
