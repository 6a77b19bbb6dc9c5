/*
 * Runs sign-in as two chained requests. ingresar checks the fields and posts IniciarSesion with an
 * empty token. On an "ok" reply it saves the credentials, the returned token and the settings;
 * cargarModulos then posts MenuAfiliado with the saved values, stores the raw reply and has
 * MainActivity refresh its menu and show the start screen. Every failure path ends in fallo.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.io.ApiConstants;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

/**
 * Sign-in: stores the session the other screens send as credentials, fetches the user's modules
 * into "ModulosString" and opens Home, or Configuracion when the sign-in asks for it.
 */
public class LoginFragment extends Fragment {

    private EditText etUsuario;
    private EditText etPass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        etUsuario = (EditText) view.findViewById(R.id.et_usuario);
        etPass = (EditText) view.findViewById(R.id.et_pass);
        Button btnIngresar = (Button) view.findViewById(R.id.btn_ingresar);
        btnIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ingresar();
            }
        });
        return view;
    }

    private void ingresar() {
        // The user name is trimmed but the password is not, so spaces in a password are sent
        // exactly as typed.
        final String usuario = etUsuario.getText().toString().trim();
        final String pass = etPass.getText().toString();
        // No request is made unless both fields are non-empty; a user name of only spaces trims to
        // empty and is rejected too.
        if (usuario.isEmpty() || pass.isEmpty()) {
            Toast.makeText(getContext(), R.string.error_login_vacio, Toast.LENGTH_SHORT).show();
            return;
        }
        ((MainActivity) getActivity()).hideKeyboard(etPass);
        ((MainActivity) getActivity()).showProgress(true);
        RequestApi.OnFinish request = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                try {
                    // Any estado other than exactly "ok" shows the server's mensaje. If estado or
                    // mensaje is missing, getString throws, and the catch shows the generic
                    // failure instead.
                    if (response.getString("estado").contentEquals("ok")) {
                        JSONObject resultados = response.getJSONObject("resultados");
                        Map<String, String> sesion = new HashMap<>();
                        sesion.put(ApiConstants.USUARIO, usuario);
                        sesion.put(ApiConstants.PASSWORD, pass);
                        sesion.put(ApiConstants.TOKEN, resultados.getString("tokensesion"));
                        sesion.put(ApiConstants.REPORTAUBICACION, resultados.getString("reportaubicacion"));
                        sesion.put(ApiConstants.TIEMPOUBICACION, resultados.getString("tiempoubicacion"));
                        // Every key in MainActivity.SETUP must be present in resultados; a missing
                        // key throws before saveData runs, so nothing is stored and sign-in fails.
                        for (String flag : MainActivity.SETUP) {
                            sesion.put(flag, resultados.getString(flag));
                        }
                        // Saving must come before cargarModulos, because that method reads the
                        // user, password and token back from storage to build its credentials.
                        DataManagement.saveData(getContext(), sesion);
                        cargarModulos();
                    } else {
                        ((MainActivity) getActivity()).showProgress(false);
                        Toast.makeText(getContext(), response.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    fallo();
                }
            }

            @Override
            public void onFail(VolleyError error) {
                fallo();
            }
        };
        Map<String, Object> map = new HashMap<>();
        // There is no session yet on this first request, so the token is sent as an empty string.
        map.put(ApiConstants.CREDENCIALES, credenciales(usuario, pass, ""));
        map.put(ApiConstants.METODO, "IniciarSesion");
        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, map, request);
        } catch (Exception e) {
            fallo();
        }
    }

    private void cargarModulos() throws Exception {
        RequestApi.OnFinish request = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                try {
                    // The whole reply is stored as text without checking estado; Modulo.listar
                    // parses it later and yields no modules if it has no resultados array.
                    DataManagement.saveData(getContext(), ApiConstants.MODULOSSTRING, response.toString());
                    // If the fragment has been detached, getActivity returns null and the calls
                    // below throw; the catch routes that to fallo, whose null check then skips all
                    // feedback.
                    MainActivity main = (MainActivity) getActivity();
                    main.refreshNavigationview();
                    main.showProgress(false);
                    main.showStart();
                } catch (Exception e) {
                    fallo();
                }
            }

            @Override
            public void onFail(VolleyError error) {
                fallo();
            }
        };
        Map<String, Object> map = new HashMap<>();
        map.put(ApiConstants.CREDENCIALES, credenciales(DataManagement.getData(getContext(), ApiConstants.USUARIO),
                DataManagement.getData(getContext(), ApiConstants.PASSWORD),
                DataManagement.getData(getContext(), ApiConstants.TOKEN)));
        map.put(ApiConstants.METODO, "MenuAfiliado");
        RequestApi.getInstance().postMap(ApiConstants.BASE_URL, map, request);
    }

    /**
     * Builds the credentials object sent with both requests; the same three keys are always
     * present.
     */
    private JSONObject credenciales(String usuario, String pass, String token) {
        Map<String, Object> credenciales = new HashMap<>();
        credenciales.put(ApiConstants.USUARIO, usuario);
        credenciales.put(ApiConstants.PASSWORD, pass);
        credenciales.put(ApiConstants.TOKEN, token);
        return new JSONObject(credenciales);
    }

    private void fallo() {
        // The null check covers replies that arrive after the fragment has left its activity, when
        // there is no screen to update.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showProgress(false);
            Toast.makeText(getContext(), R.string.api_request_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
