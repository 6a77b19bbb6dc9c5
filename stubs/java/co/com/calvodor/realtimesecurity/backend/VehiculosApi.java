// Part of the backend stand-in for api.php (which can't be had): the vehicle metodos (vehicles,
// brands, lines, insurers), working on the store's tables.
package co.com.calvodor.realtimesecurity.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VehiculosApi {

    /** A due date this many days away or less (or past) is flagged with alerta "1". */
    static final int DIAS_ALERTA = 30;

    /** The vehicle's due dates, in the order the app shows them. */
    static final String[] FECHAS = {"fechacambioaceite", "fechasincronizacion", "fechaalineacion",
            "fechacambiollantas", "fecharevisiontecnico", "fechasoat", "vigenciatodoriesgo"};

    private static final String[] CAMPOS = {"placa", "propietario", "modelo", "idmarca", "idlinea",
            "numeromotor", "numerochasis", "numerovim", "color", "idaseguradorasoat", "idaseguradorariesgo",
            "fechacambioaceite", "fechasincronizacion", "fechaalineacion", "fechacambiollantas",
            "fecharevisiontecnico", "fechasoat", "vigenciatodoriesgo"};

    public static void register(ApiServer server) {
        server.metodo("ListarVehiculos", c -> listarVehiculos(c));
        server.metodo("DetallesVehiculo", c -> detallesVehiculo(c));
        server.metodo("CrearVehiculo", c -> guardarVehiculo(c, true));
        server.metodo("EditarVehiculo", c -> guardarVehiculo(c, false));
        server.metodo("ListarMarcas", c -> ApiServer.ok(copia(c.server.store().rows("marcas"), "idmarca", "nombremarca")));
        server.metodo("ListarMarcasLinea", c -> listarLineas(c));
        server.metodo("ListarAseguradora", c -> {
            List<JSONObject> rows = Store.page(c.server.store().rows("aseguradoras"),
                    c.param("reginicio"), c.param("cantidad"));
            return ApiServer.ok(copia(rows, "idaseguradora", "nombreaseguradora"));
        });
    }

    /**
     * All three callers: the filter spinners ({}), the vehicle picker (estadovehiculo, q,
     * restringirusuario) and "my vehicles" (q). Newest first. restringirusuario "no" lists every
     * vehicle; otherwise only the caller's.
     */
    private static JSONObject listarVehiculos(Llamada c) throws JSONException {
        Store store = c.server.store();
        String idusuario = Store.str(c.usuario, "idusuario");
        boolean todos = "no".equalsIgnoreCase(c.param("restringirusuario"));
        String estado = c.param("estadovehiculo");
        String q = c.param("q").trim().toLowerCase(Locale.ROOT);

        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject v : store.rows("vehiculos")) {
            if (!todos && !idusuario.equals(Store.str(v, "idusuario"))) {
                continue;
            }
            if (!estado.isEmpty() && !estado.equals(Store.str(v, "estadovehiculo"))) {
                continue;
            }
            JSONObject row = vista(store, v);
            if (!q.isEmpty()
                    && !Store.str(row, "placa").toLowerCase(Locale.ROOT).contains(q)
                    && !Store.str(row, "propietario").toLowerCase(Locale.ROOT).contains(q)
                    && !Store.str(row, "nombremarca").toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            rows.add(row);
        }
        ordenarPorIdDesc(rows, "idvehiculo");
        return ApiServer.ok(Store.array(Store.page(rows, c.param("reginicio"), c.param("cantidad"))));
    }

    private static JSONObject detallesVehiculo(Llamada c) throws JSONException {
        Store store = c.server.store();
        JSONObject v = store.find("vehiculos", "idvehiculo", c.param("idvehiculo"));
        if (v == null) {
            return ApiServer.error("El vehículo no existe");
        }
        JSONObject r = vista(store, v);
        JSONObject vencimientos = new JSONObject();
        for (String k : FECHAS) {
            if (!k.equals("vigenciatodoriesgo")) {
                vencimientos.put(k, vencimiento(Store.str(v, k)));
            }
        }
        r.put("fechasvencimiento", vencimientos);
        return ApiServer.ok(r);
    }

    /** CrearVehiculo (nuevo) or EditarVehiculo. */
    private static JSONObject guardarVehiculo(Llamada c, boolean nuevo) throws JSONException {
        Store store = c.server.store();
        String idusuario = Store.str(c.usuario, "idusuario");
        JSONObject v = null;
        if (!nuevo) {
            v = store.find("vehiculos", "idvehiculo", c.param("idvehiculo"));
            if (v == null) {
                return ApiServer.error("El vehículo no existe");
            }
            if (!idusuario.equals(Store.str(v, "idusuario"))) {
                return ApiServer.error("No puede editar un vehículo de otro usuario");
            }
        }
        String placa = c.param("placa").trim().toUpperCase(Locale.ROOT);
        if (placa.isEmpty() || c.param("propietario").trim().isEmpty()) {
            return ApiServer.error("La placa y el propietario son obligatorios");
        }
        for (JSONObject otro : store.rows("vehiculos")) {
            if (otro != v && placa.equalsIgnoreCase(Store.str(otro, "placa"))) {
                return ApiServer.error("Ya existe un vehículo con la placa " + placa);
            }
        }
        JSONObject linea = store.find("lineas", "idlinea", c.param("idlinea"));
        if (store.find("marcas", "idmarca", c.param("idmarca")) == null || linea == null
                || !c.param("idmarca").equals(Store.str(linea, "idmarca"))) {
            return ApiServer.error("Seleccione una marca y una línea válidas");
        }
        for (String k : new String[]{"idaseguradorasoat", "idaseguradorariesgo"}) {
            if (store.find("aseguradoras", "idaseguradora", c.param(k)) == null) {
                return ApiServer.error("Seleccione una aseguradora válida");
            }
        }
        for (String k : FECHAS) {
            if (!c.param(k).isEmpty() && parse(c.param(k)) == null) {
                return ApiServer.error("Fecha no válida: " + c.param(k));
            }
        }

        if (nuevo) {
            v = new JSONObject();
            v.put("idvehiculo", store.nextId("vehiculos"));
            v.put("idusuario", idusuario);
            v.put("kilometraje", "0");
            v.put("fechakilometraje", "");
            v.put("estadovehiculo", "Activo");
        }
        for (String k : CAMPOS) {
            v.put(k, c.param(k).trim());
        }
        v.put("placa", placa);
        if (!nuevo) {
            String estado = c.param("estadovehiculo");
            if (estado.equals("Activo") || estado.equals("Inactivo")) {
                v.put("estadovehiculo", estado);
            }
        } else {
            store.add("vehiculos", v);
        }
        return ApiServer.ok(new JSONArray(),
                nuevo ? "Vehículo registrado" : "Vehículo actualizado");
    }

    /** ListarMarcasLinea: no idmarca → every line; "0" or an unknown brand → none. */
    private static JSONObject listarLineas(Llamada c) throws JSONException {
        boolean filtrar = c.params.has("idmarca");
        String idmarca = c.param("idmarca");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject l : c.server.store().rows("lineas")) {
            if (!filtrar || idmarca.equals(Store.str(l, "idmarca"))) {
                rows.add(l);
            }
        }
        rows = Store.page(rows, c.param("reginicio"), c.param("cantidad"));
        return ApiServer.ok(copia(rows, "idlinea", "nombrelinea"));
    }

    // ---- shared with RegistrosApi ----

    /** The vehicle as the app reads it: every stored field plus the names of its references. */
    static JSONObject vista(Store store, JSONObject v) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : new String[]{"idvehiculo", "placa", "propietario", "modelo", "idmarca", "idlinea",
                "numeromotor", "numerochasis", "numerovim", "color", "idaseguradorasoat", "idaseguradorariesgo",
                "kilometraje", "fechakilometraje", "estadovehiculo"}) {
            r.put(k, Store.str(v, k));
        }
        for (String k : FECHAS) {
            r.put(k, Store.str(v, k));
        }
        r.put("nombremarca", nombre(store, "marcas", "idmarca", Store.str(v, "idmarca"), "nombremarca"));
        r.put("nombrelinea", nombre(store, "lineas", "idlinea", Store.str(v, "idlinea"), "nombrelinea"));
        r.put("aseguradorasoat", nombre(store, "aseguradoras", "idaseguradora",
                Store.str(v, "idaseguradorasoat"), "nombreaseguradora"));
        r.put("aseguradorariesgo", nombre(store, "aseguradoras", "idaseguradora",
                Store.str(v, "idaseguradorariesgo"), "nombreaseguradora"));
        return r;
    }

    /** {fecha, diferenciacad, alerta} of a due date against today. */
    static JSONObject vencimiento(String fecha) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("fecha", fecha);
        Date d = parse(fecha);
        if (d == null) {
            o.put("diferenciacad", "");
            o.put("alerta", "0");
            return o;
        }
        Date hoy = parse(Store.fecha(0));
        long dias = Math.round((d.getTime() - hoy.getTime()) / 86400000.0);
        String texto;
        if (dias < 0) {
            texto = "Vencido hace " + (-dias) + (dias == -1 ? " día" : " días");
        } else if (dias == 0) {
            texto = "Vence hoy";
        } else {
            texto = dias + (dias == 1 ? " día" : " días");
        }
        o.put("diferenciacad", texto);
        o.put("alerta", dias <= DIAS_ALERTA ? "1" : "0");
        return o;
    }

    /** A yyyy-MM-dd date (time of day ignored), or null. */
    static Date parse(String fecha) {
        if (fecha == null || fecha.length() < 10) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(fecha.substring(0, 10)));
            return c.getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    static String nombre(Store store, String table, String key, String id, String campo) {
        JSONObject row = store.find(table, key, id);
        return row == null ? "" : Store.str(row, campo);
    }

    /** Highest numeric id first. */
    static void ordenarPorIdDesc(List<JSONObject> rows, final String key) {
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(numero(Store.str(b, key)), numero(Store.str(a, key)));
            }
        });
    }

    static long numero(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** New objects with only the given keys, as strings. */
    static JSONArray copia(List<JSONObject> rows, String... keys) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject row : rows) {
            JSONObject o = new JSONObject();
            for (String k : keys) {
                o.put(k, Store.str(row, k));
            }
            a.put(o);
        }
        return a;
    }
}
