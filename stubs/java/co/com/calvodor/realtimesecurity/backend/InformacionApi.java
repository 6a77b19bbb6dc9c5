// Stands in for the backend's (api.php) geography, news/incidents, support points and templates
// metodos: Departamentos, Ciudades, CargarCiudades, CargarIncidentes, CargarPuntosApoyo,
// CargarPlantillas, DescargarPlantilla.
package co.com.calvodor.realtimesecurity.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Tables read: departamentos {iddepto, nombre}, municipios {idmunicipio, nombre, iddepto, latitud,
 * longitud}, incidentes {idincidente, titulo, detalle, nombrefuente, fecha (yyyy-MM-dd HH:mm),
 * idmunicipio, idtipoincidente, latitud, longitud}, puntosapoyo {idpuntoapoyo, nombre, detalle,
 * idtipopuntoapoyo, idmunicipio, latitud, longitud, valorpeaje}, plantillas {id, titulo,
 * descripcion, fecha, nombreoriginal, nombre, idcategoria, contenido}.
 */
public class InformacionApi {

    public static void register(ApiServer s) {
        s.metodo("Departamentos", InformacionApi::departamentos);
        s.metodo("Ciudades", InformacionApi::ciudades);
        s.metodo("CargarCiudades", InformacionApi::cargarCiudades);
        s.metodo("CargarIncidentes", InformacionApi::cargarIncidentes);
        s.metodo("CargarPuntosApoyo", InformacionApi::cargarPuntosApoyo);
        s.metodo("CargarPlantillas", InformacionApi::cargarPlantillas);
        s.metodo("DescargarPlantilla", InformacionApi::descargarPlantilla);
    }

    static JSONObject departamentos(Llamada c) throws JSONException {
        Store st = c.server.store();
        JSONArray out = new JSONArray();
        for (JSONObject d : st.rows("departamentos")) {
            out.put(new JSONObject().put("id", Store.str(d, "iddepto")).put("nombre", Store.str(d, "nombre")));
        }
        return ApiServer.ok(out);
    }

    /** The cities of a department; "" or "0" (no department chosen) gives all of them. */
    static JSONObject ciudades(Llamada c) throws JSONException {
        Store st = c.server.store();
        String iddepto = c.param("iddepto");
        boolean todos = iddepto.isEmpty() || iddepto.equals("0");
        JSONArray out = new JSONArray();
        for (JSONObject m : byName(st.rows("municipios"), "nombre")) {
            if (todos || iddepto.equals(Store.str(m, "iddepto"))) {
                out.put(new JSONObject()
                        .put("idmunicipio", Store.str(m, "idmunicipio"))
                        .put("nombre", Store.str(m, "nombre")));
            }
        }
        return ApiServer.ok(out);
    }

    /** Cities whose name contains q (case and accents ignored), by name, paged. */
    static JSONObject cargarCiudades(Llamada c) throws JSONException {
        Store st = c.server.store();
        String q = norm(c.param("q").trim());
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : byName(st.rows("municipios"), "nombre")) {
            if (norm(Store.str(m, "nombre")).contains(q)) {
                found.add(m);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject m : Store.page(found, c.param("reginicio"), c.param("cantidad"))) {
            out.put(new JSONObject()
                    .put("idmunicipio", Store.str(m, "idmunicipio"))
                    .put("municipio", Store.str(m, "nombre"))
                    .put("latitud", Store.str(m, "latitud"))
                    .put("longitud", Store.str(m, "longitud")));
        }
        return ApiServer.ok(out);
    }

    /**
     * With idincidente: that one incident. Otherwise the incidents filtered by iddepto,
     * idmunicipio and idtipoincidente ("" = no filter), newest first, paged.
     */
    static JSONObject cargarIncidentes(Llamada c) throws JSONException {
        Store st = c.server.store();
        JSONArray out = new JSONArray();
        if (c.params.has("idincidente")) {
            JSONObject i = st.find("incidentes", "idincidente", c.param("idincidente"));
            if (i == null) {
                return ApiServer.error("El incidente no existe");
            }
            return ApiServer.ok(out.put(incidente(st, i)));
        }
        String iddepto = c.param("iddepto");
        String idmunicipio = c.param("idmunicipio");
        String idtipo = c.param("idtipoincidente");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject i : incidentes(st)) {
            JSONObject m = st.find("municipios", "idmunicipio", Store.str(i, "idmunicipio"));
            if ((iddepto.isEmpty() || (m != null && iddepto.equals(Store.str(m, "iddepto"))))
                    && (idmunicipio.isEmpty() || idmunicipio.equals(Store.str(i, "idmunicipio")))
                    && (idtipo.isEmpty() || idtipo.equals(Store.str(i, "idtipoincidente")))) {
                found.add(i);
            }
        }
        for (JSONObject i : Store.page(found, c.param("reginicio"), c.param("cantidad"))) {
            out.put(incidente(st, i));
        }
        return ApiServer.ok(out);
    }

    private static JSONObject incidente(Store st, JSONObject i) throws JSONException {
        JSONObject m = st.find("municipios", "idmunicipio", Store.str(i, "idmunicipio"));
        JSONObject d = m == null ? null : st.find("departamentos", "iddepto", Store.str(m, "iddepto"));
        return new JSONObject()
                .put("idincidente", Store.str(i, "idincidente"))
                .put("titulo", Store.str(i, "titulo"))
                .put("detalle", Store.str(i, "detalle"))
                .put("nombrefuente", Store.str(i, "nombrefuente"))
                .put("fechaincidente", Store.str(i, "fecha"))
                .put("nombremunicipio", m == null ? "" : Store.str(m, "nombre"))
                .put("nombredepto", d == null ? "" : Store.str(d, "nombre"));
    }

    /**
     * With idpuntoapoyo: that one point. Otherwise the points of idmunicipio ("" = all) whose name
     * or detail contains q, by name, paged.
     */
    static JSONObject cargarPuntosApoyo(Llamada c) throws JSONException {
        Store st = c.server.store();
        JSONArray out = new JSONArray();
        if (c.params.has("idpuntoapoyo")) {
            JSONObject p = st.find("puntosapoyo", "idpuntoapoyo", c.param("idpuntoapoyo"));
            if (p == null) {
                return ApiServer.error("El punto de apoyo no existe");
            }
            return ApiServer.ok(out.put(puntoApoyo(p)));
        }
        String idmunicipio = c.param("idmunicipio");
        String q = norm(c.param("q").trim());
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : byName(st.rows("puntosapoyo"), "nombre")) {
            if ((idmunicipio.isEmpty() || idmunicipio.equals(Store.str(p, "idmunicipio")))
                    && (norm(Store.str(p, "nombre")).contains(q) || norm(Store.str(p, "detalle")).contains(q))) {
                found.add(p);
            }
        }
        for (JSONObject p : Store.page(found, c.param("reginicio"), c.param("cantidad"))) {
            out.put(puntoApoyo(p));
        }
        return ApiServer.ok(out);
    }

    private static JSONObject puntoApoyo(JSONObject p) throws JSONException {
        return new JSONObject()
                .put("idpuntoapoyo", Store.str(p, "idpuntoapoyo"))
                .put("nombre", Store.str(p, "nombre"))
                .put("detalle", Store.str(p, "detalle"));
    }

    /** Templates of idcategoria (when given) matching q, newest first, paged. */
    static JSONObject cargarPlantillas(Llamada c) throws JSONException {
        Store st = c.server.store();
        String idcategoria = c.param("idcategoria");
        String q = norm(c.param("q").trim());
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : st.rows("plantillas")) {
            if ((idcategoria.isEmpty() || idcategoria.equals(Store.str(p, "idcategoria")))
                    && (norm(Store.str(p, "titulo")).contains(q) || norm(Store.str(p, "descripcion")).contains(q)
                    || norm(Store.str(p, "nombreoriginal")).contains(q))) {
                found.add(p);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int byDate = Store.str(b, "fecha").compareTo(Store.str(a, "fecha"));
                return byDate != 0 ? byDate : Long.compare(number(Store.str(b, "id")), number(Store.str(a, "id")));
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject p : Store.page(found, c.param("reginicio"), c.param("cantidad"))) {
            String nombre = Store.str(p, "nombre").isEmpty() ? Store.str(p, "nombreoriginal") : Store.str(p, "nombre");
            out.put(new JSONObject()
                    .put("id", Store.str(p, "id"))
                    .put("titulo", Store.str(p, "titulo"))
                    .put("descripcion", Store.str(p, "descripcion"))
                    .put("fecha", Store.str(p, "fecha"))
                    .put("nombreoriginal", Store.str(p, "nombreoriginal"))
                    .put("nombre", nombre)
                    .put("tamano", size(Store.str(p, "contenido").getBytes(StandardCharsets.UTF_8).length)));
        }
        return ApiServer.ok(out);
    }

    /** The URL of the template's file on this server (stored on first request). */
    static JSONObject descargarPlantilla(Llamada c) throws JSONException {
        Store st = c.server.store();
        JSONObject p = st.find("plantillas", "id", c.param("idarchivo"));
        if (p == null) {
            return ApiServer.error("La plantilla no existe");
        }
        String url = Store.str(p, "url");
        if (url.isEmpty()) {
            url = st.putFile(fileName(Store.str(p, "nombreoriginal"), "plantilla_" + Store.str(p, "id") + ".txt"),
                    Store.str(p, "contenido").getBytes(StandardCharsets.UTF_8));
            p.put("url", url);
        }
        return ApiServer.ok(url);
    }

    // ---- helpers shared by the metodo groups of this package ----

    /** All incidents, newest first (the seed's "@hoy-N" dates are resolved by the store). */
    static List<JSONObject> incidentes(Store st) {
        List<JSONObject> out = st.rows("incidentes");
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int byDate = Store.str(b, "fecha").compareTo(Store.str(a, "fecha"));
                return byDate != 0 ? byDate
                        : Long.compare(number(Store.str(b, "idincidente")), number(Store.str(a, "idincidente")));
            }
        });
        return out;
    }

    /** Lower case without accents, for searches. */
    static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Ids given as a JSON array or as a comma-joined string. */
    static List<String> ids(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                String s = a.optString(i, "").trim();
                if (!s.isEmpty() && !out.contains(s)) {
                    out.add(s);
                }
            }
        } else if (v instanceof String) {
            for (String s : ((String) v).split(",")) {
                if (!s.trim().isEmpty() && !out.contains(s.trim())) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** A file name safe for a URL path segment and a download folder. */
    static String fileName(String name, String fallback) {
        String s = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() || s.startsWith(".") ? fallback : s;
    }

    private static String size(int bytes) {
        return bytes < 1024 ? bytes + " B" : String.format(Locale.US, "%.1f KB", bytes / 1024.0);
    }

    private static List<JSONObject> byName(List<JSONObject> rows, final String key) {
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return norm(Store.str(a, key)).compareTo(norm(Store.str(b, key)));
            }
        });
        return rows;
    }
}
