/*
 * Runs a vehicle inspection as a paged checklist. One request fetches every element with its
 * items, plus the risk bands; the screen then shows one element at a time and ends on a free-text
 * observations page. Each page change goes through showElement. It first copies the displayed
 * answers into the shared chequeo map and the running risk score, then recolors the progress bar
 * by band, and then loads the next element's items, restoring any earlier answers. Finish posts
 * every saved answer with the vehicle id and the observations. guardarRiesgos must fill the band
 * fields before showElement first runs, because the coloring reads them.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.ChequeoItem;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.EvaluacionListaAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormEvaluacionFragment extends Fragment {

    public static final String TAG = FormEvaluacionFragment.class.getName();

    private TextView tvPlaca;
    private TextView tvPorcentaje;
    private TextView tvTituloElemento;

    private RecyclerView rvCheckList;

    private ProgressBar pbValorRiesgo;

    private View llFechasVencimiento;

    private EditText etObservaciones;

    private Button btnBack;
    private Button btnNext;
    private Button btnFinish;

    private EvaluacionListaAdapter adapter;
    private Vehiculo vehiculo;

    /**
     * Checklist elements returned by the server, each with idelemento, nombreelemento and an items
     * array; showElement indexes into it with currentElement.
     */
    private JSONArray resultadosListaChequeo;
    /**
     * Raw risk-band entries, read once by guardarRiesgos into the bound and color fields below.
     */
    private JSONArray resultadosRiesgos;

    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Index of the page on screen: null until the checklist loads, 0 to length-1 for elements, and
     * equal to the array length on the observations page.
     */
    private Integer currentElement;
    /**
     * Risk score taken from the adapter at each page change and shown as text with "%" appended;
     * porcentajeRiesgo is the same score rounded to an int for the progress bar.
     */
    private Float valorRiesgo = 0.0f;
    private Integer porcentajeRiesgo = 0;

    /**
     * Inclusive integer bounds per risk level, filled by guardarRiesgos; showElement compares the
     * float score against them.
     */
    private Integer riesgoBajoMin;
    private Integer riesgoBajoMax;

    private Integer riesgoMedioMin;
    private Integer riesgoMedioMax;

    private Integer riesgoAltoMin;
    private Integer riesgoAltoMax;

    /**
     * Server colors per level, used only when they pass the format test in showElement.
     */
    private String colorBajo;
    private String colorMedio;
    private String colorAlto;

    /**
     * Answers collected so far, keyed by item id; each value is a map holding iditem, marcado and
     * observacionesitem. The map outlives page changes, so revisiting an element restores its
     * marks, and its values become the items list sent by enviarEvaluacion.
     */
    private Map<String, Object> chequeo = new HashMap<>();

    /**
     * Session values read from DataManagement in onCreateView and copied into the credenciales
     * block of every request.
     */
    private String user;
    private String pass;
    private String token;

    /**
     * Like the driving form, this expects the Vehiculo under the "vehiculo" argument key; the
     * adapter is created here so onCreateView can attach it to the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        this.vehiculo = getArguments().getParcelable("vehiculo");

        super.onCreate(savedInstanceState);

        this.adapter = new EvaluacionListaAdapter(getActivity());
    }

    public static FormEvaluacionFragment newInstance() {
        return new FormEvaluacionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.user = DataManagement.getData(getContext(), "usuario");
        this.pass = DataManagement.getData(getContext(), "pass");
        this.token = DataManagement.getData(getContext(), "tokensesion");

        View rootView = inflater.inflate(R.layout.fragment_register_check_progress, container, false);

        this.tvPlaca = rootView.findViewById(R.id.placa_vehiculo_check_progreso);
        this.tvPorcentaje = rootView.findViewById(R.id.tv_valor_progress);

        this.pbValorRiesgo = rootView.findViewById(R.id.progress_check);

        this.tvTituloElemento = rootView.findViewById(R.id.tv_elemento_check);
        this.rvCheckList = rootView.findViewById(R.id.list_item_elemento_check);
        this.llFechasVencimiento = rootView.findViewById(R.id.ly_fechasvencimiento);

        this.etObservaciones = rootView.findViewById(R.id.value_observaciones_check);

        this.btnBack = rootView.findViewById(R.id.btn_anterior_check);
        this.btnNext = rootView.findViewById(R.id.btn_siguiente_check);
        this.btnFinish = rootView.findViewById(R.id.btn_finalizar_check);

        this.llFechasVencimiento.setVisibility(View.GONE);

        this.tvTituloElemento.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (this.vehiculo != null) {
            this.tvPlaca.setText(this.vehiculo.getPlaca());
        }

        // The adapter must be attached before the load callback fills it through showElement.
        setupChequeoList();

        // Requests up to 1000 elements from an empty start record; the response drives the first
        // page.
        getCheckList("", "1000", true);

        this.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No element to move on from until the checklist has loaded one.
                if (FormEvaluacionFragment.this.currentElement == null) {
                    return;
                }
                // There is no upper bound check here: the last Next moves to index length, which
                // showElement turns into the observations page, hiding Next.
                FormEvaluacionFragment.this.currentElement = FormEvaluacionFragment.this.currentElement + 1;
                showElement(FormEvaluacionFragment.this.currentElement);
            }
        });

        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the first element, or before anything has loaded, Back leaves the screen
                // instead of paging; otherwise it steps back one element, and showElement saves
                // the current answers on the way.
                if (FormEvaluacionFragment.this.currentElement == null || FormEvaluacionFragment.this.currentElement == 0) {
                    ((MainActivity) getContext()).onBackPressed();
                } else {
                    FormEvaluacionFragment.this.currentElement = FormEvaluacionFragment.this.currentElement - 1;
                    showElement(FormEvaluacionFragment.this.currentElement);
                }
            }
        });

        // showElement makes Finish visible on the observations page, and that same call has
        // already saved the last element's answers.
        this.btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviarEvaluacion();
            }
        });

        setTitleFragment(getContext().getResources().getString(R.string.title_registrarevaluacion));

        return rootView;
    }

    private void setTitleFragment(String title) {
        getActivity().setTitle(title);
    }

    private void setupChequeoList() {

        this.mLinearLayoutManager = new LinearLayoutManager(getActivity());

        this.rvCheckList.setLayoutManager(this.mLinearLayoutManager);
        this.rvCheckList.setAdapter(this.adapter);
    }

    /**
     * Shows page i after saving the page being left. Saving comes first so the bar and score
     * reflect the answers just entered. An i from 0 to length-1 loads an element; an i equal to
     * length shows the observations page.
     */
    private void showElement(final Integer i) {

        // With no elements nothing is saved or redrawn; getCheckList only calls this when the
        // array is not empty.
        if (this.resultadosListaChequeo.length() > 0) {

            // guardar datos del chequeo del elemento anterior
            saveCheck();

            // For example, a score of 42.6 shows as "42.6%" and moves the bar to 43.
            this.tvPorcentaje.setText(FormEvaluacionFragment.this.valorRiesgo.toString().concat("%"));
            this.pbValorRiesgo.setProgress(FormEvaluacionFragment.this.porcentajeRiesgo);

            // Bands are tried from high to low: a score inside the Alto range wins, then Medio.
            // Any score outside both ranges gets the Bajo color, even one that is also outside the
            // Bajo bounds.
            if (this.valorRiesgo >= this.riesgoAltoMin && this.valorRiesgo <= this.riesgoAltoMax) {
                // A server color is used only when it is non-empty, starts with "#" and is exactly
                // seven characters long, e.g. "#D32F2F". Values like "red" or "#F00" fall back to
                // the app's color resource. The same test repeats for the other two levels.
                if (!this.colorAlto.isEmpty() && Character.toString(this.colorAlto.charAt(0)).contentEquals("#") && this.colorAlto.length() == 7) {
                    this.pbValorRiesgo.getProgressDrawable().setColorFilter(Color.parseColor(this.colorAlto), PorterDuff.Mode.SRC_IN);

                } else {
                    this.pbValorRiesgo.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.riesgoalto), PorterDuff.Mode.SRC_IN);
                }

            } else if (this.valorRiesgo >= this.riesgoMedioMin && this.valorRiesgo <= this.riesgoMedioMax) {
                if (!this.colorMedio.isEmpty() && Character.toString(this.colorMedio.charAt(0)).contentEquals("#") && this.colorMedio.length() == 7) {
                    this.pbValorRiesgo.getProgressDrawable().setColorFilter(Color.parseColor(this.colorMedio), PorterDuff.Mode.SRC_IN);

                } else {
                    this.pbValorRiesgo.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.riesgomedio), PorterDuff.Mode.SRC_IN);
                }

            } else {
                if (!this.colorBajo.isEmpty() && Character.toString(this.colorBajo.charAt(0)).contentEquals("#") && this.colorBajo.length() == 7) {
                    this.pbValorRiesgo.getProgressDrawable().setColorFilter(Color.parseColor(this.colorBajo), PorterDuff.Mode.SRC_IN);

                } else {
                    this.pbValorRiesgo.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.riesgobajo), PorterDuff.Mode.SRC_IN);
                }
            }

            // Mostrar datos del chequeo el siguiente elemento seleccionado
            if (i < this.resultadosListaChequeo.length()) {
                // If an element or item is malformed, the error is logged and addAll is skipped,
                // although the title and date block may already have changed.
                try {
                    JSONObject chequeoElemento = this.resultadosListaChequeo.getJSONObject(i);
                    String idElemento = chequeoElemento.getString("idelemento");
                    String nombreElemento = chequeoElemento.getString("nombreelemento");

                    // solo el elemento "12" muestra las fechas de vencimiento
                    if (idElemento.contentEquals("12")) {
                        this.llFechasVencimiento.setVisibility(View.VISIBLE);
                    } else {
                        this.llFechasVencimiento.setVisibility(View.GONE);
                    }

                    this.tvTituloElemento.setText(nombreElemento);

                    JSONArray items = chequeoElemento.getJSONArray("items");

                    ArrayList<ChequeoItem> chequeoItems = new ArrayList<>();

                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        String idItem = item.getString("iditem");
                        String nombreItem = item.getString("nombreitem");
                        String valorCumplimiento = item.getString("valoracioncumplimiento");

                        ChequeoItem newItem = new ChequeoItem(idItem, nombreItem);

                        // Items never saved start unmarked ("0") with empty observations; saved
                        // ones get back the marcado and observacionesitem values that saveCheck
                        // stored.
                        if (this.chequeo.get(idItem) == null) {
                            newItem.setConforme("0");
                            newItem.setObservaciones("");

                        } else {
                            // saveCheck puts only String values into these maps, so this cast
                            // matches what it wrote.
                            Map<String, String> itemDatos = (Map<String, String>) this.chequeo.get(idItem);

                            String datoMarcado = itemDatos.get("marcado");
                            String datoObservaciones = itemDatos.get("observacionesitem");

                            newItem.setConforme(datoMarcado);
                            newItem.setObservaciones(datoObservaciones);
                        }

                        newItem.setIdelemento(idElemento);
                        newItem.setValorcumplimiento(valorCumplimiento);

                        chequeoItems.add(newItem);
                    }

                    // Hands the built items to the adapter; saveCheck later reads them back
                    // through its items and valorRiesgo fields.
                    this.adapter.addAll(chequeoItems, true);
                } catch (JSONException ex) {
                    Log.e(TAG, "error ", ex);
                }

            } else {
                // Past the last element, the list gives way to the observations box and neither
                // paging button remains.
                this.tvTituloElemento.setText("Observaciones");
                this.rvCheckList.setVisibility(View.GONE);
                this.etObservaciones.setVisibility(View.VISIBLE);

                this.btnBack.setVisibility(View.GONE);
                this.btnNext.setVisibility(View.GONE);
                this.btnFinish.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies the answers on the visible page from the adapter into chequeo, one map per item.
     */
    private void saveCheck() {

        EvaluacionListaAdapter adap = (EvaluacionListaAdapter) this.rvCheckList.getAdapter();

        ArrayList<ChequeoItem> items = adap.items;

        for (int j = 0; j < items.size(); j++) {
            Map<String, Object> item = new HashMap<>();
            String idItem = items.get(j).getId();
            String marcado = items.get(j).getConforme();
            String observaciones = items.get(j).getObservaciones();

            item.put("iditem", idItem);
            item.put("marcado", marcado);
            item.put("observacionesitem", observaciones);

            // Because entries are keyed by item id, saving the same page twice overwrites instead
            // of duplicating. An id that appears in two elements keeps only the answer from the
            // last page saved.
            this.chequeo.put(idItem, item);
        }

        // The score comes from the adapter as a whole and is not summed here. Math.round gives the
        // nearest int, e.g. 42.5 becomes 43.
        this.valorRiesgo = adap.valorRiesgo;
        this.porcentajeRiesgo = Math.round(FormEvaluacionFragment.this.valorRiesgo);
    }

    /**
     * Maps each risk entry to a level by its nivelriesgo text. Levels other than Alto, Medio and
     * Bajo are ignored, and a repeated level keeps its last entry. Bounds go through
     * Integer.valueOf, so they must be integer strings.
     */
    private void guardarRiesgos() {
        for (int i = 0; i < this.resultadosRiesgos.length(); i++) {
            try {
                JSONObject datoRiesgo = this.resultadosRiesgos.getJSONObject(i);

                switch (datoRiesgo.getString("nivelriesgo")) {
                    case "Alto":
                        this.riesgoAltoMax = Integer.valueOf(datoRiesgo.getString("valorriesgomax"));
                        this.riesgoAltoMin = Integer.valueOf(datoRiesgo.getString("valorriesgomin"));
                        this.colorAlto = datoRiesgo.getString("colorriesgo");
                        break;
                    case "Medio":
                        this.riesgoMedioMax = Integer.valueOf(datoRiesgo.getString("valorriesgomax"));
                        this.riesgoMedioMin = Integer.valueOf(datoRiesgo.getString("valorriesgomin"));
                        this.colorMedio = datoRiesgo.getString("colorriesgo");
                        break;
                    case "Bajo":
                        this.riesgoBajoMax = Integer.valueOf(datoRiesgo.getString("valorriesgomax"));
                        this.riesgoBajoMin = Integer.valueOf(datoRiesgo.getString("valorriesgomin"));
                        this.colorBajo = datoRiesgo.getString("colorriesgo");
                        break;
                }
            } catch (JSONException ex) {
                // A bad entry is logged and the loop moves on, leaving that level's fields as they
                // were.
                Log.e(TAG, "error en items del riesgo: ", ex);
            }
        }
    }

    /**
     * Asks the server for the checklist and the risk bands. The body has three keys: credenciales,
     * parametros with the start record and count, and metodo naming the server operation.
     */
    private void getCheckList(String regInicio, String cantidad, boolean establecerAdapter) {

        Map<String, Object> finalJson = new HashMap<>();

        Map<String, Object> credencialesContent = new HashMap<>();
        credencialesContent.put("usuario", this.user);
        credencialesContent.put("pass", this.pass);
        credencialesContent.put("tokensesion", this.token);

        finalJson.put("credenciales", new JSONObject(credencialesContent));

        Map<String, String> parametrosContent = new HashMap<>();
        parametrosContent.put("reginicio", regInicio);
        parametrosContent.put("cantidad", cantidad);

        finalJson.put("parametros", new JSONObject(parametrosContent));

        finalJson.put("metodo", "ListarEvaluacionElementos");

        RequestApi.OnFinish listenerResult = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // The response can arrive after the fragment has been detached; with no activity
                // there is nothing to update.
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");

                    if (estado.contentEquals("ok")) {
                        FormEvaluacionFragment.this.resultadosListaChequeo = response.getJSONArray("resultados");
                        FormEvaluacionFragment.this.resultadosRiesgos = response.getJSONArray("riesgos");

                        if (FormEvaluacionFragment.this.resultadosListaChequeo.length() > 0) {
                            // Paging starts at the first element. Risk bands are stored before
                            // showElement because its coloring reads them.
                            FormEvaluacionFragment.this.currentElement = 0;

                            guardarRiesgos();

                            showElement(FormEvaluacionFragment.this.currentElement);

                        } else {
                            Toast.makeText(getContext(), FormEvaluacionFragment.this.getResources().getString(R.string.toast_sin_vehiculos), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A non-ok estado shows the server's own mensaje text.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                    }
                    
                    ((MainActivity) getActivity()).showProgress(false);

                } catch (JSONException ex) {
                    Log.e(TAG, "Respuesta de JSON", ex);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError volleyError) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), FormEvaluacionFragment.this.getResources().getString(R.string.error_vehiculos), Toast.LENGTH_SHORT).show();

                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        // Exceptions thrown while sending are logged here and the progress indicator is hidden;
        // network failures arrive through onFail instead.
        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, finalJson, listenerResult);

        } catch (Exception ex) {
            Log.e(TAG, "Request al webservice", ex);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

    /**
     * Posts the finished evaluation. No saveCheck runs here, because Finish appears only on the
     * observations page, and the showElement call that opened it already saved the last element.
     */
    private void enviarEvaluacion() {

        String observacionesGeneralesEvaluacion = this.etObservaciones.getText().toString();

        // Without a vehicle, the id is sent as an empty string.
        String idVehiculo = "";

        if (this.vehiculo != null) {
            idVehiculo = this.vehiculo.getId();
        }

        Map<String, Object> finalJson = new HashMap<>();

        Map<String, Object> credencialesContent = new HashMap<>();
        credencialesContent.put("usuario", this.user);
        credencialesContent.put("pass", this.pass);
        credencialesContent.put("tokensesion", this.token);

        finalJson.put("credenciales", new JSONObject(credencialesContent));

        Map<String, Object> parametrosContent = new HashMap<>();
        parametrosContent.put("idvehiculo", idVehiculo);
        parametrosContent.put("observacionesevaluacion", observacionesGeneralesEvaluacion);

        ArrayList<Object> items = new ArrayList<>();

        // Copies the saved answer maps into a list. A HashMap gives no iteration order, so items
        // are sent in no set order.
        Collection<Object> valoracionessobreelementos = this.chequeo.values();

        for (Object item : valoracionessobreelementos) {
            items.add(item);
        }

        parametrosContent.put("items", items);

        finalJson.put("parametros", new JSONObject(parametrosContent));

        finalJson.put("metodo", "CrearEvaluacion");

        ((MainActivity) getActivity()).showProgress(true);

        RequestApi.OnFinish listenerResult = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");

                    // On success the user sees a confirmation and leaves the screen. On a server
                    // error the message is shown and the form stays open, so Finish can be pressed
                    // again.
                    if (estado.contentEquals("ok")) {
                        ((MainActivity) getActivity()).showProgress(false);
                        Toast.makeText(getContext(), FormEvaluacionFragment.this.getResources().getString(R.string.toast_evaluacion_enviado), Toast.LENGTH_SHORT).show();
                        ((MainActivity) getContext()).onBackPressed();

                    } else {
                        ((MainActivity) getActivity()).showProgress(false);
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                    }

                    ((MainActivity) getActivity()).showProgress(false);

                } catch (JSONException ex) {
                    Log.e(TAG, "Respuesta de JSON", ex);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError volleyError) {
                if (getActivity() == null) return;
                // A network failure also leaves the form open with every answer still held in
                // chequeo.
                Toast.makeText(getContext(), FormEvaluacionFragment.this.getResources().getString(R.string.error_evaluacion), Toast.LENGTH_SHORT).show();

                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, finalJson, listenerResult);

        } catch (Exception ex) {
            Log.e(TAG, "Request al webservice", ex);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }
}
