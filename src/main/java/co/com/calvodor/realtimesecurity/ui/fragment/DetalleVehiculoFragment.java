/*
 * Shows one vehicle's details loaded from the web service and lets the user open it for editing.
 * onCreate takes the vehicle from the arguments. onCreateView reads the stored session values,
 * binds the views, wires the edit button and, when a vehicle was passed, calls makeRequest with
 * its id. makeRequest posts credentials, parameters and a method name through RequestApi. Its
 * onDone fills the views, replaces the vehiculo field with one rebuilt from the response, and
 * colors the due-date counters, while the response and failure handlers hide the activity's
 * progress indicator. The edit button sends whatever vehiculo holds at click time, which is the
 * argument vehicle until a successful response replaces it.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleVehiculoFragment extends BaseFragment {

    /**
     * Tag for every Log.e call in this class.
     */
    private final static String TAG = "DetalleVehiculoFragment";
    /**
     * Set from the "vehiculo" argument in onCreate, then replaced by a fully populated instance
     * after a successful response; the edit button forwards this field.
     */
    private Vehiculo vehiculo;
    /**
     * The three session values are read in onCreateView before makeRequest runs, and makeRequest
     * copies them into the credenciales object.
     */
    private String user;
    private String pass;
    private String token;

    /**
     * Bound in onCreateView and written only from the response handler, so they show layout
     * defaults until the response arrives.
     */
    private TextView tvPlaca;
    private TextView tvPropietario;
    private TextView tvMarca;
    private TextView tvKilometraje;
    private TextView tvFechaKilometraje;
    private TextView tvModelo;
    private TextView tvLinea;
    private TextView tvMotor;
    private TextView tvChasis;
    private TextView tvVim;
    private TextView tvColor;
    private TextView tvAseguradoraSoat;
    private TextView tvAseguradoraRiesgo;
    private TextView tvFechaRiesgo;
    private TextView tvDiasRiesgoCheck;
    private TextView tvFechaCambioAceite;
    private TextView tvDiasCambioAceite;
    private TextView tvFechaSincronizacion;
    private TextView tvDiasSincronizacion;
    private TextView tvFechaAlineacion;
    private TextView tvDiasAlineacion;
    private TextView tvFechaCambioLlantas;
    private TextView tvDiasCambioLlantas;
    private TextView tvFechaTecnico;
    private TextView tvDiasTecnico;
    private TextView tvFechaSoat;
    private TextView tvDiasSoat;
    private ImageView ivIconVehiculo;
    private Button btnEditarVehiculo;

    private Bundle args;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() must hold a bundle when this runs, or this throws NullPointerException.
        // If the bundle has no "vehiculo" key, vehiculo stays null and no request is made later.
        this.setHasOptionsMenu(true);
        this.vehiculo = this.getArguments().getParcelable("vehiculo");
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the fragment without arguments, so callers must call setArguments with a "vehiculo"
     * parcelable before onCreate runs.
     */
    public static DetalleVehiculoFragment newInstance() {
        return new DetalleVehiculoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)this.getActivity()).showProgress(true);
        this.user = DataManagement.getData(this.getContext(), "usuario");
        this.pass = DataManagement.getData(this.getContext(), "pass");
        this.token = DataManagement.getData(this.getContext(), "tokensesion");
        // Every findViewById below depends on the ids in the item_vehicle layout; a missing id
        // yields null and fails at the first use.
        View view = inflater.inflate(R.layout.item_vehicle, container, false);

        this.tvPlaca = (TextView)view.findViewById(R.id.tv_placa_vehiculo);
        this.tvPropietario = (TextView)view.findViewById(R.id.tv_propietario_vehiculo);
        this.tvMarca = (TextView)view.findViewById(R.id.tv_marca_vehiculo);
        this.tvKilometraje = (TextView)view.findViewById(R.id.tv_kilometraje_vehiculo);
        this.tvFechaKilometraje = (TextView)view.findViewById(R.id.tv_fecha_km_vehiculo);
        this.tvModelo = (TextView)view.findViewById(R.id.tv_modelo_vehiculo);
        this.tvLinea = (TextView)view.findViewById(R.id.tv_linea_vehiculo);
        this.tvMotor = (TextView)view.findViewById(R.id.tv_numero_motor_vehiculo);
        this.tvChasis = (TextView)view.findViewById(R.id.tv_numero_chasis_vehiculo);
        this.tvVim = (TextView)view.findViewById(R.id.tv_numero_vim_vehiculo);
        this.tvColor = (TextView)view.findViewById(R.id.tv_color_vehiculo);
        this.tvAseguradoraSoat = (TextView)view.findViewById(R.id.tv_aseguradora_soat_vehiculo);
        this.tvAseguradoraRiesgo = (TextView)view.findViewById(R.id.tv_aseguradora_riesgo_vehiculo);
        this.tvFechaRiesgo = (TextView)view.findViewById(R.id.tv_fecha_riesgo_vehiculo);
        this.tvDiasRiesgoCheck = (TextView)view.findViewById(R.id.tv_dias_riesgo_check);
        this.tvFechaCambioAceite = (TextView)view.findViewById(R.id.tv_fecha_cambioaceite);
        this.tvDiasCambioAceite = (TextView)view.findViewById(R.id.tv_dias_cambioaceite_check);
        this.tvFechaSincronizacion = (TextView)view.findViewById(R.id.tv_fecha_sincronizacion);
        this.tvDiasSincronizacion = (TextView)view.findViewById(R.id.tv_dias_sincronizacion_check);
        this.tvFechaAlineacion = (TextView)view.findViewById(R.id.tv_fecha_alineacion);
        this.tvDiasAlineacion = (TextView)view.findViewById(R.id.tv_dias_alineacion_check);
        this.tvFechaCambioLlantas = (TextView)view.findViewById(R.id.tv_fecha_cambiollanta);
        this.tvDiasCambioLlantas = (TextView)view.findViewById(R.id.tv_dias_cambiollanta_check);
        this.tvFechaTecnico = (TextView)view.findViewById(R.id.tv_fecha_tecnicomecanica);
        this.tvDiasTecnico = (TextView)view.findViewById(R.id.tv_dias_tecnicomecanica_check);
        this.tvFechaSoat = (TextView)view.findViewById(R.id.tv_fecha_soat);
        this.tvDiasSoat = (TextView)view.findViewById(R.id.tv_dias_soat_check);
        this.ivIconVehiculo = (ImageView)view.findViewById(R.id.img_car);
        this.btnEditarVehiculo = (Button)view.findViewById(R.id.btn_editar_vehiculo);
        this.btnEditarVehiculo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the exact runtime class, not instanceof, so a context that is a
                // subclass of MainActivity or a wrapper is ignored and the click does nothing; the
                // cast below relies on this check.
                if(DetalleVehiculoFragment.this.getContext().getClass().equals(MainActivity.class)) {
                    Intent i = new Intent();
                    i.putExtra("target", "FormVehiculo");
                    // Sends the current field, so after a successful load the form receives all
                    // server fields, not only those from the arguments.
                    i.putExtra("vehiculo", DetalleVehiculoFragment.this.vehiculo);
                    i.putExtra("title", DetalleVehiculoFragment.this.getContext().getResources().getString(R.string.title_editarvehiculo));
                    i.putExtra("formnuevo", false);
                    ((MainActivity)DetalleVehiculoFragment.this.getContext()).changeFragment(i);
                }
            }
        });

        // Without a vehicle there is no id to query, so the views keep their layout contents.
        if(this.vehiculo != null)
            this.makeRequest(this.vehiculo.getId());

        // The title is set on every view creation, because the activity title is shared with other
        // screens.
        this.setTitleFragment(this.getContext().getResources().getString(R.string.title_misvehiculos));
        return view;
    }

    private void setTitleFragment(String title){
        this.getActivity().setTitle(title);
    }

    /**
     * Returns a new empty Bundle on each call, so this screen hands no state back through
     * BaseFragment.
     */
    @Override
    public Bundle getData() {
        return new Bundle();
    }

    @Override
    public void recoverData(Bundle args) {

    }

    /**
     * Builds the request body
     * {"credenciales":{usuario,pass,tokensesion},"parametros":{"idvehiculo":id},"metodo":"DetallesVehiculo"}
     * and posts it to ApiConstants.BASE_URL. The result comes back later through onDone or onFail.
     */
    private void makeRequest(final String idVehiculo){
        Map<String, Object> request = new HashMap<>();
        Map<String, String> credenciales = new HashMap<>();
        credenciales.put("usuario", this.user);
        credenciales.put("pass", this.pass);
        credenciales.put("tokensesion", this.token);
        // The nested maps are wrapped as JSONObjects so that the request map holds JSON objects
        // rather than plain maps.
        request.put("credenciales", new JSONObject(credenciales));
        Map<String, String> parametros = new HashMap<>();
        parametros.put("idvehiculo", idVehiculo);
        request.put("parametros", new JSONObject(parametros));
        request.put("metodo", "DetallesVehiculo");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // If the fragment was detached while the request ran, getActivity() is null, so
                // the handler returns before it touches views or casts the activity.
                if (DetalleVehiculoFragment.this.getActivity() == null) return;
                try {
                    // getString throws JSONException when a key is absent. The catch below then
                    // logs the error and hides the progress indicator without a toast.
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");

                    // Only the exact text "ok" counts as success; any other estado shows the
                    // server's mensaje as a toast.
                    if(estado.contentEquals("ok")){
                        // All fields are read before any view changes, so a missing key here
                        // throws while the screen is still untouched.
                        JSONObject res = response.getJSONObject("resultados");
                        String idvehiculo = res.getString("idvehiculo");
                        String placa = res.getString("placa");
                        String propietario = res.getString("propietario");
                        String nombremarca = res.getString("nombremarca");
                        String idmarca = res.getString("idmarca");
                        String kilometraje = res.getString("kilometraje");
                        String modelo = res.getString("modelo");
                        String color = res.getString("color");
                        String fechacambioaceite = res.getString("fechacambioaceite");
                        String fechasincronizacion = res.getString("fechasincronizacion");
                        String fechaalineacion = res.getString("fechaalineacion");
                        String fechacambiollantas = res.getString("fechacambiollantas");
                        String fecharevisiontecnico = res.getString("fecharevisiontecnico");
                        String fechasoat = res.getString("fechasoat");
                        String fechakilometraje = res.getString("fechakilometraje");
                        String idlinea = res.getString("idlinea");
                        String nombrelinea = res.getString("nombrelinea");
                        String numeromotor = res.getString("numeromotor");
                        String numerochasis = res.getString("numerochasis");
                        String numerovim = res.getString("numerovim");
                        String aseguradorasoat = res.getString("aseguradorasoat");
                        String aseguradorariesgo = res.getString("aseguradorariesgo");
                        String idaseguradorasoat = res.getString("idaseguradorasoat");
                        String idaseguradorariesgo = res.getString("idaseguradorariesgo");
                        String vigenciatodoriesgo = res.getString("vigenciatodoriesgo");
                        String estado_vehiculo = res.getString("estadovehiculo");

                        // Only the exact status "Activo" shows the check icon. Any other status
                        // hides the edit button and shows the unchecked icon, so only active
                        // vehicles can be edited from here.
                        if(estado_vehiculo.contentEquals("Activo"))
                            DetalleVehiculoFragment.this.ivIconVehiculo.setImageResource(R.drawable.carcheck);
                        else{
                            DetalleVehiculoFragment.this.btnEditarVehiculo.setVisibility(View.GONE);
                            DetalleVehiculoFragment.this.ivIconVehiculo.setImageResource(R.drawable.caruncheck);
                        }

                        DetalleVehiculoFragment.this.tvPlaca.setText(placa);
                        DetalleVehiculoFragment.this.tvPropietario.setText(propietario);
                        DetalleVehiculoFragment.this.tvMarca.setText(nombremarca);
                        // Appends the unit with no space, so "15000" is shown as "15000km".
                        DetalleVehiculoFragment.this.tvKilometraje.setText(kilometraje.concat("km"));
                        DetalleVehiculoFragment.this.tvFechaKilometraje.setText(fechakilometraje);
                        DetalleVehiculoFragment.this.tvModelo.setText(modelo);
                        DetalleVehiculoFragment.this.tvColor.setText(color);
                        DetalleVehiculoFragment.this.tvLinea.setText(nombrelinea);
                        DetalleVehiculoFragment.this.tvMotor.setText(numeromotor);
                        DetalleVehiculoFragment.this.tvChasis.setText(numerochasis);
                        DetalleVehiculoFragment.this.tvVim.setText(numerovim);
                        DetalleVehiculoFragment.this.tvAseguradoraSoat.setText(aseguradorasoat);
                        DetalleVehiculoFragment.this.tvAseguradoraRiesgo.setText(aseguradorariesgo);
                        DetalleVehiculoFragment.this.tvFechaRiesgo.setText(vigenciatodoriesgo);

                        // These six date views are written again by the loop below with dates from
                        // fechasvencimiento, so the values set here are visible only if that loop
                        // fails first.
                        DetalleVehiculoFragment.this.tvFechaCambioAceite.setText(fechacambioaceite);
                        DetalleVehiculoFragment.this.tvFechaSincronizacion.setText(fechasincronizacion);
                        DetalleVehiculoFragment.this.tvFechaAlineacion.setText(fechaalineacion);
                        DetalleVehiculoFragment.this.tvFechaCambioLlantas.setText(fechacambiollantas);
                        DetalleVehiculoFragment.this.tvFechaTecnico.setText(fecharevisiontecnico);
                        DetalleVehiculoFragment.this.tvFechaSoat.setText(fechasoat);

                        // The rebuilt vehicle takes its id and fields from the response, not from
                        // the argument. If parsing fails further down, this replacement has
                        // already happened.
                        DetalleVehiculoFragment.this.vehiculo = new Vehiculo(idvehiculo, placa, propietario, nombremarca);
                        DetalleVehiculoFragment.this.vehiculo.setIdmarca(idmarca);
                        DetalleVehiculoFragment.this.vehiculo.setKilometraje(kilometraje);
                        DetalleVehiculoFragment.this.vehiculo.setModelo(modelo);
                        DetalleVehiculoFragment.this.vehiculo.setColor(color);
                        DetalleVehiculoFragment.this.vehiculo.setFechacambioaceite(fechacambioaceite);
                        DetalleVehiculoFragment.this.vehiculo.setFechasincronizacion(fechasincronizacion);
                        DetalleVehiculoFragment.this.vehiculo.setFechaalineacion(fechaalineacion);
                        DetalleVehiculoFragment.this.vehiculo.setFechacambiollanta(fechacambiollantas);
                        DetalleVehiculoFragment.this.vehiculo.setFechatecnicomecanica(fecharevisiontecnico);
                        DetalleVehiculoFragment.this.vehiculo.setFechasoat(fechasoat);
                        DetalleVehiculoFragment.this.vehiculo.setFechakilometraje(fechakilometraje);
                        DetalleVehiculoFragment.this.vehiculo.setLinea(nombrelinea);
                        DetalleVehiculoFragment.this.vehiculo.setIdlinea(idlinea);
                        DetalleVehiculoFragment.this.vehiculo.setNumeromotor(numeromotor);
                        DetalleVehiculoFragment.this.vehiculo.setNumerochasis(numerochasis);
                        DetalleVehiculoFragment.this.vehiculo.setNumerovim(numerovim);
                        DetalleVehiculoFragment.this.vehiculo.setAseguradorasoat(aseguradorasoat);
                        DetalleVehiculoFragment.this.vehiculo.setIdaseguradorasoat(idaseguradorasoat);
                        DetalleVehiculoFragment.this.vehiculo.setAseguradoratodoriesgo(aseguradorariesgo);
                        DetalleVehiculoFragment.this.vehiculo.setIdaseguradoratodoriesgo(idaseguradorariesgo);
                        DetalleVehiculoFragment.this.vehiculo.setFechatodoriesgo(vigenciatodoriesgo);
                        DetalleVehiculoFragment.this.vehiculo.setEstado(estado_vehiculo);


                        // A missing fechasvencimiento, or a missing key inside it, throws after
                        // the views above and the vehiculo field are already updated, which leaves
                        // a partly filled screen.
                        JSONObject fechasvencimiento = res.getJSONObject("fechasvencimiento");

                        // keys, tvFechas and tvDias are parallel arrays tied by index; for
                        // example, i = 5 reads "fechasoat" into tvFechaSoat and tvDiasSoat. A new
                        // date needs an entry at the same index in all three.
                        String[] keys = {"fechacambioaceite", "fechasincronizacion", "fechaalineacion", "fechacambiollantas",
                                "fecharevisiontecnico", "fechasoat"};
                        TextView[] tvFechas = {DetalleVehiculoFragment.this.tvFechaCambioAceite, DetalleVehiculoFragment.this.tvFechaSincronizacion,
                                DetalleVehiculoFragment.this.tvFechaAlineacion, DetalleVehiculoFragment.this.tvFechaCambioLlantas,
                                DetalleVehiculoFragment.this.tvFechaTecnico, DetalleVehiculoFragment.this.tvFechaSoat};
                        TextView[] tvDias = {DetalleVehiculoFragment.this.tvDiasCambioAceite, DetalleVehiculoFragment.this.tvDiasSincronizacion,
                                DetalleVehiculoFragment.this.tvDiasAlineacion, DetalleVehiculoFragment.this.tvDiasCambioLlantas,
                                DetalleVehiculoFragment.this.tvDiasTecnico, DetalleVehiculoFragment.this.tvDiasSoat};

                        // Each pass reads the nested object for one key, writes its "fecha" into
                        // the date view and its "diferenciacad" into the days view.
                        for(int i = 0; i < keys.length; i++){
                            JSONObject fecha = fechasvencimiento.getJSONObject(keys[i]);
                            String fechavence = fecha.getString("fecha");
                            String diferenciacad = fecha.getString("diferenciacad");
                            String alerta = fecha.getString("alerta");

                            tvFechas[i].setText(fechavence);
                            tvDias[i].setText(diferenciacad);

                            // The color is set on both branches, so a value that stops alerting
                            // goes from red3 back to black.
                            if(alerta.contentEquals("1"))
                                tvDias[i].setTextColor(DetalleVehiculoFragment.this.getResources().getColor(R.color.red3));
                            else
                                tvDias[i].setTextColor(DetalleVehiculoFragment.this.getResources().getColor(R.color.black));
                        }
                    }
                    else{
                        // Shows the server's own explanation rather than a local string.
                        Toast.makeText(DetalleVehiculoFragment.this.getContext(), mensaje, Toast.LENGTH_LONG).show();
                    }

                    ((MainActivity)DetalleVehiculoFragment.this.getActivity()).showProgress(false);
                } catch (JSONException e) {
                    // A parse error shows the user nothing; it is only logged, and any views set
                    // before the failure keep their new values.
                    Log.e(DetalleVehiculoFragment.TAG, "Respuesta de JSON", e);
                    ((MainActivity)DetalleVehiculoFragment.this.getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError e) {
                // Same detach guard as onDone. Network errors show the generic error_vehiculos
                // message instead of the Volley error text.
                if (DetalleVehiculoFragment.this.getActivity() == null) return;
                Toast.makeText(DetalleVehiculoFragment.this.getContext(),
                        DetalleVehiculoFragment.this.getResources().getString(R.string.error_vehiculos), Toast.LENGTH_SHORT).show();

                ((MainActivity)DetalleVehiculoFragment.this.getActivity()).showProgress(false);
            }
        };
        // postMap can throw synchronously. The catch hides the progress indicator, which no
        // callback would otherwise hide.
        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, request, onFinish);
        } catch (Exception e) {
            Log.e(DetalleVehiculoFragment.TAG, "Request al webservice", e);
            ((MainActivity)this.getActivity()).showProgress(false);
        }
    }
}
