/*
 * Lets the user start a trip, report a stop during it and finish it with comments, sending each
 * action with the device's last known position. onCreateView reads the stored viajeiniciado flag
 * to choose the buttons: the start button when no trip is running, the report and finish buttons
 * when one is. Each action first needs the stored ReportaUbicacion flag to be "Si"; makeRequest
 * then posts the credentials, the coordinates and a method name. A successful start or finish
 * flips the stored flag, and refreshFragment rebuilds the view so the buttons match the new state.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;
import co.com.calvodor.realtimesecurity.utilities.LocationUtilities;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MiViajeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MiViajeFragment extends BaseFragment {
    private static final String TAG = "MiViajeFragment";
    private Button btnViaje, btnRepViaje, btnFinViaje, btnGuardar;
    private ImageButton btnBack;
    private EditText comentarios;
    private LinearLayout seccionViaje;
    private String user, pass, token;
    /**
     * True only when the stored trip flag is exactly "Si"; it is read once each time the view is
     * created.
     */
    private Boolean initTravel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public static MiViajeFragment newInstance() {
        return new MiViajeFragment();
    }

    @Override
    public Bundle getData() {
        Bundle bundle = new Bundle();


        //Return what you want to recover in the fragment
        return bundle;
    }

    @Override
    public void recoverData(Bundle data) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showProgress(true);
        // makeRequest uses the credentials stored in these fields, so requests can be made only
        // after this view has been created.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");
        String viajeIniciado = DataManagement.getData(getContext(), "viajeiniciado");
        // Any stored value other than "Si", including the "No" written after a finish, counts as
        // no trip running.
        initTravel = viajeIniciado.equals("Si");
        View view = inflater.inflate(R.layout.dialog_miviaje, container, false);
        btnViaje = view.findViewById(R.id.btn_iniciar_viaje);
        btnRepViaje = view.findViewById(R.id.btn_reportar_viaje);
        btnFinViaje = view.findViewById(R.id.btn_fializar_viaje);
        btnBack = view.findViewById(R.id.btn_cerrar_viaje);
        seccionViaje = view.findViewById(R.id.seccion_guardar_viaje);
        btnGuardar = view.findViewById(R.id.btn_guardar_viaje);
        comentarios = view.findViewById(R.id.areaTexto_viaje);

        // One state is visible at a time: without a trip, only the start button; with a trip, the
        // report and finish buttons. The comments section starts hidden in both cases.
        if (!initTravel) {
            btnViaje.setVisibility(View.VISIBLE);
            btnRepViaje.setVisibility(View.GONE);
            btnFinViaje.setVisibility(View.GONE);
            seccionViaje.setVisibility(View.GONE);
        } else {
            seccionViaje.setVisibility(View.GONE);
            btnViaje.setVisibility(View.GONE);
            btnRepViaje.setVisibility(View.VISIBLE);
            btnFinViaje.setVisibility(View.VISIBLE);
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getContext()).onBackPressed();
            }
        });
        btnViaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showProgress(true);
                // ReportaUbicacion must be "Si" before any request is sent; otherwise the user is
                // told to enable location reporting and the screen closes by going back.
                String statusGPS = DataManagement.getData(getActivity(), "ReportaUbicacion");
                if (statusGPS.contentEquals("Si")) {
                    makeRequest("Init");
                } else {
                    String mensaje = getResources().getString(R.string.active_gps);
                    Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
                    ((MainActivity) getActivity()).showProgress(false);
                    ((MainActivity) getContext()).onBackPressed();
                }
            }
        });
        btnRepViaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reporting a stop also checks the GPS provider itself; when it is off, the user
                // gets a toast and a dialog prompting them to enable it, and no request is sent.
                LocationManager service = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!enabled) {
                    String mensaje = getResources().getString(R.string.msg_gps);
                    Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
                    LocationUtilities.buildAlertMessageNoGps(getContext());
                } else {
                    ((MainActivity) getActivity()).showProgress(true);
                    String statusGPS = DataManagement.getData(getActivity(), "ReportaUbicacion");
                    if (statusGPS.contentEquals("Si")) {
                        makeRequest("Report");
                    } else {
                        String mensaje = getResources().getString(R.string.active_gps);
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        ((MainActivity) getContext()).onBackPressed();
                    }
                }
            }
        });
        btnFinViaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing takes two steps: this button only swaps the action buttons for the
                // comments section, and the save button below sends the request.
                btnViaje.setVisibility(View.GONE);
                btnRepViaje.setVisibility(View.GONE);
                btnFinViaje.setVisibility(View.GONE);
                seccionViaje.setVisibility(View.VISIBLE);
            }
        });
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showProgress(true);
                String statusGPS = DataManagement.getData(getActivity(), "ReportaUbicacion");
                if (statusGPS.contentEquals("Si")) {
                    // Sends Finish, the only action whose body carries the typed comments.
                    makeRequest("Finish");
                } else {
                    String mensaje = getResources().getString(R.string.active_gps);
                    Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
                    ((MainActivity) getActivity()).showProgress(false);
                    ((MainActivity) getContext()).onBackPressed();
                }
            }
        });

        ((MainActivity) getActivity()).showProgress(false);
        return view;
    }

    /**
     * Detaching and reattaching destroys and recreates the view, so onCreateView runs again and
     * shows the buttons for the updated trip flag. From API 24 (N) each step is committed
     * synchronously with commitNow; older versions do both in one asynchronous commit.
     */
    public void refreshFragment() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getFragmentManager().beginTransaction().detach(this).commitNow();
            getFragmentManager().beginTransaction().attach(this).commitNow();
        } else {
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    public void makeRequest(String actionType) {
        // Uses the last fix kept by MainActivity; if there is none, it asks MainActivity to update
        // and reads the fix once more straight away.
        Location myLocation = MainActivity.getLastLocation();

        if (myLocation == null) {
            ((MainActivity) getActivity()).updateLocation();
            myLocation = MainActivity.getLastLocation();
        }
        // Without any fix yet there are no coordinates to send.
        if (myLocation == null) {
            Toast.makeText(getContext(), getString(R.string.error_ubicacion), Toast.LENGTH_SHORT).show();
            ((MainActivity) getActivity()).showProgress(false);
            return;
        }
        //Create the body of the request
        Map<String, Object> requestBody = new HashMap<>();
        //Object for the credentials
        Map credentials = new HashMap<>();
        credentials.put("usuario", user);
        credentials.put("pass", pass);
        credentials.put("tokensesion", token);
        requestBody.put("credenciales", new JSONObject(credentials));

        //Object for the other parameters
        Map parametros = new HashMap<>();
        // Maps the action to a server method: Init to ViajeIniciar, Report to ViajeParada, and any
        // other value (Finish) to ViajeFinalizar, which alone adds comentarios.
        if (actionType.equals("Init")) {
            requestBody.put("metodo", "ViajeIniciar");
        } else if (actionType.equals("Report")) {
            requestBody.put("metodo", "ViajeParada");
        } else {
            parametros.put("comentarios", comentarios.getText().toString());
            requestBody.put("metodo", "ViajeFinalizar");
        }
        // Coordinates are sent as decimal strings, so for example -74.5 becomes "-74.5".
        parametros.put("longitud", String.valueOf(myLocation.getLongitude()));
        parametros.put("latitud", String.valueOf(myLocation.getLatitude()));
        requestBody.put("parametros", new JSONObject(parametros));
        //Implementation to the 'onFinish' method to do any action
        RequestApi.OnFinish requestMethods = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // Replies that arrive after the fragment has detached are ignored, because the
                // toasts and the activity casts need a live activity.
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    // This service signals success with estado "1". Only a start or a finish
                    // changes the stored flag and rebuilds the screen; a stop report just shows
                    // the server's message.
                    if (estado.equals("1")) {
                        if (actionType.equals("Init")) {
                            DataManagement.saveData(getContext(), "viajeiniciado", "Si");
                            refreshFragment();
                        } else if (actionType.equals("Finish")) {
                            DataManagement.saveData(getContext(), "viajeiniciado", "No");
                            refreshFragment();
                        }
                        ((MainActivity)getActivity()).showProgress(false);
                        Toast.makeText(getContext(),mensaje, Toast.LENGTH_LONG).show();
                    }
                    else{
                        // A failure shows the server's message prefixed with "Error: " and leaves
                        // the trip state unchanged.
                        Toast.makeText(getContext(), "Error: " + mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                }

            }

            @Override
            public void onFail(VolleyError error) {
                // Network errors show a generic connection message, and the trip flag stays as it
                // was.
                if (getActivity() == null) return;
                // Process the error
                Toast.makeText(getContext(), getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };
        try{
            // Exceptions thrown while queuing the request are only logged.
            RequestApi.getInstance(getContext()).postMap(ApiConstants.BASE_URL, requestBody, requestMethods);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }
}
