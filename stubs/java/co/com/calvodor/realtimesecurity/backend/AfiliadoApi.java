// Stands in for the backend's (api.php) user profile and map-settings metodos: DetallesAfiliado,
// EditarDetallesAfiliado, Paises, ListarDivisiones, CargarTiposIncidentes, CargarTiposPuntosApoyo,
// ConfigurarMapaAfiliado, CargarMapaAfiliado.
package co.com.calvodor.realtimesecurity.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.List;

/**
 * Tables read: usuarios, paises {id, nombre, permitido}, divisiones {iddivision, nombredivision},
 * tiposincidente {id, nombre}, tipospuntoapoyo {id, nombre}, incidentes and puntosapoyo (see
 * InformacionApi).
 */
public class AfiliadoApi {

    /** The profile keys DetallesAfiliado answers, as stored on the user. */
    static final String[] PERFIL = {"idusuario", "cedula", "nombre", "tiposangre", "observacionesusuario",
            "cargousuario", "eps", "telefonofijo", "telefonocelular", "direccion", "correousuario", "ciudadusuario",
            "contactoemergencia", "contactoemergenciatel", "contactoemergenciaemail", "imagenusuario",
            "perfilusuario", "vehiculousuario", "idlenguaje", "aceptatratamientodatos", "textotratamiento",
            "idpaisseleccionado", "iddivision", "textocondicionespass", "radioincidenteusuario",
            "periodoincidenteusuario"};

    /** The profile keys EditarDetallesAfiliado stores as sent. */
    static final String[] EDITABLES = {"nombre", "tiposangre", "observacionesusuario", "vehiculousuario",
            "idlenguaje", "cargousuario", "eps", "telefonofijo", "direccion", "ciudadusuario", "contactoemergencia",
            "contactoemergenciatel", "contactoemergenciaemail"};

    /** Radius (km) used while the user has configured none. */
    static final double RADIO_DEFECTO = 10;

    public static void register(ApiServer s) {
        s.metodo("DetallesAfiliado", AfiliadoApi::detallesAfiliado);
        s.metodo("EditarDetallesAfiliado", AfiliadoApi::editarDetallesAfiliado);
        s.metodo("Paises", AfiliadoApi::paises);
        s.metodo("ListarDivisiones", AfiliadoApi::listarDivisiones);
        s.metodo("CargarTiposIncidentes", c -> tipos(c, "tiposincidente"));
        s.metodo("CargarTiposPuntosApoyo", c -> tipos(c, "tipospuntoapoyo"));
        s.metodo("ConfigurarMapaAfiliado", AfiliadoApi::configurarMapaAfiliado);
        s.metodo("CargarMapaAfiliado", AfiliadoApi::cargarMapaAfiliado);
    }

    /**
     * The user named by idusuario: "" or the caller's own id give the caller; anyone else must be
     * one of the executives the caller may see. Null when not allowed or not found.
     */
    static JSONObject usuarioVisible(Llamada c, String idusuario) {
        if (idusuario.isEmpty() || idusuario.equals(Store.str(c.usuario, "idusuario"))) {
            return c.usuario;
        }
        if (!InformacionApi.ids(c.usuario.opt("ejecutivospermitidos")).contains(idusuario)) {
            return null;
        }
        return c.server.store().find("usuarios", "idusuario", idusuario);
    }

    static JSONObject detallesAfiliado(Llamada c) throws JSONException {
        JSONObject u = usuarioVisible(c, c.param("idusuario"));
        if (u == null) {
            return ApiServer.error("Usuario no encontrado o no permitido");
        }
        JSONObject r = new JSONObject();
        for (String k : PERFIL) {
            r.put(k, Store.str(u, k));
        }
        r.put("tiposincidentes", new JSONArray(InformacionApi.ids(u.opt("tiposincidentes"))));
        r.put("tipospuntosapoyo", new JSONArray(InformacionApi.ids(u.opt("tipospuntosapoyo"))));
        return ApiServer.ok(r);
    }

    /**
     * Updates the caller's profile. A non-empty pass must equal passconfirmar and becomes the
     * password the credentials are checked against; imagenusuario {base64, extension} is stored
     * as a file whose URL DetallesAfiliado then gives.
     */
    static JSONObject editarDetallesAfiliado(Llamada c) throws JSONException {
        Store st = c.server.store();
        JSONObject u = c.usuario;
        String pass = c.param("pass").trim();
        if (!pass.isEmpty() && !pass.equals(c.param("passconfirmar").trim())) {
            return ApiServer.error("Las contraseñas no coinciden");
        }
        String idpais = c.param("idpaisseleccionado");
        if (!idpais.isEmpty() && !idpais.equals("0")) {
            JSONObject pais = st.find("paises", "id", idpais);
            if (pais == null || Store.str(pais, "permitido").equals("0")) {
                return ApiServer.error("País no permitido");
            }
        }
        String iddivision = c.param("iddivision");
        if (!iddivision.isEmpty() && !iddivision.equals("0")
                && st.find("divisiones", "iddivision", iddivision) == null) {
            return ApiServer.error("La división no existe");
        }
        String acepta = c.param("aceptatratamientodatos");
        JSONObject imagen = c.params.optJSONObject("imagenusuario");
        byte[] datosImagen = null;
        if (imagen != null && !Store.str(imagen, "base64").isEmpty()) {
            try {
                datosImagen = st.decodeBase64(Store.str(imagen, "base64"));
            } catch (IllegalArgumentException e) {
                return ApiServer.error("La imagen no es válida");
            }
        }

        for (String k : EDITABLES) {
            u.put(k, c.param(k));
        }
        u.put("idpaisseleccionado", idpais.equals("0") ? "" : idpais);
        u.put("iddivision", iddivision.equals("0") ? "" : iddivision);
        if (!acepta.isEmpty()) {
            u.put("aceptatratamientodatos", acepta);
        }
        if (!pass.isEmpty()) {
            u.put("pass", pass);
            u.put("passvencido", "No");
        }
        if (datosImagen != null) {
            String ext = Store.str(imagen, "extension").replaceAll("[^A-Za-z0-9]", "");
            u.put("imagenusuario", st.putFile("perfil_" + Store.str(u, "idusuario") + "." + (ext.isEmpty() ? "jpg" : ext),
                    datosImagen));
        }
        // Saving the profile completes the first-time set-up.
        u.put("primeravez", "No");
        return ApiServer.ok("1", "Datos actualizados");
    }

    static JSONObject paises(Llamada c) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : c.server.store().rows("paises")) {
            out.put(new JSONObject()
                    .put("id", Store.str(p, "id"))
                    .put("nombre", Store.str(p, "nombre"))
                    .put("permitido", Store.str(p, "permitido").equals("0") ? "0" : "1"));
        }
        return ApiServer.ok(out);
    }

    static JSONObject listarDivisiones(Llamada c) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject d : c.server.store().rows("divisiones")) {
            out.put(new JSONObject()
                    .put("iddivision", Store.str(d, "iddivision"))
                    .put("nombredivision", Store.str(d, "nombredivision")));
        }
        return ApiServer.ok(out);
    }

    static JSONObject tipos(Llamada c, String table) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject t : c.server.store().rows(table)) {
            out.put(new JSONObject().put("id", Store.str(t, "id")).put("nombre", Store.str(t, "nombre")));
        }
        return ApiServer.ok(out);
    }

    /** Stores the caller's map settings: radius (km), period label and the chosen types. */
    static JSONObject configurarMapaAfiliado(Llamada c) throws JSONException {
        Store st = c.server.store();
        String radio = c.param("radioincidentes").trim();
        double km;
        try {
            km = Double.parseDouble(radio);
        } catch (NumberFormatException e) {
            km = 0;
        }
        if (!(km > 0) || Double.isInfinite(km)) {
            return ApiServer.error("El radio debe ser un número mayor que cero");
        }
        String periodo = c.param("periodoincidentes").trim();
        if (periodo.isEmpty()) {
            return ApiServer.error("Seleccione un periodo");
        }
        List<String> incidentes = InformacionApi.ids(c.param("tiposincidentes"));
        for (String id : incidentes) {
            if (st.find("tiposincidente", "id", id) == null) {
                return ApiServer.error("Tipo de incidente no válido: " + id);
            }
        }
        List<String> apoyos = InformacionApi.ids(c.param("tipospuntosapoyo"));
        for (String id : apoyos) {
            if (st.find("tipospuntoapoyo", "id", id) == null) {
                return ApiServer.error("Tipo de punto de apoyo no válido: " + id);
            }
        }
        JSONObject u = c.usuario;
        u.put("radioincidenteusuario", radio);
        u.put("periodoincidenteusuario", periodo);
        u.put("tiposincidentes", new JSONArray(incidentes));
        u.put("tipospuntosapoyo", new JSONArray(apoyos));
        return ApiServer.ok("1", "Configuración guardada");
    }

    /**
     * The incidents and support points within the caller's radius of the point ("ubicacion") or of
     * the straight origin–destination segment ("ruta"), restricted to the caller's chosen types (none
     * chosen = all) and, for incidents, to the period. Tolls are the returned points with a
     * valorpeaje above 0.
     */
    static JSONObject cargarMapaAfiliado(Llamada c) throws JSONException {
        Store st = c.server.store();
        JSONObject u = c.usuario;
        double[] a = DireccionesApi.latLng(c.param("coordenadainicial"));
        double[] b = DireccionesApi.latLng(c.param("coordenadafinal"));
        if (a == null) {
            return ApiServer.error("Coordenada inicial no válida");
        }
        if (b == null || c.param("coordenadatipo").equals("ubicacion")) {
            b = a;
        }
        double radio;
        try {
            radio = Double.parseDouble(Store.str(u, "radioincidenteusuario").trim());
        } catch (NumberFormatException e) {
            radio = RADIO_DEFECTO;
        }
        if (!(radio > 0)) {
            radio = RADIO_DEFECTO;
        }
        String desde = desde(Store.str(u, "periodoincidenteusuario"));
        List<String> tiposIncidentes = InformacionApi.ids(u.opt("tiposincidentes"));
        List<String> tiposApoyos = InformacionApi.ids(u.opt("tipospuntosapoyo"));

        JSONObject incidentes = new JSONObject();
        for (JSONObject i : InformacionApi.incidentes(st)) {
            String fecha = Store.str(i, "fecha");
            double[] p = DireccionesApi.latLng(Store.str(i, "latitud") + "," + Store.str(i, "longitud"));
            if (p != null
                    && (tiposIncidentes.isEmpty() || tiposIncidentes.contains(Store.str(i, "idtipoincidente")))
                    && (desde == null || (fecha.length() >= 10 && fecha.substring(0, 10).compareTo(desde) >= 0))
                    && kmToSegment(p, a, b) <= radio) {
                String id = Store.str(i, "idincidente");
                incidentes.put(id, new JSONObject()
                        .put("id", id)
                        .put("titulo", Store.str(i, "titulo"))
                        .put("fecha", fecha)
                        .put("latitud", Store.str(i, "latitud"))
                        .put("longitud", Store.str(i, "longitud")));
            }
        }

        JSONObject apoyos = new JSONObject();
        int peajes = 0;
        int valorPeajes = 0;
        for (JSONObject p : st.rows("puntosapoyo")) {
            double[] pos = DireccionesApi.latLng(Store.str(p, "latitud") + "," + Store.str(p, "longitud"));
            if (pos != null
                    && (tiposApoyos.isEmpty() || tiposApoyos.contains(Store.str(p, "idtipopuntoapoyo")))
                    && kmToSegment(pos, a, b) <= radio) {
                String id = Store.str(p, "idpuntoapoyo");
                long valor = InformacionApi.number(Store.str(p, "valorpeaje"));
                if (valor > 0) {
                    peajes++;
                    valorPeajes += valor;
                }
                apoyos.put(id, new JSONObject()
                        .put("id", id)
                        .put("titulo", Store.str(p, "nombre"))
                        .put("latitud", Store.str(p, "latitud"))
                        .put("longitud", Store.str(p, "longitud"))
                        .put("valorpeaje", valor > 0 ? Long.toString(valor) : "0"));
            }
        }

        return ApiServer.ok(new JSONObject()
                .put("totalpeajes", peajes)
                .put("valortotalpeajes", valorPeajes)
                .put("incidentes", incidentes)
                .put("puntosapoyo", apoyos));
    }

    /**
     * The first day (yyyy-MM-dd) of a period label of the settings screen: Hoy = today, Ayer = since
     * yesterday, Esta Semana = the last 7 days, Ultimo Mes = the last 30 days; null (no limit) for
     * any other label.
     */
    static String desde(String periodo) {
        LocalDate hoy = LocalDate.now();
        switch (periodo) {
            case "Hoy":
                return hoy.toString();
            case "Ayer":
                return hoy.minusDays(1).toString();
            case "Esta Semana":
                return hoy.minusDays(6).toString();
            case "Ultimo Mes":
                return hoy.minusDays(30).toString();
            default:
                return null;
        }
    }

    /** Distance in km from p to the segment a–b (a straight line in latitude/longitude). */
    static double kmToSegment(double[] p, double[] a, double[] b) {
        double cos = Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        double dx = (b[1] - a[1]) * cos;
        double dy = b[0] - a[0];
        double len2 = dx * dx + dy * dy;
        double t = 0;
        if (len2 > 0) {
            t = ((p[1] - a[1]) * cos * dx + (p[0] - a[0]) * dy) / len2;
            t = Math.max(0, Math.min(1, t));
        }
        return InformacionApi.km(p[0], p[1], a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]));
    }
}
