package co.com.calvodor.realtimesecurity.domain;

/**
 * One item of a checklist or a driver evaluation. conforme is "1" (conforming) or "0";
 * valorcumplimiento is the numeric weight of the item as text. observaciones starts as "", never
 * null, because the lists compare it with "".
 */
public class ChequeoItem {

    private String id;
    private String descripcion;
    private String conforme;
    private String observaciones = "";
    private String idelemento;
    private String valorcumplimiento;

    public ChequeoItem(String id, String descripcion) {
        this.id = id;
        this.descripcion = descripcion;
    }

    public String getId() {
        return id;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getConforme() {
        return conforme;
    }

    public void setConforme(String conforme) {
        this.conforme = conforme;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public String getIdelemento() {
        return idelemento;
    }

    public void setIdelemento(String idelemento) {
        this.idelemento = idelemento;
    }

    public String getValorcumplimiento() {
        return valorcumplimiento;
    }

    public void setValorcumplimiento(String valorcumplimiento) {
        this.valorcumplimiento = valorcumplimiento;
    }
}
