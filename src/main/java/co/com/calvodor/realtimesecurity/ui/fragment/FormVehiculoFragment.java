/*
 * Builds a form for registering a new vehicle or editing a stored one, and posts it to the web
 * service. onCreate reads the mode and the vehicle from the arguments. onCreateView wires the
 * views, fills them in edit mode, builds the model-year list locally and requests the marca and
 * aseguradora lists; each marca selection then requests that marca's lines. The list replies, the
 * spinner listeners and the date pickers all share the fragment's fields, which hold the chosen
 * ids and positions that enviarVehiculo validates and sends as a CrearVehiculo or EditarVehiculo
 * call, with the stored credentials attached to each of the four requests.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Aseguradora;
import co.com.calvodor.realtimesecurity.domain.Linea;
import co.com.calvodor.realtimesecurity.domain.Marca;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormVehiculoFragment extends Fragment {

    public static final String TAG = FormVehiculoFragment.class.getName();
    private Button btnGuardar;
    private Bundle args;
    private Spinner spAseguradoraSoat, spAseguradoraRiesgo, spModelo, spMarca, spLinea;
    private EditText etPlaca, etPropietario, etMotor, etChasis, etVim, etfechaSelected,
            etColor, etFechaTodoriesgo, etFechaCambioAceite, etFechaSincronizacion,
            etFechaAlineacion, etFechaCambioLlanta, etFechaTecnicoMecanica, etFechaSoat;
    private TextView tvPlacaE, tvPropietarioE, tvMarcaE, tvModeloE, tvLineaE, tvMotorE, tvChasisE,
            tvVimE, tvColorE, tvAseguradoraSoatE, tvAseguradoraTodoriesgoE, tvFechaTodoriesgoE,
            tvCambioAceiteE, tvSincronizacionE, tvCambioLlantaE, tvAlineacionE, tvRevisionTecnicoE,
            tvSoatE, tvPlaca, tvMarca;
    private ArrayAdapter adapterSpinnerModelo, adapterSpinnerMarca, adapterSpinnerAseguSoat,
            adapterSpinnerAseguRiesgo, adapterSpinnerLinea;
    /**
     * user, pass and token are read from DataManagement in each onCreateView and copied into the
     * credenciales of every request. estadoVehiculo starts as the stored vehicle's estado in edit
     * mode, and the switch then sets it to Activo or Inactivo.
     */
    private String user, pass, token, estadoVehiculo;
    /**
     * These are the list items whose ids equal the stored vehicle's ids, found while a list reply
     * is parsed. Edit mode uses them to preselect the spinners. Each one stays null until some
     * reply holds a matching id.
     */
    private Linea lineaSeleccionada;
    private Marca marcaSeleccionada;
    private Aseguradora aseguSoatSeleccionada, aseguRiesgoSeleccionada;
    private Vehiculo vehiculo;
    private Switch swEstado;

    /**
     * This is read once in onCreate. Fields are filled and stored ids preselected only when it is
     * false and vehiculo is non-null; enviarVehiculo creates whenever it is true or vehiculo is
     * null.
     */
    private boolean formNuevo;
    /** Set once a failed list has closed the form, so another list doesn't close another screen. */
    private boolean cerrando;

    /**
     * These are the last position and id chosen in each spinner, written by the item listeners. An
     * empty id means nothing has been chosen yet, so the list replies restore a saved position
     * only once its id is non-empty. The placeholder id "0" is rejected by enviarVehiculo.
     */
    private int posSelectedMarca, posSelectedLinea, posSelectedAseguSoat, posSelectedAseguRiesgo;
    private String selectedMarcaId = "", selectedLineaId = "", selectedAseguSoatId = "",
            selectedAseguRiesgoId = "";
    /**
     * Both layouts are hidden by onCreateView for a new vehicle and stay visible only in edit
     * mode.
     */
    private View lyDetalleVehiculo;
    private View lyEstadoVehiculo;


    /**
     * These are static, so they are shared by every instance of the fragment. myCalendar is
     * reloaded by setDateCalendar before each picker opens, and currentCalendar is reset in each
     * onCreateView.
     */
    private static Calendar myCalendar, currentCalendar;
    /**
     * The same pattern is used to parse a field in setDateCalendar and to write a picked date in
     * updateLabel, so a picked date parses back to the same day.
     */
    String formatoFecha = "yyyy-MM-dd";

    public FormVehiculoFragment() {
        // Required empty public constructor
    }

    /**
     * This reads formnuevo and vehiculo from getArguments(), so an arguments bundle must be set on
     * the fragment before it is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);


        // getBoolean returns false when the key is absent. A bundle holding only a vehicle
        // therefore opens in edit mode, and a bundle with neither key leaves vehiculo null, so the
        // new-vehicle layout is used.
        formNuevo = getArguments().getBoolean("formnuevo");
        vehiculo = getArguments().getParcelable("vehiculo");
        super.onCreate(savedInstanceState);
    }

    /**
     * The returned instance has no arguments bundle; onCreate needs one holding formnuevo and, for
     * editing, a parcelable vehiculo.
     */
    public static FormVehiculoFragment newInstance() {
        return new FormVehiculoFragment();
    }

    /**
     * The credentials are read before any request is built, because spinnerMarca and
     * spinnersAseguradora copy user, pass and token into their bodies. The progress shown at the
     * start is hidden by showProgress(false) calls in each list reply, with no count kept of the
     * requests still pending.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity) getActivity()).showProgress(true);
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        // For a new vehicle the ids stay "0". In edit mode they are replaced by the stored ids,
        // which are compared with each list item's id to find the item to preselect.
        String title;
        String idMarca = "0";
        String idLinea = "0";
        String idAseguradoraSoat = "0";
        String idAseguradoraRiesgo = "0";

        View rootView = inflater.inflate(R.layout.fragment_add_edit_vehicle, container, false);

        lyDetalleVehiculo = rootView.findViewById(R.id.ly_detalle_vehiculo);
        lyEstadoVehiculo = rootView.findViewById(R.id.ly_estado_vehiculo);

        swEstado = rootView.findViewById(R.id.switch_estado);

        tvPlacaE = (TextView) rootView.findViewById(R.id.tv_placa_ed);
        tvPropietarioE = (TextView) rootView.findViewById(R.id.tv_propietario_ed);
        tvMarcaE = (TextView) rootView.findViewById(R.id.tv_marca_ed);
        tvModeloE = (TextView) rootView.findViewById(R.id.tv_modelo_ed);
        tvLineaE = (TextView) rootView.findViewById(R.id.tv_linea_ed);
        tvMotorE = (TextView) rootView.findViewById(R.id.tv_numeromotor_ed);
        tvChasisE = (TextView) rootView.findViewById(R.id.tv_numerochasis_ed);
        tvVimE = (TextView) rootView.findViewById(R.id.tv_numerovim_ed);
        tvColorE = (TextView) rootView.findViewById(R.id.tv_color_ed);
        tvAseguradoraSoatE = (TextView) rootView.findViewById(R.id.tv_aseguradora_soat_ed);
        tvAseguradoraTodoriesgoE = (TextView) rootView.findViewById(R.id.tv_aseguradora_riesgo_ed);
        tvFechaTodoriesgoE = (TextView) rootView.findViewById(R.id.tv_fecha_todoriesgo_ed);
        tvCambioAceiteE = (TextView) rootView.findViewById(R.id.tv_cambioaceite_ed);
        tvSincronizacionE = (TextView) rootView.findViewById(R.id.tv_sincronizacion_ed);
        tvCambioLlantaE = (TextView) rootView.findViewById(R.id.tv_cambiollanta_ed);
        tvAlineacionE = (TextView) rootView.findViewById(R.id.tv_alineacion_ed);
        tvRevisionTecnicoE = (TextView) rootView.findViewById(R.id.tv_revisiontecnico_ed);
        tvSoatE = (TextView) rootView.findViewById(R.id.tv_soat_ed);
        // The asterisk marks each of these 18 labels as required, matching the 13 text fields and
        // 5 spinners that enviarVehiculo checks.
        tvPlacaE.setText("*".concat(getString(R.string.tplaca)));
        tvPropietarioE.setText("*".concat(getString(R.string.tpropietario)));
        tvMarcaE.setText("*".concat(getString(R.string.tmarca)));
        tvModeloE.setText("*".concat(getString(R.string.tmodelo)));
        tvLineaE.setText("*".concat(getString(R.string.tlinea)));
        tvMotorE.setText("*".concat(getString(R.string.tnumeromotor)));
        tvChasisE.setText("*".concat(getString(R.string.tnumerochasis)));
        tvVimE.setText("*".concat(getString(R.string.tnumerovim)));
        tvColorE.setText("*".concat(getString(R.string.tcolor)));
        tvAseguradoraSoatE.setText("*".concat(getString(R.string.taseguradorasoat)));
        tvAseguradoraTodoriesgoE.setText("*".concat(getString(R.string.taseguradorariesgo)));
        tvFechaTodoriesgoE.setText("*".concat(getString(R.string.tfechariesgo)));
        tvCambioAceiteE.setText("*".concat(getString(R.string.tcambioaceite)));
        tvSincronizacionE.setText("*".concat(getString(R.string.tsincronizacion)));
        tvCambioLlantaE.setText("*".concat(getString(R.string.tcambiollanta)));
        tvAlineacionE.setText("*".concat(getString(R.string.talineacion)));
        tvRevisionTecnicoE.setText("*".concat(getString(R.string.trevisiontm)));
        tvSoatE.setText("*".concat(getString(R.string.tsoat)));

        tvPlaca = (TextView) rootView.findViewById(R.id.tv_placa_vehiculo_editar);
        tvMarca = (TextView) rootView.findViewById(R.id.tv_marca_vehiculo_editar);

        etPlaca = (EditText) rootView.findViewById(R.id.value_placa_vehiculo_added);
        etPropietario = (EditText) rootView.findViewById(R.id.value_propietario_added);
        spModelo = (Spinner) rootView.findViewById(R.id.spn_modelo_added);
        spMarca = (Spinner) rootView.findViewById(R.id.spn_marca_added);
        spLinea = (Spinner) rootView.findViewById(R.id.spn_linea_added);
        etMotor = (EditText) rootView.findViewById(R.id.value_numeromotor_vehiculo_added);
        etChasis = (EditText) rootView.findViewById(R.id.value_numerochasis_vehiculo_added);
        etVim = (EditText) rootView.findViewById(R.id.value_numerovim_vehiculo_added);
        etColor = (EditText) rootView.findViewById(R.id.value_color_vehiculo_added);
        spAseguradoraSoat = (Spinner) rootView.findViewById(R.id.spn_aseguradora_soat_added);
        spAseguradoraRiesgo = (Spinner) rootView.findViewById(R.id.spn_aseguradora_riesgo_added);
        etFechaTodoriesgo = (EditText) rootView.findViewById(R.id.value_fecha_todoriesgo_vehiculo_added);
        etFechaCambioAceite = (EditText) rootView.findViewById(R.id.value_fecha_cambio_aceite_added);
        etFechaSincronizacion = (EditText) rootView.findViewById(R.id.value_fecha_sincronizacion_added);
        etFechaAlineacion = (EditText) rootView.findViewById(R.id.value_fecha_alineacion_added);
        etFechaCambioLlanta = (EditText) rootView.findViewById(R.id.value_fecha_cambiollanta_added);
        etFechaTecnicoMecanica = (EditText) rootView.findViewById(R.id.value_fecha_revisiontecnico_added);
        etFechaSoat = (EditText) rootView.findViewById(R.id.value_fecha_soat_added);
        btnGuardar = (Button) rootView.findViewById(R.id.btn_added_vehiculo);

        if (!formNuevo && vehiculo != null) {
            setVehiculo(vehiculo);
            title = getContext().getResources().getString(R.string.title_editarvehiculo);
            idMarca = vehiculo.getIdmarca();
            // A null id becomes the empty string so that the later contentEquals calls against the
            // list ids don't throw; an empty id then matches no item unless the server sends one
            // with an empty id.
            idLinea = vehiculo.getIdlinea() == null ? "" : vehiculo.getIdlinea();            //caso de select nulos
            idAseguradoraSoat = vehiculo.getIdaseguradorasoat() == null ? "" : vehiculo.getIdaseguradorasoat();
            idAseguradoraRiesgo = vehiculo.getIdaseguradoratodoriesgo() == null ? "" : vehiculo.getIdaseguradoratodoriesgo();

            estadoVehiculo = vehiculo.getEstado();
            // The switch starts on only when the stored estado is exactly Activo; any other text
            // starts it off.
            if(estadoVehiculo.contentEquals("Activo")){
                swEstado.setChecked(true);
            } else {
                swEstado.setChecked(false);
            }

        } else {
            // There is no stored vehicle to show and no estado to toggle, so both edit-only
            // layouts are hidden.
            lyDetalleVehiculo.setVisibility(View.GONE);
            lyEstadoVehiculo.setVisibility(View.GONE);
            title = getContext().getResources().getString(R.string.title_nuevovehiculo);
        }
        // currentCalendar has to be set before spinnerModelo runs, because it supplies the year
        // for the model list. It also supplies the date that an empty date field opens on, fixed
        // at view creation rather than at the click.
        currentCalendar = Calendar.getInstance();
        spinnerModelo();

        // The model years are built locally, while the marca and aseguradora lists are fetched.
        // Their replies may come back in either order, since each reply fills only its own
        // spinners.
        spinnerMarca(idMarca, idLinea);

        spinnersAseguradora(idAseguradoraSoat, idAseguradoraRiesgo);

        // Only the EditarVehiculo request sends estadoVehiculo. In a new form the switch layout is
        // hidden and this value is never sent.
        swEstado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    estadoVehiculo = "Activo";
                } else {
                    estadoVehiculo = "Inactivo";
                }
            }
        });



        // One calendar backs all seven date fields. A click loads it with that field's date, the
        // dialog opens on it, and the shared listener writes the picked day back into it.
        myCalendar = Calendar.getInstance();
        // A single listener serves every date field and writes into etfechaSelected. The click
        // handler sets that field to the tapped one before the dialog is shown, so the picked date
        // lands in the field that opened the picker.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear counts from zero, as Calendar.MONTH does, so it is stored unchanged;
                // the one-based offset only matters when text is parsed in setDateCalendar.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(etfechaSelected);
            }

        };

        etFechaCambioAceite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setDateCalendar must run before the dialog is built, because the dialog reads
                // its first year, month and day from myCalendar when it is constructed.
                setDateCalendar(v);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        etFechaSincronizacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateCalendar(v);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        etFechaAlineacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateCalendar(v);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        etFechaCambioLlanta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateCalendar(v);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        etFechaTecnicoMecanica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateCalendar(v);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        etFechaSoat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateCalendar(v);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        etFechaTodoriesgo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateCalendar(v);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Both the validation and the request happen in enviarVehiculo; nothing is sent while any
        // required field or spinner fails its check.
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarVehiculo();
            }
        });

        setTitleFragment(title);


        return rootView;
    }

    private void setTitleFragment(String text) {
        getActivity().setTitle(text);
    }

    /**
     * The list runs from ApiConstants.PRIMER_MODELO through the year after currentCalendar's year,
     * behind a placeholder at index 0. For a current year Y the last option is Y + 1.
     */
    private void spinnerModelo() {
        List<String> listSpinnerModelo = new ArrayList<>();

        final int anioActual = currentCalendar.get(Calendar.YEAR) + 1;

        // This list holds plain strings with no ids, so enviarVehiculo can only recognise the
        // placeholder by comparing its text.
        listSpinnerModelo.add(getString(R.string.opcion_seleccione));
        for (int i = ApiConstants.PRIMER_MODELO; i <= anioActual; i++)
            listSpinnerModelo.add(Integer.toString(i));

        adapterSpinnerModelo = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, listSpinnerModelo);
        adapterSpinnerModelo
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spModelo.setAdapter(adapterSpinnerModelo);
        if (!formNuevo && vehiculo != null) {
            // getPosition compares the stored modelo with the year strings by equality, so the
            // stored value has to be the same text as one of the entries.
            int spinnerPosition = adapterSpinnerModelo.getPosition(vehiculo.getModelo());
            spModelo.setSelection(spinnerPosition);
        }
    }

    /**
     * The tapped field is kept in etfechaSelected for the picker listener. myCalendar is then
     * loaded with that field's date, or with currentCalendar's date when the field is empty.
     */
    private void setDateCalendar(View v) {
        etfechaSelected = (EditText) v;
        String fecha = etfechaSelected.getText().toString();
        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha);
        if (TextUtils.isEmpty(fecha)) {
            int anio = currentCalendar.get(Calendar.YEAR);
            int mes = currentCalendar.get(Calendar.MONTH);
            int dia = currentCalendar.get(Calendar.DAY_OF_MONTH);

            myCalendar.set(Calendar.MONTH, mes);
            myCalendar.set(Calendar.YEAR, anio);
            myCalendar.set(Calendar.DAY_OF_MONTH, dia);
        } else {
            Date date = null;
            try {
                date = sdf.parse(fecha);
                // The year, month and day are formatted out of the parsed Date as text and
                // converted to int. MM is one-based, so a month part of 03 gives mes 3 and MONTH
                // 2, because Calendar months count from zero.
                int anio = Integer.parseInt((String) DateFormat.format("yyyy", date));
                int mes = Integer.parseInt((String) DateFormat.format("MM", date));
                int dia = Integer.parseInt((String) DateFormat.format("dd", date));
                myCalendar.set(Calendar.MONTH, mes - 1);
                myCalendar.set(Calendar.YEAR, anio);
                myCalendar.set(Calendar.DAY_OF_MONTH, dia);
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }

        }
    }

    /**
     * The listener passes etfechaSelected here, so the date goes to whichever field opened the
     * dialog.
     */
    private void updateLabel(EditText editText) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha);
        editText.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Only the header views and the text fields are filled here. The model spinner is set in
     * spinnerModelo, and the other spinners are set in their list replies, because their items
     * exist only once those replies arrive.
     */
    private void setVehiculo(Vehiculo vehiculo) {
        tvPlaca.setText(vehiculo.getPlaca());
        tvMarca.setText(vehiculo.getMarca());

        etPlaca.setText(vehiculo.getPlaca());
        etPropietario.setText(vehiculo.getPropietario());
        etMotor.setText(vehiculo.getNumeromotor());
        etChasis.setText(vehiculo.getNumerochasis());
        etVim.setText(vehiculo.getNumerovim());
        etColor.setText(vehiculo.getColor());
        etFechaTodoriesgo.setText(vehiculo.getFechatodoriesgo());
        etFechaCambioAceite.setText(vehiculo.getFechacambioaceite());
        etFechaSincronizacion.setText(vehiculo.getFechasincronizacion());
        etFechaAlineacion.setText(vehiculo.getFechaalineacion());
        etFechaCambioLlanta.setText(vehiculo.getFechacambiollanta());
        etFechaTecnicoMecanica.setText(vehiculo.getFechatecnicomecanica());
        etFechaSoat.setText(vehiculo.getFechasoat());
    }

    /**
     * This requests the marca list and fills spMarca. idMarca is the stored marca in edit mode and
     * "0" for a new form. idLinea is handed to every spinnerLinea call so that the stored line can
     * be preselected once its marca's lines arrive.
     */
    private void spinnerMarca(final String idMarca, final String idLinea) {

        Map<String, Object> jsonParams = new HashMap<>();

        Map<String, String> credenciales = new HashMap<String, String>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        // Each request body has the same three keys, credenciales, parametros and metodo; for
        // ListarMarcas the parametros object is empty.
        jsonParams.put("credenciales", new JSONObject(credenciales));

        Map<String, String> parametros = new HashMap<String, String>();
        jsonParams.put("parametros", new JSONObject(parametros));

        jsonParams.put("metodo", "ListarMarcas");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // A reply can arrive after the fragment has left its activity. getActivity() is
                // then null and the reply is dropped, because getContext, getResources and the
                // MainActivity cast below all need the activity.
                if (getActivity() == null) return;
                try {
                    // getString throws when estado or mensaje is missing, so such a reply goes to
                    // the catch below and leaves the spinner as it was.
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        JSONArray resultados = response.getJSONArray("resultados");

                        Marca marca = null;
                        // Index 0 holds a placeholder with id "0", so server item i is stored at i
                        // + 1. With three marcas returned, the array has four slots.
                        Marca marcas[] = new Marca[resultados.length() + 1];
                        marcas[0] = new Marca("0", getResources().getString(R.string.opcion_seleccione));
                        for (int i = 0; i < resultados.length(); i++) {
                            JSONObject marcaJSON = resultados.getJSONObject(i);
                            String idMarcaJSON = marcaJSON.getString("idmarca");
                            String nombreMarca = marcaJSON.getString("nombremarca");
                            marca = new Marca(idMarcaJSON, nombreMarca);
                            marcas[i + 1] = marca;
                            // If several items share the stored id, the last one is kept. For a
                            // new form idMarca is "0", and the placeholder itself is never
                            // compared here.
                            if (idMarca.contentEquals(idMarcaJSON)) {
                                marcaSeleccionada = marca;
                            }
                        }

                        // ArrayAdapter shows each Marca through its toString().
                        adapterSpinnerMarca = new ArrayAdapter<Marca>(getContext(),
                                android.R.layout.simple_spinner_item, marcas);
                        adapterSpinnerMarca
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spMarca.setAdapter(adapterSpinnerMarca);


                        // Fields outlive the view, so when onCreateView runs again on the same
                        // instance the marca picked earlier returns to its saved position, as long
                        // as the reply lists the marcas in the same order.
                        if (selectedMarcaId != null && selectedMarcaId.length() > 0 &&
                                posSelectedMarca >= 0)
                            spMarca.setSelection(posSelectedMarca);

                        // A Spinner reports its first selection to this listener once it is laid
                        // out. The listener therefore also runs for the placeholder or a
                        // preselected item, not only when the user picks one, and each call
                        // requests the selected marca's lines.
                        spMarca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                Marca marcaSelected = (Marca) spMarca.getSelectedItem();
                                // Another marca has other lines, so the line chosen before is
                                // dropped and the placeholder is shown.
                                if (!marcaSelected.getIdMarca().contentEquals(selectedMarcaId)) {
                                    selectedLineaId = "0";
                                    posSelectedLinea = 0;
                                }
                                selectedMarcaId = marcaSelected.getIdMarca();
                                posSelectedMarca = position;
                                // idLinea is the stored line; it is selected only if the new list
                                // of lines contains it.
                                spinnerLinea(selectedMarcaId, idLinea);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        // In edit mode this runs after the restore above, so the stored vehicle's
                        // marca wins over a saved position. marcaSeleccionada is the same object
                        // stored in the array, so getPosition finds it whether or not Marca
                        // defines equals.
                        if (!formNuevo && vehiculo != null) {
                            int spinnerPosition = adapterSpinnerMarca.getPosition(marcaSeleccionada);
                            spMarca.setSelection(spinnerPosition);
                        }

                        ((MainActivity) getActivity()).showProgress(false);
                    } else {
                        // A non-ok estado shows the server's mensaje and closes the form through
                        // onBackPressed. The line and aseguradora replies do the same, sharing the
                        // cerrando flag.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        if (!cerrando) {
                            cerrando = true;
                            getActivity().onBackPressed();
                        }
                    }


                } catch (JSONException e) {
                    // A malformed reply is only logged and the progress hidden; the form stays
                    // open and the spinner keeps whatever adapter it had.
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
                // This runs after every marca response, including a non-ok estado or a JSON error,
                // on top of the call from the item listener. So a line list is always requested
                // once the marcas reply arrives. Before any selection, selectedMarcaId is "", so
                // that request carries no idmarca filter; its reply is dropped once a marca is
                // selected.
                spinnerLinea(selectedMarcaId, idLinea);

            }

            // A Volley failure only shows a toast; unlike a non-ok estado, it leaves the form
            // open.
            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_marca), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance(getActivity()).postMap(ApiConstants.BASE_URL, jsonParams, onFinish);
        } catch (Exception e) {
            // An exception thrown while building or queuing the request is logged, and the
            // progress shown by onCreateView is hidden.
            Log.e(TAG, "Request al webservice", e);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

    /**
     * This requests the lines of idMarca and fills spLinea, selecting the stored line idLinea in
     * edit mode. spinnerMarca calls it on every marca selection and once after every marca reply,
     * so several requests can be in flight at once.
     */
    private void spinnerLinea(final String idMarca, final String idLinea) {

        Map<String, Object> jsonParams = new HashMap<>();

        Map<String, String> credenciales = new HashMap<String, String>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        jsonParams.put("credenciales", new JSONObject(credenciales));

        Map<String, String> parametros = new HashMap<String, String>();
        parametros.put("reginicio", "");
        parametros.put("cantidad", "1000");
        // TextUtils.isEmpty is true for both null and "", so the idmarca key is left out until a
        // marca is selected; the placeholder's "0" is still sent as idmarca.
        if (!TextUtils.isEmpty(idMarca))
            parametros.put("idmarca", idMarca);

        jsonParams.put("parametros", new JSONObject(parametros));

        jsonParams.put("metodo", "ListarMarcasLinea");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                // The lines of a marca no longer selected would replace those of the current one.
                if (!idMarca.contentEquals(selectedMarcaId)) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        JSONArray resultados = response.getJSONArray("resultados");

                        Linea linea = null;
                        // The layout matches the marca array: the placeholder with id "0" sits at
                        // index 0, and server item i is stored at i + 1.
                        Linea lineas[] = new Linea[resultados.length() + 1];
                        lineas[0] = new Linea("0", getResources().getString(R.string.opcion_seleccione));
                        for (int i = 0; i < resultados.length(); i++) {
                            JSONObject lineasJSON = resultados.getJSONObject(i);
                            String idlinea = lineasJSON.getString("idlinea");
                            String nombreLinea = lineasJSON.getString("nombrelinea");

                            linea = new Linea(idlinea, nombreLinea);
                            lineas[i + 1] = linea;
                            // Stale replies have already returned above, so lineaSeleccionada is
                            // only set from a list whose marca is still the one selected.
                            if (idLinea.contentEquals(idlinea)) {
                                lineaSeleccionada = linea;
                            }
                        }

                        adapterSpinnerLinea = new ArrayAdapter<Linea>(getContext(),
                                android.R.layout.simple_spinner_item, lineas);
                        adapterSpinnerLinea
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spLinea.setAdapter(adapterSpinnerLinea);


                        // This restores the previously chosen line position in the newly built
                        // list of the same marca; a new marca has reset it to the placeholder.
                        if (selectedLineaId != null && selectedLineaId.length() > 0 &&
                                posSelectedLinea >= 0)
                            spLinea.setSelection(posSelectedLinea);

                        // The listener keeps the id that enviarVehiculo sends and the position
                        // that the restore above reuses. The placeholder gives id "0", which
                        // enviarVehiculo rejects.
                        spLinea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                Linea lineaSelected = (Linea) spLinea.getSelectedItem();
                                selectedLineaId = lineaSelected.getId();
                                posSelectedLinea = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                        // In edit mode the stored line is selected after the restore, so it takes
                        // precedence. getPosition finds it because lineaSeleccionada is the same
                        // object placed in this array.
                        if (!formNuevo && vehiculo != null) {
                            int spinnerPosition = adapterSpinnerLinea.getPosition(lineaSeleccionada);
                            spLinea.setSelection(spinnerPosition);
                        }

                        ((MainActivity) getActivity()).showProgress(false);
                    } else {
                        // This closes the form the same way as a failed marca list, sharing the
                        // same cerrando flag.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        if (!cerrando) {
                            cerrando = true;
                            getActivity().onBackPressed();
                        }
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }

            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_marca), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance(getActivity()).postMap(ApiConstants.BASE_URL, jsonParams, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

    private void spinnersAseguradora(final String idAseguradoraSoatSelect, final String idAseguradoraRiesgoSelect) {

        Map<String, Object> jsonParams = new HashMap<>();

        Map<String, String> credenciales = new HashMap<String, String>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        jsonParams.put("credenciales", new JSONObject(credenciales));

        Map<String, String> parametros = new HashMap<String, String>();
        parametros.put("reginicio", "");
        parametros.put("cantidad", "1000");
        jsonParams.put("parametros", new JSONObject(parametros));

        jsonParams.put("metodo", "ListarAseguradora");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        JSONArray resultados = response.getJSONArray("resultados");

                        Aseguradora aseguradora = null;
                        // Both adapters wrap this one array, so an item has the same index in
                        // either spinner, with the placeholder with id "0" at index 0.
                        Aseguradora aseguradoras[] = new Aseguradora[resultados.length() + 1];
                        aseguradoras[0] = new Aseguradora("0", getResources().getString(R.string.opcion_seleccione));
                        for (int i = 0; i < resultados.length(); i++) {
                            JSONObject aseguradoraJSON = resultados.getJSONObject(i);
                            String idAseguradora = aseguradoraJSON.getString("idaseguradora");
                            String nombreAseguradora = aseguradoraJSON.getString("nombreaseguradora");

                            aseguradora = new Aseguradora(idAseguradora, nombreAseguradora);
                            aseguradoras[i + 1] = aseguradora;
                            if (idAseguradoraSoatSelect.contentEquals(idAseguradora)) {
                                aseguSoatSeleccionada = aseguradora;
                            }
                            if (idAseguradoraRiesgoSelect.contentEquals(idAseguradora)) {
                                aseguRiesgoSeleccionada = aseguradora;
                            }
                        }

                        adapterSpinnerAseguSoat = new ArrayAdapter<Aseguradora>(getContext(),
                                android.R.layout.simple_spinner_item, aseguradoras);
                        adapterSpinnerAseguSoat
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spAseguradoraSoat.setAdapter(adapterSpinnerAseguSoat);


                        // The SOAT spinner gets back a saved position when onCreateView runs again
                        // on the same instance; an empty id means nothing was picked yet.
                        if (selectedAseguSoatId != null && selectedAseguSoatId.length() > 0 &&
                                posSelectedAseguSoat >= 0)
                            spAseguradoraSoat.setSelection(posSelectedAseguSoat);

                        spAseguradoraSoat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                Aseguradora aseguradoraSelected = (Aseguradora) spAseguradoraSoat.getSelectedItem();
                                selectedAseguSoatId = aseguradoraSelected.getId();
                                posSelectedAseguSoat = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        // This runs after the restore, so in edit mode the stored SOAT aseguradora
                        // wins. aseguSoatSeleccionada is the same object stored in the array, so
                        // getPosition finds it.
                        if (!formNuevo && vehiculo != null) {
                            int spinnerPosition = adapterSpinnerAseguSoat.getPosition(aseguSoatSeleccionada);
                            spAseguradoraSoat.setSelection(spinnerPosition);
                        }
                        adapterSpinnerAseguRiesgo = new ArrayAdapter<Aseguradora>(getContext(),
                                android.R.layout.simple_spinner_item, aseguradoras);
                        adapterSpinnerAseguRiesgo
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spAseguradoraRiesgo.setAdapter(adapterSpinnerAseguRiesgo);


                        if (selectedAseguRiesgoId != null && selectedAseguRiesgoId.length() > 0 &&
                                posSelectedAseguRiesgo >= 0)
                            spAseguradoraRiesgo.setSelection(posSelectedAseguRiesgo);

                        spAseguradoraRiesgo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                Aseguradora aseguradoraSelected = (Aseguradora) spAseguradoraRiesgo.getSelectedItem();
                                selectedAseguRiesgoId = aseguradoraSelected.getId();
                                posSelectedAseguRiesgo = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        if (!formNuevo && vehiculo != null) {
                            int spinnerPosition = adapterSpinnerAseguRiesgo.getPosition(aseguRiesgoSeleccionada);
                            spAseguradoraRiesgo.setSelection(spinnerPosition);
                        }
                        ((MainActivity) getActivity()).showProgress(false);
                    } else {
                        // This closes the form the same way as a failed marca or line list, with
                        // cerrando shared among the three replies.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        if (!cerrando) {
                            cerrando = true;
                            getActivity().onBackPressed();
                        }
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }

            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_marca), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance(getActivity()).postMap(ApiConstants.BASE_URL, jsonParams, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

    /**
     * The placa, propietario and date fields are emptied, and every spinner moves back to its
     * placeholder at index 0. Its only caller is the successful save reply, right before the form
     * closes.
     */
    private void limpiarCampos() {
        etPlaca.setText("");
        etPropietario.setText("");
        etFechaCambioAceite.setText("");
        etFechaSincronizacion.setText("");
        etFechaAlineacion.setText("");
        etFechaTecnicoMecanica.setText("");
        etFechaCambioLlanta.setText("");
        etFechaSoat.setText("");
        etFechaTodoriesgo.setText("");

        spMarca.setSelection(0);
        spModelo.setSelection(0);
        spLinea.setSelection(0);
        spAseguradoraSoat.setSelection(0);
        spAseguradoraRiesgo.setSelection(0);
    }

    /**
     * Every required text field and spinner is checked, each failure is marked and one of them
     * gets focus. Only when all checks pass does it post CrearVehiculo or EditarVehiculo with the
     * collected values.
     */
    private void enviarVehiculo() {

        final String placa = etPlaca.getText().toString();
        String propietario = etPropietario.getText().toString();
        String motor = etMotor.getText().toString();
        String chasis = etChasis.getText().toString();
        String vim = etVim.getText().toString();
        String color = etColor.getText().toString();

        String fechaTodoriesgo = etFechaTodoriesgo.getText().toString();
        String fechaCambioAceite = etFechaCambioAceite.getText().toString();
        String fechaSincronizacion = etFechaSincronizacion.getText().toString();
        String fechaAlineacion = etFechaAlineacion.getText().toString();
        String fechaCambioLlanta = etFechaCambioLlanta.getText().toString();
        String fechaTecnicoMecanica = etFechaTecnicoMecanica.getText().toString();
        String fechaSoat = etFechaSoat.getText().toString();

        // valores and campos are parallel: entry k of each belongs to the same field, and i and j
        // advance together, so both arrays must keep the same order.
        String[] valores = {placa, propietario, motor, chasis, vim, color,
                fechaTodoriesgo, fechaCambioAceite, fechaSincronizacion, fechaAlineacion,
                fechaCambioLlanta, fechaTecnicoMecanica, fechaSoat};

        EditText[] campos = {etPlaca, etPropietario, etMotor, etChasis, etVim,
                etColor, etFechaTodoriesgo, etFechaCambioAceite, etFechaSincronizacion,
                etFechaAlineacion, etFechaCambioLlanta, etFechaTecnicoMecanica, etFechaSoat};

        boolean cancel = false;
        View focusView = null;
        for (int i = 0, j = 0; i < campos.length; i++, j++) {
            String valor = valores[j];
            // Each field's old error is cleared first, so a field corrected since the last attempt
            // loses its message.
            campos[i].setError(null);

            if (TextUtils.isEmpty(valor)) {
                campos[i].setError(getString(R.string.error_field_required));
                // Each failure overwrites focusView, so the last failing check gets focus. With an
                // empty placa and marca on its placeholder, focus goes to spMarca, because the
                // spinners are checked after the text fields.
                focusView = campos[i];
                cancel = true;
            }
        }

        // The model spinner is checked by its shown text, while the other spinners are checked
        // through the ids their listeners stored.
        if (spModelo.getSelectedItem().toString().contentEquals(getString(R.string.opcion_seleccione))) {
            // The adapters use simple_spinner_item, whose view is a TextView, so the error mark
            // and the red text go on the item shown in the spinner.
            TextView errorText = (TextView) spModelo.getSelectedView();
            errorText.setError("Error");
            errorText.setTextColor(Color.RED);
            focusView = spModelo;
            cancel = true;
        }
        // "0" is the placeholder's id in every list built from a reply.
        if (selectedMarcaId.contentEquals("0")) {
            TextView errorText = (TextView) spMarca.getSelectedView();
            errorText.setError("Error");
            errorText.setTextColor(Color.RED);
            focusView = spMarca;
            cancel = true;
        }
        if (selectedLineaId.contentEquals("0")) {
            TextView errorText = (TextView) spLinea.getSelectedView();
            errorText.setError("Error");
            errorText.setTextColor(Color.RED);
            focusView = spLinea;
            cancel = true;
        }

        if (selectedAseguSoatId.contentEquals("0")) {
            TextView errorText = (TextView) spAseguradoraSoat.getSelectedView();
            errorText.setError("Error");
            errorText.setTextColor(Color.RED);
            focusView = spAseguradoraSoat;
            cancel = true;
        }
        if (selectedAseguRiesgoId.contentEquals("0")) {
            TextView errorText = (TextView) spAseguradoraRiesgo.getSelectedView();
            errorText.setError("Error");
            errorText.setTextColor(Color.RED);
            focusView = spAseguradoraRiesgo;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            ((MainActivity) getActivity()).showProgress(true);


            // The model is sent as the year text shown in the spinner.
            String modelo = spModelo.getSelectedItem().toString();

            Map<String, Object> jsonParams = new HashMap<>();
            Map<String, String> credenciales = new HashMap<String, String>();
            credenciales.put("usuario", user);
            credenciales.put("pass", pass);
            credenciales.put("tokensesion", token);
            jsonParams.put("credenciales", new JSONObject(credenciales));
            Map<String, String> parametros = new HashMap<String, String>();
            // Some server keys differ from the field names: fechaTodoriesgo is sent as
            // vigenciatodoriesgo, fechaCambioLlanta as fechacambiollantas and fechaTecnicoMecanica
            // as fecharevisiontecnico.
            parametros.put("placa", placa);
            parametros.put("propietario", propietario);
            parametros.put("modelo", modelo);
            parametros.put("idmarca", selectedMarcaId);
            parametros.put("idlinea", selectedLineaId);
            parametros.put("numeromotor", motor);
            parametros.put("numerochasis", chasis);
            parametros.put("numerovim", vim);
            parametros.put("color", color);
            parametros.put("idaseguradorasoat", selectedAseguSoatId);
            parametros.put("idaseguradorariesgo", selectedAseguRiesgoId);
            parametros.put("fechacambioaceite", fechaCambioAceite);
            parametros.put("fechasincronizacion", fechaSincronizacion);
            parametros.put("fechaalineacion", fechaAlineacion);
            parametros.put("fechacambiollantas", fechaCambioLlanta);
            parametros.put("fecharevisiontecnico", fechaTecnicoMecanica);
            parametros.put("fechasoat", fechaSoat);
            parametros.put("vigenciatodoriesgo", fechaTodoriesgo);

            String metodo;

            // A new form, or an edit form without a vehicle, creates a vehicle. Only an edit with
            // a vehicle adds estadovehiculo and idvehiculo and calls EditarVehiculo.
            if (formNuevo || vehiculo == null) {

                metodo = "CrearVehiculo";

            } else {

                // estadoVehiculo holds the stored estado unless the switch was toggled, in which
                // case it holds Activo or Inactivo.
                parametros.put("estadovehiculo", estadoVehiculo);
                parametros.put("idvehiculo", vehiculo.getId());

                metodo = "EditarVehiculo";
            }

            jsonParams.put("parametros", new JSONObject(parametros));

            jsonParams.put("metodo", metodo);

            RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
                @Override
                public void onDone(JSONObject response) {
                    // A reply that arrives after the fragment has left its activity is dropped,
                    // since the casts and toasts below need the activity.
                    if (getActivity() == null) return;
                    try {
                        String estado = response.getString("estado");
                        String mensaje = response.getString("mensaje");
                        ((MainActivity) getActivity()).showProgress(false);
                        // On ok the fields are cleared, a toast chosen by formNuevo is shown, and
                        // the activity's back handling closes the form.
                        if (estado.contentEquals("ok")) {

                            limpiarCampos();

                            if (formNuevo) {
                                Toast.makeText(getContext(),
                                        getResources().getString(R.string.toast_vehiculo_enviado),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(),
                                        getResources().getString(R.string.toast_vehiculo_editado),
                                        Toast.LENGTH_SHORT).show();
                            }

                            ((MainActivity) getContext()).onBackPressed();

                        } else {

                            // A non-ok estado shows the server's mensaje and keeps the form open
                            // with its values, so the user can save again.
                            Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Respuesta de JSON", e);
                        ((MainActivity) getActivity()).showProgress(false);
                    }

                }

                // A Volley failure shows api_request_fail, while an exception thrown while
                // sending, caught below, shows ws_request_fail instead.
                @Override
                public void onFail(VolleyError error) {
                    if (getActivity() == null) return;
                    ((MainActivity) getActivity()).showProgress(false);
                    Toast.makeText(getContext(), getString(R.string.api_request_fail),
                            Toast.LENGTH_SHORT).show();
                }
            };

            // An exception here is logged, the progress hidden and a toast shown; the form keeps
            // all its values.
            try {
                RequestApi.getInstance(getContext()).postMap(ApiConstants.BASE_URL,
                        jsonParams, onFinish);
            } catch (Exception e) {
                Log.e(TAG, "Request al webservice", e);
                ((MainActivity) getActivity()).showProgress(false);
                Toast.makeText(getContext(), getString(R.string.ws_request_fail),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
