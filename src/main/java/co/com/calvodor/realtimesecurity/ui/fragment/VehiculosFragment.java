/*
 * Shows a paged, searchable list of active vehicles fetched from a web service, and tags each
 * vehicle with the destination module id the fragment was opened for. onCreate reads the arguments
 * and builds the adapter. onCreateView loads the stored credentials, wires the list, a scroll
 * listener and a search button, then fires the first request. Every request goes through
 * makeRequest, whose callback either replaces the adapter contents (new search) or appends a page
 * (scroll). The loading flag and busqueda are shared between the scroll listener and that
 * callback, so appended pages keep the current filter and each reach of the list end sends one
 * page request.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.VehiculosAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *  Fragment para mostrar y seleccionar los vehiculos
 */
public class VehiculosFragment extends BaseFragment {

    /**
     * Created in onCreate so it already exists when setupVehiculosList attaches it; makeRequest's
     * callback fills it by replacing or appending.
     */
    private VehiculosAdapter adapter;

    // Elemento de la lista que mostrará los vehiculos
    private RecyclerView mVehiculosList;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Paging gate: while true, a scroll that reaches the last item may request the next page. It
     * turns false when that request goes out, and true again once the end is no longer reached or
     * a new search succeeds.
     */
    private boolean loading = true;
    /**
     * Filter text of the last search started with clearPages; page requests send it back so
     * appended pages match the list already shown.
     */
    private String busqueda = "";
    /**
     * Counts taken from the layout manager, refreshed on every scroll event.
     */
    private Integer pastVisiblesItems, visibleItemCount, totalItemCount;

    // Componentes de búsqueda
    private EditText editTextVehiculos;
    private Button btnBuscarVehiculo;
    private Bundle args;
    /**
     * Read from the "restringirusuario" argument; when non-null it is added to every request's
     * parameters.
     */
    public String restringirUsuario;
    public String modulosPermitidos;
    /**
     * Read from the "idmodulo" argument and set on every Vehiculo built from a response.
     */
    public String idModuloDestino;
    /**
     * Rebuilt in each successful response so it holds only that response's vehicles.
     */
    private ArrayList<Vehiculo> vehiculos;

    private static final String TAG = "VehiculosFragment";

    /**
     * Loaded from DataManagement in onCreateView and sent as the credenciales object of every
     * request.
     */
    private String user, pass, token;

    public VehiculosFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new VehiculosAdapter(getActivity());
        // Precondition: arguments must be set with setArguments before creation, because
        // getArguments() is dereferenced directly here.
        idModuloDestino = (String)getArguments().get("idmodulo");
        restringirUsuario = (String)getArguments().get("restringirusuario");
    }

    public static VehiculosFragment newInstance() {
        return new VehiculosFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        ((MainActivity)getActivity()).showProgress(true);

        // Credentials are reloaded whenever the view is created, so values stored since the last
        // view are picked up.
        user = DataManagement.getData(getContext(),"usuario");
        pass = DataManagement.getData(getContext(),"pass");
        token = DataManagement.getData(getContext(),"tokensesion");

        View view = inflater.inflate(R.layout.fragment_select_vehicle, container, false);

        mVehiculosList = (RecyclerView) view.findViewById(R.id.list_item_seleccionar_vehiculo);
        btnBuscarVehiculo = (Button)view.findViewById(R.id.btn_buscar_vehiculo);
        editTextVehiculos = (EditText)view.findViewById(R.id.value_buscar_vehiculo);

        // Iniciación de elemento para mostrar los vehiculos
        setupVehiculosList();
        // Listener para la paginación
        mVehiculosList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
                // The current item count doubles as the start offset of the next page. Example: 10
                // loaded, 5 visible, first visible at 5 gives 5+5 >= 10, so the next page starts
                // at "10".
                Integer valorAnterior = totalItemCount;

                if (loading) {
                    if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // Cleared before the request so further scroll events while it is in
                        // flight do not send it again.
                        loading = false;
                        makeRequest(valorAnterior.toString(), ApiConstants.CANTIDAD_CARD, busqueda, false);
                    }
                }

                // Re-arms paging once the end is no longer reached, which happens when an appended
                // page lengthens the list or the user scrolls back up.
                if ((visibleItemCount + pastVisiblesItems) < totalItemCount) {
                    loading = true;
                }
            }
        });

        // Listener de elementos botón
        btnBuscarVehiculo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = editTextVehiculos.getText().toString();
                // Empty start offset with clearPages true: busqueda becomes this text and the
                // response replaces the whole list.
                makeRequest("", ApiConstants.CANTIDAD_CARD, query, true);
            }
        });

        // Initial unfiltered load; with clearPages true it also resets busqueda to empty.
        makeRequest("", ApiConstants.CANTIDAD_CARD, "", true);
        vehiculos = new ArrayList<>();

        setTitleFragment( getContext().getResources().getString(R.string.title_seleccionar_vehiculo) );
        return view;
    }

    /*
     *  Actualiza el título del fragment actual
     */
    private void setTitleFragment(String nombreFragment){
        getActivity().setTitle(nombreFragment);
    }

    /*
     *  Configura el elemento de presentación de los vehiculos
     */
    private void setupVehiculosList(){
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mVehiculosList.setLayoutManager(mLinearLayoutManager);
        mVehiculosList.setAdapter(adapter);
    }

    /*
     *  Obtiene la lista de vehiculos con un filtro opcional dada
     *  las credenciales y parámetros proporcionados
     */
    private void makeRequest(String regInicio, String cantidad, String query, final boolean clearPages){
        // Only a new search changes the filter; page requests pass busqueda itself, so it stays
        // the same for them.
        if (clearPages) busqueda = query;
        // Preparación de las credenciales de acceso
        Map<String, Object> params = new HashMap<>();
        Map<String, String> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        // The body is nested: credenciales and parametros are JSON objects inside the top-level
        // map, next to the metodo name.
        params.put("credenciales", new JSONObject(credenciales));

        // Preparación de parámetros
        Map<String, String> parametros = new HashMap<>();
        parametros.put("reginicio", regInicio);
        parametros.put("cantidad", cantidad);
        // Every request asks only for active vehicles.
        parametros.put("estadovehiculo", "Activo");

        // An empty query leaves out the q key rather than sending an empty filter.
        if(!query.isEmpty()){
            parametros.put("q",query);
        }

        if(restringirUsuario!=null){
            parametros.put("restringirusuario", restringirUsuario);
        }

        params.put("parametros", new JSONObject(parametros));

        // Preparación del metodo de la API a utilizar
        params.put("metodo","ListarVehiculos");

        // Definición de acción a realizar una vez se finaliza la lectura del webservice
        RequestApi.OnFinish OnFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // The response can arrive after the fragment is detached; without an activity,
                // getContext, getResources and the MainActivity cast below cannot be used, so the
                // result is dropped.
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");

                    // Any estado other than "ok" shows the server's mensaje as a toast and leaves
                    // the list unchanged.
                    if(estado.contentEquals("ok")) {
                        vehiculos = new ArrayList<>();
                        JSONArray resultadosJSONArray = response.getJSONArray("resultados");
                        if(resultadosJSONArray.length() > 0) {
                            for (int posicionArreglo = 0; posicionArreglo < resultadosJSONArray.length(); posicionArreglo++) {
                                //Obtenemos el arreglo
                                JSONObject vehiculoJSONObject = resultadosJSONArray.getJSONObject(posicionArreglo);

                                // Obtención de los campos individuales de cada uno de los vehiculos
                                String idVehiculo = vehiculoJSONObject.getString("idvehiculo");
                                // Each entry must have idvehiculo, placa, propietario and
                                // nombremarca; a missing key throws JSONException, so nothing from
                                // that response reaches the adapter.
                                String placa = vehiculoJSONObject.getString("placa");
                                String propietario = vehiculoJSONObject.getString("propietario");
                                String marca = vehiculoJSONObject.getString("nombremarca");

                                Vehiculo vehiculo = new Vehiculo(idVehiculo,placa, propietario,marca);
                                vehiculo.setIdmodulodestino(idModuloDestino);
                                // Agregando la informacion obtenida a la coleccion de vehiculos
                                vehiculos.add(vehiculo);
                            }

                            // clearPages true replaces the adapter contents; false appends this
                            // page after the existing items.
                            adapter.addAll(vehiculos,clearPages);
                            // A successful new search re-enables paging even if the previous list
                            // had its end reached.
                            if (clearPages) loading = true;

                        }else{
                            // An empty result clears the list and shows a toast only for a new
                            // search. An empty page while scrolling changes nothing, and loading
                            // stays false until the user scrolls away from the end.
                            if(clearPages){
                                adapter.addAll(vehiculos, true);
                                Toast.makeText(
                                        getContext(),
                                        getResources().getString(R.string.toast_sin_vehiculos),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        ((MainActivity)getActivity()).showProgress(false);
                    }else{
                        Toast.makeText(
                                getContext(),
                                mensaje,
                                Toast.LENGTH_LONG
                        ).show();
                        ((MainActivity)getActivity()).showProgress(false);
                    }
                }catch (JSONException ex){
                    // Parse errors are only logged, but the progress indicator is still hidden.
                    Log.e(TAG,"Respuesta de JSON",ex);
                    ((MainActivity)getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                // Same detached-fragment guard as onDone; on a network error the list is left as
                // it was.
                if (getActivity() == null) return;
                Toast.makeText(
                        getContext(),
                        getResources().getString(R.string.error_vehiculos),
                        Toast.LENGTH_SHORT
                ).show();
                ((MainActivity)getActivity()).showProgress(false);
            }
        };

        try{
            // LLamado solicitud HTTP-POST al webservice con los parámetros y acción correspondiente
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, params, OnFinish);
        }catch (Exception ex){
            // If posting throws here, neither callback runs.
            Log.e(TAG,"Request al webservice", ex);
        }
    }

    /**
     * No state is restored through this hook, and getData below always returns an empty Bundle.
     */
    @Override
    public void recoverData(Bundle data) {

    }

    @Override
    public Bundle getData() {
        return new Bundle();
    }
}
