/*
 * Shows the detail of one vehicle check. The check comes in the fragment arguments. When the view
 * is built, the fragment reads the stored credentials and calls getCheckList, which posts a
 * "DetallesChequeo" request through RequestApi. The response callback then writes the plate, the
 * percentage, the progress value and its colour, and keeps the action-plan text for the dialog. It
 * also builds a list of ChequeoElemento, each with its own ChequeoItem children, and hands it to
 * the shared adapter. MainActivity's progress indicator is turned on in onCreateView, and every
 * callback outcome in getCheckList turns it off again.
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
import co.com.calvodor.realtimesecurity.domain.Chequeo;
import co.com.calvodor.realtimesecurity.domain.ChequeoElemento;
import co.com.calvodor.realtimesecurity.domain.ChequeoItem;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.DetalleChequeoAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetalleChequeoFragment extends Fragment  {

    public static final String TAG =
            DetalleChequeoFragment.class.getCanonicalName();

    /**
     * Set from DataManagement in onCreateView before getCheckList runs, so the request carries
     * whatever values were stored at that moment.
     */
    private String user, pass, token;

    private TextView tvPlaca;
    private TextView tvPorcentaje;
    private ProgressBar pbValorRiesgo;
    private Button btnPlanAccion;

    /**
     * Taken from the "chequeo" argument; when it is null the header stays empty and no request is
     * sent.
     */
    private Chequeo chequeo;

    private Integer riesgoMedioMin;
    private Integer riesgoMedioMax;
    private Integer riesgoAltoMin;
    private Integer riesgoAltoMax;
    private Integer riesgoBajoMin;
    private Integer riesgoBajoMax;

    private ArrayList<ChequeoElemento> elementos;

    private RecyclerView rvCheckList;
    private DetalleChequeoAdapter adapter;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Starts empty, so opening the dialog before a successful response shows blank text; it is
     * replaced by "plandeaccion" on success.
     */
    private String planAccion = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // getArguments() must not be null here, and newInstance adds no arguments, so callers must
        // call setArguments with a "chequeo" parcelable before the fragment is created.
        chequeo = getArguments().getParcelable("chequeo");

        super.onCreate(savedInstanceState);

        // Created once per fragment instance rather than per view, so each new view from
        // onCreateView attaches this same adapter in setupChequeoList.
        adapter = new DetalleChequeoAdapter(getActivity());
    }

    public static DetalleChequeoFragment newInstance() {
        return new DetalleChequeoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity) getActivity()).showProgress(true);

        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        View v = inflater.inflate(R.layout.fragment_detalles_chequeos_behind, container, false);

        tvPlaca = (TextView) v.findViewById(R.id.placa_vehiculo_check_progreso);
        tvPorcentaje = (TextView) v.findViewById(R.id.tv_valor_progress);
        pbValorRiesgo = (ProgressBar) v.findViewById(R.id.progress_check);
        rvCheckList = (RecyclerView) v.findViewById(R.id.list_detalles_chequeos_behind);
        btnPlanAccion = (Button) v.findViewById(R.id.btn_plan);

        // The plate from the argument is shown at once; the response overwrites it with the
        // server's "placa".
        if(chequeo!=null){
            tvPlaca.setText(chequeo.getPlaca());

            getCheckList(true);
        }

        setupChequeoList();

        btnPlanAccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPlan();
            }
        });

        setTitleFragment(getContext().getResources().getString(R.string.title_detallechequeo));

        return v;
    }

    private void setTitleFragment(String title){
        this.getActivity().setTitle(title);
    }

    private void setupChequeoList(){
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        rvCheckList.setLayoutManager(mLinearLayoutManager);

        rvCheckList.setAdapter(adapter);
    }

    private void dialogPlan(){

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
     * Builds the request map with three keys: "credenciales" (the three stored credential strings
     * as JSON), "parametros" (idchequeo, left out if chequeo is null) and "metodo". It then posts
     * the map to BASE_URL with a listener that parses the response into the views and the adapter.
     */
    private void getCheckList(boolean initial){

        Map<String, Object> dataRequest = new HashMap<String, Object>();

        // 1. Crear credenciales.
        Map<String, String> credentialsMap = new HashMap<>();
        credentialsMap.put("usuario", user);
        credentialsMap.put("pass", pass);
        credentialsMap.put("tokensesion", token);
        dataRequest.put("credenciales", new JSONObject(credentialsMap));

        // 2. Crear parametros.
        Map<String, String> parametersMap = new HashMap<>();

        if(chequeo!=null){
            parametersMap.put("idchequeo", chequeo.getId());
        }

        dataRequest.put("parametros", new JSONObject(parametersMap));

        // 3. Indicar método.
        dataRequest.put("metodo", "DetallesChequeo");

        RequestApi.OnFinish listener = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject jsonObject) {
                // The response can arrive after the fragment has left its activity; returning here
                // avoids using a null context and views that are no longer shown.
                if (getActivity() == null) return;
                try {
                    // Leer estado y mensaje de exito o error de las credenciales del usuario.
                    String estado = jsonObject.getString("estado");
                    String msj = jsonObject.getString("mensaje");

                    // Si el estado es exitoso...
                    if (estado.contentEquals("ok")) {

                        // Leer la respuesta del servidor.
                        JSONObject resultado =
                                jsonObject.getJSONObject("resultados");

                        // A new list on each response, so a repeated call does not add to elements
                        // parsed earlier.
                        elementos = new ArrayList<>();

                        String idChequeo = resultado.getString("idchequeo");
                        String idVehiculo = resultado.getString("idvehiculo");
                        String placa = resultado.getString("placa");
                        String resultadoValor = resultado.getString("resultadovalor");
                        String colorRiesgo = resultado.getString("colorriesgo");
                        planAccion = resultado.getString("plandeaccion");

                        JSONArray arrayElementos = resultado.getJSONArray("elementos");

                        tvPlaca.setText(placa);

                        // An empty value shows "0%". Otherwise the text gets a "%" suffix and the
                        // bar gets the rounded float; for example "72.6" gives "72.6%" and
                        // progress 73.
                        if(resultadoValor.contentEquals("")){
                            tvPorcentaje.setText("0%");
                            pbValorRiesgo.setProgress(0);
                        }else{
                            tvPorcentaje.setText(resultadoValor.concat("%"));
                            pbValorRiesgo.setProgress(Math.round(Float.parseFloat(resultadoValor)));
                        }

                        // The tint is applied only for the "#RRGGBB" form, i.e. a leading '#' and
                        // exactly 7 characters, such as "#FF0000"; any other colour text keeps the
                        // bar's current drawable colour.
                        if(!colorRiesgo.isEmpty()){
                            if(Character.toString(colorRiesgo.charAt(0)).contentEquals("#")){
                                if(colorRiesgo.length() == 7){
                                    pbValorRiesgo.getProgressDrawable().setColorFilter(
                                            Color.parseColor(colorRiesgo), PorterDuff.Mode.SRC_IN);
                                }
                            }
                        }

                        // This tests the number of keys in the result object, not the array; an
                        // empty "elementos" array still reaches addAll, with an empty list.
                        if (resultado.length() > 0) {
                            for (int i = 0; i < arrayElementos.length(); i++) {

                                // A new list for each element, so every ChequeoElemento holds only
                                // its own items.
                                ArrayList<ChequeoItem> items = new ArrayList<>();

                                JSONObject objElemento = arrayElementos.getJSONObject(i);

                                String idElemento = objElemento.getString("idelemento");
                                String nombreElemento = objElemento.getString("nombreelemento");
                                String descripcionElemento = objElemento.getString("descripcionelemento");

                                JSONArray arrayItems = objElemento.getJSONArray("items");

                                for (int j=0; j<arrayItems.length(); j++){

                                    JSONObject objItem = arrayItems.getJSONObject(j);

                                    String idItem = objItem.getString("iditem");
                                    String nombreItem = objItem.getString("nombreitem");
                                    String conforme = objItem.getString("conforme");
                                    String observaciones = objItem.getString("observacionesitem");

                                    // conforme and observaciones are kept as the raw strings from
                                    // the response.
                                    ChequeoItem item = new ChequeoItem(idItem, nombreItem);

                                    item.setConforme(conforme);
                                    item.setObservaciones(observaciones);

                                    items.add(item);
                                }

                                ChequeoElemento elemento = new ChequeoElemento(idElemento, nombreElemento);
                                elemento.setDescripcion(descripcionElemento);
                                elemento.setItems(items);

                                elementos.add(elemento);

                            }

                            // Called once, after the whole array has parsed, so a JSONException
                            // partway through never reaches the adapter.
                            adapter.addAll(elementos, true);

                        }
                    } else {
                        // A non-ok status shows the server's message; the progress indicator is
                        // still turned off just below.
                        Toast.makeText(getContext(), msj, Toast.LENGTH_LONG).show();
                    }

                    ((MainActivity) getActivity()).showProgress(false);

                } catch (JSONException e) {
                    // A missing key or a wrong type stops parsing; the progress indicator is
                    // turned off here so the screen does not stay busy.
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError volleyError) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_chequeo),
                        Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        // This catch covers only exceptions thrown while starting the request; response problems
        // go to onDone or onFail.
        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, dataRequest, listener);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }
}
