/*
 * Lists evaluations from a remote service one page at a time, filtered by an optional date range
 * and vehicle. onCreateView wires the date fields, spinner, list and buttons, then sends two
 * requests: spinnerVehiculo fetches the vehicles for the filter spinner, and makeRequest with
 * clean true fetches the first page. Scrolling to the end calls makeRequest again with the current
 * item count as offset and clean false, so it reuses the filter saved by the last first page. The
 * loading flag is shared by the scroll listener and the response handler, and it lets one page
 * request out per trip to the bottom. Both date fields use one OnDateSetListener, which writes
 * into the field setDateCalendar last recorded.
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
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Evaluacion;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.EvaluacionesAdapter;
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

public class EvaluacionesFragment extends BaseFragment {

    private static final String TAG = "EvaluacionesFragment";

    private EvaluacionesAdapter adapter;
    private Bundle args;
    /**
     * Field most recently tapped. setDateCalendar sets it before the dialog opens, and the shared
     * OnDateSetListener writes the picked date into it.
     */
    private EditText etfechaSelected;
    private EditText fechaInicial;
    private EditText fechaFinal;
    private Spinner spVehiculo;

    private String user;
    private String pass;
    private String token;

    /**
     * Read from the "nuevopermitido" argument. onCreateView unboxes it, so the argument has to be
     * supplied; false hides the add button.
     */
    public Boolean nuevoPermitido;
    public String idModuloDestino;

    private Button btnBuscarEvaluaciones;
    private FloatingActionButton btnNuevo;

    private RecyclerView mEvaluacionesList;
    private LinearLayoutManager mLinearLayoutManager;

    private ArrayList<Evaluacion> evaluaciones;
    private Evaluacion evaluacion;

    /**
     * Refreshed from mLinearLayoutManager on every scroll event and compared to decide whether the
     * end of the list is on screen.
     */
    private Integer pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * True while a page request may be sent. The scroll listener clears it when it sends one and
     * sets it again once the end leaves the screen; a non-empty first page also sets it.
     */
    private boolean loading = true;

    /**
     * Pattern used both to parse field text in setDateCalendar and to write it in updateLabel;
     * makeRequest sends that text unchanged as fechaini and fechafin.
     */
    String formatoFecha = "yyyy-MM-dd";
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView replaces it. It
     * holds the date the picker opens on and the date picked.
     */
    private static Calendar myCalendar;
    /**
     * Captured when the view is created and never updated, so an empty field always opens on that
     * day.
     */
    private static Calendar currentCalendar;

    private Vehiculo vehiculoSeleccionada;
    private boolean formNuevo;
    private ArrayAdapter adapterSpinnerVehiculo;
    /**
     * Spinner position from the selection listener, restored when spinnerVehiculo rebuilds the
     * adapter.
     */
    private int posSelectedVehiculo;
    /**
     * Id of the spinner's current vehicle, "0" for the placeholder, and empty until a selection is
     * reported. Only the search button reads it.
     */
    private String selectedVehiculo = "";
    // The filter the shown first page was asked with; the next pages keep it.
    private String filtroVehiculo = "", filtroFechaIni = "", filtroFechaFin = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new EvaluacionesAdapter(getActivity());
        // getArguments() must be non-null here; both values are cast from the raw argument bundle.
        idModuloDestino = (String) getArguments().get("idmodulo");
        nuevoPermitido = (Boolean) getArguments().get("nuevopermitido");
    }

    public static EvaluacionesFragment newInstance() {
        return new EvaluacionesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).showProgress(true);

        // Credentials stored by DataManagement, kept in fields and copied into every request body
        // makeRequest builds.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        View view = inflater.inflate(R.layout.fragment_filter_abbott, container, false);

        mEvaluacionesList = (RecyclerView) view.findViewById(R.id.list_item_filtro);

        fechaInicial = (EditText) view.findViewById(R.id.value_fechainicial_filtro);
        fechaFinal = (EditText) view.findViewById(R.id.value_fechafinal_filtro);
        spVehiculo = (Spinner) view.findViewById(R.id.spn_filtros);
        btnBuscarEvaluaciones = (Button) view.findViewById(R.id.btn_buscar_filtro);
        btnNuevo = (FloatingActionButton) view.findViewById(R.id.btn_add_item);

        if (!nuevoPermitido) {
            btnNuevo.setVisibility(View.GONE);
        }

        // Sent first and answered asynchronously, so the spinner stays empty until the vehicle
        // list arrives.
        spinnerVehiculo("0");

        // Both calendars exist before any click listener below can run and use them.
        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero based like Calendar.MONTH, so it is stored unchanged.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(etfechaSelected);
            }

        };

        fechaInicial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Has to run before the dialog is built: it picks the target field and sets
                // myCalendar, from which the dialog takes its initial year, month and day.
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

        // Must precede the scroll listener, which reads mLinearLayoutManager.
        setupEvaluacionesList();

        mEvaluacionesList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();

                Integer currentRegistros = totalItemCount;

                if (loading) {
                    // Example: 10 items loaded, first visible position 4, 6 visible gives 4 + 6 =
                    // 10 >= 10, so a page starting at offset "10" is requested.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        loading = false;
                        // Uses filtroVehiculo rather than the spinner's current value, so later
                        // pages keep the vehicle of the shown first page even if the spinner has
                        // changed since.
                        makeRequest( currentRegistros.toString(), ApiConstants.CANTIDAD_CARD, filtroVehiculo , false );
                    }
                }

                // Paging is re-armed after the end leaves the screen or a fresh first page
                // arrives. Repeated scroll events at the bottom therefore send a single request.
                if ((visibleItemCount + pastVisiblesItems) < totalItemCount) {
                    loading = true;
                }

            }

        });

        btnBuscarEvaluaciones.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showProgress(true);
                // A new search takes the spinner's vehicle and the fields' current dates, and
                // clean true makes the result replace the list.
                makeRequest("", ApiConstants.CANTIDAD_CARD, selectedVehiculo, true);
            }

        });

        btnNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Class equality, not instanceof, so navigation happens only when the host is
                // exactly MainActivity.
                if (getContext().getClass().equals(MainActivity.class)) {
                    Intent data = new Intent();
                    data.putExtra("target", "Vehiculos");
                    data.putExtra("restringirusuario", "no");
                    data.putExtra("idmodulo", "178");

                    ((MainActivity) getContext()).changeFragment(data);
                }

            }
        });

        // Initial load with no vehicle and no offset; the date fields are still empty at this
        // point, so no date filter is sent either.
        makeRequest("", ApiConstants.CANTIDAD_CARD, "", true);

        // The response handler builds its own list, so this only gives the field a non-null start.
        evaluaciones = new ArrayList<>();

        setTitleFragment(getContext().getResources().getString(R.string.title_evaluacion));
        return view;
    }

    @Override
    public Bundle getData() {
        // Nothing is handed to BaseFragment for saving, and recoverData ignores what it receives.
        return new Bundle();
    }

    @Override
    public void recoverData(Bundle data) {
    }

    // inicio del DatePickerDialog
    // obtiene el calendario con el date seleccionado con el cual se quiere
    // insertar la fecha
    private void setDateCalendar(View view) {
        String date = "";

        // Any view passed here is cast to EditText; only the two date fields register a listener
        // that calls this method.
        etfechaSelected = (EditText) view;
        date = etfechaSelected.getText().toString();
        SimpleDateFormat formatter = new SimpleDateFormat(formatoFecha);

        if (!TextUtils.isEmpty(date)) {
            Date datefecha;
            try {
                datefecha = formatter.parse(date);
                // Year, month and day are taken by formatting the parsed Date back to text and
                // parsing each part as an int.
                int year = Integer.parseInt((String) DateFormat.format("yyyy",
                        datefecha));
                int month = Integer.parseInt((String) DateFormat.format("MM",
                        datefecha));
                int day = Integer.parseInt((String) DateFormat.format("dd",
                        datefecha));
                // Calendar months are zero based: a month text of 03 is parsed as 3 and stored as
                // 2.
                myCalendar.set(Calendar.MONTH, month - 1);
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.DAY_OF_MONTH, day);
            } catch (ParseException e) {
                // Unparsable text leaves myCalendar holding its previous value, so the dialog
                // opens on the last picked date; the error is only logged.
                Log.e(TAG,e.toString());
            }
        } else {
            // An empty field opens the picker on the day currentCalendar was captured.
            int year = currentCalendar.get(Calendar.YEAR);
            int month = currentCalendar.get(Calendar.MONTH); // Nota: zero based!
            int day = currentCalendar.get(Calendar.DAY_OF_MONTH);

            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
        }
    }

    private void updateLabel(EditText etfechaSelected) {

        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha);

        // The text written here is what makeRequest later reads as a date filter.
        etfechaSelected.setText(sdf.format(myCalendar.getTime()));
    }// --------------------------------- fin setDateCalendar------------------------------------------

    private void setTitleFragment(String title) {
        getActivity().setTitle(title);
    }

    /**
     * Configura el Recyclerview
     */
    private void setupEvaluacionesList() {

        // Kept in a field because the scroll listener queries it for counts and the first visible
        // position.
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mEvaluacionesList.setLayoutManager(mLinearLayoutManager);
        mEvaluacionesList.setAdapter(adapter);
    }

    /**
     * Maneja las solicitudes Volley
     */
    private void makeRequest(String regInicio, String cantidad, String idVehiculo, final boolean clean) {

        // regInicio is the record offset: the current item count when paging, empty for a first
        // page. cantidad is the page size. clean true replaces the adapter contents, false
        // appends. A first page reads both dates from the fields and keeps them, with the
        // vehicle, for the pages that follow it.
        if (clean) {
            // Only a first page saves the filter; pages appended after it reuse this snapshot.
            filtroVehiculo = idVehiculo;
            filtroFechaIni = fechaInicial.getText().toString();
            filtroFechaFin = fechaFinal.getText().toString();
        }
        // Date edits made after a search have no effect on further pages until the next search or
        // initial load.
        String fechaIni = filtroFechaIni;
        String fechaFin = filtroFechaFin;

        Map<String, Object> data = new HashMap<>();

        // Setear credenciales
        Map credenciales = new HashMap<>();

        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        // Credentials go as a nested JSON object under "credenciales", next to "parametros" and
        // "metodo".
        data.put("credenciales", new JSONObject(credenciales));

        // Setear parametros
        Map parametros = new HashMap<>();

        // An empty regInicio is sent as an empty string for a first page.
        parametros.put("reginicio", regInicio);
        parametros.put("cantidad", cantidad);

        // Empty dates are left out of the request instead of being sent blank.
        if (!fechaIni.isEmpty()) {
            parametros.put("fechaini", fechaIni);
        }

        if (!fechaFin.isEmpty()) {
            parametros.put("fechafin", fechaFin);
        }

        // The vehicle filter is dropped for the placeholder id "0" and for an empty id, so both
        // mean all vehicles.
        if (!idVehiculo.contentEquals("0") && !idVehiculo.isEmpty()) {
            parametros.put("idvehiculo", idVehiculo);
        }

        data.put("parametros", new JSONObject(parametros));

        data.put("metodo", "ListarEvaluacion");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {

            @Override
            public void onDone(JSONObject response) {
                // A response that arrives after the fragment has left its activity is dropped
                // before any view or toast is touched.
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    // Any estado other than "ok" shows the service's mensaje and leaves the list
                    // unchanged.
                    if (estado.contentEquals("ok")) {
                        // A new list for each response, holding only this page's rows.
                        evaluaciones = new ArrayList<>();

                        JSONArray arrayJson = response.getJSONArray("resultados");

                        if (arrayJson.length() > 0) {
                            for (int c = 0; c < arrayJson.length(); c++) {
                                JSONObject jsonObj = arrayJson.getJSONObject(c);

                                // Every key is required: if one row lacks any of them, getString
                                // throws JSONException and the whole page is discarded with a log
                                // entry.
                                String idEvaluacion = jsonObj.getString("idevaluacion");
                                String placa = jsonObj.getString("placa");
                                String fechaevaluacion_cad = jsonObj.getString("fechaevaluacion_cad");
                                String conforme = jsonObj.getString("conforme");
                                String inconforme = jsonObj.getString("inconforme");
                                String resultadovalor = jsonObj.getString("resultadovalor");
                                String colorriesgo = jsonObj.getString("colorriesgo");
                                String resultadoteorico = jsonObj.getString("resultadoteorico");
                                String colorriesgoteorico = jsonObj.getString("colorriesgoteorico");

                                Evaluacion evaluacion = new Evaluacion(idEvaluacion, placa);
                                evaluacion.setFecha(fechaevaluacion_cad);
                                evaluacion.setConforme(conforme);
                                evaluacion.setInconforme(inconforme);
                                evaluacion.setResultadovalor(resultadovalor);
                                evaluacion.setColorriesgo(colorriesgo);
                                evaluacion.setResultadoteorico(resultadoteorico);
                                evaluacion.setColorriesgoteorico(colorriesgoteorico);

                                evaluaciones.add(evaluacion);
                            }

                            adapter.addAll(evaluaciones, clean);
                            // A non-empty first page sets loading again, so paging works after a
                            // new search.
                            if (clean) loading = true;

                        } else if (clean){
                            adapter.addAll(evaluaciones, true);
                            Toast.makeText(getContext(), getResources().getString(R.string.toast_sin_evaluaciones), Toast.LENGTH_LONG).show();
                        }

                        ((MainActivity) getActivity()).showProgress(false);

                    } else {
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                    }

                } catch (JSONException e) {
                    // Malformed JSON is logged and the progress indicator hidden, and the list
                    // keeps its previous contents.
                    Log.e(TAG,"Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                // Every transport error shows the same message and hides the progress indicator,
                // unless the screen has already been left.
                Toast.makeText(getContext(), getResources().getString(R.string.error_vehiculos), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            // Exceptions thrown while the request is being queued are only logged; results arrive
            // through onFinish.
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, data, onFinish);
        } catch (Exception e) {
            Log.e(TAG,"Request al webservice", e);
        }
    }

    /**
     * Fetches the vehicles and fills the filter spinner. The vehicle whose id equals
     * idVehiculoSeleccionado becomes vehiculoSeleccionada.
     */
    private void spinnerVehiculo(final String idVehiculoSeleccionado) {
        // Credentials are read again here because this runs before any other request.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        Map<String, Object> data = new HashMap<String, Object>();

        // Setear credenciales
        Map credenciales = new HashMap<String, String>();

        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        data.put("credenciales", new JSONObject(credenciales));

        // Setear parametros
        Map parametros = new HashMap<String, String>();

        // Empty parameters: the service is asked for all vehicles.
        data.put("parametros", new JSONObject(parametros));

        data.put("metodo", "ListarVehiculos");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {

            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        JSONArray arrayJson = response.getJSONArray("resultados");

                        // One slot longer than the results so that index 0 holds the placeholder;
                        // vehicle c goes to index c + 1.
                        Vehiculo[] spinnerVehiculo = new Vehiculo[arrayJson.length() + 1];

                        spinnerVehiculo[0] = new Vehiculo("0", getResources().getString(R.string.opcion_seleccione), "", "");

                        for (int c = 0; c < arrayJson.length(); c++) {
                            JSONObject jsonObj = arrayJson.getJSONObject(c);

                            String id = jsonObj.getString("idvehiculo");
                            String placa = jsonObj.getString("placa");

                            Vehiculo vehiculo = new Vehiculo(id, placa, "","");

                            spinnerVehiculo[c + 1] = vehiculo;

                            // Compares ids as strings; the last matching vehicle wins.
                            if (idVehiculoSeleccionado.contentEquals(id)) {
                                vehiculoSeleccionada = vehiculo;
                            }
                        }

                        // ArrayAdapter shows each element through its toString, so that is what
                        // the spinner displays for each Vehiculo.
                        adapterSpinnerVehiculo = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, spinnerVehiculo);
                        adapterSpinnerVehiculo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spVehiculo.setAdapter(adapterSpinnerVehiculo);

                        // Restores the earlier position when the spinner is rebuilt, but only
                        // after a selection has been reported.
                        if ((selectedVehiculo != null) && (selectedVehiculo.length() > 0) && (posSelectedVehiculo >= 0)) {
                            spVehiculo.setSelection(posSelectedVehiculo);
                        }
                        spVehiculo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                Vehiculo vehiculo = (Vehiculo) spVehiculo.getSelectedItem();

                                // Stores the chosen id for the search button and the position for
                                // a later rebuild.
                                selectedVehiculo = vehiculo.getId();
                                posSelectedVehiculo = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        if (!formNuevo && evaluacion != null) {
                            int spinnerPosition = adapterSpinnerVehiculo.getPosition(vehiculoSeleccionada);
                            spVehiculo.setSelection(spinnerPosition);
                        }

                        ((MainActivity) getActivity()).showProgress(false);

                    } else {
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        // A non-"ok" vehicle response also leaves this screen.
                        getActivity().onBackPressed();
                    }

                } catch (JSONException e) {
                    Log.e(TAG,"Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                // Transport errors show a toast and hide the progress indicator, and the spinner
                // keeps its previous adapter.
                Toast.makeText(getContext(), getResources().getString(R.string.error_marca), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance(getActivity()).postMap(ApiConstants.BASE_URL, data, onFinish);
        } catch (Exception e) {
            Log.e(TAG,"Request al webservice", e);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

}
