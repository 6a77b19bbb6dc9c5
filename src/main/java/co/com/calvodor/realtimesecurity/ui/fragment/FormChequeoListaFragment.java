/*
 * Runs a vehicle checklist screen: it loads the checklist elements and risk bands for one vehicle
 * from the web service, walks the user through the elements one at a time, and posts the collected
 * answers back. Loading starts in onCreateView through getCheckList, whose callback stores the
 * element and risk arrays, fills the risk bounds through guardarRiesgos and shows element 0. Each
 * move with the next and back buttons goes through showElement, which first calls saveCheck to
 * copy the answers on screen into the chequeo map, keyed by item id, and then refills the adapter
 * for the new element, restoring any answers saved earlier. Moving past the last element opens an
 * observations page whose finish button calls enviarChequeo to send every saved answer.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.ChequeoItem;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.ChequeoListaAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormChequeoListaFragment extends Fragment {
    public static final String TAG = FormChequeoListaFragment.class.getCanonicalName();

    private ChequeoListaAdapter adapter;
    private RecyclerView rvCheckList;
    private LinearLayoutManager mLinearLayoutManager;
    private TextView tvTituloElemento;
    private TextView tvHelpText;
    private TextView tvPorcentaje;
    private View llFechasVencimiento;
    private TextView tvPlaca;
    private TextView tvFechaCambioAceite;
    private TextView tvFechaSincronizacion;
    private TextView tvFechaAlineacion;
    private TextView tvFechaCambioLlantas;
    private TextView tvFechaTecnico;
    private TextView tvFechaSoat;
    private TextView tvFechaTodoRiesgo;
    private TextView tvDiasCambioAceite;
    private TextView tvDiasSincronizacion;
    private TextView tvDiasAlineacion;
    private TextView tvDiasCambioLlantas;
    private TextView tvDiasTecnico;
    private TextView tvDiasSoat;
    private TextView tvDiasTodoRiesgo;
    private EditText etObservaciones;
    private ProgressBar pbValorRiesgo;
    private Button btnBack;
    private Button btnNext;
    private Button btnFinish;
    private Vehiculo vehiculo;
    /**
     * Risk value copied from the adapter in saveCheck; showElement shows it with a percent sign
     * and compares it against the band bounds to choose the bar colour.
     */
    private Float valorRiesgo = 0.0f;
    /**
     * valorRiesgo rounded to the nearest whole number for the progress bar, e.g. 72.5 becomes 73
     * and 72.4 becomes 72.
     */
    private Integer porcentajeRiesgo = 0;
    /**
     * Index into resultadosListaChequeo of the element on screen; null until the checklist loads,
     * and equal to the array length on the observations page.
     */
    private Integer currentElement;
    /**
     * Answers collected so far, keyed by item id, each value a map with "iditem", "conforme" and
     * "observacionesitem"; it persists across navigation so revisited elements show earlier
     * answers.
     */
    private Map<String, Object> chequeo = new HashMap<>();
    /**
     * Description of the element on screen, shown by the help dialog; empty until the first
     * element is shown.
     */
    private String descripcionElemento = "";
    /**
     * Checklist elements from the "resultados" array of the list response; each holds
     * "idelemento", "nombreelemento", "descripcionelemento" and an "items" array.
     */
    private JSONArray resultadosListaChequeo;
    /**
     * Risk band entries from the "riesgos" array of the list response, read once by
     * guardarRiesgos.
     */
    private JSONArray resultadosRiesgos;
    /**
     * Band bounds parsed from the risk entries in guardarRiesgos and compared against valorRiesgo
     * in showElement; they stay null until the matching level has been read.
     */
    private Integer riesgoAltoMax;
    private Integer riesgoAltoMin;
    private Integer riesgoMedioMax;
    private Integer riesgoMedioMin;
    private Integer riesgoBajoMax;
    private Integer riesgoBajoMin;
    /**
     * Band colours as sent by the server; showElement uses one only when it looks like "#RRGGBB"
     * and otherwise falls back to the app's own colour resources.
     */
    private String colorAlto;
    private String colorBajo;
    private String colorMedio;
    /**
     * Credentials read from DataManagement in onCreateView and sent in the "credenciales" object
     * of both requests.
     */
    private String user;
    private String pass;
    private String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The vehicle arrives as a Parcelable under the "vehiculo" key; its plate is shown, and
        // its id and mileage go into the requests.
        vehiculo = getArguments().getParcelable("vehiculo");//Argumentos
        super.onCreate(savedInstanceState);
        // The adapter is created before the view exists; setupChequeoList attaches it to the
        // RecyclerView, and saveCheck later reads it back through rvCheckList.
        this.adapter = new ChequeoListaAdapter(getActivity());
    }

    public static FormChequeoListaFragment newInstance() {
        return new FormChequeoListaFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showProgress(true);

        // Read on every view creation, so values stored under these keys after login are picked up
        // here.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        View view = inflater.inflate(R.layout.fragment_register_check_progress, container, false);

        tvPlaca = view.findViewById(R.id.placa_vehiculo_check_progreso);
        tvPorcentaje = view.findViewById(R.id.tv_valor_progress);
        pbValorRiesgo = view.findViewById(R.id.progress_check);

        tvTituloElemento = view.findViewById(R.id.tv_elemento_check);

        rvCheckList = view.findViewById(R.id.list_item_elemento_check);
        llFechasVencimiento = view.findViewById(R.id.ly_fechasvencimiento);
        etObservaciones = view.findViewById(R.id.value_observaciones_check);
        btnBack = view.findViewById(R.id.btn_anterior_check);
        btnNext = view.findViewById(R.id.btn_siguiente_check);
        btnFinish = view.findViewById(R.id.btn_finalizar_check);

        tvFechaCambioAceite = view.findViewById(R.id.tv_fecha_cambioaceite_check);
        tvDiasCambioAceite = view.findViewById(R.id.tv_dias_cambioaceite_check);
        tvFechaSincronizacion = view.findViewById(R.id.tv_fecha_sincronizacion_check);
        tvDiasSincronizacion = view.findViewById(R.id.tv_dias_sincronizacion_check);
        tvFechaAlineacion = view.findViewById(R.id.tv_fecha_alineacion_check);
        tvDiasAlineacion = view.findViewById(R.id.tv_dias_alineacion_check);
        tvFechaCambioLlantas = view.findViewById(R.id.tv_fecha_cambiollanta_check);
        tvDiasCambioLlantas = view.findViewById(R.id.tv_dias_cambiollanta_check);
        tvFechaTecnico = view.findViewById(R.id.tv_fecha_tecnicomecanica_check);
        tvDiasTecnico = view.findViewById(R.id.tv_dias_tecnicomecanica_check);
        tvFechaSoat = view.findViewById(R.id.tv_fecha_soat_check);
        tvDiasSoat = view.findViewById(R.id.tv_dias_soat_check);
        tvFechaTodoRiesgo = view.findViewById(R.id.tv_fecha_todoriesgo_check);
        tvDiasTodoRiesgo = view.findViewById(R.id.tv_dias_todoriesgo_check);

        // The due-date panel stays hidden until showElement reaches the element that needs it.
        llFechasVencimiento.setVisibility(View.GONE);

        // Without a vehicle the plate field keeps its layout text, and the list request is sent
        // without an "idvehiculo" parameter.
        if (vehiculo != null) {
            tvPlaca.setText(vehiculo.getPlaca());
        }
        // The list must have its adapter before any element is shown, because saveCheck casts and
        // reads the adapter from rvCheckList.
        setupChequeoList();


        // The spinner turned on at the top of this method is turned off on every path of this
        // request's callbacks that finds the screen still attached.
        getCheckList("", "1000", true);
        // Tapping the element title opens the help dialog with the current element's description.
        tvTituloElemento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHelp();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No element to move on from until the checklist has loaded one.
                if (currentElement == null) {
                    return;
                }
                // Stepping to an index equal to the element count makes showElement open the
                // observations page instead of an element.
                currentElement = currentElement + 1;
                showElement(currentElement);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first element, or with none loaded, back leaves the fragment instead of
                // moving to position -1.
                if (currentElement == null || currentElement == 0) {
                    ((MainActivity) getContext()).onBackPressed();
                } else {
                    currentElement = currentElement - 1;
                    showElement(currentElement);
                }
            }
        });
        // Finish is visible only on the observations page, which showElement opens after the last
        // element.
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarChequeo();
            }
        });
        // The activity title is set on each view creation, since the activity is shared with other
        // screens.
        setTitleFragment(getContext().getResources().getString(R.string.title_registrarchequeo));
        return view;
    }


    private void setTitleFragment(String title) {
        getActivity().setTitle(title);
    }


    private void setupChequeoList() {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        rvCheckList.setLayoutManager(mLinearLayoutManager);
        rvCheckList.setAdapter(adapter);
    }


    /**
     * Builds a new dialog on every tap and fills it with descripcionElemento as it stands at that
     * moment.
     */
    private void dialogHelp() {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_ayuda);
        tvHelpText = dialog.findViewById(R.id.tv_help_text);
        ImageView btnCloseHelp = dialog.findViewById(R.id.btn_cerrar);
        tvHelpText.setText(descripcionElemento);
        dialog.setTitle(R.string.title_ayuda);
        dialog.show();
        btnCloseHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only hides this dialog instance; the next tap on the title builds
                // another one.
                dialog.hide();
            }
        });
    }

    /**
     * Saves the answers of the element on screen, refreshes the risk bar, then shows the element
     * at the given position, or the observations page when the position is past the end.
     */
    private void showElement(Integer posicionItemChequeo) {
        // With no elements loaded nothing changes, so the screen keeps its current content.
        if (resultadosListaChequeo.length() > 0) {
            // Must run before the adapter is refilled below, or the answers on screen for the
            // element being left would be lost.
            saveCheck();
            // The label shows the float as converted, e.g. 72.4 gives "72.4%", while the bar gets
            // the rounded porcentajeRiesgo.
            tvPorcentaje.setText(valorRiesgo.toString().concat("%"));
            pbValorRiesgo.setProgress(porcentajeRiesgo);
            //Colores personalizados riesgos
            if (valorRiesgo >= riesgoAltoMin && valorRiesgo <= riesgoAltoMax) {
                // A server colour is used only when it is seven characters starting with "#", e.g.
                // "#FF0000"; anything else, such as "red" or "#F00", falls back to the app colour
                // resource.
                if (!colorAlto.isEmpty() && Character.toString(colorAlto.charAt(0)).contentEquals("#") && colorAlto.length() == 7) {
                    pbValorRiesgo.getProgressDrawable().setColorFilter(Color.parseColor(colorAlto), PorterDuff.Mode.SRC_IN);
                } else {
                    pbValorRiesgo.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.riesgoalto), PorterDuff.Mode.SRC_IN);
                }
            } else if (valorRiesgo >= riesgoMedioMin && valorRiesgo <= riesgoMedioMax) {
                if (!colorMedio.isEmpty() && Character.toString(colorMedio.charAt(0)).contentEquals("#") && colorMedio.length() == 7) {
                    pbValorRiesgo.getProgressDrawable().setColorFilter(Color.parseColor(colorMedio), PorterDuff.Mode.SRC_IN);
                } else {
                    pbValorRiesgo.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.riesgomedio), PorterDuff.Mode.SRC_IN);
                }
            } else {
                if (!colorBajo.isEmpty() && Character.toString(colorBajo.charAt(0)).contentEquals("#") && colorBajo.length() == 7) {
                    pbValorRiesgo.getProgressDrawable().setColorFilter(Color.parseColor(colorBajo), PorterDuff.Mode.SRC_IN);
                } else {
                    pbValorRiesgo.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.riesgobajo), PorterDuff.Mode.SRC_IN);
                }
            }
            //Fin colores personalizados riesgos
            if (posicionItemChequeo < resultadosListaChequeo.length()) {
                try {
                    JSONObject elementoActual = resultadosListaChequeo.getJSONObject(posicionItemChequeo);
                    String idelemento = elementoActual.getString("idelemento");
                    String nombreelemento = elementoActual.getString("nombreelemento");
                    descripcionElemento = elementoActual.getString("descripcionelemento");
                    //Revisar si necesitamos fechas de proximo vencimiento
                    if (idelemento.contentEquals("12")) {
                        llFechasVencimiento.setVisibility(View.VISIBLE);
                        // The three arrays are parallel: entry i of fieldNames fills the date and
                        // day-count views at the same index, so their order must match.
                        String[] fieldNames = {"fechacambioaceite", "fechasincronizacion", "fechaalineacion", "fechacambiollantas",
                                "fecharevisiontecnico", "fechasoat", "vigenciatodoriesgo"};
                        TextView[] fieldFechas = {tvFechaCambioAceite, tvFechaSincronizacion, tvFechaAlineacion,
                                tvFechaCambioLlantas, tvFechaTecnico, tvFechaSoat, tvFechaTodoRiesgo};
                        TextView[] fieldDiferencia = {tvDiasCambioAceite, tvDiasSincronizacion, tvDiasAlineacion,
                                tvDiasCambioLlantas, tvDiasTecnico, tvDiasSoat, tvDiasTodoRiesgo};
                        for (int i = 0; i < fieldNames.length; i++) {
                            JSONObject actualField = elementoActual.getJSONObject(fieldNames[i]);
                            String fecha = actualField.getString("fecha");
                            String diferenciaCAD = actualField.getString("diferenciacad");
                            String alerta = actualField.getString("alerta");
                            fieldFechas[i].setText(fecha);
                            fieldDiferencia[i].setText(diferenciaCAD);
                            // An "alerta" value of "1" shows the day count in red; any other value
                            // resets it to black, which matters because the views are reused
                            // between elements.
                            if (alerta.contentEquals("1")) {
                                fieldDiferencia[i].setTextColor(getResources().getColor(R.color.red3));
                            } else {
                                fieldDiferencia[i].setTextColor(getResources().getColor(R.color.black));
                            }
                        }
                    } else {
                        llFechasVencimiento.setVisibility(View.GONE);
                    }

                    tvTituloElemento.setText(nombreelemento);
                    // Each item becomes a ChequeoItem carrying the element id and the item's
                    // "valoracioncumplimiento" value.
                    JSONArray items = elementoActual.getJSONArray("items");
                    ArrayList<ChequeoItem> chequeoItems = new ArrayList<ChequeoItem>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject actualItem = items.getJSONObject(i);
                        String iditem = actualItem.getString("iditem");
                        String nombreitem = actualItem.getString("nombreitem");
                        String valorcumplimiento = actualItem.getString("valoracioncumplimiento");
                        ChequeoItem savedItem = new ChequeoItem(iditem, nombreitem);
                        // Items never answered start as conforme "0" with empty observations;
                        // items already in chequeo get their saved values back.
                        if (chequeo.get(iditem) == null) {
                            savedItem.setConforme("0");
                            savedItem.setObservaciones("");
                        } else {
                            Map<String, String> actualSavedItem = (Map<String, String>) chequeo.get(iditem);
                            String conforme = actualSavedItem.get("conforme");
                            String observaciones = actualSavedItem.get("observacionesitem");
                            savedItem.setConforme(conforme);
                            savedItem.setObservaciones(observaciones);
                        }
                        savedItem.setIdelemento(idelemento);
                        savedItem.setValorcumplimiento(valorcumplimiento);
                        chequeoItems.add(savedItem);
                    }
                    // Replaces the list with this element's items, which the next saveCheck call
                    // will read back.
                    adapter.addAll(chequeoItems, true);
                } catch (JSONException e) {
                    Log.e(TAG, "error en items del chequeo: ", e);
                }
            } else {
                // The observations page hides the list and both navigation buttons, leaving finish
                // as the only way forward from here.
                tvTituloElemento.setText("Observaciones");
                rvCheckList.setVisibility(View.GONE);
                etObservaciones.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                btnFinish.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Copies every item in the adapter into chequeo and takes the adapter's current risk value, so
     * navigating never loses what the user marked.
     */
    private void saveCheck() {
        ChequeoListaAdapter adapter = (ChequeoListaAdapter) rvCheckList.getAdapter();
        ArrayList<ChequeoItem> items = adapter.items;
        for (int i = 0; i < items.size(); i++) {
            Map<String, String> savedItem = new HashMap<>();
            String iditem = items.get(i).getId();
            String conforme = items.get(i).getConforme();
            String observaciones = items.get(i).getObservaciones();
            String valorcumplimiento = items.get(i).getValorcumplimiento();

            savedItem.put("iditem", iditem);
            savedItem.put("conforme", conforme);
            savedItem.put("observacionesitem", observaciones);
            // Keyed by item id, so saving the same element again overwrites its earlier entries
            // rather than adding duplicates.
            chequeo.put(iditem, savedItem);
        }
        // The risk value comes from the adapter as a whole, not from the items copied above.
        valorRiesgo = adapter.valorRiesgo;
        porcentajeRiesgo = Math.round(valorRiesgo);
    }


    /**
     * Reads the bounds and colour of each risk level from resultadosRiesgos into the band fields
     * that showElement compares against.
     */
    private void guardarRiesgos() {
        for (int i = 0; i < resultadosRiesgos.length(); i++) {
            // The try sits inside the loop, so a malformed entry is logged and skipped while the
            // remaining entries are still read.
            try {
                JSONObject actualItemRiesgo = resultadosRiesgos.getJSONObject(i);
                String nivelriesgo = actualItemRiesgo.getString("nivelriesgo");
                // Only the levels "Alto", "Medio" and "Bajo" are stored; other level names are
                // ignored, and a repeated level overwrites the earlier values.
                switch (nivelriesgo) {
                    case "Alto":
                        riesgoAltoMax = Integer.valueOf(actualItemRiesgo.getString("valorriesgomax"));
                        riesgoAltoMin = Integer.valueOf(actualItemRiesgo.getString("valorriesgomin"));
                        colorAlto = actualItemRiesgo.getString("colorriesgo");
                        break;
                    case "Medio":
                        riesgoMedioMax = Integer.valueOf(actualItemRiesgo.getString("valorriesgomax"));
                        riesgoMedioMin = Integer.valueOf(actualItemRiesgo.getString("valorriesgomin"));
                        colorMedio = actualItemRiesgo.getString("colorriesgo");
                        break;
                    case "Bajo":
                        riesgoBajoMax = Integer.valueOf(actualItemRiesgo.getString("valorriesgomax"));
                        riesgoBajoMin = Integer.valueOf(actualItemRiesgo.getString("valorriesgomin"));
                        colorBajo = actualItemRiesgo.getString("colorriesgo");
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                Log.e(TAG, "error en items del riesgo: ", e);
            }
        }
    }


    /**
     * Posts a "ListarChequeoElementos" request for the vehicle and, on success, loads the elements
     * and risk bands and shows the first element.
     */
    private void getCheckList(String key, String pageSize, boolean showLoading) {
        Map<String, Object> requestMap = new HashMap<>();
        Map<String, Object> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);

        // The request body nests the credentials and parameters as JSON objects beside the method
        // name.
        requestMap.put("credenciales", new JSONObject(credenciales));

        Map<String, Object> parametros = new HashMap<>();
        if (vehiculo != null) {
            parametros.put("idvehiculo", vehiculo.getId());
        }
        requestMap.put("parametros", new JSONObject(parametros));

        requestMap.put("metodo", "ListarChequeoElementos");

        RequestApi.OnFinish listener = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // The response may arrive after the fragment has left its activity; returning here
                // avoids using a missing context.
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        resultadosListaChequeo = response.getJSONArray("resultados");
                        resultadosRiesgos = response.getJSONArray("riesgos");
                        // guardarRiesgos must run before showElement, because showElement compares
                        // valorRiesgo against the band bounds it fills.
                        if (resultadosListaChequeo.length() > 0) {
                            currentElement = 0;
                            guardarRiesgos();
                            showElement(currentElement);
                        } else {
                            // An empty checklist leaves currentElement null, so the next button
                            // does nothing and back leaves the fragment.
                            Toast.makeText(getContext(), getResources().getString(R.string.toast_sin_vehiculos), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A non-"ok" state shows the server's own message and leaves the screen
                        // without an element.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                    }
                    ((MainActivity) getActivity()).showProgress(false);
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_vehiculos), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, requestMap, listener);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }


    /**
     * Sends every answer held in chequeo, together with the vehicle id, mileage and general
     * observations, as a "CrearChequeo" request.
     */
    private void enviarChequeo() {
        // The answers of the last element are already in chequeo, because moving to the
        // observations page went through saveCheck.
        String observaciones = etObservaciones.getText().toString();
        // Without a vehicle both values are sent as empty strings instead of being left out.
        String idvehiculo = "";
        String kilometraje = "";
        if (vehiculo != null) {
            idvehiculo = vehiculo.getId();
            kilometraje = vehiculo.getKilometraje();
        }
        Map<String, Object> requestMap = new HashMap<>();
        Map<String, Object> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);

        requestMap.put("credenciales", new JSONObject(credenciales));
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("idvehiculo", idvehiculo);
        parametros.put("kilometraje", kilometraje);
        parametros.put("observacioneschequeo", observaciones);

        // The items follow HashMap iteration order, not checklist order.
        ArrayList<Object> elementos = new ArrayList<>();
        Collection<Object> values = chequeo.values();
        for (Object chequeoItem : values) {
            elementos.add(chequeoItem);
        }
        parametros.put("items", elementos);
        requestMap.put("parametros", new JSONObject(parametros));
        requestMap.put("metodo", "CrearChequeo");
        ((MainActivity) getActivity()).showProgress(true);
        RequestApi.OnFinish listener = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    // On success the user is sent back two screens, leaving this checklist and the
                    // screen that opened it.
                    if (estado.contentEquals("ok")) {
                        ((MainActivity) getActivity()).showProgress(false);
                        Toast.makeText(getContext(), getResources().getString(R.string.toast_chequeo_enviado), Toast.LENGTH_SHORT).show();
                        ((MainActivity) getContext()).onBackPressed();
                        ((MainActivity) getContext()).onBackPressed();
                    } else {
                        ((MainActivity) getActivity()).showProgress(false);
                        // On a non-"ok" state the user stays on the observations page and can
                        // press finish again.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                    }
                    ((MainActivity) getActivity()).showProgress(false);
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_chequeo), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };
        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, requestMap, listener);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }


    /**
     * Fills the adapter with four fixed items, two marked conforme "0" and two "1", without a
     * request or element context.
     */
    private void dummyLista() {
        ChequeoItem newItem1 = new ChequeoItem("1", "Altas");
        newItem1.setConforme("0");
        ChequeoItem newItem2 = new ChequeoItem("2", "Bajas");
        newItem2.setConforme("1");
        ChequeoItem newItem3 = new ChequeoItem("3", "Stops");
        newItem3.setConforme("0");
        ChequeoItem newItem4 = new ChequeoItem("4", "Chaleco Reflectivo");
        newItem4.setConforme("1");
        ArrayList<ChequeoItem> items = new ArrayList<ChequeoItem>();
        items.add(newItem1);
        items.add(newItem2);
        items.add(newItem3);
        items.add(newItem4);
        adapter.addAll(items);
    }
}
