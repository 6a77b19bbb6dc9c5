/*
 * Loads the user's own position and the positions of permitted executives from the web service,
 * lists them by name in a RecyclerView and filters the list as the user types in a SearchView.
 * onCreate creates the adapter, and onCreateView attaches it, starts the request and sets up the
 * search listener. A successful response rebuilds ejecutivosArray and hands it to the adapter.
 * Each query change filters that same array, so search results reflect the last successful load.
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

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Ejecutivo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.EjecutivosAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EjecutivosFragment extends Fragment {

    /**
     * Used as the tag in this class's Log.e calls.
     */
    public static final String TAG = "co.com.calvodor.realtimesecurity.ui.fragment.EjecutivosFragment";
    private RecyclerView mEjecutivosList;
    private LinearLayoutManager mLinearLayoutManager;
    private EjecutivosAdapter adapter;
    private Bundle args;
    private SearchView searchView;
    /**
     * The full list that filter reads from. It is replaced, not appended to, on each successful
     * response, while the adapter only ever receives copies or filtered subsets.
     */
    private ArrayList<Ejecutivo> ejecutivosArray;
    private String user;
    private String pass;
    private String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, before any view exists; setupEjecutivosList attaches
        // it to each new RecyclerView.
        adapter = new EjecutivosAdapter(getActivity());
    }

    public static EjecutivosFragment newInstance() {
        return new EjecutivosFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plantillas, container, false);
        mEjecutivosList = (RecyclerView) view.findViewById(R.id.list_plantillas);
        setupEjecutivosList();
        // Started before ejecutivosArray is set below. The success handler installs its own new
        // list, and until then filtering works on the empty list created at the end of this
        // method.
        makeRequest();

        // Getting reference to SearchView
        this.searchView = (SearchView) view.findViewById(R.id.searchView);
        this.searchView.setQueryHint(getResources().getString(R.string.hint_buscar_ejecutivo));
        this.searchView.setIconified(true);
        this.searchView.setSubmitButtonEnabled(true);

        // Enabling Search Filter
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String arg0) {
                // Returning false leaves submit to SearchView's default handling, because
                // filtering already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query matches every name, because contains("") is true, so clearing the
                // box restores the full list. Scrolling to 0 keeps the first match visible after
                // the contents change.
                ArrayList<Ejecutivo> filteredValues = EjecutivosFragment.this.filter(EjecutivosFragment.this.ejecutivosArray, newText);
                EjecutivosFragment.this.adapter.addAll(filteredValues, true);
                EjecutivosFragment.this.mEjecutivosList.scrollToPosition(0);
                return true;
            }
        });

        // Gives filter an empty list to iterate if the user types before a response arrives; it is
        // reset to empty each time the view is recreated.
        this.ejecutivosArray = new ArrayList<Ejecutivo>();

        return view;
    }

    private void setupEjecutivosList() {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mEjecutivosList.setLayoutManager(mLinearLayoutManager);
        mEjecutivosList.setAdapter(adapter);
    }

    /**
     * Case-insensitive substring match on getNombre() using the default locale, keeping the
     * original order. For example, "ana" matches both "Mariana" and "ANA".
     */
    private ArrayList<Ejecutivo> filter(ArrayList<Ejecutivo> ejecutivos, String query) {
        query = query.toLowerCase();
        final ArrayList<Ejecutivo> filteredList = new ArrayList<>();
        for(Ejecutivo ejecutivo : ejecutivos){
            final String text = ejecutivo.getNombre().toLowerCase();
            if(text.contains(query)){
                filteredList.add(ejecutivo);
            }
        }

        return filteredList;
    }

    /**
     * Reads the credentials on each call and posts
     * {"credenciales":{...},"metodo":"CargarUbicacion"}, which has no parametros object, unlike
     * the vehicle detail request.
     */
    private void makeRequest(){
        this.user = DataManagement.getData(this.getContext(), "usuario");
        this.pass = DataManagement.getData(this.getContext(), "pass");
        this.token = DataManagement.getData(this.getContext(), "tokensesion");
        Map<String, Object> request = new HashMap<>();
        Map<String, String> credenciales = new HashMap<>();
        credenciales.put("usuario", this.user);
        credenciales.put("pass", this.pass);
        credenciales.put("tokensesion", this.token);
        request.put("credenciales", new JSONObject(credenciales));
        request.put("metodo", "CargarUbicacion");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // Returns early when the fragment is detached, so no view or context work happens
                // after detach.
                if (EjecutivosFragment.this.getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");

                    if(estado.contentEquals("ok")){
                        // A fresh list on each success keeps repeated responses from duplicating
                        // entries.
                        EjecutivosFragment.this.ejecutivosArray = new ArrayList<Ejecutivo>();
                        JSONObject res = response.getJSONObject("resultados");
                        // The first entry is the logged-in user, built from the top-level fields
                        // of resultados; it gets no id and skips the empty-coordinate check
                        // applied to the others.
                        String nombreusuario = res.getString("nombre");
                        String longitudusuario = res.getString("longitud");
                        String latitudusuario = res.getString("latitud");
                        Ejecutivo usuario = new Ejecutivo(nombreusuario);
                        usuario.setLatitud(latitudusuario);
                        usuario.setLongitud(longitudusuario);
                        EjecutivosFragment.this.ejecutivosArray.add(usuario);

                        // The value is discarded, but getString still throws if the key is absent,
                        // which aborts the whole parse.
                        res.getString("ejecutivospermitidos");
                        JSONArray ejecutivos = res.getJSONArray("ejecutivos");

                        for(int i = 0; i < ejecutivos.length(); i++){
                            JSONObject ejecutivo = ejecutivos.getJSONObject(i);

                            String idusuario = ejecutivo.getString("idusuario_permitido");
                            String nombre = ejecutivo.getString("nombre");
                            String latitud = ejecutivo.getString("latitud");
                            String longitud = ejecutivo.getString("longitud");

                            // Executives with an empty latitude or longitude are left out of the
                            // list entirely, including from search results.
                            if(!longitud.contentEquals("") && !latitud.contentEquals("")) {
                                Ejecutivo eje = new Ejecutivo(nombre);
                                eje.setId(idusuario);
                                eje.setLatitud(latitud);
                                eje.setLongitud(longitud);

                                EjecutivosFragment.this.ejecutivosArray.add(eje);
                            }
                        }

                        // The adapter is updated only after the whole response parses. On a
                        // JSONException it keeps its previous contents, although ejecutivosArray
                        // has already been replaced by the partial list.
                        EjecutivosFragment.this.adapter.addAll(EjecutivosFragment.this.ejecutivosArray, true);
                    }
                    else{
                        Toast.makeText(EjecutivosFragment.this.getContext(), mensaje, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Parse errors are only logged; the user sees no message.
                    Log.e(TAG, "Respuesta de JSON", e);
                }
            }

            @Override
            public void onFail(VolleyError e) {
                if (EjecutivosFragment.this.getActivity() == null) return;
                // Network failures show the generic error_ejecutivos text rather than details from
                // the Volley error.
                Toast.makeText(EjecutivosFragment.this.getContext(),
                        EjecutivosFragment.this.getResources().getString(R.string.error_ejecutivos), Toast.LENGTH_SHORT).show();
            }
        };

        // Synchronous failures from postMap are only logged; no toast is shown.
        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, request, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }
}
