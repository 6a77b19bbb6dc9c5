/*
 * Shows the full result of one selected vehicle evaluation. onCreate takes the Evaluacion from the
 * arguments, and onCreateView reads the stored credentials, binds the views and sends a
 * "DetallesEvaluacion" request. The asynchronous response fills in the plate, the result
 * percentage and the risk-coloured progress bar. It also turns each returned element and its items
 * into ChequeoElemento and ChequeoItem objects for the adapter. The action-plan text from the same
 * response is kept in planAccion and shown in a dialog when the button is pressed. The activity's
 * progress indicator is switched on in onCreateView and switched off when the request completes,
 * fails or cannot be sent.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.ChequeoElemento;
import co.com.calvodor.realtimesecurity.domain.ChequeoItem;
import co.com.calvodor.realtimesecurity.domain.Evaluacion;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.DetalleEvaluacionAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetalleEvaluacionFragment extends Fragment {

    // Etiqueta de depuracion
    public static final String TAG = DetalleChequeoFragment.class.getName();

    /**
     * Created in onCreate, so it already exists when setupChequeoList attaches it and when the
     * response callback fills it.
     */
    private DetalleEvaluacionAdapter adapter;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Read from the "evaluacion" argument; its id is the only request parameter, and its plate is
     * shown before the server answers.
     */
    private Evaluacion evaluacion;
    /**
     * Replaced with a new list on every successful response, so results from a later call are not
     * added to older ones.
     */
    private ArrayList<ChequeoElemento> elementos;

    /**
     * Filled from DataManagement in onCreateView before getCheckList runs, because the request map
     * copies them when it is built.
     */
    private String user;
    private String pass;
    private String token;

    /**
     * Starts empty, so opening the dialog before the response arrives shows no text; it is
     * overwritten by "plandeaccion".
     */
    private String planAccion = "";

    private Integer riesgoAltoMin;
    private Integer riesgoAltoMax;
    private Integer riesgoMedioMin;
    private Integer riesgoMedioMax;
    private Integer riesgoBajoMin;
    private Integer riesgoBajoMax;

    private TextView tvPlaca;
    private TextView tvPorcentaje;
    private ProgressBar pbValorRiesgo;
    private RecyclerView rvCheckList;
    private Button btnPlanAccion;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // Obtener la evaluacion seleccionada
        evaluacion = getArguments().getParcelable("evaluacion");

        // The arguments are read before the superclass call; getArguments() must not return null,
        // so a bundle must be set before the fragment is created.
        super.onCreate(savedInstanceState);
        // Uses the activity as context, so the fragment must be attached when onCreate runs.
        adapter = new DetalleEvaluacionAdapter(getActivity());
    }

    /**
     * Returns a fragment with no arguments; the caller has to set a bundle holding an "evaluacion"
     * parcelable, or onCreate fails.
     */
    public static DetalleEvaluacionFragment newInstance() {
        return new DetalleEvaluacionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Mostrar la barra de progreso
        ((MainActivity) getActivity()).showProgress(true);

        // Credenciales
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        // Keys "usuario", "pass" and "tokensesion" match the keys sent in the "credenciales"
        // object.
        token = DataManagement.getData(getContext(), "tokensesion");

        View v = inflater.inflate(R.layout.fragment_detalles_chequeos_behind, container, false);

        tvPlaca = (TextView) v.findViewById(R.id.placa_vehiculo_check_progreso);
        tvPorcentaje = (TextView) v.findViewById(R.id.tv_valor_progress);
        pbValorRiesgo = (ProgressBar) v.findViewById(R.id.progress_check);
        rvCheckList = (RecyclerView) v.findViewById(R.id.list_detalles_chequeos_behind);
        btnPlanAccion = (Button) v.findViewById(R.id.btn_plan);

        // With no evaluation, no request is sent and the plate keeps the text from the layout.
        if (evaluacion != null) {
            tvPlaca.setText(evaluacion.getPlaca());
            // Runs after every view field is assigned, because the callback writes to tvPlaca,
            // tvPorcentaje, pbValorRiesgo and the adapter.
            getCheckList(true);
        }

        // Lista de elementos por evaluar en un recyclerview
        setupChequeoList();

        // The dialog reads planAccion only when it opens, so it shows the latest plan received.
        btnPlanAccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPlan();
            }
        });

        setTitleFragment(getContext().getResources().getString(R.string.title_detalleevaluacion));

        return v;
    }

    private void setTitleFragment(String s) {
        getActivity().setTitle(s);
    }

    /**
     * Configuracion del Recyclerview que contiene la lista de items para la
     * evaluacion
     */
    private void setupChequeoList() {
        // Crear un layout manager
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // Preparar el recyclerview
        rvCheckList.setLayoutManager(mLinearLayoutManager);
        rvCheckList.setAdapter(adapter);

    }

    /**
     * Reuses the help-dialog layout and its help title to show the action plan text; the close
     * icon hides the dialog.
     */
    private void dialogPlan() {
        final Dialog dialog = new Dialog(getContext());

        dialog.setContentView(R.layout.dialog_ayuda);

        TextView tvHelpText = (TextView) dialog.findViewById(R.id.tv_help_text);
        ImageView btnCerrar = (ImageView) dialog.findViewById(R.id.btn_cerrar);

        tvHelpText.setText(planAccion);

        dialog.setTitle(R.string.title_ayuda);

        dialog.show();

        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.hide();
            }

        });
    }

    /**
     * Pedir al servidor los datos necesarios para mostrar la lista de items con
     * sus respectivas observaciones.
     */
    private void getCheckList(final boolean mostrar) {
        // Construccion del request
        Map<String, Object> params = new HashMap<>();

        // Aqui se mete el usuario, pass y token
        Map<String, Object> credenciales = new HashMap<>();
        // The body becomes
        // {"credenciales":{usuario,pass,tokensesion},"parametros":{"idevaluacion":id},"metodo":"DetallesEvaluacion"}.
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        // Nested maps are wrapped in JSONObject so they are sent as JSON objects and not as flat
        // strings.
        params.put("credenciales", new JSONObject(credenciales));

        // Los parametros se meten en esta clave
        Map<String, Object> datos = new HashMap<>();
        // ID de la evaluacion
        if (evaluacion != null) {
            // Without an evaluation, "parametros" is sent as an empty object.
            datos.put("idevaluacion", evaluacion.getId());
        }
        params.put("parametros", new JSONObject(datos));

        // Aqui se pone el nombre del metodo que se va a utilizar
        params.put("metodo", "DetallesEvaluacion");
        // listener de onFinish
        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // The response can arrive after the fragment has left its activity; returning here
                // avoids the MainActivity cast and the Toast on a null context.
                if (getActivity() == null) return;
                String estado;
                String mensaje;
                try {
                    // getString throws JSONException if "estado" or "mensaje" is missing, which
                    // skips straight to the catch block.
                    estado = response.getString("estado");
                    mensaje = response.getString("mensaje");
                    // Si la respuesta es satisfactoria
                    if (estado.contentEquals("ok")) {

                        JSONObject resultados = response.getJSONObject("resultados");
                        ArrayList<ChequeoItem> items;
                        elementos = new ArrayList<>();

                        // Informacion del checklist
                        resultados.getString("idevaluacion");
                        // These values are discarded, but getString still throws if a key is
                        // absent, so the response must contain them.
                        resultados.getString("idvehiculo");
                        String placa = resultados.getString("placa");
                        String resultadoValor = resultados.getString("resultadovalor");
                        String colorRiesgo = resultados.getString("colorriesgo");
                        resultados.getString("resultadoteorico");
                        // Stored for dialogPlan; it is read only when the dialog is opened.
                        planAccion = resultados.getString("plandeaccion");

                        // elementos del checklist en un array
                        JSONArray arrayElementos = resultados.getJSONArray("elementos");

                        tvPlaca.setText(placa);

                        // An empty value shows "0%" with an empty bar. Otherwise "72.6" shows
                        // "72.6%" and the bar is set to Math.round(72.6f) = 73.
                        if (resultadoValor.contentEquals("")) {
                            tvPorcentaje.setText("0%");
                            pbValorRiesgo.setProgress(0);
                        } else {
                            tvPorcentaje.setText(resultadoValor.concat("%"));
                            pbValorRiesgo.setProgress(Math.round(Float.parseFloat(resultadoValor)));
                        }

                        // The tint is applied only to a "#RRGGBB" string, for example "#FF0000":
                        // it must start with '#' and be exactly 7 characters long. Any other value
                        // leaves the bar's current colour.
                        if (!colorRiesgo.isEmpty()) {
                            if (Character.toString(colorRiesgo.charAt(0)).contentEquals("#") && colorRiesgo.length() == 7) {
                                pbValorRiesgo.getProgressDrawable().setColorFilter(Color.parseColor(colorRiesgo), PorterDuff.Mode.SRC_IN);
                            }
                        }

                        // Si se encuentran resultados
                        if (resultados.length() > 0) {

                            // Recorrer el arreglo de elementos
                            for (int i = 0; i < arrayElementos.length(); i++) {
                                // A new list is made for each element, so each ChequeoElemento
                                // owns only its own items.
                                items = new ArrayList<>();

                                // Obtener los datos del elemento actual
                                JSONObject elem = arrayElementos.getJSONObject(i);
                                String idelemento = elem.getString("idelemento");
                                String nombreelemento = elem.getString("nombreelemento");

                                // Obtener los items del elemento actual
                                JSONArray arrayItems = elem.getJSONArray("items");

                                // Recorrer el arreglo de items
                                for (int j = 0; j < arrayItems.length(); j++) {
                                    // Obtener los datos del item actual
                                    JSONObject it = arrayItems.getJSONObject(j);
                                    String iditem = it.getString("iditem");
                                    String nombreitem = it.getString("nombreitem");
                                    // "marcado" is passed to setConforme as the raw string,
                                    // without converting it to a boolean.
                                    String marcado = it.getString("marcado");
                                    String observacionesitem = it.getString("observacionesitem");
                                    // Crear un nuevo objeto ChequeoItem
                                    ChequeoItem chequeoItem = new ChequeoItem(iditem, nombreitem);
                                    chequeoItem.setConforme(marcado);
                                    chequeoItem.setObservaciones(observacionesitem);
                                    // Agregar el elemento al array list
                                    items.add(chequeoItem);
                                }

                                // Crear un objeto ChequeoElemento con los datos del elemento actual
                                ChequeoElemento chequeoElemento = new ChequeoElemento(idelemento, nombreelemento);
                                // Agregar los items del elemento actual
                                chequeoElemento.setItems(items);
                                // Agregar el elemento a la lista de elementos
                                elementos.add(chequeoElemento);

                            }

                            // Passes the whole rebuilt list to the adapter in one call, after
                            // every element has been parsed.
                            adapter.addAll(elementos, true);

                        }

                    } else {
                        // When estado is anything other than "ok", the server's own message is
                        // shown and the list stays unchanged.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                    }
                    // Ocultar la barra de progreso
                    ((MainActivity) getActivity()).showProgress(false);

                } catch (JSONException e) {
                    // Views already updated before the parse error keep their new values; only the
                    // rest of the response is dropped.
                    Log.e(TAG, "Respuesta de JSON", e);
                    // Ocultar la barra de progreso
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                // Network or HTTP failures show a fixed error string, not the server's message.
                Toast.makeText(getContext(), getResources().getString(R.string.error_evaluacion), Toast.LENGTH_SHORT).show();

                // Ocultar la barra de progreso
                ((MainActivity) getActivity()).showProgress(false);
            }
        };
        try {
            // Errors raised while the request is being built or queued are caught below; later
            // failures reach onFail instead.
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, params, onFinish);
        } catch (Exception e) {
            // Imprime el error
            Log.e(TAG, "Request al webservice", e);

            // Ocultar la barra de progreso
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

}
