/*
 * Loads the signed-in member's profile from the web service into an editable form, fills the
 * language, country and division spinners, and posts the edits back. onCreateView shows the
 * progress indicator and calls makeRequest; its DetallesAfiliado response fills the fields and
 * then starts the Paises and ListarDivisiones requests, whose responses hide the indicator again.
 * Every save, whether from the options menu, the image button or one of the dialogs, goes through
 * requestActualizarDatos. That method posts EditarDetallesAfiliado and, on success, fetches
 * MenuAfiliado before it navigates. The flags passvencido, validartratamientodatos and
 * aceptatratamientodatos come from the arguments and the server, and they decide whether the
 * password dialog or the data-treatment dialog has to come before a save.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Division;
import co.com.calvodor.realtimesecurity.domain.Ejecutivo;
import co.com.calvodor.realtimesecurity.domain.Pais;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosted by MainActivity. It casts getActivity() to MainActivity throughout for the
 * progress indicator, navigation, language and logout, so it cannot run inside any other activity.
 */
public class ConfiguracionFragment extends Fragment {

    public static final String TAG = ConfiguracionFragment.class.getName();
    private Bundle args;

    /**
     * Stays null until a DetallesAfiliado response with estado "ok" is parsed. The image button
     * checks it before opening the image screen.
     */
    private Ejecutivo mEjecutivo;
    /**
     * Set only when a country id in the Paises response equals idpaisseleccionado. Otherwise it
     * keeps its earlier value, which starts as null.
     */
    private Pais paisSeleccionado;
    /**
     * Set only when a division id in the ListarDivisiones response equals the id passed to
     * spinnerDivision. Otherwise it keeps its earlier value.
     */
    private Division divisionSeleccionado;

    //Data

    private String aceptatratamientodatos;
    /**
     * Text that the server returns in textotratamiento and that dialogTratamientoDatos shows. The
     * dialog turns null into an empty string first.
     */
    private String textotratamientodatos;
    /**
     * Argument flag. When it is "Si", a redirecting save goes to Home instead of going back.
     */
    private String primeravez;
    /**
     * Argument flag. When it is "Si", the password dialog opens after the profile loads and opens
     * again after any failed save.
     */
    private String passvencido;
    /**
     * onCreate always overwrites this default with the argument, or with "" when the key is
     * absent.
     */
    private String validartratamientodatos = "No";
    /**
     * Filled by the password dialog. requestActualizarDatos copies these two values into the
     * password fields only when both are non-empty.
     */
    private String passnuevodialog = "";
    private String passconfirmdialog = "";
    /**
     * Kept in a field so the password dialog can be shown again with the same conditions text
     * after a failed save.
     */
    private String textocondpass = "";

    //Fields
    private EditText mNombre;
    private EditText mCargo;
    private EditText mDireccion;
    private EditText mCiudad;
    private EditText mTipoSangre;
    private EditText mTelefono;
    private EditText mContactoTelefono;
    private EditText mContactoNombre;
    private EditText mContactoEmail;
    private EditText mEps;
    private EditText mObservaciones;
    private EditText mVehiculo;
    private EditText mPassNuevo;
    private EditText mPassConfirmar;
    private Spinner spIdioma;
    private Spinner spPais;
    private Spinner spDivision;
    private Button btnImagen;

    //Shared Prefs
    private String user;
    private String token;
    private String pass;

    //Adapters
    private ArrayAdapter adapterSpinnerPais;
    private ArrayAdapter adapterSpinnerDivision;
    /**
     * Static, so it outlives this instance. If the selected language matches neither case in
     * requestActualizarDatos, it keeps the value from the previous save, and that value is what
     * gets stored under "Idioma".
     */
    private static String idiomaAbrev;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Missing keys become "" so the later contentEquals checks on these flags never run on
        // null. getArguments() is non-null here only because newInstance always sets a Bundle.
        validartratamientodatos = (getArguments().getString("validartratamientodatos") == null ? "" : getArguments().getString("validartratamientodatos") );
        primeravez = (getArguments().getString("primeravez") == null ? "" : getArguments().getString("primeravez") );
        passvencido = (getArguments().getString("passvencido") == null ? "" : getArguments().getString("passvencido") );
        super.onCreate(savedInstanceState);
    }

    public ConfiguracionFragment() {
        // Required empty public constructor
    }

    /**
     * Usa esta factoria para instanciar una nueva instancia de este fragmento
     *
     * @return Una nueva instancia de ConfiguracionFragment.
     */
    public static ConfiguracionFragment newInstance() {
        ConfiguracionFragment fragment = new ConfiguracionFragment();
        // Without this Bundle, getArguments() would return null and the reads in onCreate would
        // throw a NullPointerException.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity) getActivity()).showProgress(true);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_configuracion, container, false);
        mNombre = (EditText)view.findViewById(R.id.value_nombre);
        mCargo = (EditText)view.findViewById(R.id.value_cargo);
        mCiudad = (EditText)view.findViewById(R.id.value_ciudad);
        mDireccion = (EditText)view.findViewById(R.id.value_direccion);
        mTelefono = (EditText)view.findViewById(R.id.value_telefono);
        mTipoSangre = (EditText)view.findViewById(R.id.value_tiposangre);
        mContactoNombre = (EditText)view.findViewById(R.id.value_contactonombre);
        mContactoTelefono = (EditText)view.findViewById(R.id.value_contactotelefono);
        mContactoEmail = (EditText)view.findViewById(R.id.value_contactoemail);
        mEps = (EditText)view.findViewById(R.id.value_eps);
        mObservaciones = (EditText) view.findViewById(R.id.value_observaciones);
        mVehiculo = (EditText) view.findViewById(R.id.value_vehiculo);
        mPassNuevo = (EditText) view.findViewById(R.id.value_contrasena);
        mPassConfirmar = (EditText) view.findViewById(R.id.value_contrasena_confirmar);
        spIdioma = (Spinner) view.findViewById(R.id.spinner_idioma);
        btnImagen = (Button) view.findViewById(R.id.btn_imagen);
        spPais = (Spinner) view.findViewById(R.id.spinner_pais);
        spDivision = (Spinner) view.findViewById(R.id.spinner_divison);

        // Starts the load chain. The argument is sent unchanged as the idusuario parameter.
        makeRequest("");

        btnImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploading needs a loaded profile and both spinners filled. Both spinners stay
                // empty until their own responses arrive, so tapping early only shows an error
                // toast.
                if (mEjecutivo == null || spPais.getSelectedItem() == null || spDivision.getSelectedItem() == null) {
                    Toast.makeText(getContext(), getResources().getString(R.string.error_imagenperfil), Toast.LENGTH_SHORT).show();
                } else {
                    // Posts the current form with redirect false, so the MenuAfiliado step after
                    // it only refreshes the stored modules and the menu and never navigates. The
                    // screen change below does not wait for that save to finish.
                    requestActualizarDatos(false);

                    Intent n = new Intent();
                    n.putExtra("target", "ImagenPerfil");
                    n.putExtra("title", getResources().getString(R.string.btn_imagenperfil));
                    // Passes on the image value that the server returned in imagenusuario.
                    n.putExtra("urlImagen",mEjecutivo.getImagen());
                    ((MainActivity) getActivity()).changeFragment(n);
                }
            }
        });

        return view;
    }

    /**
     * Copies the loaded profile into the text fields. It runs only after mEjecutivo is built from
     * a successful response, and it leaves the two password fields untouched.
     */
    private void setDetalleEjecutivo() {
        mNombre.setText(mEjecutivo.getNombre());
        mCargo.setText(mEjecutivo.getCargo());
        mCiudad.setText(mEjecutivo.getCiudad());
        mDireccion.setText(mEjecutivo.getDireccion());
        mTelefono.setText(mEjecutivo.getTelefonofijo());
        mTipoSangre.setText(mEjecutivo.getTiposangre());
        mObservaciones.setText(mEjecutivo.getObservaciones());
        mVehiculo.setText(mEjecutivo.getVehiculo());
        mContactoNombre.setText(mEjecutivo.getContactoemergencia());
        mContactoTelefono.setText(mEjecutivo.getContactoemergenciatel());
        mContactoEmail.setText(mEjecutivo.getContactoemergenciamail());
        mEps.setText(mEjecutivo.getEps());
    }

    /**
     * Consulta el detalle del afiliado y carga los datos, el idioma, los paises y las divisiones
     */
    private void makeRequest(String idUsuario) {

        // Credentials are read fresh from stored preferences and kept in fields, because the
        // nested Paises request and the later save reuse them.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");
        String url = ApiConstants.BASE_URL;
        String metodo = "DetallesAfiliado";

        // The request body has three keys: credenciales (usuario, pass, tokensesion), parametros
        // (idusuario) and metodo. The other requests in this class use the same shape.
        Map<String, Object> map = new HashMap<>();

        Map<String, Object> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        JSONObject credencialesJson = new JSONObject(credenciales);

        map.put("credenciales", credencialesJson);

        Map<String, Object> parametros = new HashMap<>();
        parametros.put("idusuario", idUsuario);
        JSONObject parametrosJson = new JSONObject(parametros);

        map.put("parametros", parametrosJson);
        map.put("metodo", metodo);

        RequestApi.OnFinish request = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // The fragment may already be detached when the response arrives. Returning here
                // skips all UI work and leaves the progress indicator as it is.
                if (getActivity() == null) return;
                String cedula;
                String cargo;
                String ciudad;
                String contactoEmergencia;
                String contactoEmergenciaTel;
                String contactoEmergenciaEmail;
                String correo;
                String direccion;
                String eps;
                String idLenguaje;
                String imagen;
                String nombre;
                String observaciones;
                String perfil;
                String telefonoFijo;
                String telefonoMovil;
                String tipoSangre;
                String vehiculo;
                String idPais;
                String idDivision;



                // getString throws when a key is missing, so one absent field makes the catch
                // below abort the whole parse. The form stays empty and only the indicator is
                // hidden.
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");

                    // Any estado other than "ok" shows the server's mensaje and backs out of this
                    // screen.
                    if (estado.contentEquals("ok")) {
                        JSONObject resultados = response.getJSONObject("resultados");
                        cedula = resultados.getString("cedula");
                        nombre = resultados.getString("nombre");
                        tipoSangre = resultados.getString("tiposangre");
                        observaciones = resultados.getString("observacionesusuario");
                        cargo = resultados.getString("cargousuario");
                        eps = resultados.getString("eps");
                        telefonoFijo = resultados.getString("telefonofijo");
                        telefonoMovil = resultados.getString("telefonocelular");
                        direccion = resultados.getString("direccion");
                        correo = resultados.getString("correousuario");
                        ciudad = resultados.getString("ciudadusuario");
                        contactoEmergencia = resultados.getString("contactoemergencia");
                        contactoEmergenciaTel = resultados.getString("contactoemergenciatel");
                        contactoEmergenciaEmail = resultados.getString("contactoemergenciaemail");
                        imagen = resultados.getString("imagenusuario");
                        perfil = resultados.getString("perfilusuario");
                        vehiculo = resultados.getString("vehiculousuario");
                        idLenguaje = resultados.getString("idlenguaje");

                        // Kept for onOptionsItemSelected, which decides on it whether to show the
                        // data-treatment dialog, and sent back unchanged on every save.
                        aceptatratamientodatos = resultados.getString("aceptatratamientodatos");
                        textotratamientodatos = resultados.getString("textotratamiento");

                        idPais = resultados.getString("idpaisseleccionado");
                        idDivision = resultados.getString("iddivision");

                        // The password dialog opens as soon as the profile is parsed, before the
                        // fields and spinners are filled. It cannot be dismissed without valid
                        // input.
                        if(passvencido.contentEquals("Si")) {
                            textocondpass = resultados.getString("textocondicionespass");
                            dialogCambiarPass(textocondpass);
                        }

                        // Only the fields this form shows go into Ejecutivo, plus the image value
                        // that the image button passes on.
                        mEjecutivo = new Ejecutivo(nombre);
                        mEjecutivo.setImagen(imagen);
                        mEjecutivo.setCargo(cargo);
                        mEjecutivo.setCiudad(ciudad);
                        mEjecutivo.setDireccion(direccion);
                        mEjecutivo.setTelefonofijo(telefonoFijo);
                        mEjecutivo.setTiposangre(tipoSangre);
                        mEjecutivo.setObservaciones(observaciones);
                        mEjecutivo.setContactoemergencia(contactoEmergencia);
                        mEjecutivo.setContactoemergenciatel(contactoEmergenciaTel);
                        mEjecutivo.setContactoemergenciamail(contactoEmergenciaEmail);
                        mEjecutivo.setEps(eps);
                        mEjecutivo.setVehiculo(vehiculo);

                        setDetalleEjecutivo();

                        //Bajar el idioma y el pais
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                                getContext(), R.array.spinnerIdioma,
                                android.R.layout.simple_spinner_item);
                        // The language spinner is built from a resource array, so the labels
                        // compared below must match that array's text exactly.
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Apply the adapter to the spinner
                        spIdioma.setAdapter(adapter);

                        if (!idLenguaje.equals(null)) {
                            if (!idLenguaje.contentEquals("")) {
                                // Starts at the position of an empty label. If idlenguaje is
                                // neither "1" nor "111", that default is what gets selected. For
                                // example, "111" selects the position of "English" in
                                // spinnerIdioma.
                                int posicionIdioma = adapter.getPosition("");

                                switch (idLenguaje) {
                                    case "1":
                                        posicionIdioma = adapter.getPosition("Español");
                                        break;
                                    case "111":
                                        posicionIdioma = adapter.getPosition("English");
                                        break;
                                }
                                spIdioma.setSelection(posicionIdioma);
                            }
                        }

                        // Nested inside the success branch so that it runs only once idPais is
                        // known, because the selected country is taken from this response.
                        String url = ApiConstants.BASE_URL;
                        String metodo = "Paises";

                        Map<String, Object> map = new HashMap<>();

                        Map<String, Object> credenciales = new HashMap<>();
                        credenciales.put("usuario", user);
                        credenciales.put("pass", pass);
                        credenciales.put("tokensesion", token);
                        JSONObject credencialesJson = new JSONObject(credenciales);

                        map.put("credenciales", credencialesJson);
                        map.put("metodo", metodo);

                        RequestApi.OnFinish request = new RequestApi.OnFinish() {
                            @Override
                            public void onDone(JSONObject response) {
                                if (getActivity() == null) return;
                                try {
                                    String estado = response.getString("estado");
                                    String mensaje = response.getString("mensaje");

                                    if (estado.contentEquals("ok")) {
                                        JSONArray resultados = response.getJSONArray("resultados");
                                        // The placeholder has id "0" and is marked permitido "1",
                                        // so it stays selectable at index 0 and every server
                                        // country moves up by one. Two results with ids "3" and
                                        // "5" give an array of length 3, with "5" at index 2.
                                        Pais defaultPais = new Pais("0", getResources().getString(R.string.tag_pais));
                                        defaultPais.setPermitido("1");
                                        Pais[] paises = new Pais[resultados.length() + 1];
                                        paises[0] = defaultPais;

                                        for (int i = 0; i < resultados.length(); i++) {
                                            JSONObject obj = resultados.getJSONObject(i);
                                            String id = obj.getString("id");
                                            String nombre = obj.getString("nombre");
                                            String permitido = obj.getString("permitido");

                                            Pais pais = new Pais(id, nombre);
                                            pais.setPermitido(permitido);

                                            // Matches by id string. The selected country is the
                                            // same object that goes into the array, so getPosition
                                            // below finds it by equality.
                                            if (idPais.contentEquals(id)) {
                                                paisSeleccionado = pais;
                                            }

                                            paises[i + 1] = pais;
                                        }

                                        // The anonymous subclass reads the captured paises array,
                                        // and that array's order matches the adapter's positions.
                                        adapterSpinnerPais = new ArrayAdapter<Pais>(getContext(), android.R.layout.simple_spinner_item, paises) {
                                            @Override
                                            public boolean isEnabled(final int position) {
                                                // A country with permitido "0" cannot be chosen from
                                                // the drop-down.
                                                return (paises[position].getPermitido().contentEquals("0")) ? false : true;
                                            }

                                            @Override
                                            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                                                // The cast to TextView holds because
                                                // simple_spinner_dropdown_item inflates a single
                                                // text view. Disallowed countries are grayed out so
                                                // they match isEnabled.
                                                final View view = super.getDropDownView(position, convertView, parent);
                                                final TextView txt = (TextView) view;
                                                if (getItem(position).getPermitido().contentEquals("0")) {
                                                    txt.setTextColor(Color.GRAY);
                                                } else {
                                                    txt.setTextColor(Color.BLACK);
                                                }
                                                return view;
                                            }
                                        };
                                        adapterSpinnerPais.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        spPais.setAdapter(adapterSpinnerPais);
                                        // With idPais "5" in the example above, pos is 2. If no id
                                        // matched, paisSeleccionado is still null or holds the
                                        // previous match.
                                        if (idPais != null) {
                                            if (idPais.length() > 0) {
                                                int pos = adapterSpinnerPais.getPosition(paisSeleccionado);
                                                spPais.setSelection(pos);
                                            }
                                        }
                                    }
                                    ((MainActivity) getActivity()).showProgress(false);

                                } catch (JSONException e) {
                                    Log.e(TAG, "Respuesta de JSON", e);
                                    ((MainActivity) getActivity()).showProgress(false);
                                }
                            }

                            @Override
                            public void onFail(VolleyError e) {
                                if (getActivity() == null) return;
                                // Only the country list failed at this point. The profile fields
                                // are already filled.
                                Toast.makeText(getContext(), getResources().getString(R.string.error_departamento), Toast.LENGTH_SHORT).show();
                                Log.e("errorVolley", e.toString());
                                ((MainActivity) getActivity()).showProgress(false);
                            }

                        };
                        try {
                            RequestApi.getInstance().postMap(url, map, request);
                        } catch (Exception e) {
                            Log.e(TAG, "Request al webservice", e);
                        }

                        // Called right after the Paises request is posted rather than inside its
                        // callback, so both lists load at the same time. Whichever finishes first
                        // hides the indicator.
                        spinnerDivision(idDivision);



                    } else {
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        // Leaves the screen when the server refuses the profile request.
                        getActivity().onBackPressed();
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }
            @Override
            public void onFail(VolleyError e) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_detalleusuario), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            // Posts the first request of the chain. Every later step is started from its
            // callbacks.
            RequestApi.getInstance(getActivity()).postMap(url, map, request);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Fetches ListarDivisiones and fills spDivision with a placeholder at index 0, then selects
     * the division whose iddivision equals the given id.
     */
    private void spinnerDivision(String iddivisionseleccionado) {

        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");
        String url = ApiConstants.BASE_URL;
        String metodo = "ListarDivisiones";

        Map<String, Object> map = new HashMap<>();

        Map<String, Object> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        JSONObject credencialesJson = new JSONObject(credenciales);

        map.put("credenciales", credencialesJson);
        map.put("metodo", metodo);

        RequestApi.OnFinish request = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");

                    if (estado.contentEquals("ok")) {
                        JSONArray resultados = response.getJSONArray("resultados");
                        Division[] divisiones = new Division[resultados.length() + 1];

                        // The placeholder has id "0", so saving without picking a division sends
                        // iddivision "0". The real divisions start at index 1.
                        divisiones[0] = new Division("0",getResources().getString(R.string.tag_division));
                        for (int i = 0; i < resultados.length(); i++) {

                            JSONObject obj = resultados.getJSONObject(i);

                            String id = obj.getString("iddivision");
                            String nombre = obj.getString("nombredivision");
                            Division division = new Division(id, nombre);

                            // The matching object is the same one placed into the array, so
                            // getPosition below locates it by equality.
                            if (iddivisionseleccionado.contentEquals(id)) {
                                divisionSeleccionado = division;
                            }

                            divisiones[i + 1] = division;

                        }
                        adapterSpinnerDivision = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, divisiones);
                        adapterSpinnerDivision.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spDivision.setAdapter(adapterSpinnerDivision);
                        // With results "2" and "7" and a selected id of "7", the array is
                        // {placeholder, "2", "7"} and pos is 2.
                        if (iddivisionseleccionado != null) {
                            if (iddivisionseleccionado.length() > 0) {
                                int pos = adapterSpinnerDivision.getPosition(divisionSeleccionado);
                                spDivision.setSelection(pos);
                            }
                        }
                    }
                    ((MainActivity) getActivity()).showProgress(false);

                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError e) {
                if (getActivity() == null) return;
                // Only the division list failed. The profile and the country list can still be
                // loaded.
                Toast.makeText(getContext(), getResources().getString(R.string.error_division), Toast.LENGTH_SHORT).show();
                Log.e("errorVolley", e.toString());
                ((MainActivity) getActivity()).showProgress(false);
            }

        };
        try {
            RequestApi.getInstance().postMap(url, map, request);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Posts the edited profile as EditarDetallesAfiliado. It first checks that all three spinners
     * have a selection and applies the chosen language. redirect decides whether a successful save
     * also navigates: false only refreshes the menu, true goes Home or back.
     */
    private void requestActualizarDatos(Boolean redirect) {

        // Makes the password-dialog values the ones that get sent, replacing anything typed into
        // the form's own password fields.
        if(!TextUtils.isEmpty(passnuevodialog) && !TextUtils.isEmpty(passconfirmdialog)) {
            mPassNuevo.setText(passnuevodialog);
            mPassConfirmar.setText(passconfirmdialog);
        }

        final String nombre = String.valueOf(mNombre.getText());
        // Only the new password is trimmed. The confirmation is sent exactly as typed.
        final String passnuevo = String.valueOf(mPassNuevo.getText()).trim();
        final String confirmarPass = String.valueOf(mPassConfirmar.getText());
        final String cargo = String.valueOf(mCargo.getText());
        final String ciudad = String.valueOf(mCiudad.getText());
        final String direccion = String.valueOf(mDireccion.getText());
        final String telefono = String.valueOf(mTelefono.getText());
        final String tipoSangre = String.valueOf(mTipoSangre.getText());
        final String observaciones = String.valueOf(mObservaciones.getText());
        final String contactoNombre = String.valueOf(mContactoNombre.getText());
        final String contactoTelefono = String.valueOf(mContactoTelefono.getText());
        final String contactoEmail = String.valueOf(mContactoEmail.getText());
        final String eps = String.valueOf(mEps.getText());
        final String vehiculo = String.valueOf(mVehiculo.getText());
        // The spinners stay empty until their responses arrive. Stopping here also hides the
        // indicator that the caller may have turned on.
        if (spIdioma.getSelectedItem() == null || spPais.getSelectedItem() == null || spDivision.getSelectedItem() == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.error_imagenperfil), Toast.LENGTH_SHORT).show();
            ((MainActivity) getActivity()).showProgress(false);
            return;
        }
        final String idioma = spIdioma.getSelectedItem().toString();
        // These casts hold because the adapters are built from Pais[] and Division[]. A
        // placeholder selection sends id "0".
        final Pais pais = (Pais) spPais.getSelectedItem();
        Division division = (Division) spDivision.getSelectedItem();
        final String idPais = pais.getIdPais();
        final String idDivision = division.getIdDivision();




        // The image is taken from MainActivity, not from this form, and is attached below only
        // when it is non-empty.
        String imagen = "";

        if (getActivity() instanceof MainActivity) {
            imagen = ((MainActivity) getActivity()).getProfileImage();
        }

        String idLenguaje = "";

        // The labels map to "1"/"es" and "111"/"en". Any other label leaves idLenguaje as "" and
        // keeps the previous idiomaAbrev. The language is applied to the activity before the
        // server answers.
        switch (idioma) {
            case "Español":
                idiomaAbrev = "es";
                ((MainActivity) getActivity()).setLanguage(idiomaAbrev);
                idLenguaje = "1";
                break;
            case "English":
                idiomaAbrev = "en";
                ((MainActivity) getActivity()).setLanguage(idiomaAbrev);
                idLenguaje = "111";
                break;
        }

        updateViews();

        String url = ApiConstants.BASE_URL;
        String metodo = "EditarDetallesAfiliado";

        Map<String, Object> map = new HashMap<>();

        Map<String, Object> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);
        JSONObject credencialesJson = new JSONObject(credenciales);

        map.put("credenciales", credencialesJson);

        // The key names mirror those read in makeRequest, so a loaded and unchanged form posts
        // back the same values.
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("nombre", nombre);
        parametros.put("pass",passnuevo);
        parametros.put("passconfirmar",confirmarPass);
        parametros.put("tiposangre", tipoSangre);
        parametros.put("observacionesusuario", observaciones);
        parametros.put("vehiculousuario", vehiculo);
        parametros.put("idlenguaje", idLenguaje);
        parametros.put("cargousuario", cargo);
        parametros.put("eps", eps);
        parametros.put("telefonofijo", telefono);
        parametros.put("direccion", direccion);
        parametros.put("ciudadusuario", ciudad);
        parametros.put("contactoemergencia", contactoNombre);
        parametros.put("contactoemergenciatel", contactoTelefono);
        parametros.put("contactoemergenciaemail", contactoEmail);
        parametros.put("idpaisseleccionado", idPais);
        parametros.put("iddivision", idDivision);
        // Sent only once it is known, either from the profile response or after the user accepts
        // in the data-treatment dialog.
        if (aceptatratamientodatos != null) {
            parametros.put("aceptatratamientodatos", aceptatratamientodatos);
        }
        // Wrapped as an object with the base64 text and a fixed "jpeg" extension under
        // imagenusuario.
        if (imagen != null) {
            if (!imagen.isEmpty()) {
                Map<String, Object> datosImagen = new HashMap<>();
                datosImagen.put("base64", imagen);
                datosImagen.put("extension", "jpeg");
                JSONObject datosImagenJson = new JSONObject(datosImagen);
                parametros.put("imagenusuario", datosImagenJson);
            }
        }
        JSONObject parametrosJson = new JSONObject(parametros);

        map.put("parametros", parametrosJson);
        map.put("metodo", metodo);

        RequestApi.OnFinish request = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");

                    // Success needs both estado "ok" and resultados "1". Any other resultados
                    // shows the server message instead.
                    if (estado.contentEquals("ok")) {
                        String resultados = response.getString("resultados");
                        if(resultados.contentEquals("1")){
                            // The language is stored only after the server accepts the save, even
                            // though the activity already switched to it above.
                            DataManagement.saveData(getContext(),"Idioma",idiomaAbrev);

                            // Storing the new password keeps later credential reads in step with
                            // the server. An empty new password leaves the stored one as it was.
                            if(!passnuevo.equals("") && passnuevo != null) {
                                DataManagement.saveData(getContext(), "pass", passnuevo);
                                pass = passnuevo;
                            }
                            // Fetches MenuAfiliado with the possibly updated credentials so the
                            // navigation menu reflects the saved settings.
                            String url = ApiConstants.BASE_URL;
                            String metodo = "MenuAfiliado";

                            Map<String, Object> map = new HashMap<>();

                            Map<String, Object> credenciales = new HashMap<>();
                            credenciales.put("usuario", user);
                            credenciales.put("pass", pass);
                            credenciales.put("tokensesion", token);
                            JSONObject credencialesJson = new JSONObject(credenciales);

                            map.put("credenciales", credencialesJson);

                            map.put("metodo", metodo);

                            RequestApi.OnFinish request = new RequestApi.OnFinish() {
                                @Override
                                public void onDone(JSONObject response) {
                                    if (getActivity() == null) return;
                                    try {
                                        // The whole response is stored as a string under
                                        // ModulosString before the activity rebuilds its
                                        // navigation view.
                                        String modulos = response.toString();
                                        DataManagement.saveData(getContext(),"ModulosString",modulos);
                                        MainActivity mainAc = (MainActivity) getActivity();
                                        mainAc.refreshNavigationview();

                                        String idPaisSeleccionado = DataManagement.getData(getContext(), "PaisSeleccionado");
                                        String idDivisionSeleccionada = DataManagement.getData(getContext(), "DivisionSeleccionado");

                                        if(redirect) {
                                            // Goes Home if any set-up condition is pending: a
                                            // first sign-in, a stored country or division still
                                            // "UNDEFINED", a required data-treatment check or an
                                            // expired password. Otherwise it stores the selection
                                            // and goes back.
                                            if (primeravez.contentEquals("Si") || idPaisSeleccionado.contentEquals("UNDEFINED") || idDivisionSeleccionada.contentEquals("UNDEFINED") || validartratamientodatos.contentEquals("Si") || passvencido.contentEquals("Si")) {
                                                DataManagement.saveData(getContext(), "PaisSeleccionado", idPais);
                                                DataManagement.saveData(getContext(), "DivisionSeleccionado", idDivision);
                                                // Saved: the set-up that the sign-in demanded is done.
                                                for (String flag : MainActivity.SETUP) {
                                                    DataManagement.saveData(getContext(), flag, "No");
                                                }
                                                Intent n = new Intent();
                                                n.putExtra("target", "Home");
                                                n.putExtra("title", "Guard Hub");
                                                ((MainActivity) getActivity()).changeFragment(n);
                                            } else {
                                                // The selection is stored here as well, so both
                                                // branches leave PaisSeleccionado and
                                                // DivisionSeleccionado matching what was just saved.
                                                DataManagement.saveData(getContext(), "PaisSeleccionado", idPais);
                                                DataManagement.saveData(getContext(), "DivisionSeleccionado", idDivision);
                                                ((MainActivity) getActivity()).showProgress(false);
                                                getActivity().onBackPressed();
                                            }

                                            // Reached only when redirect is true. With redirect
                                            // false the indicator stays as the caller left it.
                                            mainAc.showProgress(false);
                                        }

                                    } catch (Exception e) {
                                        ((MainActivity) getActivity()).showProgress(false);
                                    }
                                }
                                @Override
                                public void onFail(VolleyError e) {
                                    if (getActivity() == null) return;
                                    Toast.makeText(getContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                                    ((MainActivity) getActivity()).showProgress(false);
                                }
                            };

                            try {
                                RequestApi.getInstance().postMap(url, map, request);
                            } catch (Exception e) {
                                Log.e(TAG, "Request al webservice", e);
                                // Only the menu refresh failed to send. The profile itself was
                                // already saved.
                                Toast.makeText(getContext(), getString(R.string.ws_request_fail), Toast.LENGTH_SHORT).show();
                            }


                        } else {
                            Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
                            ((MainActivity) getActivity()).showProgress(false);
                            // The password is still expired on the server, so the dialog opens
                            // again for another try.
                            if(passvencido.contentEquals("Si")) { dialogCambiarPass(textocondpass); }
                        }
                    } else {
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        if(passvencido.contentEquals("Si")) { dialogCambiarPass(textocondpass); }
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }
            @Override
            public void onFail(VolleyError e) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
                // A network failure also reopens the password dialog, because the expired password
                // has not been changed yet.
                if(passvencido.contentEquals("Si")) { dialogCambiarPass(textocondpass); }
            }

        };

        try {
            RequestApi.getInstance().postMap(url, map, request);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Shows a dialog that cannot be dismissed, with the server's password conditions. Once both
     * entries are non-empty and equal, it saves with redirect true and hides itself.
     */
    private void dialogCambiarPass(String texto) {
        final Dialog dialog = new Dialog(getContext());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_cambiarpass);

        final TextView tvCondiciones = (TextView) dialog.findViewById(R.id.tv_txt_condiciones_pass);
        final EditText etPass = (EditText) dialog.findViewById(R.id.password);
        final EditText etPassConfirmar = (EditText) dialog.findViewById(R.id.password_confirmar);
        Button btnCambiarPass = (Button) dialog.findViewById(R.id.btn_cambiar);

        tvCondiciones.setText(texto);

        dialog.show();

        btnCambiarPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both values are stored before validation, but requestActualizarDatos uses them
                // only when both are non-empty.
                passnuevodialog = etPass.getText().toString();
                passconfirmdialog = etPassConfirmar.getText().toString();

                // Reset errors.
                etPass.setError(null);
                etPassConfirmar.setError(null);

                // Checks run in order: new password empty, then confirmation empty, then mismatch.
                // Only the first failing check is flagged.
                if (TextUtils.isEmpty(passnuevodialog)) {
                    etPass.setError(getString(R.string.error_field_required));
                    etPass.requestFocus();
                } else if (TextUtils.isEmpty(passconfirmdialog)) {
                    etPassConfirmar.setError(getString(R.string.error_field_required));
                    etPassConfirmar.requestFocus();
                } else if (!passnuevodialog.equals(passconfirmdialog)) {
                    etPass.setError(getString(R.string.error_contrasenas));
                    etPass.requestFocus();
                } else {
                    // The save runs before the dialog hides. If the save fails, the failure paths
                    // open a new password dialog.
                    requestActualizarDatos(true);
                    dialog.hide();
                }

            }
        });

    }

    /**
     * Asks for consent to data treatment. Accepting records "Si" and saves with redirect,
     * declining asks MainActivity to log out, and cancelling only hides the indicator that
     * onOptionsItemSelected turned on.
     */
    private void dialogTratamientoDatos() {

        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_tratamientodatos);

        final TextView tvTexto = (TextView) dialog.findViewById(R.id.tv_tratamientodatos_text);

        // A null text, when the profile has not loaded, is shown as empty.
        textotratamientodatos = (textotratamientodatos == null ? "" : textotratamientodatos);

        tvTexto.setText(textotratamientodatos);
        Button btnAcepto = (Button) dialog.findViewById(R.id.btn_acepto);
        Button btnNoAcepto = (Button) dialog.findViewById(R.id.btn_noacepto);

        dialog.setTitle(R.string.title_observaciones);
        // Backing out of the dialog accepts nothing and gives the form back.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                ((MainActivity) getActivity()).showProgress(false);
            }
        });

        dialog.show();

        btnAcepto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before saving so that this request sends the acceptance.
                aceptatratamientodatos = "Si";
                requestActualizarDatos(true);
                dialog.hide();
            }
        });

        btnNoAcepto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).requestLogOut();
                // The logout request comes first, then the dialog is hidden.
                dialog.hide();
            }
        });

    }

    private void updateViews() {
        getResources();
    }


    /**
     * Shows the save item if the activity's menu contains it. This fragment adds no menu items of
     * its own.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        MenuItem menuItem = menu.findItem(R.id.opt_save);

        if (menuItem != null) {
            menuItem.setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.opt_save:
                ((MainActivity) getActivity()).showProgress(true);
                // The dialog is needed only when the arguments require validation and the server
                // reported "No". A null aceptatratamientodatos, before the profile loads, skips
                // the dialog because "No".equals(null) is false.
                if(validartratamientodatos.contentEquals("Si") && "No".equals(aceptatratamientodatos)) {
                    dialogTratamientoDatos();
                } else {
                    requestActualizarDatos(true);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
