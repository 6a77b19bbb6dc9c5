package co.com.calvodor.realtimesecurity.domain;

import android.net.Uri;

/**
 * Attachment picked or photographed in a form. It lives only in memory and is sent as its base64
 * text together with its nombre or its extension. tipo "image" asks the list for a thumbnail read
 * from uri and turned by the EXIF data of the file at ruta.
 */
public class Archivo {

    private String id;
    private String nombre;
    private Uri uri;
    private String tipo;
    private String mime;
    private String base64;
    private String ruta;
    private String extension;

    public Archivo(String nombre) {
        this.nombre = nombre;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getRuta() {
        return ruta;
    }

    public void setRuta(String ruta) {
        this.ruta = ruta;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
