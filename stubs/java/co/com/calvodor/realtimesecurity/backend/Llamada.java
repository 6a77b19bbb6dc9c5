// Part of the backend stand-in for api.php (which can't be had): one call to a metodo, with its
// parametros and the signed-in user's record.
package co.com.calvodor.realtimesecurity.backend;

import org.json.JSONObject;

public class Llamada {

    /** The request's "parametros"; an empty object when the request has none. */
    public final JSONObject params;
    /** The signed-in user's record in the store (null only for the sign-in itself). */
    public final JSONObject usuario;
    public final ApiServer server;

    public Llamada(JSONObject params, JSONObject usuario, ApiServer server) {
        this.params = params == null ? new JSONObject() : params;
        this.usuario = usuario;
        this.server = server;
    }

    /** The parameter as text; "" when it is missing or JSON null. */
    public String param(String key) {
        return Store.str(params, key);
    }
}
