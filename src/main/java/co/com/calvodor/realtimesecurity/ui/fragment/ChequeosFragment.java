/*
 * Shows a paged list of vehicle checks from the remote service, filtered by an optional vehicle
 * and date range. onCreateView wires the views, starts a vehicle-list request that fills the
 * spinner, and requests a first page of checks. The Search button starts a fresh query from the
 * spinner and date fields; reaching the end of the list asks for the next page at an offset equal
 * to the cards already shown. Both requests post the stored credentials with a method name and
 * parameters, and their callbacks update the adapter, toasts and the host activity's progress
 * indicator. The two date fields share one calendar and one picker listener, so setDateCalendar
 * must record which field was tapped before the dialog opens.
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
import co.com.calvodor.realtimesecurity.domain.Chequeo;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.ChequeosAdapter;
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

/**
 * Must be hosted in a MainActivity, since the callbacks cast getActivity() to it to hide the
 * progress indicator.
 */
public class ChequeosFragment extends BaseFragment {
    private static final String TAG = "ChequeosFragment";

    private ArrayList<Chequeo> chequeos;
    private Chequeo chequeo;
    private Bundle args;

    private RecyclerView mChequeosList;
    private LinearLayoutManager mLinearLayoutManager;
    private ChequeosAdapter adapter;
    /**
     * Arms the next-page request; scrolling clears it when a request is sent, and it is set again
     * once the last card is no longer visible or a fresh query returns rows, so reaching the end
     * sends one request.
     */
    private boolean loading = true;
    /**
     * Refreshed from the layout manager on every scroll event.
     */
    private Integer pastVisiblesItems, visibleItemCount, totalItemCount;
    public String idModuloDestino;
    /**
     * Read from the "nuevopermitido" argument and unboxed in onCreateView, so the argument must be
     * supplied; false hides the add button.
     */
    public Boolean nuevoPermitido;

    private EditText fechaInicial;
    private EditText fechaFinal;
    /**
     * Used both to parse the date fields into the picker and to write the picked date back, so the
     * field text and the fechaini/fechafin parameters share one format.
     */
    String formatoFecha = "yyyy-MM-dd";
    private Button btnBuscarChequeos;
    private boolean formNuevo;

    private FloatingActionButton btnNuevo;
    private Spinner spVehiculo;
    /**
     * Id of the vehicle last chosen in the spinner; it stays empty until a choice is made, and the
     * placeholder row's id "0" sends no vehicle filter.
     */
    private String selectedVehiculo = "";
    // The filter the shown first page was asked with; the next pages keep it.
    private String filtroVehiculo = "", filtroFechaInicial = "", filtroFechaFinal = "";
    private ArrayAdapter adapterSpinnerVehiculo;
    /**
     * Position of that choice, reapplied when the spinner adapter is rebuilt.
     */
    private int posSelectedVehiculo;
    private Vehiculo vehiculoSeleccionada;

    private String user;
    private String pass;
    private String token;
    /**
     * Static, so shared by every instance; onCreateView replaces both. myCalendar holds the date
     * being edited, currentCalendar the moment the view was built.
     */
    private static Calendar myCalendar;
    private static Calendar currentCalendar;
    /**
     * Field whose picker is open; setDateCalendar sets it and the date listener writes into it.
     */
    private EditText etfechaSelected;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance; setupChequeosList attaches this same adapter to each
        // new view.
        adapter = new ChequeosAdapter(getActivity());
        // Both keys are read with casts, so the arguments must hold a String under "idmodulo" and
        // a Boolean under "nuevopermitido".
        idModuloDestino = (String) getArguments().get("idmodulo");
        nuevoPermitido = (Boolean) getArguments().get("nuevopermitido");
    }

    /**
     * Returns a fragment without arguments; onCreate reads getArguments(), so the caller must set
     * them before the fragment is created.
     */
    public static ChequeosFragment newInstance() {
        return new ChequeosFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showProgress(true);

        // Cached in fields so makeRequest can build the credentials block for every page.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        View rootView = inflater.inflate(R.layout.fragment_filter_abbott, container, false);

        mChequeosList = (RecyclerView) rootView.findViewById(R.id.list_item_filtro);
        fechaInicial = (EditText)rootView.findViewById(R.id.value_fechainicial_filtro);
        fechaFinal = (EditText)rootView.findViewById(R.id.value_fechafinal_filtro);
        spVehiculo = (Spinner) rootView.findViewById(R.id.spn_filtros);
        btnBuscarChequeos = (Button) rootView.findViewById(R.id.btn_buscar_filtro);
        btnNuevo = (FloatingActionButton) rootView.findViewById(R.id.btn_add_item);

        if (!nuevoPermitido) {
            btnNuevo.setVisibility(View.GONE);
        }
        // Loads the vehicle list into the spinner; the id passed is remembered as
        // vehiculoSeleccionada if the service returns a vehicle with that id.
        spinnerVehiculo("0");

        // create an OnDateSetListener
        myCalendar = Calendar.getInstance();
        // Taken once here, so an empty date field opens its picker at the date the view was
        // created.
        currentCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Only the date fields change; the text written back shows the date alone.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(etfechaSelected);
            }

        };

        fechaInicial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must run before the dialog is built: it records this field in etfechaSelected
                // and moves myCalendar to the field's date, which seeds the dialog's initial
                // values.
                setDateCalendar(v);
                new DatePickerDialog(getContext(), date, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        fechaFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateCalendar(v);
                new DatePickerDialog(getContext(), date, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        setupChequeosList();

        mChequeosList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: 20 cards loaded, first visible at 15, 5 visible gives 5 + 15 >= 20, so
                // the end is reached.
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();

                // The count before the request is the next offset: with 20 cards shown the request
                // asks for rows starting at reginicio 20.
                Integer totalItemBefore = totalItemCount;

                // Clearing the flag before the request stops further scroll events from sending
                // the same page again while it is in flight.
                if (loading) {
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        loading = false;
                        // Uses the stored filter, not the spinner's current value, so later pages
                        // match the first one.
                        makeRequest(totalItemBefore.toString(), ApiConstants.CANTIDAD_CARD, filtroVehiculo, false);
                    }
                }

                // Once appended rows push the end out of view, this re-arms the listener; an empty
                // page leaves the flag cleared until the user scrolls back up.
                if ((visibleItemCount + pastVisiblesItems) < totalItemCount){
                    loading = true;
                }
            }
        });

        btnBuscarChequeos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showProgress(true);
                // An empty offset marks a fresh query; clean true replaces the list and stores
                // this vehicle and the current date fields as the filter.
                makeRequest("", ApiConstants.CANTIDAD_CARD, selectedVehiculo, true);
            }
        });

        btnNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires the exact MainActivity class; a subclass does not open the vehicle
                // screen.
                if (getContext().getClass().equals(MainActivity.class)) {
                    Intent intent = new Intent();
                    intent.putExtra("target", "Vehiculos");
                    intent.putExtra("idmodulo", "175");
                    ((MainActivity) getContext()).changeFragment(intent);
                }
            }
        });
        // First page with no vehicle filter; the dates still come from the fields.
        makeRequest("", ApiConstants.CANTIDAD_CARD, "", true);

        chequeos = new ArrayList<>();

        setTitleFragment(getContext().getResources().getString(R.string.title_chequeos));

        return rootView;
    }

    /**
     * Moves myCalendar to the tapped field's date, or to currentCalendar's date when the field is
     * empty.
     */
    private void setDateCalendar(View v) {
        etfechaSelected = (EditText) v;
        String datoField = etfechaSelected.getText().toString();
        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha);
        if (!TextUtils.isEmpty(datoField)) {
            try {
                Date fecha = sdf.parse(datoField);
                String year = (String) DateFormat.format("yyyy", fecha);
                String month = (String) DateFormat.format("MM", fecha);
                String day = (String) DateFormat.format("dd", fecha);

                // Calendar months are zero-based: text month 03 becomes Calendar.MONTH 2.
                myCalendar.set(Calendar.MONTH, (Integer.parseInt(month) - 1));
                myCalendar.set(Calendar.YEAR, Integer.parseInt(year));
                myCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
            } catch (ParseException pe) {
                // On unparseable text myCalendar keeps its previous date, so the picker opens
                // wherever it was last.
                Log.e(TAG, pe.toString());
            }
        } else {
            String year = currentCalendar.get(Calendar.YEAR) + "";
            // No shift here, since the month is read from a Calendar and is already zero-based.
            String month = (currentCalendar.get(Calendar.MONTH)) + "";
            String day = currentCalendar.get(Calendar.DAY_OF_MONTH) + "";

            myCalendar.set(Calendar.MONTH, Integer.parseInt(month));
            myCalendar.set(Calendar.YEAR, Integer.parseInt(year));
            myCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        }

    }

    /**
     * Writes the picked date into the given field as yyyy-MM-dd, the text that makeRequest later
     * sends unchanged.
     */
    private void updateLabel(EditText etSelected) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha);

        etSelected.setText(sdf.format(myCalendar.getTime()));
    }

    private void setTitleFragment(String title) {
        getActivity().setTitle(title);
    }

    private void setupChequeosList() {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());

        mChequeosList.setLayoutManager(mLinearLayoutManager);
        mChequeosList.setAdapter(adapter);
    }

    /**
     * Lists checks from the service. regInicio is the offset; it is empty for a fresh query.
     * cantidadRegistro is the page size. clean true replaces the adapter contents and false
     * appends to them. A fresh query reads both dates from the fields and keeps them, with the
     * vehicle, for the pages that follow it.
     */
    private void makeRequest(String regInicio, String cantidadRegistro, String idVehiculo, final boolean clean) {
        // Only a fresh query captures the filter; appended pages reuse it so the list stays
        // consistent.
        if (clean) {
            filtroVehiculo = idVehiculo;
            filtroFechaInicial = fechaInicial.getText().toString();
            filtroFechaFinal = fechaFinal.getText().toString();
        }
        String fcInicial = filtroFechaInicial;
        String fcFinal = filtroFechaFinal;

        Map<String, Object> objRequest = new HashMap<>();
            Map<String, Object> credenciales = new HashMap<>();
            credenciales.put("usuario", user);
            credenciales.put("pass", pass);
            credenciales.put("tokensesion", token);
            objRequest.put("credenciales", new JSONObject(credenciales));

            Map<String, Object> parametros = new HashMap<>();
            parametros.put("reginicio", regInicio);
            parametros.put("cantidad", cantidadRegistro);
            // Empty date fields are left out of the parameters rather than sent as empty strings.
            if (!fcInicial.isEmpty()) {
                parametros.put("fechaini", fcInicial);
            }
            if (!fcFinal.isEmpty()) {
                parametros.put("fechafin", fcFinal);
            }
            // "0" is the id of the spinner's placeholder row, so it, like an empty id, means no
            // vehicle filter.
            if (!idVehiculo.contentEquals("0") && !idVehiculo.isEmpty()) {
                parametros.put("idvehiculo", idVehiculo);
            }
        objRequest.put("parametros", new JSONObject(parametros));
        objRequest.put("metodo", "ListarChequeos");
        RequestApi.OnFinish onFinishChequeos = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // The response may arrive after the fragment is detached; then no view or toast is
                // touched.
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        chequeos = new ArrayList<>();
                        JSONArray resultados = response.getJSONArray("resultados");
                        // getString throws JSONException when a key is missing, which drops the
                        // whole page and ends in the catch below.
                        if (resultados.length()>0) {
                            for ( int i = 0; i < resultados.length(); i++) {
                                JSONObject objChequeo = resultados.getJSONObject(i);
                                String idChequeo = objChequeo.getString("idchequeo");
                                String placa = objChequeo.getString("placa");
                                String fecha = objChequeo.getString("fechachequeo_cad");
                                String conforme = objChequeo.getString("conforme");
                                String inconforme = objChequeo.getString("inconforme");
                                String idvehiculo = objChequeo.getString("idvehiculo");
                                String resultadoValor = objChequeo.getString("resultadovalor");
                                // obteniendo color de riesgo
                                String colorriesgo = objChequeo.getString("colorriesgo");

                                Chequeo chequeo = new Chequeo(idChequeo, placa);
                                chequeo.setFecha(fecha);
                                chequeo.setConforme(conforme);
                                chequeo.setInconforme(inconforme);
                                chequeo.setIdvehiculo(idvehiculo);
                                chequeo.setResultadovalor(resultadoValor);
                                chequeo.setColorRiesgo(colorriesgo);

                                chequeos.add(chequeo);
                            }
                            // clean true replaces the adapter contents, false appends after the
                            // cards already shown.
                            adapter.addAll(chequeos, clean);
                            // A fresh query that returned rows re-arms paging for the new list.
                            if (clean) loading = true;
                        } else {
                            // An empty fresh query clears the list and warns; an empty next page
                            // changes nothing.
                            if (clean) {
                                adapter.addAll(chequeos, true);
                                Toast.makeText(getContext(), getResources().getString(R.string.toast_sin_chequeos), Toast.LENGTH_LONG).show();
                            }
                        }

                        ((MainActivity) getActivity()).showProgress(false);
                    } else {
                        // Any estado other than "ok" shows the service's own message.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError exception) {
                if (getActivity() == null) return;
            // Network or server failure: an error toast, and the progress indicator is hidden so
            // the screen is not left blocked.
            Toast.makeText(getContext(), getResources().getString(R.string.error_vehiculos), Toast.LENGTH_SHORT).show();
            ((MainActivity) getActivity()).showProgress(false);
            }
        };
        try {
            // Errors thrown while sending are only logged.
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, objRequest, onFinishChequeos);
        } catch (Exception e ) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    private void spinnerVehiculo(String idVehiculoSeleccionado) {
        // Rereads the stored credentials because this runs before onCreateView's own read reaches
        // makeRequest.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        Map<String, Object> objRequest = new HashMap<>();
        Map<String, Object> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        objRequest.put("credenciales", new JSONObject(credenciales));

        Map<String, Object> parametros = new HashMap<>();
        objRequest.put("parametros", new JSONObject(parametros));
        objRequest.put("metodo", "ListarVehiculos");
        RequestApi.OnFinish onFinishVehiculos = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        JSONArray resultados = response.getJSONArray("resultados");
                        // One extra slot for the placeholder: 3 vehicles give an array of 4, with
                        // the placeholder at index 0 and vehicle i at i + 1.
                        Vehiculo[] vehiculos = new Vehiculo[resultados.length() + 1];
                        vehiculos[0] = new Vehiculo("0", getResources().getString(R.string.opcion_seleccione), "", "");
                        for (int i = 0; i < resultados.length(); i++) {
                            JSONObject objVehiculo = resultados.getJSONObject(i);
                            String idVehiculo = objVehiculo.getString("idvehiculo");
                            String placa = objVehiculo.getString("placa");
                            Vehiculo vehiculo = new Vehiculo(idVehiculo, placa, "", "");
                            vehiculos[i+1] = vehiculo;
                            // Remembers the vehicle whose id matches the one passed in.
                            if (idVehiculoSeleccionado.contentEquals(idVehiculo)) {
                                vehiculoSeleccionada = vehiculo;
                            }
                        }
                        adapterSpinnerVehiculo = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, vehiculos);
                        adapterSpinnerVehiculo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spVehiculo.setAdapter(adapterSpinnerVehiculo);
                        // After the adapter is rebuilt, restores the previous choice by position.
                        if (selectedVehiculo != null && selectedVehiculo.length() > 0) {
                            if (posSelectedVehiculo >= 0) {
                                spVehiculo.setSelection(posSelectedVehiculo);
                            }
                        }
                        // Keeps selectedVehiculo and its position in step with the spinner, so the
                        // Search button reads the current choice.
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
                        if (!formNuevo) {
                            if (chequeo != null) {
                                int spinnerPosition = adapterSpinnerVehiculo.getPosition(vehiculoSeleccionada);
                                spVehiculo.setSelection(spinnerPosition);
                            }
                        }
                        ((MainActivity) getActivity()).showProgress(false);
                    } else {
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        // Without a vehicle list the screen cannot filter, so a refused request
                        // leaves it.
                        getActivity().onBackPressed();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);

                    // Any failure while hiding the indicator is ignored so the parse error stays
                    // only logged.
                    try {
                        ((MainActivity) getActivity()).showProgress(false);
                    } catch (Exception excep) {
                    }
                }
            }

            @Override
            public void onFail(VolleyError exception) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_marca), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };
        try {
            // Unlike makeRequest, a send failure here also hides the progress indicator.
            RequestApi.getInstance(getActivity()).postMap(ApiConstants.BASE_URL, objRequest, onFinishVehiculos);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

    @Override
    public Bundle getData() {
        // Hands an empty bundle to the host; no state of this screen passes through this hook.
        return new Bundle();
    }

    @Override
    public void recoverData(Bundle states) {

    }
}
