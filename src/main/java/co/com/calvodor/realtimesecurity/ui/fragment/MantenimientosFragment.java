/*
 * Shows a paged list of maintenance records that the user can filter by a date range and a
 * vehicle, fetched from the web service through RequestApi. onCreateView reads the stored
 * credentials, fills the vehicle spinner with a ListarVehiculos request, loads the first page of
 * records with a ListarMantenimientos request, and wires the date fields, search button, add
 * button and scroll listener. Both date fields share one DatePickerDialog listener:
 * setDateCalendar records which field was tapped and primes the static myCalendar before the
 * dialog opens. A search replaces the list, while reaching the end of the list requests the next
 * page from the current item count and appends it, with the loading flag allowing one page request
 * per trip to the end.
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
import co.com.calvodor.realtimesecurity.domain.Mantenimiento;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.MantenimientosAdapter;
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
 * Each instance keeps its own filters and paging flag, but myCalendar and currentCalendar are
 * static, so they are shared by all instances and reset whenever a view is created.
 */
public class MantenimientosFragment extends BaseFragment {

    private final static String TAG = "MantenimientosFragment";

    /**
     * Created in onCreate, before any view exists, and attached to the RecyclerView later by
     * setupMantenimientosList.
     */
    private MantenimientosAdapter adapter;

    // Declaración de los controles de la ui
    private RecyclerView mMantenimientosList;
    private LinearLayoutManager mLinearLayoutManager;
    private FloatingActionButton btnNuevo;
    private Button btnBuscarMantenimiento;
    private EditText fechaInicial, fechaFinal;
    /**
     * Points to whichever date field was tapped last, so the single shared onDateSet knows which
     * field to write the picked date into.
     */
    private EditText etfechaSelected;
    private Spinner spVehiculo;

    // Declaración de los adaptadores
    private ArrayAdapter adapterSpinnerVehiculo;


    // Declaración de objetos de negocio
    private Vehiculo vehiculoSeleccionada;
    private Mantenimiento mantenimiento;

    // Otras declaraciones
    private boolean formNuevo;
    public String idModuloDestino;
    public Boolean nuevoPermitido;
    /**
     * Spinner position of the chosen vehicle, where position 0 is the placeholder; used to restore
     * the selection when the spinner is refilled.
     */
    private int posSelectedVehiculo;
    private static Calendar currentCalendar;
    /**
     * myCalendar holds the date the picker opens on and the one written back; currentCalendar
     * keeps the moment the view was created and is the default for an empty field.
     */
    private static Calendar myCalendar;
    private ArrayList<Mantenimiento> mantenimientos;
    /**
     * Layout counts taken on each scroll event to decide whether the last item is on screen.
     */
    private Integer visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * True while reaching the end of the list may fire a page request; cleared when one is sent,
     * set again when the user scrolls off the end or a first page arrives.
     */
    private boolean loading = true;
    /**
     * One pattern is used to show the picked date, to parse it back, and to send it as fechaini
     * and fechafin, so all three stay in step.
     */
    String formatoFecha = "yyyy-MM-dd";
    private Bundle args;
    private String user, pass, token;
    /**
     * Id of the vehicle picked in the spinner; empty until the spinner reports a selection, and
     * "0" for the placeholder, both of which mean no vehicle filter.
     */
    private String selectedVehiculo = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new MantenimientosAdapter(getActivity());
        // The arguments bundle must carry idmodulo and nuevopermitido; nuevopermitido is unboxed
        // in onCreateView, so a missing value there throws a NullPointerException.
        idModuloDestino = (String) getArguments().get("idmodulo");
        nuevoPermitido = (Boolean) getArguments().get("nuevopermitido");
    }

    public static MantenimientosFragment newInstance() {
        return new MantenimientosFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).showProgress(true);
        // Read before any request, because every payload built below carries these three values as
        // credenciales.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        View view = inflater.inflate(R.layout.fragment_filter_abbott, container, false);

        mMantenimientosList = (RecyclerView) view.findViewById(R.id.list_item_filtro);

        fechaInicial = (EditText) view.findViewById(R.id.value_fechainicial_filtro);
        fechaFinal = (EditText) view.findViewById(R.id.value_fechafinal_filtro);
        spVehiculo = (Spinner) view.findViewById(R.id.spn_filtros);

        btnBuscarMantenimiento = (Button) view.findViewById(R.id.btn_buscar_filtro);
        btnNuevo = (FloatingActionButton) view.findViewById(R.id.btn_add_item);
        if(!nuevoPermitido){
            btnNuevo.setVisibility(View.GONE);
        }

        // Fills the spinner asynchronously; "0" is the id given to the placeholder entry, so the
        // lookup matches only a vehicle whose id is "0".
        spinnerVehiculo("0");
        myCalendar = Calendar.getInstance();
        currentCalendar = Calendar.getInstance();
        // Shared by both date fields; it writes into etfechaSelected, which the click handlers set
        // through setDateCalendar before each dialog opens.
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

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
            public void onClick(View view) {
                // Primes myCalendar from this field's text so the dialog opens on the date already
                // shown, or on the view-creation date when the field is empty.
                setDateCalendar(view);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        fechaFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDateCalendar(view);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        setupMantenimientosList();
        mMantenimientosList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
                // The item count doubles as the next offset: with 10 items loaded, 4 visible and
                // the first visible at position 6, 4 + 6 >= 10, so the page is requested from
                // offset "10".
                Integer inicio = totalItemCount;
                if (loading) {
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // Cleared before the request so further scroll events at the end do not
                        // fire duplicate page requests; it is re-armed once the user scrolls
                        // back above the end, or when a fresh first page arrives.
                        loading = false;
                        // Scroll pages keep the chosen vehicle and reapply the date fields.
                        // clean is false so the results go to the adapter as a further page.
                        makeRequest(inicio.toString(), ApiConstants.CANTIDAD_CARD, selectedVehiculo, false);
                    }
                }
                // Scrolling back so that, say, 4 + 5 = 9 < 10 re-arms paging for the next time the
                // end is reached.
                if ((visibleItemCount + pastVisiblesItems) < totalItemCount) {
                    loading = true;
                }
            }
        });
        btnBuscarMantenimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showProgress(true);
                // An empty offset asks for the first page, and clean true makes the result replace
                // whatever the list showed.
                makeRequest("", ApiConstants.CANTIDAD_CARD,selectedVehiculo, true);
            }
        });

        btnNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigates only when the hosting context is exactly MainActivity, since
                // changeFragment is called on it with the target and module id in the intent.
                if (getContext().getClass().equals(MainActivity.class)) {
                    Intent i = new Intent();
                    i.putExtra("target", "Vehiculos");
                    i.putExtra("idmodulo", "177");
                    ((MainActivity) getContext()).changeFragment(i);
                }
            }
        });
        // First page with no vehicle filter; date filters are whatever the fields hold when the
        // view is built.
        makeRequest("", ApiConstants.CANTIDAD_CARD,"", true);
        mantenimientos = new ArrayList<Mantenimiento>();
        setTitleFragment(getContext().getResources().getString(R.string.title_mantenimeiento));
        return view;
    }

    /**
     * metodo que permite modificar la instancia de la fecha seleccionada por el usuario
     *
     * @param view vista seleccionada.
     */
    private void setDateCalendar(View view) {
        // The tapped view is the EditText itself, remembered here for onDateSet.
        etfechaSelected = (EditText) view;
        String fecha = etfechaSelected.getText().toString();
        SimpleDateFormat formatter = new SimpleDateFormat(formatoFecha);

        // An empty field makes the picker open on the date captured when the view was created.
        if (TextUtils.isEmpty(fecha)) {
            int year = currentCalendar.get(Calendar.YEAR);
            int month = currentCalendar.get(Calendar.MONTH);
            int day = currentCalendar.get(Calendar.DAY_OF_MONTH);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
        } else {
            try {
                Date date = formatter.parse(fecha);
                // The parsed month is one-based while Calendar months start at zero, so a month
                // part of 03 is stored as MONTH 2 below.
                int year = Integer.parseInt((String) DateFormat.format("yyyy", date));
                int month = Integer.parseInt((String) DateFormat.format("MM", date));
                int day = Integer.parseInt((String) DateFormat.format("dd", date));
                myCalendar.set(Calendar.MONTH, month - 1);
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.DAY_OF_MONTH, day);
            } catch (ParseException e){
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * metodo para modificar el label de la fecha segun el formato predeterminado
     *
     * @param myEditText caja de texto a modificar
     */
    private void updateLabel(EditText myEditText) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha);
        // Produces the same yyyy-MM-dd text that setDateCalendar parses and makeRequest sends.
        myEditText.setText(sdf.format(myCalendar.getTime()));
    }

    private void setTitleFragment(String title) {
        getActivity().setTitle(title);
    }

    private void setupMantenimientosList() {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mMantenimientosList.setLayoutManager(mLinearLayoutManager);
        mMantenimientosList.setAdapter(adapter);
    }

    /**
     * Returns an empty bundle, so no filter or list state is handed on.
     */
    @Override
    public Bundle getData() {
        return new Bundle();
    }

    /**
     * Ignores the data given back, leaving the filters as the view set them.
     */
    @Override
    public void recoverData(Bundle data) {

    }

    /**
     * Posts a payload of credenciales, parametros and metodo; reginicio is the offset (empty for
     * the first page), cantidad the page size, and clean decides whether results replace (true) or
     * are appended to (false) the list. Dates are read from the fields at call time.
     */
    private void makeRequest(String reginicio, String cantidad, String idVehiculoSeleccionado, boolean clean) {
        // Obtener las fechas del filtro
        String fechaIni = fechaInicial.getText().toString();
        String fechaFin = fechaFinal.getText().toString();

        Map<String, Object> params = new HashMap<String, Object>();

        Map<String, String> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);

        params.put("credenciales", new JSONObject(credenciales));

        Map<String, String> parametros = new HashMap<>();
        parametros.put("reginicio", reginicio);
        parametros.put("cantidad", cantidad);

        // An empty field omits its key, so the service receives no bound on that side of the
        // range.
        if (!fechaIni.isEmpty()) {
            parametros.put("fechaini", fechaIni);
        }
        if (!fechaFin.isEmpty()) {
            parametros.put("fechafin", fechaFin);
        }
        // "0" is the id of the placeholder entry at index 0 of the vehicle spinner, and an empty
        // id means no vehicle was chosen; in both cases no vehicle filter is sent.
        if (!idVehiculoSeleccionado.contentEquals("0") && !idVehiculoSeleccionado.isEmpty()) {
            parametros.put("idvehiculo", idVehiculoSeleccionado);
        }

        params.put("parametros", new JSONObject(parametros));
        params.put("metodo", "ListarMantenimientos");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // The fragment may be detached when the response arrives; getActivity is then null
                // and the UI calls below would fail.
                if (getActivity() == null) return;
                // Atrapar errores
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {

                        // A fresh list per response holds only this page; the adapter decides
                        // whether it replaces or extends what is shown.
                        mantenimientos = new ArrayList<Mantenimiento>();
                        JSONArray resultados = response.getJSONArray("resultados");

                        if (resultados.length() > 0) {
                            for (int i = 0; i < resultados.length(); i++) {
                                JSONObject singleMantenimiento = resultados.getJSONObject(i);
                                // getString throws JSONException when a key is missing, so one
                                // incomplete record drops the whole page through the catch below.
                                String id = singleMantenimiento.getString("idmantenimiento");
                                String placa = singleMantenimiento.getString("placa");
                                String fecha = singleMantenimiento.getString("fechamantenimiento");
                                String tipo = singleMantenimiento.getString("nombretipomantenimiento");
                                String clase = singleMantenimiento.getString("clasemantenimiento");

                                // Setter de la clase Mantenimiento
                                // The list carries no odometer reading; the row shows the type,
                                // or the class when there is none (corrective).
                                Mantenimiento single = new Mantenimiento(id, placa, fecha, "");
                                single.setClase(tipo.isEmpty() ? clase : tipo);
                                mantenimientos.add(single);
                            }
                            adapter.addAll(mantenimientos, clean);
                            // A new first page re-arms paging even if the previous search had left
                            // loading cleared.
                            if (clean) loading = true;
                        } else {
                            // An empty search clears the list and tells the user; an empty scroll
                            // page changes nothing and loading stays false until the user scrolls
                            // off the end.
                            if (clean) {
                                adapter.addAll(mantenimientos, true);
                                Toast.makeText(getContext(), getResources().getString(R.string.toast_sin_mantenimientos), Toast.LENGTH_LONG).show();
                            }
                        }
                        ((MainActivity)getActivity()).showProgress(false);

                    } else {
                        // A non-ok estado shows the service's own mensaje text.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity)getActivity()).showProgress(false);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity)getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_vehiculos),
                        Toast.LENGTH_SHORT).show();
                ((MainActivity)getActivity()).showProgress(false);
            }
        };

        try {
            // Only exceptions thrown while posting land here; network failures come back through
            // onFail.
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, params, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
            ((MainActivity)getActivity()).showProgress(false);
        }
    }

    /**
     * Fetches the vehicle list with a ListarVehiculos request and rebuilds the spinner from it,
     * keeping selectedVehiculo and posSelectedVehiculo in sync through the selection listener;
     * idVehiculoSeleccionado picks out the vehicle stored in vehiculoSeleccionada.
     */
    private void spinnerVehiculo(final String idVehiculoSeleccionado) {
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        Map<String, Object> params = new HashMap<String, Object>();

        Map<String, String> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);

        params.put("credenciales", new JSONObject(credenciales));

        // Sent empty, so the request carries no filter for the vehicle list.
        HashMap<String, String> parametros = new HashMap<>();

        params.put("parametros", new JSONObject(parametros));
        params.put("metodo", "ListarVehiculos");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                // Atrapar errores
                try {
                    // Procesar respuesta
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        JSONArray resultados = response.getJSONArray("resultados");
                        // One extra slot for the placeholder, so result i lands at spinner
                        // position i + 1; with 3 vehicles the array has 4 entries.
                        Vehiculo[] vehiculos = new Vehiculo[resultados.length() + 1];
                        String defaultStr = getResources().getString(R.string.opcion_seleccione);
                        vehiculos[0] = new Vehiculo("0", defaultStr, "", "");
                        for (int i = 0; i < resultados.length(); i++) {
                            JSONObject singleVehiculo = resultados.getJSONObject(i);
                            String id = singleVehiculo.getString("idvehiculo");
                            String placa = singleVehiculo.getString("placa");
                            // Setter de la clase Vehiculo
                            Vehiculo single = new Vehiculo(id, placa,"","");
                            vehiculos[i + 1] = single;

                            // Remembers the vehicle whose id matches the argument, for the
                            // reselection step further down.
                            if (idVehiculoSeleccionado.contentEquals(id)) {
                                vehiculoSeleccionada = single;
                            }
                        }
                        adapterSpinnerVehiculo = new ArrayAdapter<Vehiculo>(getContext(), android.R.layout.simple_spinner_item, vehiculos);
                        adapterSpinnerVehiculo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spVehiculo.setAdapter(adapterSpinnerVehiculo);

                        // When the spinner is refilled after a choice was made, the earlier
                        // position is restored.
                        if (selectedVehiculo != null && selectedVehiculo.length() > 0
                                && posSelectedVehiculo >= 0) {
                            spVehiculo.setSelection(posSelectedVehiculo);
                        }

                        spVehiculo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Updates the filter that both the search button and scroll paging
                                // pass to makeRequest.
                                Vehiculo item = (Vehiculo) spVehiculo.getSelectedItem();
                                selectedVehiculo = item.getId();
                                posSelectedVehiculo = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        // Reselects vehiculoSeleccionada only when a mantenimiento is held and the
                        // form is not in new mode.
                        if (!formNuevo && mantenimiento != null){
                            int posicion = adapterSpinnerVehiculo.getPosition(vehiculoSeleccionada);
                            spVehiculo.setSelection(posicion);
                        }

                        ((MainActivity) getActivity()).showProgress(false);

                    } else {
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        // If the service refuses the vehicle list, the user is taken back from
                        // this screen after the message.
                        getActivity().onBackPressed();
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                // A network failure leaves the spinner without a new adapter and only hides the
                // progress indicator.
                Toast.makeText(getContext(), getResources().getString(R.string.error_marca),
                        Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance(getActivity()).postMap(ApiConstants.BASE_URL, params, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }


}
