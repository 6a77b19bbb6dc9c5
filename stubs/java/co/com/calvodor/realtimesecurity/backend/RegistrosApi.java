// Part of the backend stand-in for api.php (which can't be had): the record metodos (accidents,
// vehicle checks, driver evaluations, maintenance, counterfeit/contraband reports), working on the
// store's tables. Lists show the caller's own records, newest first.
package co.com.calvodor.realtimesecurity.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RegistrosApi {

    private static final String[] FALSIFICACION = {"falsificacionpais", "falsificacionciudad",
            "falsificacionfecha", "falsificacionnombre", "falsificacionpresentacion",
            "falsificacionfechaexpiracion", "falsificacionlote", "falsificacionventa", "falsificacionencontro",
            "falsificaciondireccion", "falsificacioncontrabando", "falsificacionobservaciones",
            "falsificacionotro"};

    public static void register(ApiServer server) {
        // ---- accidents ----
        server.metodo("ListarAccidentes", c -> listarAccidentes(c));
        server.metodo("ListarAccidenteTipos", c -> catalogo(c, "accidentetipos", "idtipoaccidente", "nombretipoaccidente"));
        server.metodo("ListarAccidenteResponsabilidades", c -> catalogo(c, "responsabilidades", "idresponsabilidad", "nombreresponsabilidad"));
        server.metodo("CrearAccidente", c -> crearAccidente(c));
        // ---- checks ----
        server.metodo("ListarChequeos", c -> listarResultados(c, "chequeos", "idchequeo", "fechachequeo"));
        server.metodo("ListarChequeoElementos", c -> listarChequeoElementos(c));
        server.metodo("CrearChequeo", c -> crearResultado(c, true));
        server.metodo("DetallesChequeo", c -> detallesResultado(c, true));
        // ---- evaluations ----
        server.metodo("ListarEvaluacion", c -> listarResultados(c, "evaluaciones", "idevaluacion", "fechaevaluacion"));
        server.metodo("ListarEvaluacionElementos", c -> {
            Store store = c.server.store();
            List<JSONObject> elementos = Store.page(store.rows("evaluacionelementos"),
                    c.param("reginicio"), c.param("cantidad"));
            JSONObject r = ApiServer.ok(Store.array(elementos));
            r.put("riesgos", riesgos(store));
            return r;
        });
        server.metodo("CrearEvaluacion", c -> crearResultado(c, false));
        server.metodo("DetallesEvaluacion", c -> detallesResultado(c, false));
        // ---- maintenance ----
        server.metodo("ListarMantenimientos", c -> listarMantenimientos(c));
        server.metodo("ListarMantenimientoTipos", c -> catalogo(c, "mantenimientotipos", "idtipomantenimiento", "nombretipomantenimiento",
                        "descripciontipomantenimiento"));
        server.metodo("CrearMantenimiento", c -> crearMantenimiento(c));
        // ---- counterfeit / contraband ----
        server.metodo("ListarFalsificacionContrabando", c -> ApiServer.ok(VehiculosApi.copia(c.server.store().rows("contrabandotipos"),
                        "etiqueta", "valor")));
        server.metodo("CrearFalsificacion", c -> crearFalsificacion(c));

        // Seeded checks and evaluations get their results the same way new ones do.
        Store store = server.store();
        try {
            for (JSONObject r : store.rows("chequeos")) {
                if (!r.has("resultadovalor")) {
                    calcular(store, r, true);
                }
            }
            for (JSONObject r : store.rows("evaluaciones")) {
                if (!r.has("resultadovalor")) {
                    calcular(store, r, false);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- lists ----

    /** A seed catalogue, paged by the optional reginicio/cantidad. */
    private static JSONObject catalogo(Llamada c, String table, String... keys) throws JSONException {
        List<JSONObject> rows = Store.page(c.server.store().rows(table), c.param("reginicio"), c.param("cantidad"));
        return ApiServer.ok(VehiculosApi.copia(rows, keys));
    }

    /**
     * The caller's records of the table whose date (fechaKey, yyyy-MM-dd…) lies in
     * [fechaini, fechafin] and whose vehicle is idvehiculo ("" or "0" = any), newest first.
     */
    private static List<JSONObject> filtrar(Llamada c, String table, String idKey, final String fechaKey) {
        String idusuario = Store.str(c.usuario, "idusuario");
        String ini = c.param("fechaini");
        String fin = c.param("fechafin");
        String idvehiculo = c.param("idvehiculo");
        boolean porVehiculo = !idvehiculo.isEmpty() && !idvehiculo.equals("0");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : c.server.store().rows(table)) {
            String fecha = Store.str(r, fechaKey);
            String dia = fecha.length() >= 10 ? fecha.substring(0, 10) : fecha;
            if (!idusuario.equals(Store.str(r, "idusuario"))
                    || (porVehiculo && !idvehiculo.equals(Store.str(r, "idvehiculo")))
                    || (!ini.isEmpty() && dia.compareTo(ini) < 0)
                    || (!fin.isEmpty() && dia.compareTo(fin) > 0)) {
                continue;
            }
            rows.add(r);
        }
        VehiculosApi.ordenarPorIdDesc(rows, idKey);
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Store.str(b, fechaKey).compareTo(Store.str(a, fechaKey));
            }
        });
        return Store.page(rows, c.param("reginicio"), c.param("cantidad"));
    }

    private static String placa(Store store, JSONObject record) {
        return VehiculosApi.nombre(store, "vehiculos", "idvehiculo", Store.str(record, "idvehiculo"), "placa");
    }

    private static JSONObject listarAccidentes(Llamada c) throws JSONException {
        Store store = c.server.store();
        JSONArray a = new JSONArray();
        for (JSONObject r : filtrar(c, "accidentes", "idaccidente", "fechaaccidente")) {
            JSONObject o = new JSONObject();
            o.put("idaccidente", Store.str(r, "idaccidente"));
            o.put("placa", placa(store, r));
            o.put("fechaaccidente", Store.str(r, "fechaaccidente"));
            String imagen = "";
            JSONArray archivos = r.optJSONArray("archivos");
            for (int i = 0; archivos != null && i < archivos.length() && imagen.isEmpty(); i++) {
                JSONObject archivo = archivos.getJSONObject(i);
                if ("1".equals(Store.str(archivo, "imagen"))) {
                    imagen = Store.str(archivo, "url");
                }
            }
            o.put("rutaimagen", imagen);
            a.put(o);
        }
        return ApiServer.ok(a);
    }

    /** ListarChequeos / ListarEvaluacion rows. */
    private static JSONObject listarResultados(Llamada c, String table, String idKey, String fechaKey)
            throws JSONException {
        Store store = c.server.store();
        boolean chequeo = table.equals("chequeos");
        JSONArray a = new JSONArray();
        for (JSONObject r : filtrar(c, table, idKey, fechaKey)) {
            JSONObject o = new JSONObject();
            o.put(idKey, Store.str(r, idKey));
            o.put("placa", placa(store, r));
            o.put(fechaKey + "_cad", Store.str(r, fechaKey));
            o.put("conforme", Store.str(r, "conforme"));
            o.put("inconforme", Store.str(r, "inconforme"));
            o.put("idvehiculo", Store.str(r, "idvehiculo"));
            o.put("resultadovalor", Store.str(r, "resultadovalor"));
            o.put("colorriesgo", Store.str(r, "colorriesgo"));
            if (!chequeo) {
                o.put("resultadoteorico", Store.str(r, "resultadoteorico"));
                o.put("colorriesgoteorico", Store.str(r, "colorriesgoteorico"));
            }
            a.put(o);
        }
        return ApiServer.ok(a);
    }

    private static JSONObject listarMantenimientos(Llamada c) throws JSONException {
        Store store = c.server.store();
        JSONArray a = new JSONArray();
        for (JSONObject r : filtrar(c, "mantenimientos", "idmantenimiento", "fechamantenimiento")) {
            JSONObject o = new JSONObject();
            o.put("idmantenimiento", Store.str(r, "idmantenimiento"));
            o.put("placa", placa(store, r));
            o.put("fechamantenimiento", Store.str(r, "fechamantenimiento"));
            o.put("nombretipomantenimiento", VehiculosApi.nombre(store, "mantenimientotipos",
                    "idtipomantenimiento", Store.str(r, "idtipomantenimiento"), "nombretipomantenimiento"));
            o.put("clasemantenimiento", Store.str(r, "clasemantenimiento"));
            a.put(o);
        }
        return ApiServer.ok(a);
    }

    // ---- checklists ----

    /** Elements with their items; element "12" also carries the vehicle's due dates. */
    private static JSONObject listarChequeoElementos(Llamada c) throws JSONException {
        Store store = c.server.store();
        JSONObject vehiculo = null;
        if (c.params.has("idvehiculo")) {
            vehiculo = store.find("vehiculos", "idvehiculo", c.param("idvehiculo"));
            if (vehiculo == null) {
                return ApiServer.error("El vehículo no existe");
            }
        }
        JSONArray a = new JSONArray();
        for (JSONObject e : store.rows("chequeoelementos")) {
            JSONObject o = new JSONObject(e.toString());
            if ("12".equals(Store.str(e, "idelemento"))) {
                for (String k : VehiculosApi.FECHAS) {
                    o.put(k, VehiculosApi.vencimiento(Store.str(vehiculo, k)));
                }
            }
            a.put(o);
        }
        JSONObject r = ApiServer.ok(a);
        r.put("riesgos", riesgos(store));
        return r;
    }

    private static JSONArray riesgos(Store store) throws JSONException {
        return VehiculosApi.copia(store.rows("riesgos"), "nivelriesgo", "valorriesgomin", "valorriesgomax",
                "colorriesgo");
    }

    /** CrearChequeo (chequeo) or CrearEvaluacion. */
    private static JSONObject crearResultado(Llamada c, boolean chequeo) throws JSONException {
        Store store = c.server.store();
        JSONObject vehiculo = store.find("vehiculos", "idvehiculo", c.param("idvehiculo"));
        if (vehiculo == null) {
            return ApiServer.error("Seleccione un vehículo");
        }
        String kilometraje = c.param("kilometraje").trim();
        if (chequeo && !kilometraje.isEmpty() && !kilometraje.matches("\\d+")) {
            return ApiServer.error("Kilometraje no válido");
        }
        String marca = chequeo ? "conforme" : "marcado";
        Map<String, JSONObject> conocidos = items(store, chequeo ? "chequeoelementos" : "evaluacionelementos");
        // One answer per item; a repeated item keeps its last answer.
        Map<String, JSONObject> respuestas = new LinkedHashMap<>();
        JSONArray enviados = c.params.optJSONArray("items");
        for (int i = 0; enviados != null && i < enviados.length(); i++) {
            JSONObject item = enviados.optJSONObject(i);
            String iditem = Store.str(item, "iditem");
            if (item == null || !conocidos.containsKey(iditem)) {
                continue;
            }
            JSONObject r = new JSONObject();
            r.put("iditem", iditem);
            r.put(marca, "1".equals(Store.str(item, marca)) ? "1" : "0");
            r.put("observacionesitem", Store.str(item, "observacionesitem"));
            respuestas.put(iditem, r);
        }
        if (respuestas.isEmpty()) {
            return ApiServer.error(chequeo ? "El chequeo no tiene ítems respondidos"
                    : "La evaluación no tiene ítems respondidos");
        }

        String table = chequeo ? "chequeos" : "evaluaciones";
        String id = store.nextId(table);
        String ahora = Store.ahora();
        JSONObject r = new JSONObject();
        r.put(chequeo ? "idchequeo" : "idevaluacion", id);
        r.put("idvehiculo", Store.str(vehiculo, "idvehiculo"));
        r.put("idusuario", Store.str(c.usuario, "idusuario"));
        r.put(chequeo ? "fechachequeo" : "fechaevaluacion", ahora.substring(0, 16));
        if (chequeo) {
            r.put("kilometraje", kilometraje);
            r.put("observacioneschequeo", c.param("observacioneschequeo"));
        } else {
            r.put("observacionesevaluacion", c.param("observacionesevaluacion"));
        }
        r.put("items", new JSONArray(new ArrayList<>(respuestas.values())));
        calcular(store, r, chequeo);
        store.add(table, r);

        if (chequeo && !kilometraje.isEmpty()) {
            vehiculo.put("kilometraje", kilometraje);
            vehiculo.put("fechakilometraje", ahora.substring(0, 10));
        }
        return ApiServer.ok(new JSONArray(), chequeo ? "Chequeo registrado" : "Evaluación registrada");
    }

    /** Every item of the checklist by id, with its element's id under "idelemento". */
    private static Map<String, JSONObject> items(Store store, String table) throws JSONException {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (JSONObject e : store.rows(table)) {
            JSONArray items = e.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = new JSONObject(items.getJSONObject(i).toString());
                item.put("idelemento", Store.str(e, "idelemento"));
                map.put(Store.str(item, "iditem"), item);
            }
        }
        return map;
    }

    /**
     * Stores on the record: resultadovalor = the sum of the weights (valoracioncumplimiento) of the
     * items marked "1", rounded to one decimal; its risk level and colour; the counts of items
     * marked and not marked; for an evaluation, its theory result's colour.
     */
    private static void calcular(Store store, JSONObject r, boolean chequeo) throws JSONException {
        String marca = chequeo ? "conforme" : "marcado";
        Map<String, JSONObject> conocidos = items(store, chequeo ? "chequeoelementos" : "evaluacionelementos");
        double suma = 0;
        int si = 0;
        int no = 0;
        JSONArray items = r.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject conocido = conocidos.get(Store.str(item, "iditem"));
            if ("1".equals(Store.str(item, marca))) {
                si++;
                if (conocido != null) {
                    suma += Double.parseDouble(Store.str(conocido, "valoracioncumplimiento"));
                }
            } else {
                no++;
            }
        }
        double valor = Math.round(suma * 10) / 10.0;
        JSONObject nivel = nivel(store, valor);
        r.put("resultadovalor", valor == Math.rint(valor) ? Long.toString((long) valor) : Double.toString(valor));
        r.put("nivelriesgo", Store.str(nivel, "nivelriesgo"));
        r.put("colorriesgo", Store.str(nivel, "colorriesgo"));
        r.put("conforme", Integer.toString(si));
        r.put("inconforme", Integer.toString(no));
        if (!chequeo) {
            // The theory result comes only with the seeded records (nothing in the app sends one),
            // coloured by its risk level.
            String teorico = Store.str(r, "resultadoteorico");
            r.put("resultadoteorico", teorico.isEmpty() ? "0" : teorico);
            r.put("colorriesgoteorico", teorico.isEmpty() ? ""
                    : Store.str(nivel(store, VehiculosApi.numero(teorico)), "colorriesgo"));
        }
    }

    /** The risk level a value falls in, checked Alto, then Medio, else Bajo (as the app does). */
    private static JSONObject nivel(Store store, double valor) {
        for (String n : new String[]{"Alto", "Medio"}) {
            JSONObject nivel = store.find("riesgos", "nivelriesgo", n);
            if (nivel != null && valor >= VehiculosApi.numero(Store.str(nivel, "valorriesgomin"))
                    && valor <= VehiculosApi.numero(Store.str(nivel, "valorriesgomax"))) {
                return nivel;
            }
        }
        JSONObject bajo = store.find("riesgos", "nivelriesgo", "Bajo");
        return bajo == null ? new JSONObject() : bajo;
    }

    /** DetallesChequeo (chequeo) or DetallesEvaluacion: the answered items grouped by element. */
    private static JSONObject detallesResultado(Llamada c, boolean chequeo) throws JSONException {
        Store store = c.server.store();
        String table = chequeo ? "chequeos" : "evaluaciones";
        String idKey = chequeo ? "idchequeo" : "idevaluacion";
        String marca = chequeo ? "conforme" : "marcado";
        JSONObject r = store.find(table, idKey, c.param(idKey));
        if (r == null || !Store.str(c.usuario, "idusuario").equals(Store.str(r, "idusuario"))) {
            return ApiServer.error(chequeo ? "El chequeo no existe" : "La evaluación no existe");
        }
        Map<String, JSONObject> respuestas = new LinkedHashMap<>();
        JSONArray items = r.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            respuestas.put(Store.str(item, "iditem"), item);
        }

        JSONArray elementos = new JSONArray();
        List<String> pendientes = new ArrayList<>();
        for (JSONObject e : store.rows(chequeo ? "chequeoelementos" : "evaluacionelementos")) {
            JSONArray lista = new JSONArray();
            JSONArray seedItems = e.optJSONArray("items");
            for (int i = 0; seedItems != null && i < seedItems.length(); i++) {
                JSONObject seedItem = seedItems.getJSONObject(i);
                JSONObject respuesta = respuestas.get(Store.str(seedItem, "iditem"));
                if (respuesta == null) {
                    continue;
                }
                JSONObject o = new JSONObject();
                o.put("iditem", Store.str(seedItem, "iditem"));
                o.put("nombreitem", Store.str(seedItem, "nombreitem"));
                o.put(marca, Store.str(respuesta, marca));
                o.put("observacionesitem", Store.str(respuesta, "observacionesitem"));
                lista.put(o);
                if (!"1".equals(Store.str(respuesta, marca))) {
                    pendientes.add(Store.str(seedItem, "nombreitem"));
                }
            }
            if (lista.length() == 0) {
                continue;
            }
            JSONObject el = new JSONObject();
            el.put("idelemento", Store.str(e, "idelemento"));
            el.put("nombreelemento", Store.str(e, "nombreelemento"));
            el.put("descripcionelemento", Store.str(e, "descripcionelemento"));
            el.put("items", lista);
            elementos.put(el);
        }

        JSONObject nivel = store.find("riesgos", "nivelriesgo", Store.str(r, "nivelriesgo"));
        String plan = Store.str(nivel, "plandeaccion");
        if (!pendientes.isEmpty()) {
            plan = plan + (plan.isEmpty() ? "" : "\n") + (chequeo ? "Ítems por corregir: " : "Aspectos por mejorar: ")
                    + join(pendientes) + ".";
        }

        JSONObject o = new JSONObject();
        o.put(idKey, Store.str(r, idKey));
        o.put("idvehiculo", Store.str(r, "idvehiculo"));
        o.put("placa", placa(store, r));
        o.put("resultadovalor", Store.str(r, "resultadovalor"));
        o.put("colorriesgo", Store.str(r, "colorriesgo"));
        if (!chequeo) {
            o.put("resultadoteorico", Store.str(r, "resultadoteorico"));
        }
        o.put("plandeaccion", plan);
        o.put("elementos", elementos);
        return ApiServer.ok(o);
    }

    private static String join(List<String> parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(p);
        }
        return b.toString();
    }

    // ---- creation with attachments ----

    private static JSONObject crearAccidente(Llamada c) throws JSONException {
        Store store = c.server.store();
        String idvehiculo = c.param("idvehiculo");
        if (!idvehiculo.isEmpty() && store.find("vehiculos", "idvehiculo", idvehiculo) == null) {
            return ApiServer.error("El vehículo no existe");
        }
        if (VehiculosApi.parse(c.param("fechaaccidente")) == null) {
            return ApiServer.error("Fecha del accidente no válida");
        }
        if (c.param("idmunicipio").isEmpty()) {
            return ApiServer.error("Seleccione la ciudad del accidente");
        }
        if (store.find("accidentetipos", "idtipoaccidente", c.param("idtipoaccidente")) == null
                || store.find("responsabilidades", "idresponsabilidad", c.param("idresponsabilidad")) == null) {
            return ApiServer.error("Seleccione el tipo de accidente y la responsabilidad");
        }
        String id = store.nextId("accidentes");
        JSONObject r = new JSONObject();
        r.put("idaccidente", id);
        r.put("idvehiculo", idvehiculo);
        r.put("idusuario", Store.str(c.usuario, "idusuario"));
        for (String k : new String[]{"idmunicipio", "fechaaccidente", "detalleaccidente", "idtipoaccidente",
                "idresponsabilidad", "personaltransito", "personalaseguradora", "vehiculosustituto",
                "serviciogrua"}) {
            r.put(k, c.param(k));
        }
        r.put("archivos", adjuntos(store, c.params.optJSONArray("archivos"), "accidente_" + id));
        r.put("fecharegistro", Store.ahora());
        store.add("accidentes", r);
        return ApiServer.ok(new JSONArray(), "Accidente registrado");
    }

    private static JSONObject crearMantenimiento(Llamada c) throws JSONException {
        Store store = c.server.store();
        JSONObject vehiculo = store.find("vehiculos", "idvehiculo", c.param("idvehiculo"));
        if (vehiculo == null) {
            return ApiServer.error("Seleccione un vehículo");
        }
        String clase = c.param("clasemantenimiento");
        if (!clase.equals("Preventivo") && !clase.equals("Correctivo")) {
            return ApiServer.error("Seleccione la clase de mantenimiento");
        }
        if (VehiculosApi.parse(c.param("fechamantenimiento")) == null) {
            return ApiServer.error("Fecha del mantenimiento no válida");
        }
        String tipo = "";
        if (clase.equals("Preventivo")) {
            tipo = c.param("idtipomantenimiento");
            if (store.find("mantenimientotipos", "idtipomantenimiento", tipo) == null) {
                return ApiServer.error("Seleccione el tipo de mantenimiento");
            }
        }
        String id = store.nextId("mantenimientos");
        String url = "";
        JSONObject archivo = c.params.optJSONObject("archivo");
        if (archivo != null) {
            byte[] data = store.decodeBase64(Store.str(archivo, "base64"));
            if (data.length > 0) {
                String ext = Store.str(archivo, "extension").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                if (ext.isEmpty()) {
                    ext = extensionImagen(data);
                }
                url = store.putFile("mantenimiento_" + id + (ext.isEmpty() ? "" : "." + ext), data);
            }
        }
        JSONObject r = new JSONObject();
        r.put("idmantenimiento", id);
        r.put("idvehiculo", Store.str(vehiculo, "idvehiculo"));
        r.put("idusuario", Store.str(c.usuario, "idusuario"));
        r.put("clasemantenimiento", clase);
        r.put("fechamantenimiento", c.param("fechamantenimiento").substring(0, 10));
        r.put("idtipomantenimiento", tipo);
        r.put("archivo", url);
        r.put("fecharegistro", Store.ahora());
        store.add("mantenimientos", r);
        return ApiServer.ok(new JSONArray(), "Mantenimiento registrado");
    }

    private static JSONObject crearFalsificacion(Llamada c) throws JSONException {
        Store store = c.server.store();
        if (c.param("falsificacionnombre").trim().isEmpty() || c.param("falsificaciondireccion").trim().isEmpty()) {
            return ApiServer.error("El nombre del producto y la dirección son obligatorios");
        }
        String id = store.nextId("falsificaciones");
        JSONObject r = new JSONObject();
        r.put("idfalsificacion", id);
        r.put("idusuario", Store.str(c.usuario, "idusuario"));
        for (String k : FALSIFICACION) {
            r.put(k, c.param(k));
        }
        r.put("archivos", adjuntos(store, c.params.optJSONArray("archivos"), "falsificacion_" + id));
        r.put("fecharegistro", Store.ahora());
        store.add("falsificaciones", r);
        return ApiServer.ok(new JSONArray(), "Reporte registrado");
    }

    /**
     * Stores each attachment {base64, nombre} as a file; returns [{nombre, url, imagen}] where
     * imagen is "1" for JPEG/PNG/GIF content. Attachments with no content are skipped.
     */
    private static JSONArray adjuntos(Store store, JSONArray archivos, String prefijo) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; archivos != null && i < archivos.length(); i++) {
            JSONObject archivo = archivos.optJSONObject(i);
            byte[] data = store.decodeBase64(Store.str(archivo, "base64"));
            if (data.length == 0) {
                continue;
            }
            String nombre = Store.str(archivo, "nombre");
            String tipo = extensionImagen(data);
            if (nombre.isEmpty()) {
                nombre = prefijo + "_" + (i + 1);
            }
            if (!tipo.isEmpty() && !Store.contentType(nombre).startsWith("image/")) {
                nombre = nombre + "." + tipo;
            }
            JSONObject o = new JSONObject();
            o.put("nombre", nombre);
            o.put("url", store.putFile(nombre, data));
            o.put("imagen", tipo.isEmpty() ? "0" : "1");
            a.put(o);
        }
        return a;
    }

    /** "jpg", "png" or "gif" from the content's first bytes; "" for anything else. */
    private static String extensionImagen(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "jpg";
        }
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "png";
        }
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "gif";
        }
        return "";
    }
}
