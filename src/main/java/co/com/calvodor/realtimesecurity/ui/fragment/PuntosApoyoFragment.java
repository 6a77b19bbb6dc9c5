/*
 * Shows the support points of one city in a paged, searchable list, with buttons that call the
 * police or traffic number. The city lives in a static field that setArguments and recoverData
 * fill, so all instances share it, and onCreateView reads its id once for every request the view
 * makes. Each request goes through makeRequest with the city id, an offset, a page size, the
 * search text and a clean flag; the callback builds PuntoApoyo items and passes them to the
 * adapter to replace or extend the list. The loading flag stops the scroll listener from
 * requesting a page twice, and getData and recoverData save and restore the city.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Ciudad;
import co.com.calvodor.realtimesecurity.domain.PuntoApoyo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.PuntosApoyoAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * En este fragment se muestran a partir de la clase municipio los puntos de Apoyo
 *
 */

public class PuntosApoyoFragment extends BaseFragment {

    /**
     * Tag used for every Log.e call in this class.
     */
    private static final String TAG = PuntosApoyoFragment.class.getCanonicalName();

    /**
     * Public tag with the same value as TAG.
     */
    public static final String LOG_TAG = PuntosApoyoFragment.class.getCanonicalName();

    private RecyclerView mPuntosApoyoList;
    private ArrayList<PuntoApoyo> puntos;
    private SearchView searchView;
    private PuntosApoyoAdapter adapter;
    private LinearLayoutManager mLinearLayoutManager;
    private Integer visibleItemCount;
    private Integer totalItemCount;
    private Integer pastVisiblesItems;
    /**
     * True while the scroll listener may request the next page; cleared when it does, set again
     * when the end leaves view or a clean load returns results.
     */
    private boolean loading = true;
    private Bundle args;

    /**
     * Per-instance credentials, reread from DataManagement on every request.
     */
    private String user;
    private String pass;
    private String token;

    /**
     * Current search text, reused by paging so later pages keep the same filter.
     */
    private String q;

    /**
     * Static, so every instance shows the same city and the value outlives any one fragment; it
     * must be set before onCreateView runs.
     */
    private static Ciudad ciudad;

    private Button btnPolicia;
    private Button btnTransito;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per instance and attached to the list in setupPuntosApoyoList.
        adapter = new PuntosApoyoAdapter(getActivity());
    }

    @Override
    public void setArguments(Bundle args) {
        // The city arrives as a Parcelable under "idmunicipio"; a bundle without it keeps the
        // previous city instead of clearing it. args itself must not be null.
        Ciudad newCiudad = args.getParcelable("idmunicipio");
        if(newCiudad != null) {
            ciudad = newCiudad;
        }

        // Passed on so getArguments still returns the bundle.
        super.setArguments(args);

    }

    /**
     * Returns a fragment without arguments; the city must come from setArguments or an earlier
     * instance.
     */
    public static PuntosApoyoFragment newInstance() {
        return new PuntosApoyoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showProgress(true);
        final View view = inflater.inflate(R.layout.fragment_puntos, container, false);

        mPuntosApoyoList = (RecyclerView) view.findViewById(R.id.list_puntos);
        setupPuntosApoyoList();

        btnPolicia = (Button) view.findViewById(R.id.btn_policia);;
        btnTransito = (Button) view.findViewById(R.id.btn_transito);;

        // The id is read once, so every listener of this view keeps asking for this city even if
        // the static field changes later.
        final String idmunicipio = ciudad.getIdCiudad();

        q = "";

        searchView = (SearchView)view.findViewById(R.id.searchView_puntos);
        searchView.setQueryHint(getResources().getString(R.string.hint_buscar_puntos));
        // Starts collapsed to its icon.
        searchView.setIconified(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Argument order here is id, offset, page size, query, clean; a submitted search
                // replaces the list from its first page.
                makeRequest(idmunicipio, "", ApiConstants.CANTIDAD_LISTA, query, true);
                q = query;
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only clearing the box reloads, bringing back the unfiltered first page.
                if(newText.contentEquals("")) {
                    makeRequest(idmunicipio, "", ApiConstants.CANTIDAD_LISTA, "", true);
                    q = "";
                }
                return false;
            }
        });

        // First load for the city when the view is built.
        makeRequest(idmunicipio, "", ApiConstants.CANTIDAD_LISTA, "", true);

        mPuntosApoyoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Items already loaded become the next offset: 20 shown gives reginicio "20".
                Integer limiteInferior = totalItemCount;
                if(loading) {
                    // First visible 15 plus 5 visible reaches a total of 20, so the next page is
                    // requested.
                    if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        loading = false;
                        makeRequest(idmunicipio, limiteInferior.toString(), ApiConstants.CANTIDAD_LISTA, q, false);
                    }
                }
                // Re-arms paging once the last item scrolls out of view.
                if(visibleItemCount + pastVisiblesItems < totalItemCount) {
                    loading = true;
                }
            }
        });

        btnPolicia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stored country of "2" dials NUMERO_POLICIA_PERU; any other value dials
                // NUMERO_POLICIA.
                if(DataManagement.getData(getContext(), "PaisSeleccionado").contentEquals("2")) {
                    ((MainActivity) getActivity()).makeCall(ApiConstants.NUMERO_POLICIA_PERU);
                }
                else {
                    ((MainActivity) getActivity()).makeCall(ApiConstants.NUMERO_POLICIA);
                }
            }
        });
        // The traffic number doesn't depend on the selected country.
        btnTransito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).makeCall(ApiConstants.NUMERO_TRANSITO);
            }
        });

        puntos = new ArrayList<PuntoApoyo>();
        return view;
    }

    private void setupPuntosApoyoList() {
        mLinearLayoutManager = new LinearLayoutManager(this.getActivity());
        mPuntosApoyoList.setLayoutManager(mLinearLayoutManager);
        mPuntosApoyoList.setAdapter(adapter);
    }

    /**
     * Sends a CargarPuntosApoyo request for city id starting at regInicio; clean tells the
     * callback whether to replace or extend the list.
     */
    private void makeRequest(String id, String regInicio, String cantidad, String query, final boolean clean) {
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        Map<String, Object> data = new HashMap<>();

        Map<String, String> credencialesMap = new HashMap<>();
        credencialesMap.put("usuario", user);
        credencialesMap.put("pass", pass);
        credencialesMap.put("tokensesion", token);

        data.put("credenciales", new JSONObject(credencialesMap));

        Map<String, String> parametrosMap = new HashMap<>();
        parametrosMap.put("idmunicipio", id);
        parametrosMap.put("reginicio", regInicio);
        parametrosMap.put("cantidad", cantidad);
        // The query is always sent, as "" when there is no search.
        parametrosMap.put("q", query);

        data.put("parametros", new JSONObject(parametrosMap));

        data.put("metodo", "CargarPuntosApoyo");

        RequestApi.OnFinish done = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // Skips a response that arrives after the fragment left its Activity.
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        // A new list holding only this page.
                        puntos = new ArrayList<PuntoApoyo>();
                        JSONArray resultados = response.getJSONArray("resultados");
                        // An empty next page leaves the list as it was; an empty first page
                        // empties it.
                        if(resultados.length() > 0) {
                            for (int i = 0; i < resultados.length(); i++) {
                                JSONObject puntoItem = resultados.getJSONObject(i);
                                // Both fields are required; a missing one throws and the whole
                                // page is dropped and logged.
                                String nombre = puntoItem.getString("nombre");
                                String detalle = puntoItem.getString("detalle");
                                PuntoApoyo punto = new PuntoApoyo(nombre, detalle);
                                puntos.add(punto);
                            }
                            // The page replaces the list on a clean load and is appended on a
                            // scrolled one; a clean load also re-arms paging.
                            adapter.addAll(puntos, clean);
                            if (clean) loading = true;
                        } else if (clean) {
                            adapter.addAll(puntos, true);
                        }
                        ((MainActivity) getActivity()).showProgress(false);
                    } else {
                        // A non-"ok" estado shows the server's mensaje.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError e) {
                if (getActivity() == null) return;
                // A network failure shows a toast and hides the progress indicator.
                Toast.makeText(getContext(), getResources().getString(R.string.error_apoyos), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, data, done);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Obtener datos para el guardado de la configuración.
     */

    @Override
    public Bundle getData() {
        // Saves the current city under "municipio", a different key from the "idmunicipio" that
        // setArguments reads.
        Bundle bundle = new Bundle();
        bundle.putParcelable("municipio", ciudad);
        return bundle;
    }

    @Override
    public void recoverData(Bundle data) {
        // Si los id coinciden identificar si se deben modificar
        // las respectivas variables.
        Ciudad newCiudad = data.getParcelable("municipio");
        // A saved city replaces the current one only when both ids match, so its other fields are
        // refreshed but a different city is ignored; two null ids also count as equal, and the
        // current city must be set.
        if(newCiudad != null && TextUtils.equals(newCiudad.getIdCiudad(), ciudad.getIdCiudad())) {
            ciudad = newCiudad;
        }
    }

}
