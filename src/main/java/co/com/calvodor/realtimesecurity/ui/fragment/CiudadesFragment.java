/*
 * Shows a searchable list of cities that loads page by page from the web service method
 * "CargarCiudades". Each request sends the stored user, password and session token, plus the
 * search text, a start offset and a page size. A submitted search, a cleared search box or the
 * first view creation loads the first page and replaces the adapter's rows. Scrolling to the
 * bottom asks for the next page, starting at the current item count, and appends it. The loading
 * flag keeps that scroll handler from sending a second page request before the list has grown or
 * been reset.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Ciudad;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.CiudadesAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CiudadesFragment extends Fragment {
    public static final String TAG = CiudadesFragment.class.getName();

    /**
     * Replaced by a new list on every successful response and passed to the adapter, so it only
     * ever holds the last page received.
     */
    private ArrayList<Ciudad> ciudades;
    private CiudadesAdapter adapter;
    private String user;
    private String pass;
    private String token;
    private String q;
    /**
     * Static, so every instance shares it; it keeps the last title set even when later arguments
     * have no "title".
     */
    private static String title;
    private LinearLayoutManager mLinearLayoutManager;
    private Integer visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * True while a next-page request may be sent. It is cleared when one is sent and set again
     * once the list no longer reaches its end or a first page arrives.
     */
    private boolean loading = true;

    private RecyclerView mCiudadesList;
    private SearchView searchView;
    private Bundle args;


    @Override
    public void setArguments(Bundle data){

        // Se Recibe un titulo
        String titulo = data.getString("title");
        // A missing title leaves the earlier static value in place.
        if (titulo != null){
            title = titulo;
        }

        // Se comprueba si se llega desde el mapa
        String target = data.getString("target");
        // Only the exact target "Ciudades" marks the activity as coming from the map; any other or
        // missing target clears that mark.
        if("Ciudades".equals(target)){
            MainActivity.setFromMap(true);
        } else{
            MainActivity.setFromMap(false);
        }

        super.setArguments(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that setupCiudadesList in onCreateView has an adapter to attach.
        adapter = new CiudadesAdapter(getActivity());
    }

    public CiudadesFragment() {
    }

    public static CiudadesFragment newInstance() {
        return new CiudadesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plantillas, container, false);

        mCiudadesList = (RecyclerView) view.findViewById(R.id.list_plantillas);
        setupCiudadesList();

        // Holds the last submitted query, so later page requests keep the same filter.
        q = "";

        searchView = (SearchView) view.findViewById(R.id.searchView);

        String paisActual = DataManagement.getData(getContext(), "PaisSeleccionado");
        // A stored "PaisSeleccionado" of "2" switches the hint to the provinces text.
        if (paisActual.contentEquals("2")) {
            searchView.setQueryHint(getResources().getString(R.string.hint_buscar_provincias));
        } else {
            searchView.setQueryHint(getResources().getString(R.string.hint_buscar_ciudades));
        }

        searchView.setIconified(false);
        searchView.setSubmitButtonEnabled(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty start offset together with clearList true means a fresh first page that
                // replaces the current rows.
                makeRequest(query, "", ApiConstants.CANTIDAD_LISTA, true);
                q = query;

                MainActivity activity = (MainActivity) getActivity();
                activity.hideKeyboard(view);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing alone sends no request; only clearing the box reloads the full list and
                // resets the remembered query.
                if (newText.contentEquals("")) {
                    makeRequest("", "", ApiConstants.CANTIDAD_LISTA, true);
                    q = "";
                }

                return false;
            }
        });

        makeRequest("", "", ApiConstants.CANTIDAD_LISTA, true);

        mCiudadesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();

                // The next page starts at the number of rows already shown, e.g. reginicio "20"
                // when 20 rows are loaded.
                Integer newTotalItemCount = totalItemCount;

                // Al llegar al final de la lista se carga la siguiente pagina
                if (loading) {
                    // Example: 5 rows visible from position 15, with 20 rows in total, gives 5 +
                    // 15 >= 20, so the next page is requested once and the flag is cleared.
                    if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount ) {
                        loading = false;

                        makeRequest(q, newTotalItemCount.toString(), ApiConstants.CANTIDAD_LISTA, false);
                    }
                }

                // Re-arms paging once more rows arrive or the user scrolls back up (a fresh first
                // page re-arms it too).
                if ( (visibleItemCount + pastVisiblesItems) < totalItemCount) {
                    loading = true;
                }
            }
        });

        // Runs after the first request has been sent, so it is only a placeholder until that
        // response replaces it.
        ciudades = new ArrayList<>();

        setTitleFragment(this.title);

        return view;
    }

    private void setTitleFragment(String title) {
        getActivity().setTitle(title);
    }

    private void setupCiudadesList() {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mCiudadesList.setLayoutManager(mLinearLayoutManager);
        mCiudadesList.setAdapter(adapter);
    }

    /**
     * Reads the credentials again on each call, so a changed token is picked up. The body holds
     * "credenciales", "parametros" and "metodo". clearList decides whether the rows are replaced
     * or appended.
     */
    private void makeRequest(String qParam, String regInicioParam, String cantidadParam, final boolean clearList) {

        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        HashMap<String, Object> data = new HashMap<>();

        HashMap<String, String> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);

        data.put("credenciales", new JSONObject(credenciales));

        HashMap<String, String> parametros = new HashMap<>();
        parametros.put("q", qParam);
        parametros.put("reginicio", regInicioParam);
        parametros.put("cantidad", cantidadParam);

        data.put("parametros", new JSONObject(parametros));
        data.put("metodo", "CargarCiudades");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // A response that arrives after the fragment has left its activity is dropped.
                if (getActivity() == null) return;
                try {

                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");

                    // Any state other than "ok" shows the server's message and leaves the list
                    // unchanged.
                    if (estado.contentEquals("ok")) {

                        ciudades = new ArrayList<Ciudad>();
                        JSONArray resultados = response.getJSONArray("resultados");

                        // An empty first page still clears the adapter so stale rows disappear. An
                        // empty later page changes nothing, and the flag stays cleared until the
                        // user scrolls back up.
                        if(resultados.length() > 0){

                            for (int n = 0; n < resultados.length(); n++) {

                                JSONObject object = resultados.getJSONObject(n);

                                String idciudad = object.getString("idmunicipio");
                                String ciudad = object.getString("municipio");
                                String latitud = object.getString("latitud");
                                String longitud = object.getString("longitud");

                                Ciudad c = new Ciudad(idciudad, ciudad);
                                c.setLatitud(latitud);
                                c.setLongitud(longitud);

                                ciudades.add(c);
                            }
                            adapter.addAll(ciudades, clearList);
                            // A new first page re-arms paging even if the scroll position already
                            // counts as the end.
                            if (clearList) loading = true;
                        } else if (clearList) {
                            adapter.addAll(ciudades, true);
                        }
                    } else{
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                }
            }

            @Override
            public void onFail(VolleyError e) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_ciudades), Toast.LENGTH_SHORT).show();
            }
        };

        try {
            // Errors thrown while sending are only logged; the user sees a toast only through
            // onFail.
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, data, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

}
