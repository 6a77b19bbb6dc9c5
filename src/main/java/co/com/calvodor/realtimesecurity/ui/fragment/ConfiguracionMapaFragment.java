/*
 * Lets the affiliate choose which incident types and support point types the map shows, along with
 * a radius and a time period, and sends that choice to the web service. On first creation it sends
 * two requests for the type catalogues and fills the form from the stored user JSON. Each answer
 * is parsed into Tipo items for its own TiposAdapter. The ticked ids live in static lists that
 * static methods add to and remove from, so they outlive this instance and any caller can reach
 * them. Apply joins those ids, turns the period label into its Spanish form and posts the
 * configuration; raw answers and ticks are kept across recreation in the saved state.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Tipo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.TiposAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfiguracionMapaFragment extends Fragment {

    public static final String TAG = ConfiguracionMapaFragment.class.getName();
    /**
     * Static, so a title set by setArguments on one instance is used by every later instance until
     * another non-null title arrives.
     */
    private static String title;
    /**
     * Ids read from the stored user profile by cargarConfiguracionAfiliado; static, and replaced
     * with an empty list each time a view is created.
     */
    private static ArrayList<String> incidentesAfiliado;
    private static ArrayList<String> apoyosAfiliado;
    /**
     * Ids currently ticked: seeded from the profile lists, then changed through insertToChecked
     * and removeFromChecked, and joined with commas when applying.
     */
    private static ArrayList<String> incidentesEscogidos;
    private static ArrayList<String> apoyosEscogidos;
    private String periodo;
    private String radio;
    private RecyclerView tiposIncidentesList;
    private RecyclerView tiposApoyosList;
    private TiposAdapter adapterIncidentes;
    private TiposAdapter adapterApoyos;
    private Bundle args;
    /**
     * Raw JSON text of the last successful catalogue answer, kept so onSaveInstanceState can store
     * it and a recreated view can parse it again without a new request.
     */
    private String responseTiposIncidentes;
    private String responseTiposApoyos;
    /**
     * Used both as saved-state keys for the raw answers and as the kind stamped on each Tipo and
     * matched by insertToChecked and removeFromChecked.
     */
    public static final String TIPOSINCIDENTES = "TiposIncidentes";
    public static final String TIPOSAPOYOS = "TiposApoyos";
    /**
     * Web service method names sent in the metodo field, also reused as saved-state keys for the
     * ticked id lists.
     */
    public static final String CARGARTIPOSINCIDENTES = "CargarTiposIncidentes";
    public static final String CARGARTIPOSAPOYOS = "CargarTiposPuntosApoyo";
    private ArrayList<Tipo> tiposIncidentesArray;
    private ArrayList<Tipo> tiposApoyosArray;
    private Spinner spFecha;
    private EditText mRadio;
    private Button btnAplicar;
    private String user;
    private String pass;
    private String token;
    private LinearLayoutManager mLinearLayoutManagerIncidentes;
    private LinearLayoutManager mLinearLayoutManagerApoyos;
    /**
     * Set true when a catalogue request starts and back to false only after a successful answer.
     */
    private boolean cargado = false;
    // Set once a failed load has closed the screen, so the other load's failure doesn't close the one below.
    private boolean cerrando = false;

    public ConfiguracionMapaFragment() {
        // Empty constructor is required for Fragment
    }


    public static ConfiguracionMapaFragment newInstance() {

        return new ConfiguracionMapaFragment();
    }

    @Override
    public void setArguments(Bundle args) {
        // Only the title is read from the arguments; a Bundle without one leaves the previous
        // static title in place.
        String titulo = args.getString("title");
        if (titulo != null) {
            title = titulo;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapters are built once per instance, before any view exists, so setupTiposList can
        // attach them to each newly inflated list.
        adapterIncidentes = new TiposAdapter(getActivity());
        adapterApoyos = new TiposAdapter(getActivity());
    }

    /**
     * Shows the progress indicator before anything loads; it is hidden by the restore branch below
     * or by each request's callback, on success or failure.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).showProgress(true);
        View view = inflater.inflate(R.layout.fragment_config_mapa, container, false);

        spFecha = (Spinner) view.findViewById(R.id.spinner_fechaincidentes);
        mRadio = (EditText) view.findViewById(R.id.value_radio);
        tiposIncidentesList = (RecyclerView) view.findViewById(R.id.list_tiposincidente);
        tiposApoyosList = (RecyclerView) view.findViewById(R.id.list_tiposapoyo);
        btnAplicar = (Button) view.findViewById(R.id.btn_aplicar);

        // Must run after the RecyclerViews are found, because it sets their layout managers and
        // adapters.
        setupTiposList();
        // All lists are recreated on every view creation, so the static tick lists start empty
        // here and are refilled from the profile or from saved state below.
        tiposIncidentesArray = new ArrayList<>();
        tiposApoyosArray = new ArrayList<>();
        incidentesEscogidos = new ArrayList<>();
        apoyosEscogidos = new ArrayList<>();
        incidentesAfiliado = new ArrayList<>();
        apoyosAfiliado = new ArrayList<>();

        // The network path is taken unless both raw answers were saved; if only one was saved,
        // both catalogues are fetched again.
        if (savedInstanceState == null || savedInstanceState.getString(TIPOSINCIDENTES) == null
                || savedInstanceState.getString(TIPOSAPOYOS) == null) {
            makeRequest(CARGARTIPOSINCIDENTES);
            makeRequest(CARGARTIPOSAPOYOS);
            // Reads only locally stored data, so it can run while the two requests are still in
            // flight.
            cargarConfiguracionAfiliado();
        } else {
            // Recreated after both answers came: they are shown again and the choices stay.
            responseTiposIncidentes = savedInstanceState.getString(TIPOSINCIDENTES);
            responseTiposApoyos = savedInstanceState.getString(TIPOSAPOYOS);
            // The profile is read first and adds its ids to the tick lists; those lists are then
            // replaced by the saved ones, so ticks changed before recreation win over the profile.
            cargarConfiguracionAfiliado();
            incidentesEscogidos = savedInstanceState.getStringArrayList(CARGARTIPOSINCIDENTES);
            apoyosEscogidos = savedInstanceState.getStringArrayList(CARGARTIPOSAPOYOS);
            loadTiposList(responseTiposIncidentes, CARGARTIPOSINCIDENTES);
            loadTiposList(responseTiposApoyos, CARGARTIPOSAPOYOS);
            ((MainActivity) getActivity()).showProgress(false);
        }

        // Apply checks the period and radius and posts the configuration; see requestAplicar.
        btnAplicar.setOnClickListener(new View.OnClickListener()

                                      {
                                          @Override
                                          public void onClick(View v) {

                                              requestAplicar();
                                          }
                                      }

        );

        // Titulo del fragment
        setTitleFragment(title);

        return view;
    }

    private void setTitleFragment(String title) {
        this.getActivity().setTitle(title);
    }

    /**
     * Each list gets its own LinearLayoutManager, since a layout manager can belong to only one
     * RecyclerView at a time.
     */
    private void setupTiposList() {

        mLinearLayoutManagerIncidentes = new LinearLayoutManager(getActivity());
        mLinearLayoutManagerApoyos = new LinearLayoutManager(getActivity());

        tiposIncidentesList.setLayoutManager(mLinearLayoutManagerIncidentes);
        tiposApoyosList.setLayoutManager(mLinearLayoutManagerApoyos);

        tiposIncidentesList.setAdapter(adapterIncidentes);
        tiposApoyosList.setAdapter(adapterApoyos);
    }

    /**
     * Fills the radius field, the period spinner and the affiliate id lists from the stored
     * Usuario JSON. A missing key throws JSONException, which is only logged and skips every later
     * step. For example, a profile without tipospuntosapoyo keeps its incident ids in
     * incidentesAfiliado, but none of them are ticked and the radius and spinner stay unset.
     */
    private void cargarConfiguracionAfiliado() {

        String usuario = DataManagement.getData(getContext(), "Usuario");
        try {
            JSONObject jsonUsuario = new JSONObject(usuario);

            radio = jsonUsuario.getString("radioincidenteusuario");
            periodo = jsonUsuario.getString("periodoincidenteusuario");
            JSONArray incidentes = jsonUsuario.getJSONArray("tiposincidentes");

            if (incidentes != null && incidentes.length() > 0) {

                for (int i = 0; i < incidentes.length(); i++) {
                    String tipo = incidentes.getString(i);
                    incidentesAfiliado.add(tipo);
                }
            }

            JSONArray tiposPuntosApoyo = jsonUsuario.getJSONArray("tipospuntosapoyo");

            if (tiposPuntosApoyo != null && tiposPuntosApoyo.length() > 0) {

                for (int i = 0; i < tiposPuntosApoyo.length(); i++) {
                    String valor = tiposPuntosApoyo.getString(i);
                    apoyosAfiliado.add(valor);
                }
            }

            // The affiliate's types start as the chosen ones, shown or not.
            incidentesEscogidos.addAll(incidentesAfiliado);
            apoyosEscogidos.addAll(apoyosAfiliado);
            mRadio.setText(radio);
            String compareValue = periodo;
            // The spinner entries come from the spinnerItems resource, so the labels shown follow
            // the device language.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                    R.array.spinnerItems, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spFecha.setAdapter(adapter);
            if (!compareValue.equals(null)) {
                // The period is stored as its Spanish label; the labels keep this order in every
                // language.
                int spinnerPosition = Arrays.asList("Hoy", "Ayer", "Esta Semana", "Ultimo Mes").indexOf(compareValue);
                // indexOf maps the stored label to a position; for example, "Esta Semana" gives 2
                // and selects the third entry.
                spFecha.setSelection(spinnerPosition);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Respuesta de JSON", e);
        }
    }

    /**
     * Parses a catalogue answer whose resultados array holds objects with id and nombre. It stamps
     * each Tipo with its kind and hands the whole list to the matching adapter. A tipo other than
     * the two request names does nothing. The array fields are only appended to, so each one holds
     * what this view has loaded since it was created.
     */
    private void loadTiposList(String response, String tipo) {

        try {

            JSONObject data = new JSONObject(response);
            JSONArray resultados = data.getJSONArray("resultados");

            if (tipo.contentEquals(CARGARTIPOSINCIDENTES)) {

                for (int i = 0; i < resultados.length(); i++) {

                    JSONObject object = resultados.getJSONObject(i);

                    String id = object.getString("id");
                    String nombre = object.getString("nombre");

                    Tipo tipoIncidente = new Tipo(id, nombre);
                    tipoIncidente.setTipo(TIPOSINCIDENTES);
                    tiposIncidentesArray.add(tipoIncidente);
                }

                adapterIncidentes.addAll(tiposIncidentesArray, true);
            } else if (tipo.contentEquals(CARGARTIPOSAPOYOS)) {

                for (int i = 0; i < resultados.length(); i++) {

                    JSONObject object = resultados.getJSONObject(i);

                    String id = object.getString("id");
                    String nombre = object.getString("nombre");

                    Tipo tipoApoyo = new Tipo(id, nombre);
                    tipoApoyo.setTipo(TIPOSAPOYOS);
                    tiposApoyosArray.add(tipoApoyo);
                }

                adapterApoyos.addAll(tiposApoyosArray, true);
            }

        } catch (JSONException e) {
            // A malformed answer is only logged and the progress hidden, and that list stays as it
            // was.
            Log.e(TAG, "Respuesta de JSON", e);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

    /**
     * Posts one catalogue request named by peticion, with the stored usuario, pass and tokensesion
     * wrapped as credenciales; the answer is routed back to loadTiposList under that same name.
     * The two requests run side by side and each hides the progress when it ends, so the indicator
     * goes off as soon as the first one ends.
     */
    private void makeRequest(final String peticion) {

        cargado = true;

        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        Map<String, Object> params = new HashMap<>();
        Map<String, String> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);

        // The body map holds credenciales as a JSON object and metodo as the request name.
        params.put("credenciales", new JSONObject(credenciales));

        params.put("metodo", peticion);

        RequestApi.OnFinish listener = new RequestApi.OnFinish() {

            @Override
            public void onDone(JSONObject result) {
                // The fragment may have been detached while the request ran; this guard stops the
                // toast and activity calls below from running without an activity.
                if (getActivity() == null) return;

                try {

                    String estado = result.getString("estado");
                    String mensaje = result.getString("mensaje");

                    // An estado of ok means resultados holds the catalogue; the whole result is
                    // kept as text so it can be parsed again after recreation.
                    if (estado.contentEquals("ok")) {
                        String response = result.toString();

                        if (peticion.contentEquals(CARGARTIPOSINCIDENTES)) {
                            responseTiposIncidentes = response;
                            loadTiposList(responseTiposIncidentes, CARGARTIPOSINCIDENTES);
                        }

                        if (peticion.contentEquals(CARGARTIPOSAPOYOS)) {
                            responseTiposApoyos = response;
                            loadTiposList(responseTiposApoyos, CARGARTIPOSAPOYOS);
                        }
                        cargado = false;
                        ((MainActivity) getActivity()).showProgress(false);

                    } else {

                        // The server's own mensaje is shown, then the screen is left once.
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

                Toast.makeText(getContext(), getResources().getString(R.string.error_tipos), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
                if (!cerrando) {
                    cerrando = true;
                    getActivity().onBackPressed();
                }
            }
        };

        // An exception while sending is only logged, and no callback runs in that case.
        try {
            RequestApi.getInstance(getActivity()).postMap(ApiConstants.BASE_URL, params, listener);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Static, so it can be called without a reference to this fragment. It creates either list if
     * it is missing and adds the id only once, so ticking the same type twice keeps one entry. A
     * tipo other than TIPOSINCIDENTES or TIPOSAPOYOS is ignored.
     */
    public static void insertToChecked(String id, String tipo) {

        if (incidentesEscogidos == null) {
            incidentesEscogidos = new ArrayList<>();
        }

        if (apoyosEscogidos == null) {
            apoyosEscogidos = new ArrayList<>();
        }

        if (tipo.contentEquals(TIPOSINCIDENTES)) {
            if (!incidentesEscogidos.contains(id)) {
                incidentesEscogidos.add(id);
            }
        } else if (tipo.contentEquals(TIPOSAPOYOS)) {
            if (!apoyosEscogidos.contains(id)) {
                apoyosEscogidos.add(id);
            }
        }
    }

    /**
     * remove(Object) matches by equals, so the String id is removed rather than an index. It
     * expects the lists to exist already, as they do after onCreateView.
     */
    public static void removeFromChecked(String id, String tipo) {

        if (tipo.contentEquals(TIPOSINCIDENTES)) {
            if (incidentesEscogidos.contains(id)) {
                incidentesEscogidos.remove(id);
            }
        } else if (tipo.contentEquals(TIPOSAPOYOS)) {
            if (apoyosEscogidos.contains(id)) {
                apoyosEscogidos.remove(id);
            }
        }
    }

    /**
     * Returns the live static list rather than a copy, so callers see the same data and any change
     * they make to it.
     */
    public static ArrayList<String> getIncidentesAfiliado() {

        return incidentesAfiliado;
    }

    public static ArrayList<String> getApoyosAfiliado() {

        return apoyosAfiliado;
    }

    /**
     * Also returns the live list, so later ticks and unticks show up in what the caller holds.
     */
    public static ArrayList<String> getIncidentesEscogidos() {
        return incidentesEscogidos;
    }

    public static ArrayList<String> getApoyosEscogidos() {
        return apoyosEscogidos;
    }

    /**
     * Checks the form, builds the ConfigurarMapaAfiliado request and posts it. Ticked ids are sent
     * as comma-joined strings: ids 3 and 7 become "3,7", and an empty list becomes an empty
     * string.
     */
    @SuppressWarnings("ResourceType")
    private void requestAplicar() {

        String idsIncidentes = TextUtils.join(",", incidentesEscogidos);
        String idsApoyos = TextUtils.join(",", apoyosEscogidos);
        // With no spinner item selected, a toast is shown and nothing is sent.
        if (spFecha.getSelectedItem() == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.error_imagenperfil), Toast.LENGTH_SHORT).show();
            return;
        }
        String periodoValor = spFecha.getSelectedItem().toString();
        // English spinner labels become the Spanish values the server stores, while a Spanish
        // label falls through unchanged; for example, "Last Month" becomes "Ultimo Mes" and "Ayer"
        // stays "Ayer".
        switch (periodoValor) {

            case "Today":
                periodoValor = "Hoy";
                break;
            case "Yesterday":
                periodoValor = "Ayer";
                break;
            case "This Week":
                periodoValor = "Esta Semana";
                break;
            case "Last Month":
                periodoValor = "Ultimo Mes";
                break;
        }
        String radioValor = String.valueOf(mRadio.getText());

        // Rejects only an empty field and the exact text "0"; any other text is sent as typed.
        if (radioValor.contentEquals("") || radioValor.contentEquals("0")) {

            Toast.makeText(getContext(), getResources().getString(R.string.error_radio), Toast.LENGTH_SHORT).show();
            return;
        }

        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        Map<String, Object> params = new HashMap<>();
        Map<String, String> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        params.put("credenciales", new JSONObject(credenciales));

        // parametros carries the four map settings as strings, next to credenciales and metodo in
        // the body.
        Map<String, String> parametros = new HashMap<>();
        parametros.put("radioincidentes", radioValor);
        parametros.put("periodoincidentes", periodoValor);
        parametros.put("tiposincidentes", idsIncidentes);
        parametros.put("tipospuntosapoyo", idsApoyos);
        params.put("parametros", new JSONObject(parametros));

        params.put("metodo", "ConfigurarMapaAfiliado");

        RequestApi.OnFinish listener = new RequestApi.OnFinish() {

            @Override
            public void onDone(JSONObject result) {
                if (getActivity() == null) return;

                try {

                    String estado = result.getString("estado");
                    String mensaje = result.getString("mensaje");

                    if (estado.contentEquals("ok")) {

                        String resultado = result.getString("resultados");

                        // A resultados of "1" means the configuration was saved, so RutaFragment
                        // is told there is a new configuration and the screen closes; any other
                        // value keeps the user here to try again.
                        if (resultado.contentEquals("1")) {

                            Toast.makeText(getContext(), getResources().getString(R.string.update_ok), Toast.LENGTH_SHORT).show();
                            RutaFragment.setNuevaConfiguracion(true);
                            ((MainActivity) getActivity()).showProgress(false);
                            getActivity().onBackPressed();
                        } else {

                            Toast.makeText(getContext(), getResources().getString(R.string.error_actualizar), Toast.LENGTH_SHORT).show();
                            ((MainActivity) getActivity()).showProgress(false);
                        }
                    } else {

                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                } catch (JSONException e) {
                    // A malformed answer is only logged, and the progress indicator stays on.
                    Log.e(TAG, "Respuesta de JSON", e);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;

                Toast.makeText(getContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, params, listener);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * The raw answers are null if a request has not finished yet, and onCreateView then fetches
     * both again. The tick lists are saved so they survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TIPOSINCIDENTES, responseTiposIncidentes);
        outState.putString(TIPOSAPOYOS, responseTiposApoyos);
        outState.putStringArrayList(CARGARTIPOSINCIDENTES, incidentesEscogidos);
        outState.putStringArrayList(CARGARTIPOSAPOYOS, apoyosEscogidos);
    }
}
