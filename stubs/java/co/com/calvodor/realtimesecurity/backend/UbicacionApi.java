// Stands in for the backend's (api.php) executives, position and trip metodos: CargarUbicacion,
// DescargarPerfil, ViajeIniciar, ViajeParada, ViajeFinalizar.
package co.com.calvodor.realtimesecurity.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Positions are the users' latitud/longitud; trips are kept in the table "viajes" {idviaje,
 * idusuario, estado ("abierto"/"finalizado"), fechainicio, latitudinicio, longitudinicio,
 * paradas [{fecha, latitud, longitud}], fechafin, latitudfin, longitudfin, comentarios}.
 */
public class UbicacionApi {

    static final String ABIERTO = "abierto";
    static final String FINALIZADO = "finalizado";

    public static void register(ApiServer s) {
        s.metodo("CargarUbicacion", UbicacionApi::cargarUbicacion);
        s.metodo("DescargarPerfil", UbicacionApi::descargarPerfil);
        s.metodo("ViajeIniciar", c -> viaje(c, "Iniciar"));
        s.metodo("ViajeParada", c -> viaje(c, "Parada"));
        s.metodo("ViajeFinalizar", c -> viaje(c, "Finalizar"));
    }

    /** The caller's last position and the positions of the executives the caller may see. */
    static JSONObject cargarUbicacion(Llamada c) throws JSONException {
        Store st = c.server.store();
        JSONObject u = c.usuario;
        JSONArray ejecutivos = new JSONArray();
        StringBuilder permitidos = new StringBuilder();
        for (String id : InformacionApi.ids(u.opt("ejecutivospermitidos"))) {
            JSONObject e = st.find("usuarios", "idusuario", id);
            if (e == null) {
                continue;
            }
            permitidos.append(permitidos.length() == 0 ? "" : ",").append(id);
            ejecutivos.put(new JSONObject()
                    .put("idusuario_permitido", id)
                    .put("nombre", Store.str(e, "nombre"))
                    .put("latitud", Store.str(e, "latitud"))
                    .put("longitud", Store.str(e, "longitud")));
        }
        return ApiServer.ok(new JSONObject()
                .put("nombre", Store.str(u, "nombre"))
                .put("latitud", Store.str(u, "latitud"))
                .put("longitud", Store.str(u, "longitud"))
                .put("ejecutivospermitidos", permitidos.toString())
                .put("ejecutivos", ejecutivos));
    }

    /**
     * The URL of a text file with the profile of the user idusuario (the caller or an executive the
     * caller may see), written from the user's current record.
     */
    static JSONObject descargarPerfil(Llamada c) throws JSONException {
        Store st = c.server.store();
        JSONObject u = AfiliadoApi.usuarioVisible(c, c.param("idusuario"));
        if (u == null) {
            return ApiServer.error("Usuario no encontrado o no permitido");
        }
        StringBuilder doc = new StringBuilder("Perfil de usuario\n\n");
        String[][] campos = {{"Nombre", "nombre"}, {"Cédula", "cedula"}, {"Cargo", "cargousuario"},
                {"Perfil", "perfilusuario"}, {"Ciudad", "ciudadusuario"}, {"Dirección", "direccion"},
                {"Teléfono fijo", "telefonofijo"}, {"Teléfono celular", "telefonocelular"},
                {"Correo", "correousuario"}, {"Tipo de sangre", "tiposangre"}, {"EPS", "eps"},
                {"Vehículo", "vehiculousuario"}, {"Contacto de emergencia", "contactoemergencia"},
                {"Teléfono de emergencia", "contactoemergenciatel"},
                {"Correo de emergencia", "contactoemergenciaemail"}, {"Observaciones", "observacionesusuario"}};
        for (String[] campo : campos) {
            doc.append(campo[0]).append(": ").append(Store.str(u, campo[1])).append('\n');
        }
        String texto = doc.toString();
        // The file is written again only when the profile changed since the last download.
        String url = Store.str(u, "perfilurl");
        if (url.isEmpty() || !texto.equals(Store.str(u, "perfiltexto"))) {
            url = st.putFile(InformacionApi.fileName("perfil_" + Store.str(u, "usuario") + ".txt",
                    "perfil_" + Store.str(u, "idusuario") + ".txt"), texto.getBytes(StandardCharsets.UTF_8));
            u.put("perfilurl", url);
            u.put("perfiltexto", texto);
        }
        return ApiServer.ok(url);
    }

    /**
     * Starts, reports a stop on, or finishes the caller's trip at {latitud, longitud}; one open trip
     * per user. Each also becomes the caller's last position. Success is estado "1", failure "0".
     */
    static JSONObject viaje(Llamada c, String accion) throws JSONException {
        Store st = c.server.store();
        JSONObject u = c.usuario;
        double[] p = DireccionesApi.latLng(c.param("latitud") + "," + c.param("longitud"));
        if (p == null) {
            return respuesta("0", "Ubicación no válida", "");
        }
        String idusuario = Store.str(u, "idusuario");
        JSONObject abierto = null;
        for (JSONObject v : st.rows("viajes")) {
            if (idusuario.equals(Store.str(v, "idusuario")) && ABIERTO.equals(Store.str(v, "estado"))) {
                abierto = v;
            }
        }
        String ahora = Store.ahora();
        String mensaje;
        if (accion.equals("Iniciar")) {
            if (abierto != null) {
                return respuesta("0", "Ya tiene un viaje iniciado", "");
            }
            abierto = new JSONObject()
                    .put("idviaje", st.nextId("viajes"))
                    .put("idusuario", idusuario)
                    .put("estado", ABIERTO)
                    .put("fechainicio", ahora)
                    .put("latitudinicio", c.param("latitud"))
                    .put("longitudinicio", c.param("longitud"))
                    .put("paradas", new JSONArray());
            st.add("viajes", abierto);
            mensaje = "Viaje iniciado";
        } else if (abierto == null) {
            return respuesta("0", "No tiene un viaje iniciado", "");
        } else if (accion.equals("Parada")) {
            JSONArray paradas = abierto.optJSONArray("paradas");
            if (paradas == null) {
                paradas = new JSONArray();
                abierto.put("paradas", paradas);
            }
            paradas.put(new JSONObject()
                    .put("fecha", ahora)
                    .put("latitud", c.param("latitud"))
                    .put("longitud", c.param("longitud")));
            mensaje = "Parada registrada";
        } else {
            abierto.put("estado", FINALIZADO)
                    .put("fechafin", ahora)
                    .put("latitudfin", c.param("latitud"))
                    .put("longitudfin", c.param("longitud"))
                    .put("comentarios", c.param("comentarios"));
            mensaje = "Viaje finalizado";
        }
        u.put("latitud", c.param("latitud"));
        u.put("longitud", c.param("longitud"));
        u.put("fechaubicacion", ahora);
        return respuesta("1", mensaje, Store.str(abierto, "idviaje"));
    }

    private static JSONObject respuesta(String estado, String mensaje, String resultados) throws JSONException {
        return new JSONObject().put("estado", estado).put("mensaje", mensaje).put("resultados", resultados);
    }
}
