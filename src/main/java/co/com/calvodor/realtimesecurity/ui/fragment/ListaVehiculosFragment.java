/*
 * Shows the user's vehicles in a paged RecyclerView filled from the web service method
 * ListarVehiculos. It adds a text search and, when the arguments allow it, a button that opens the
 * new-vehicle form through MainActivity. makeRequest sends the stored credentials with a start
 * offset, a page size and an optional query. Its callback turns the "resultados" array into
 * Vehiculo objects and passes them to the adapter together with the clean flag. The scroll
 * listener asks for the next page when the end of the list is visible, using the current item
 * count as the offset, while the first load and each search restart with an empty offset and
 * clean=true. busqueda and loading are the state shared between the listener, the search button
 * and the callback.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import co.com.calvodor.realtimesecurity.ui.adapter.ListaVehiculosAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaVehiculosFragment extends BaseFragment{

    private static final String TAG = ListaVehiculosFragment.class.getSimpleName();

    private RecyclerView mVehiculosList;
    private LinearLayoutManager mLinearLayoutManager;
    private FloatingActionButton btnNuevoVehiculo;
    private Button btnBuscarVehiculo;
    private EditText etBuscar;

    private ListaVehiculosAdapter adapter;

    private String user;
    private String pass;
    private String token;

    private ArrayList<Vehiculo> vehiculos;

    /**
     * Read in onCreate and unboxed in onCreateView, so the arguments must carry a Boolean under
     * "nuevopermitido".
     */
    private Boolean nuevoPermitido;
    private Bundle args;

    /**
     * Scroll metrics refreshed on every onScrolled call and used only inside it.
     */
    private Integer visibleItemCount;
    private Integer totalItemCount;
    private Integer pastVisiblesItems;
    /**
     * Starts true so the first scroll that reaches the end can ask for the next page.
     */
    private boolean loading = true;
    /**
     * Query sent with scroll pages. Only clean requests change it.
     */
    private String busqueda = "";


    public ListaVehiculosFragment() {
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // Arguments must be set before onCreate. The adapter is built here once per fragment, so
        // it outlives recreation of the view.
        nuevoPermitido = (Boolean) getArguments().get("nuevopermitido");
        adapter = new ListaVehiculosAdapter(getActivity());
    }

    public static ListaVehiculosFragment newInstance() {
        return new ListaVehiculosFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity)getActivity()).showProgress(true);

        // Read each time the view is built and sent in the credenciales block of every request.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token= DataManagement.getData(getContext(), "tokensesion");

        View view = inflater.inflate(R.layout.fragment_select_vehicle, container, false);
        mVehiculosList = (RecyclerView) view.findViewById(R.id.list_item_seleccionar_vehiculo);
        btnNuevoVehiculo = view.findViewById(R.id.btn_add_vehiculo);
        btnBuscarVehiculo = view.findViewById(R.id.btn_buscar_vehiculo);
        etBuscar = view.findViewById(R.id.value_buscar_vehiculo);

        // Shown only when allowed. Otherwise the button keeps the layout's visibility.
        if (nuevoPermitido){
            btnNuevoVehiculo.setVisibility(View.VISIBLE);
        }

        setupVehiculosList();

        mVehiculosList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
                // The next page starts at the number of items already loaded: with 20 items in the
                // adapter, reginicio is "20".
                Integer iniPage = totalItemCount;
                // loading blocks repeat requests while the end of the list stays visible. It is
                // re-armed once the user scrolls back so the end is no longer visible, or when a
                // fresh first page reaches the adapter.
                if (loading) {
                    // True once the last item is on screen, e.g. first visible position 15 plus 5
                    // visible children reaches 20 items.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount){
                        loading = false;
                        makeRequest(iniPage.toString(), ApiConstants.CANTIDAD_CARD, busqueda, false);
                    }
                }
                if ((visibleItemCount + pastVisiblesItems) < totalItemCount){
                    loading = true;
                }
            }
        });

        btnBuscarVehiculo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String buscar = etBuscar.getText().toString();

                // A search restarts from the first record and passes clean=true. Scroll pages send
                // the q the list was loaded with.
                makeRequest("",ApiConstants.CANTIDAD_CARD,buscar, true);
            }
        });

        btnNuevoVehiculo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Navigates only when the context's class is exactly MainActivity, not a subclass.
                if(getContext().getClass().equals(MainActivity.class)) {
                    Intent intent = new Intent();

                    intent.putExtra("target", "FormVehiculo");
                    intent.putExtra("title", getContext().getResources().getString(R.string.title_nuevovehiculo));
                    intent.putExtra("formnuevo", true);

                    ((MainActivity) getContext()).changeFragment(intent);
                }

            }
        });

        // First page with no query. The callback hides the progress shown at the top of
        // onCreateView.
        makeRequest("",ApiConstants.CANTIDAD_CARD,"", true);

        // The callback assigns a new list on each successful response.
        vehiculos = new ArrayList<>();
        setTitleFragment(getContext().getResources().getString(R.string.title_misvehiculos));

        return view;
    }

    /**
     * Metodo encargado de definir el nombre del fragmento en el titulo del activity MainActivity
     */
    private void setTitleFragment(String title){
        getActivity().setTitle(title);
    }


    /**
     * Metodo para configurar la lista de vehiculos
     */
    private void setupVehiculosList(){
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mVehiculosList.setLayoutManager(mLinearLayoutManager);
        mVehiculosList.setAdapter(adapter);
    }

    /**
     * regInicio is the start offset as a string, empty for a fresh list. cantidad is the page
     * size, and an empty q is left out of the parameters. clean marks a fresh list: it replaces
     * busqueda here and is passed on to the adapter.
     */
    private void makeRequest(final String regInicio, String cantidad, String q, final boolean clean){
        if (clean) busqueda = q;

        // Request body: a credenciales object, a parametros object and the metodo name.
        Map<String,Object> jsonMap = new HashMap<>();
        Map<String, String> jCredenciales = new HashMap<>();
        jCredenciales.put("usuario", this.user);
        jCredenciales.put("pass", this.pass);
        jCredenciales.put("tokensesion", token);

        jsonMap.put("credenciales", new JSONObject(jCredenciales));

        //Parametros de la transaccion al webservice
        Map<String, String> jParams = new HashMap<>();
        jParams.put("reginicio", regInicio);
        jParams.put("cantidad", cantidad);

        if(!TextUtils.isEmpty(q)){
            jParams.put("q", q);
        }

        jsonMap.put("parametros", new JSONObject(jParams));
        jsonMap.put("metodo", "ListarVehiculos");

        //Define un callback, para esperar por una respuesta desde la API.
        RequestApi.OnFinish callback = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject result) {
                // The fragment may have been detached before the response arrived; the result is
                // then dropped.
                if (getActivity() == null) return;

                try{
                    // A missing estado or mensaje key throws JSONException, and the catch only
                    // logs and hides the progress.
                    String estado = result.getString("estado");
                    String mensaje = result.getString("mensaje");

                    if(estado.contentEquals("ok")){

                        String idVehiculo, propietario, placa, marca;
                        // Each response builds a fresh list, which adapter.addAll receives
                        // together with clean.
                        vehiculos = new ArrayList<>();

                        JSONArray jsData = result.getJSONArray("resultados");

                        if(jsData.length() > 0){

                            for (int i=0; i < jsData.length(); i++){
                                JSONObject objectData = jsData.getJSONObject(i);

                                // Every key read here must be present in each entry. Otherwise
                                // getString throws before adapter.addAll, and the whole page is
                                // dropped.
                                idVehiculo = objectData.getString("idvehiculo");
                                placa = objectData.getString("placa");
                                propietario = objectData.getString("propietario");
                                marca = objectData.getString("nombremarca");

                                Vehiculo vehiculo = new Vehiculo(idVehiculo, placa, propietario, marca);
                                // idmarca is always set to "1", not read from the response.
                                vehiculo.setIdmarca("1");
                                vehiculo.setModelo(objectData.getString("modelo"));
                                vehiculo.setKilometraje(objectData.getString("kilometraje"));
                                vehiculo.setFechacambioaceite(objectData.getString("fechacambioaceite"));
                                vehiculo.setFechasincronizacion(objectData.getString("fechasincronizacion"));
                                vehiculo.setFechaalineacion(objectData.getString("fechaalineacion"));
                                vehiculo.setFechacambiollanta(objectData.getString("fechacambiollantas"));
                                vehiculo.setFechatecnicomecanica(objectData.getString("fecharevisiontecnico"));
                                vehiculo.setFechasoat(objectData.getString("fechasoat"));
                                vehiculo.setEstado(objectData.getString("estadovehiculo"));

                                vehiculos.add(vehiculo);
                            }

                            adapter.addAll(vehiculos, clean);
                            // A fresh list re-arms paging, even if an earlier page request left
                            // loading false.
                            if (clean) loading = true;

                        }else{
                            // An empty later page adds nothing, and loading stays false until the
                            // user scrolls back from the end. An empty fresh page is still passed
                            // to the adapter with clean=true, and a toast reports that there are
                            // no vehicles.
                            if (clean){
                                adapter.addAll(vehiculos, true);
                                Toast.makeText(getContext(),getResources().getString(R.string.toast_sin_vehiculos),
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }else{
                        // Any estado other than "ok" shows the server's mensaje.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                    }

                    // Notificar al usuario que ha terminado la operacion
                    ((MainActivity) getActivity()).showProgress(false);
                }catch (JSONException ex){
                    Log.e(TAG, "Respuesta de JSON", ex);
                    // Notificar al usuario que ha terminado la operacion
                    ((MainActivity) getActivity()).showProgress(false);
                }

            }

            @Override
            public void onFail(VolleyError error) {
                // loading is not re-armed on failure, so the next page request waits until the
                // user scrolls away from the end and back.
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_vehiculos),
                        Toast.LENGTH_SHORT).show();
                // Notificar al usuario que ha terminado la operacion
                ((MainActivity) getActivity()).showProgress(false);

            }
        };
        //Manejar solicitud de la api.
        try{
            // Exceptions thrown while sending are only logged, and the progress is hidden.
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, jsonMap, callback);
        }catch (Exception ex){
            Log.e(TAG, "Request al webservice", ex);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

    @Override
    public Bundle getData() {

        // Returns an empty bundle, as onCreateView fetches the list again.
        return new Bundle();
    }

    /**
     * Builds six entries, for i from 0 to 5, that all share one Vehiculo instance, and adds them
     * with the single-argument addAll.
     */
    private void dummyValues(){

        Vehiculo vehiculo = new Vehiculo("1", "DMG201", "Pedro Gomez", "BMW");
        vehiculo.setKilometraje("1000 KM");
        vehiculo.setModelo("2015");
        vehiculo.setFechaalineacion("2018-10-10");
        vehiculo.setFechacambioaceite("2018-10-01");
        vehiculo.setFechasincronizacion("2020-10-10");
        vehiculo.setFechacambiollanta("2028-10-10");
        vehiculo.setFechasoat("2019-10-10");
        vehiculo.setFechatecnicomecanica("2018-12-10");

        ArrayList<Vehiculo> vehiculos = new ArrayList<>();

        for (int  i= 0; i <=  5; i++){
            vehiculos.add(vehiculo);
        }

        adapter.addAll(vehiculos);

    }


    /**
     * Nothing to restore from recoveryData.
     */
    @Override
    public void recoverData(Bundle recoveryData) {

    }

}
