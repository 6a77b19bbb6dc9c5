/*
 * Feeds city suggestions to an autocomplete text field by asking a web service for cities that
 * match the typed text. The Filter does nothing in performFiltering. Its publishResults hands the
 * text to findCities, which swaps in an empty resultList, posts a CargarCiudades request and
 * returns at once. The response callback later fills that list and notifies observers. getCount,
 * getItem and getView read whatever the list holds at that moment, so the dropdown changes when
 * the response arrives.
 */
package co.com.calvodor.realtimesecurity.customelements.adapter;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Ciudad;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityAutoCompleteAdapter extends BaseAdapter implements Filterable {
    /**
     * Sent to the service as the string "10" under "cantidad"; the adapter does not cut the list
     * itself.
     */
    private static final int MAX_RESULTS = 10;

    /**
     * Replaced, not cleared, on each lookup; each callback keeps the instance made for it and
     * compares it with this field by reference.
     */
    private ArrayList<Ciudad> resultList = new ArrayList<Ciudad>();
    private Context mContext;
    private boolean esDestino = false;

    /**
     * Reloaded from DataManagement on every lookup, then copied into the request.
     */
    private String user, pass, token;


    public CityAutoCompleteAdapter(Context context) {
        mContext = context;
        esDestino = false;
    }

    public CityAutoCompleteAdapter(Context context, boolean esDestino) {
        mContext = context;
        this.esDestino = esDestino;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Ciudad getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the same city can get a different id once a new lookup
        // replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when the list view offers no recycled one; a recycled row just gets
        // its text replaced.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_dropdown_item_2line, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text1)).setText(getItem(position).getNombreCiudad());
        return convertView;
    }


    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The lookup is done asynchronously from publishResults
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls this on the UI thread after performFiltering; a null constraint
                // starts no lookup and leaves the current list shown.
                if (constraint != null) {
                    findCities(mContext, constraint.toString());
                }
            }
        };
        return filter;
    }

    /**
     * Example request for filtro "bog": credenciales holds usuario, pass and tokensesion,
     * parametros holds cantidad "10" and q "bog", and metodo is "CargarCiudades".
     */
    private void findCities(final Context context, String filtro) {
        // The list is replaced before the request is sent, so getCount reports 0 until a response
        // fills it; only the response to the latest lookup fills it.
        final ArrayList<Ciudad> lista = resultList = new ArrayList<Ciudad>();
        // Observers see the empty list straight away, so suggestions for the previous text
        // disappear while the request is in flight.
        notifyDataSetChanged();
        user = DataManagement.getData(context, "usuario");
        pass = DataManagement.getData(context, "pass");
        token = DataManagement.getData(context, "tokensesion");

        Map<String, Object> params = new HashMap<String, Object>();
        Map<String, Object> credentials = new HashMap<String, Object>();
        credentials.put("usuario", this.user);
        credentials.put("pass", this.pass);
        credentials.put("tokensesion", this.token);
        params.put("credenciales", new JSONObject(credentials));

        Map<String, Object> parametros = new HashMap<String, Object>();
        parametros.put("cantidad", String.valueOf(MAX_RESULTS));
        parametros.put("q", filtro);
        params.put("parametros", new JSONObject(parametros));
        params.put("metodo", "CargarCiudades");

        RequestApi.OnFinish Callback = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject result) {
                if (lista != resultList) return;
                try {
                    // A response missing "estado" or "mensaje" throws JSONException, which is only
                    // logged, and the list stays empty.
                    String estado = result.getString("estado");
                    String mensaje = result.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        JSONArray ciudades = result.getJSONArray("resultados");
                        // An empty result array skips the notify; the list was already reported
                        // empty when the lookup started.
                        if (ciudades.length() > 0) {
                            for (int i = 0; i < ciudades.length(); i++) {
                                JSONObject ciudad = ciudades.getJSONObject(i);
                                // A missing key in any item throws JSONException, which ends the
                                // loop and skips the notify below.
                                String idMunicipio = ciudad.getString("idmunicipio");
                                String nomCiudad = ciudad.getString("municipio");
                                Ciudad nCiudad = new Ciudad(idMunicipio, nomCiudad);
                                resultList.add(nCiudad);
                            }
                            notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show();
                        notifyDataSetInvalidated();
                    }

                } catch (JSONException error) {
                    Log.e(VolleyLog.TAG, "Respuesta de JSON", error);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                // Unlike onDone this has no stale check, so a failed superseded request still
                // shows the toast and invalidates the current list.
                Toast.makeText(context, context.getResources().getString(R.string.api_request_fail), Toast.LENGTH_SHORT).show();
                notifyDataSetInvalidated();
            }

        };

        // Failures while queueing the request land here; the list stays empty, as already reported
        // at the start of the lookup.
        try {
            RequestApi.getInstance(context).postMap(ApiConstants.BASE_URL, params, Callback);
        } catch (Exception e) {
            Log.e(VolleyLog.TAG, "Request al webservice", e);
            Toast.makeText(context, context.getResources().getString(R.string.ws_request_fail), Toast.LENGTH_SHORT).show();
        }
    }

}
