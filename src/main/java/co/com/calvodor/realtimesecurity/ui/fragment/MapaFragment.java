/*
 * Shows the signed-in user and the executives they may follow as markers on a Google map, and
 * keeps them current by polling. Once the map is ready, makeRequest posts the stored credentials
 * with method CargarUbicacion. A reply with estado "ok" clears the map, fills ejecutivosArray and
 * the static user position, and createMarkers draws the markers and records which Ejecutivo each
 * marker id stands for. Each reply or failure restarts counterMap, whose onFinish calls
 * makeRequest again 15 seconds later. Tapping an executive's info window or the list button hands
 * an Intent to MainActivity.changeFragment.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Ejecutivo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;
import co.com.calvodor.realtimesecurity.utilities.MapUtilities;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapaFragment extends Fragment {
    public static final String TAG = MapaFragment.class.getName();
    /**
     * Tick spacing of counterMap in milliseconds; the ticks only mark the timer as running.
     */
    public static final int interval = 1000;
    /**
     * Wait in milliseconds between the end of one reply and the next location poll.
     */
    public static final int updateTime = 15000;
    /**
     * These fields are static, so every instance shares them and they outlive any single fragment;
     * latitude and longitude hold the user's last known position, starting at the fixed default
     * set in onCreateView.
     */
    private static View view;
    private static GoogleMap mMap;
    private static Double latitude, longitude;
    private static String nombreUsuario;
    private static CountDownTimer counterMap;
    /**
     * countIsRunning is set on each tick and cleared in onFinish, and onDestroy uses it to decide
     * whether the timer needs cancelling.
     */
    private static boolean fromEjecutivo, countIsRunning;
    private MapView mapView;
    private ArrayList<Ejecutivo> ejecutivosArray;
    private String user, pass, token;
    /**
     * True when the next successful load should fit the camera to all markers; setArguments and
     * onResume set it, and createMarkers clears it.
     */
    private boolean primeraVez = false;
    private Button btnGotoEjecutivos;
    /**
     * Maps a marker id to the Ejecutivo behind it so an info-window tap can find its data; the
     * user's own marker maps to a placeholder named USER.
     */
    final Map<String, Ejecutivo> extraInfoMarker = new HashMap<>();

    @Override
    public void setArguments(Bundle args) {
        // Supplying arguments marks a fresh navigation, so the first load after it will zoom to
        // fit.
        primeraVez = true;
        super.setArguments(args);
    }

    public static MapaFragment newInstance() {
        return new MapaFragment();
    }

    /**
     * Other screens set this before returning here; when true, the next load keeps the current
     * camera instead of zooming to fit, and createMarkers then resets it.
     */
    public static boolean isFromEjecutivo() {
        return fromEjecutivo;
    }

    public static void setFromEjecutivo(boolean bool) {
        fromEjecutivo = bool;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container the view would never be shown
        if (container == null) {
            return null;
        }

        // Credentials are kept in fields because every poll sends them again.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");
        // Fallback centre used for the first camera move and for the user marker until a reply
        // supplies the real position.
        latitude = 4.5361873;
        longitude = -74.6926005;
        view = inflater.inflate(R.layout.fragment_mapa, container, false);
        mapView = view.findViewById(R.id.map);
        btnGotoEjecutivos = view.findViewById(R.id.btn_lista_ejecutivos);
        ejecutivosArray = new ArrayList<>();
        // MapView must receive the host lifecycle calls (onCreate here, then onResume, onDestroy
        // and onLowMemory below) or the map does not render.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // The first load starts once the map is ready, since its answer draws on it;
                // every later load comes from counterMap.onFinish.
                makeRequest();
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(true);

                // Only the my-location layer needs a location permission.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(false);
                }
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // The cast to MainActivity is valid only when MainActivity hosts the
                        // fragment; taps on the USER placeholder are ignored, so only executive
                        // markers open a detail screen.
                        if (getContext().getClass().equals(MainActivity.class)) {
                            Ejecutivo ejecutivoInfo = extraInfoMarker.get(marker.getId());
                            String nombreEj = ejecutivoInfo.getNombre();
                            if (!nombreEj.contentEquals("USER")) {
                                Intent intent = new Intent();
                                intent.putExtra("target", "DetalleEjecutivo");
                                String tituloActividad = getResources().getString(R.string.title_detalleejecutivo);
                                intent.putExtra("title", tituloActividad);
                                intent.putExtra("ejecutivo", ejecutivoInfo);
                                ((MainActivity) getActivity()).changeFragment(intent);
                            }
                        }
                    }
                });
                // MainActivity may hold a centre chosen elsewhere. Without one, the camera shows
                // the default position at zoom 6; with one, it zooms in to 12. onDestroy clears
                // that centre, so a later opening falls back to the default.
                Double lat = ((MainActivity) getActivity()).getLatCenter();
                Double lng = ((MainActivity) getActivity()).getLongCenter();
                if (lat == null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 6));
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12));
                }
            }
        });
        // Opens the executives list through MainActivity, which reads target and title from the
        // Intent.
        btnGotoEjecutivos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("target", "Ejecutivos");
                String tituloActividad = getResources().getString(R.string.title_listaejecutivos);
                intent.putExtra("title", tituloActividad);
                ((MainActivity) getActivity()).changeFragment(intent);
            }
        });
        // A single 15 s countdown that does not repeat by itself. The reply callbacks restart it,
        // so each wait begins only after the previous request has finished.
        counterMap = new CountDownTimer(updateTime, interval) {
            @Override
            public void onTick(long l) {
                countIsRunning = true;
            }

            @Override
            public void onFinish() {
                countIsRunning = false;
                makeRequest();
            }
        };
        return view;
    }

    /**
     * Applies the same map settings, info-window handling and camera choice as the onMapReady
     * callback; mMap must already be set.
     */
    private void setUpMap() {
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(false);
        }
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (getContext().getClass().equals(MainActivity.class)) {
                    Ejecutivo ejecutivoInfo = extraInfoMarker.get(marker.getId());
                    String nombreEj = ejecutivoInfo.getNombre();
                    if (!nombreEj.contentEquals("USER")) {
                        Intent intent = new Intent();
                        intent.putExtra("target", "DetalleEjecutivo");
                        String tituloActividad = getResources().getString(R.string.title_detalleejecutivo);
                        intent.putExtra("title", tituloActividad);
                        intent.putExtra("ejecutivo", ejecutivoInfo);
                        ((MainActivity) getActivity()).changeFragment(intent);
                    }
                }
            }
        });
        Double lat = ((MainActivity) getActivity()).getLatCenter();
        Double lng = ((MainActivity) getActivity()).getLongCenter();
        if (lat == null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 6));
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12));
        }
    }

    /**
     * Draws the user marker and one marker for each executive that has both coordinates;
     * executives with an empty latitude or longitude stay in ejecutivosArray but get no marker. It
     * relies on limpiarMapa having run first, so no stale markers or ids remain.
     */
    private void createMarkers() {
        BitmapDescriptor iconoUsuario = BitmapDescriptorFactory.fromResource(R.drawable.ic_usuarioejecutivo);
        BitmapDescriptor iconoEjecutivo = BitmapDescriptorFactory.fromResource(R.drawable.ic_ejecutivo);
        ArrayList<Marker> markers = new ArrayList<>();
        Marker marcador;
        Marker markerUsuario = mMap.addMarker(new MarkerOptions()
                .icon(iconoUsuario)
                .position(new LatLng(latitude, longitude))
                .title(nombreUsuario));
        // The placeholder lets the info-window listener find a value for this marker and recognise
        // it by its name.
        extraInfoMarker.put(markerUsuario.getId(), new Ejecutivo("USER"));
        markers.add(markerUsuario);

        for (int x = 0; x < ejecutivosArray.size(); x++) {
            Ejecutivo ejecutivoInfo = ejecutivosArray.get(x);
            String name = ejecutivoInfo.getNombre();
            String long_eje = ejecutivoInfo.getLongitud();
            String lat_eje = ejecutivoInfo.getLatitud();
            // Non-empty strings go to Double.parseDouble; a non-numeric value throws
            // NumberFormatException out of the reply handler.
            if (!long_eje.contentEquals("") && !lat_eje.contentEquals("")) {
                marcador = mMap.addMarker(new MarkerOptions()
                        .icon(iconoEjecutivo)
                        .position(new LatLng(Double.parseDouble(lat_eje), Double.parseDouble(long_eje)))
                        .title(name)
                );
                extraInfoMarker.put(marcador.getId(), ejecutivoInfo);
                markers.add(marcador);
            }
        }
        // The zoom to fit happens once per resume or new arguments, and is skipped when returning
        // from the executives screen. Both flags are cleared afterwards, so later polls leave the
        // camera where the user moved it.
        if (primeraVez && !isFromEjecutivo()) {
            MapUtilities.zoomToMarkers(markers, mMap);
        }
        primeraVez = false;
        setFromEjecutivo(false);
    }

    /**
     * Builds {credenciales:{usuario, pass, tokensesion}, metodo:CargarUbicacion} and posts it; the
     * two callbacks below keep the polling loop going.
     */
    private void makeRequest() {
        //Create the body of the request
        Map<String, Object> requestBody = new HashMap<>();
        //Object for the credentials
        Map credentials = new HashMap<>();
        credentials.put("usuario", user);
        credentials.put("pass", pass);
        credentials.put("tokensesion", token);
        requestBody.put("credenciales", new JSONObject(credentials));
        requestBody.put("metodo", "CargarUbicacion");

        RequestApi.OnFinish requestMethods = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // A reply that arrives after the fragment has left its activity is dropped and the
                // timer is not restarted, which ends the loop.
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        // Clearing before parsing makes every successful reply rebuild the map
                        // from empty; without it, executives would be appended again and markers
                        // would pile up on each poll.
                        limpiarMapa();
                        JSONObject resultados = response.getJSONObject("resultados");
                        String nombre = resultados.getString("nombre");
                        String long_user = resultados.getString("longitud");
                        String lat_user = resultados.getString("latitud");
                        resultados.getString("ejecutivospermitidos");
                        JSONArray ejecutivos = resultados.getJSONArray("ejecutivos");
                        for (int i = 0; i < ejecutivos.length(); i++) {
                            JSONObject ejecutivoJSON = ejecutivos.getJSONObject(i);
                            String idusuario_permitido = ejecutivoJSON.getString("idusuario_permitido");
                            String nombreejecutivo = ejecutivoJSON.getString("nombre");
                            String latitud = ejecutivoJSON.getString("latitud");
                            String longitud = ejecutivoJSON.getString("longitud");
                            Ejecutivo ejecutivo = new Ejecutivo(nombreejecutivo);
                            ejecutivo.setId(idusuario_permitido);
                            ejecutivo.setLongitud(longitud);
                            ejecutivo.setLatitud(latitud);

                            ejecutivosArray.add(ejecutivo);
                        }
                        // An empty user coordinate becomes "0", so the user marker is placed at 0
                        // rather than the parse failing.
                        if (long_user.contentEquals("")) {
                            long_user = "0";
                        }
                        if (lat_user.contentEquals("")) {
                            lat_user = "0";
                        }
                        longitude = Double.parseDouble(long_user);
                        latitude = Double.parseDouble(lat_user);
                        nombreUsuario = nombre;
                        createMarkers();
                        btnGotoEjecutivos.setVisibility(View.VISIBLE);
                    }
                    else{
                        // A non-ok estado keeps the previous markers and shows the server's
                        // message.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                    }
                    // The timer restarts after both ok and error replies; a JSONException jumps
                    // past this line, so no further poll is scheduled.
                    counterMap.start();
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                // Network failures keep the loop alive, and the next attempt comes 15 s later.
                counterMap.start();
            }
        };
        try{
            // Exceptions thrown while queuing the request are only logged.
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, requestBody, requestMethods);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Empties the executive list, the marker lookup and all drawn markers together so the three
     * stay in step.
     */
    private void limpiarMapa() {
        ejecutivosArray.clear();
        extraInfoMarker.clear();
        mMap.clear();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        // Returning to the screen re-arms the zoom to fit for the next successful load.
        primeraVez = true;
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        // Cancelling keeps a pending onFinish from polling again after the fragment is gone.
        if (countIsRunning) {
            counterMap.cancel();
        }
        ((MainActivity) getActivity()).setCoordCenter(null, null);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

}
