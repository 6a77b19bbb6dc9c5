// Stands in for one metodo of the backend's api.php (which can't be had): the project's own
// backend stand-in server calls it with the decoded request and sends back the envelope it returns.
package co.com.calvodor.realtimesecurity.backend;

import org.json.JSONObject;

public interface Metodo {

    /** Returns the whole answer: {"estado","mensaje","resultados"}. */
    JSONObject call(Llamada c) throws Exception;
}
