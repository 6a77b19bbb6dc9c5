/*
 * Lists accident records from a JSON web service in a paged RecyclerView, filtered by a date range
 * and a vehicle chosen from a spinner. onCreate reads the module id and the "new" permission from
 * the arguments. onCreateView reads the stored credentials, starts the vehicle spinner load, wires
 * the date pickers, the search button and the scroll paging, and then requests the first page.
 * makeRequest posts credentials, parameters and the ListarAccidentes method, and its listener
 * turns the results into Accidente rows for the adapter. The loading flag gates paging, and
 * selectedVehiculo, set by the spinner, feeds every later request.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Accidente;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.AccidentesAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccidentesFragment extends BaseFragment {

    private static final String TAG = "AccidentesFragment";

    private Accidente accidente;
    private Bundle args;

    private RecyclerView mAccidentesList;
    private LinearLayoutManager mLinearLayoutManager;
    private AccidentesAdapter adapter;

    private EditText fechaInicial;
    private EditText fechaFinal;
    private Spinner spVehiculo;

    private Button btnBuscarAccidente;
    private FloatingActionButton btnNuevo;

    /**
     * True lets the next scroll to the end request another page. It is set false when that request
     * is sent, and true again when the list is scrolled back above the end or a clean page
     * arrives.
     */
    private boolean loading = true;
    private Integer pastVisiblesItems;
    private Integer visibleItemCount;
    private Integer totalItemCount;
    private String user;
    private String pass;
    private String token;

    /**
     * Static, so it is shared by every instance of this class. It holds the date that the open
     * picker starts on and then writes back; both date fields use it.
     */
    private static Calendar myCalendar;
    /**
     * Captures the date at view creation and seeds the picker when the tapped field is empty.
     */
    private static Calendar currentCalendar;
    /**
     * The field the shared OnDateSetListener writes into. It is set by setDateCalendar just before
     * each dialog opens.
     */
    private EditText etfechaSelected;
    /**
     * Used both to parse and to write the field text, so the fechaini and fechafin values sent to
     * the server have this shape.
     */
    String formatoFecha = "yyyy-MM-dd";
    private ArrayAdapter adapterSpinnerVehiculo;
    /**
     * Spinner position of the last chosen vehicle, reapplied when the spinner is rebuilt and
     * selectedVehiculo is non-empty.
     */
    private int posSelectedVehiculo;
    public String idModuloDestino;

    private boolean formNuevo;
    private Vehiculo vehiculoSeleccionada;

    private ArrayList<Accidente> accidentes;

    private TextView itemKm;

    /**
     * Id of the vehicle chosen in the spinner, or "" before any choice. makeRequest drops both ""
     * and the placeholder id "0" from the filter.
     */
    private String selectedVehiculo = "";

    public String modulosPermitidos;
    public Boolean nuevoPermitido;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new AccidentesAdapter(getActivity());
        // Both keys must be in the arguments; a null nuevopermitido would throw a
        // NullPointerException when it is unboxed in onCreateView.
        idModuloDestino = (String) getArguments().get("idmodulo");
        nuevoPermitido = (Boolean) getArguments().get("nuevopermitido");

    }

    public static AccidentesFragment newInstance() {
        return new AccidentesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Read again on every view creation; makeRequest sends these values as the credenciales
        // object.
        user =  DataManagement.getData(getContext(),"usuario");
        pass =  DataManagement.getData(getContext(),"pass");
        token =  DataManagement.getData(getContext(),"tokensesion");

        View rootView = inflater.inflate(R.layout.fragment_filter_abbott, container, false);

        mAccidentesList = (RecyclerView) rootView.findViewById(R.id.list_item_filtro);
        fechaInicial = (EditText) rootView.findViewById(R.id.value_fechainicial_filtro);
        fechaFinal = (EditText) rootView.findViewById(R.id.value_fechafinal_filtro);
        spVehiculo = (Spinner) rootView.findViewById(R.id.spn_filtros);

        btnBuscarAccidente =  (Button) rootView.findViewById(R.id.btn_buscar_filtro);
        btnNuevo = (FloatingActionButton) rootView.findViewById(R.id.btn_add_item);
        // The button is hidden, not disabled, so its listener set below simply never fires when
        // new items are not allowed.
        if (!nuevoPermitido) {
            btnNuevo.setVisibility(View.GONE);
        }
        // Passes the placeholder id "0", so vehiculoSeleccionada is set only if the server lists a
        // vehicle whose id is "0".
        spinnerVehiculo("0");
        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();

        // One listener serves both date fields and writes into whichever EditText setDateCalendar
        // last recorded.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(etfechaSelected);
            }

        };

        fechaInicial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Must run before the dialog is built: it points etfechaSelected at this field and
                // moves myCalendar to the field's date, so the dialog opens on that date.
                setDateCalendar(v);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        fechaFinal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setDateCalendar(v);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });




        // Must come before the scroll listener, which reads mLinearLayoutManager created here.
        setupAccidentesList();

        // Carga la siguiente pagina al llegar al final de la lista

        mAccidentesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // When the last visible position reaches the item count, the next four rows are
                // requested starting at the current count. For example, with 8 rows shown,
                // reginicio is "8". loading stays false until the list is scrolled back above the
                // end or a fresh first page arrives, so staying at the bottom sends one request,
                // not one per scroll event.
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
                // The current row count becomes the next page's start offset.
                final Integer tamano = totalItemCount;
                if (loading) {
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        loading = false;
                        makeRequest(tamano.toString(), ApiConstants.CANTIDAD_CARD, selectedVehiculo, false);
                    }
                }
                if ((visibleItemCount + pastVisiblesItems) < totalItemCount) {
                    loading = true;
                }
            }
        });

        btnBuscarAccidente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty reginicio and clean=true start a fresh first page with the current
                // dates and vehicle, replacing what the list shows.
                makeRequest("", ApiConstants.CANTIDAD_CARD,selectedVehiculo,true);
                ((MainActivity)getActivity()).showProgress(true);
            }
        });

        btnNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a MainActivity host can take the intent. The target and module id in the
                // extras tell changeFragment which screen to open.
                if(getContext().getClass().equals(MainActivity.class)){
                    Intent intent = new Intent ();
                    intent.putExtra("target","Vehiculos");
                    intent.putExtra("idmodulo","176");
                    ((MainActivity)getContext()).changeFragment(intent);

                }
            }
        });

        // First page at view creation, with no vehicle filter, replacing the adapter's rows.
        makeRequest("",ApiConstants.CANTIDAD_CARD,"",true);
        // This is reset here, and each successful response replaces it again with that page's
        // rows.
        accidentes = new ArrayList<>();
        setTitleFragment(getContext().getResources().getString(R.string.title_accidentes));
        return rootView;
    }

    /**
     * Sets myCalendar from the tapped field. For example, text with month "03" is parsed to 3 and
     * stored as 2, because Calendar months count from 0. An empty field gives the date captured at
     * view creation. Text that does not parse is logged and leaves myCalendar on whatever date it
     * last held.
     */
    private void setDateCalendar(View v){
        String valueDate;
        EditText dateControl = (EditText) v;
        etfechaSelected = (EditText) v;
        valueDate = dateControl.getText().toString();

        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha);
        if (!TextUtils.isEmpty(valueDate)) {
            try {
                Date fecha = sdf.parse(valueDate);

                int year = Integer.parseInt((String) DateFormat.format("yyyy", fecha));
                int month = Integer.parseInt((String) DateFormat.format("MM", fecha));
                int day = Integer.parseInt((String) DateFormat.format("dd", fecha));

                myCalendar.set(Calendar.MONTH, month - 1);
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.DAY_OF_MONTH, day);
            } catch (ParseException e) {
                Log.e(TAG,e.toString());
            }
        } else {
            int month = currentCalendar.get(Calendar.MONTH);
            int year = currentCalendar.get(Calendar.YEAR);
            int day = currentCalendar.get(Calendar.DAY_OF_MONTH);

            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
        }
    }

    /**
     * Writes myCalendar back to the field in formatoFecha, so the next setDateCalendar can parse
     * it.
     */
    private void updateLabel(EditText mFecha) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha);
        mFecha.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Left empty, and getData returns an empty bundle, so the save on pause and the restore on
     * resume in BaseFragment carry nothing for this screen.
     */
    @Override
    public void recoverData(Bundle b) {
    }

    private void setTitleFragment(String myTitle) {
        getActivity().setTitle(myTitle);
    }

    @Override
    public Bundle getData() {
        return new Bundle();
    }

    private void setupAccidentesList() {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mAccidentesList.setLayoutManager(mLinearLayoutManager);
        mAccidentesList.setAdapter(adapter);
    }

    /**
     * Builds a body with three keys. credenciales holds user, pass and token. parametros holds
     * reginicio, cantidad and, only when present, fechaini, fechafin and idvehiculo. metodo is
     * ListarAccidentes. The clean flag is passed on to adapter.addAll, and a clean page also turns
     * paging back on.
     */
    private void makeRequest(String regInicial,String cantidad,String idVehiculo, final boolean clean){

        // The dates are read when the request is sent, so a scroll-triggered page uses whatever
        // the fields hold now, even if no search was run after they were edited.
        final String fecInicial = fechaInicial.getText().toString();
        final String fecFinal = fechaFinal.getText().toString();

        Map<String, Object> map = new HashMap<>();

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("usuario", user);
        dataMap.put("pass", pass);
        dataMap.put("tokensesion", token);

        Map<String, Object> dataParametros = new HashMap<>();
        dataParametros.put("reginicio", regInicial);
        dataParametros.put("cantidad", cantidad);

        if(!fecInicial.isEmpty())
            dataParametros.put("fechaini",fecInicial);

        if(!fecFinal.isEmpty())
            dataParametros.put("fechafin",fecFinal);

        // Both "" (no choice yet) and "0" (the spinner placeholder) mean no vehicle filter.
        if(!idVehiculo.contentEquals("0") && !idVehiculo.isEmpty())
            dataParametros.put("idvehiculo",idVehiculo);

        map.put("credenciales", new JSONObject(dataMap));
        map.put("parametros", new JSONObject(dataParametros));
        map.put("metodo","ListarAccidentes");

        final RequestApi.OnFinish listener = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject jsonObject) {
                // A response that arrives after the fragment is detached is dropped, because
                // getContext and getResources would fail.
                if (getActivity() == null) return;

                try{
                    String estado = jsonObject.getString("estado");
                    String mensaje = jsonObject.getString("mensaje");

                    // Any estado other than "ok" shows the server's mensaje and leaves the list
                    // unchanged.
                    if(estado.contentEquals("ok")) {

                        String idAccidente;
                        String placa;
                        String fechaAccidenteS;
                        String rutaimagen;

                        // Holds only this response's rows; earlier pages stay in the adapter, not
                        // here.
                        accidentes = new ArrayList<>();
                        JSONArray jsonArrayDetalle = jsonObject.getJSONArray("resultados");

                        if(jsonArrayDetalle.length() > 0){
                        for (int i = 0; i < jsonArrayDetalle.length(); i++) {
                            ((MainActivity)getActivity()).showProgress(false);
                            jsonObject = jsonArrayDetalle.getJSONObject(i);

                            idAccidente = jsonObject.getString("idaccidente");
                            placa = jsonObject.getString("placa");
                            fechaAccidenteS = jsonObject.getString("fechaaccidente");
                            rutaimagen = jsonObject.getString("rutaimagen");

                                final Accidente accidente = new Accidente(idAccidente,fechaAccidenteS,placa);
                                accidente.setNombreimagen(rutaimagen);

                            accidentes.add(accidente);
                        }
                            // With clean=false this page is added after the rows already shown.
                            // With clean=true, loading is reset so scrolling can fetch the next
                            // page of the new search.
                            adapter.addAll(accidentes, clean);
                            if (clean) loading = true;

                    }else {
                            // An empty page while scrolling changes nothing. After a search, the
                            // list is cleared and the user is told there are no accidents.
                            if(clean){
                                // Passes the empty list with clean=true, which empties the list
                                // after a search that found nothing.
                                adapter.addAll(accidentes, true);
                                Toast.makeText(getContext(), getResources().getString(R.string.toast_sin_accidentes), Toast.LENGTH_LONG).show();
                            }
                        }

                        ((MainActivity)getActivity()).showProgress(false);

                    } else {
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity)getActivity()).showProgress(false);
                    }

                }catch(JSONException e){
                    // A missing key or a wrong type in the response lands here: the error is
                    // logged, the progress is hidden and the list is left as it was.
                    Log.e(TAG,"Respuesta de JSON",e);
                    ((MainActivity)getActivity()).showProgress(false);
                }
            }
            @Override
            public void onFail(VolleyError volleyError) {
                if (getActivity() == null) return;
                // Network or HTTP failures show a generic toast. For a scroll request, loading
                // stays false until the list is scrolled above the end again.
                Toast.makeText(getContext(),getResources().getString(R.string.error_vehiculos),Toast.LENGTH_SHORT).show();
                ((MainActivity)getActivity()).showProgress(false);
            }
        };
        try{
            // Only exceptions thrown while queuing are caught here; the response itself goes to
            // the listener above.
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL,map,listener);
        }catch(Exception e){
            Log.e(TAG,"Request al webservice",e);
        }
    }

    /**
     * Fills the vehicle spinner from ListarVehiculos. Position 0 is a placeholder with id "0", so
     * result i sits at position i+1. vehiculoSeleccionada becomes the entry whose id equals
     * idVehiculoSeleccionado.
     */
    private void spinnerVehiculo(final String idVehiculoSeleccionado) {

        // Rereads the credentials, because this method runs from onCreateView before the fields
        // set there are needed.
        user =  DataManagement.getData(getContext(),"usuario");
        pass =  DataManagement.getData(getContext(),"pass");
        token =  DataManagement.getData(getContext(),"tokensesion");

        Map<String, Object> map = new HashMap<>();

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("usuario", user);
        dataMap.put("pass", pass);
        dataMap.put("tokensesion", token);

        // Empty parameters, so the server returns every vehicle for these credentials.
        Map<String, Object> dataParametros = new HashMap<>();

        map.put("credenciales", new JSONObject(dataMap));
        map.put("parametros", new JSONObject(dataParametros));
        map.put("metodo","ListarVehiculos");
        final RequestApi.OnFinish listener = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject jsonObject) {
                if (getActivity() == null) return;

                try{
                    String estado = jsonObject.getString("estado");
                    String mensaje = jsonObject.getString("mensaje");

                    if(estado.contentEquals("ok")){

                        String idVehiculo;
                        String placa;

                        JSONArray jsonArrayDetalle = jsonObject.getJSONArray("resultados");
                        // One extra slot because index 0 holds the placeholder and result i goes
                        // to index i+1.
                        Vehiculo[] placaSpinners = new Vehiculo[jsonArrayDetalle.length() + 1];
                        placaSpinners[0] = new Vehiculo("0",getResources().getString(R.string.opcion_seleccione),"","");

                        for(int i= 0; i < jsonArrayDetalle.length(); i++) {
                            jsonObject = jsonArrayDetalle.getJSONObject(i);

                            idVehiculo = jsonObject.getString("idvehiculo");
                            placa = jsonObject.getString("placa");

                            Vehiculo placaSpinner = new Vehiculo(idVehiculo,placa,"","");
                            placaSpinners[i+1] = placaSpinner;
                            if(idVehiculoSeleccionado.contentEquals(idVehiculo)) {
                                vehiculoSeleccionada = placaSpinner;
                            }
                        }
                        adapterSpinnerVehiculo = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, placaSpinners);
                        adapterSpinnerVehiculo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spVehiculo.setAdapter(adapterSpinnerVehiculo);

                        // When the spinner is rebuilt after a vehicle was chosen, the earlier
                        // position is restored. Positions refer to the new list, so they match
                        // only if the server returns vehicles in the same order.
                        if(selectedVehiculo != null && selectedVehiculo.length() > 0 && posSelectedVehiculo >= 0)
                            spVehiculo.setSelection(posSelectedVehiculo);
                        // Set after the adapter. A selection only updates selectedVehiculo and the
                        // position, and the next search or page request picks up the choice.
                        spVehiculo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                Vehiculo vehiculo = (Vehiculo) spVehiculo.getSelectedItem();
                                selectedVehiculo = vehiculo.getId();
                                posSelectedVehiculo = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        if(!formNuevo && accidente != null){

                            int spinnerPosition = adapterSpinnerVehiculo.getPosition(vehiculoSeleccionada);
                            spVehiculo.setSelection(spinnerPosition);
                        }

                        ((MainActivity)getActivity()).showProgress(false);

                    } else {
                        // A failed vehicle load shows the server's message and then leaves this
                        // screen through the back action.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity)getActivity()).showProgress(false);
                        getActivity().onBackPressed();
                    }

                }catch(JSONException e){
                    Log.e(TAG,"Respuesta de JSON",e);
                    ((MainActivity)getActivity()).showProgress(false);
                }
            }
            @Override
            public void onFail(VolleyError volleyError) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(),getResources().getString(R.string.error_marca),Toast.LENGTH_SHORT).show();
                ((MainActivity)getActivity()).showProgress(false);
            }
        };
        try{
            // If queuing throws, the progress indicator is hidden here, because the listener will
            // never run.
            RequestApi.getInstance(getActivity()).postMap(ApiConstants.BASE_URL,map,listener);
        }catch(Exception e){
            Log.e(TAG,"Request al webservice",e);
            ((MainActivity)getActivity()).showProgress(false);
        }
    }

}
