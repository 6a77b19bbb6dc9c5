/*
 * Shows a map screen where the user picks a start and an end point, draws the driving route
 * between them, and marks incidents and support points sent back by a web service. Taps on the
 * map, on the buttons or on an info window go through createMarker, which moves through three
 * states: no origin, origin but no destination, and a full route. Once both points are confirmed,
 * dibujarRuta loads directions and makeRequest posts the route. Each route answer starts a
 * 60-second CountDownTimer whose onFinish sends the same request again. getData and recoverData
 * save the map, the route and the results in a Bundle and restore them, and limpiarRuta clears all
 * of that state.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.MarkerItem;
import co.com.calvodor.realtimesecurity.domain.Noticia;
import co.com.calvodor.realtimesecurity.domain.Punto;
import co.com.calvodor.realtimesecurity.domain.PuntoApoyo;
import co.com.calvodor.realtimesecurity.io.GDirectionsUtil;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.utilities.CustomClusterRenderer;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;
import co.com.calvodor.realtimesecurity.utilities.MapUtilities;

import com.android.volley.VolleyError;
import com.android2ee.formation.librairies.google.map.utils.direction.DCACallBack;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDirection;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the route map. Much of its state is in static fields, so every instance shares it,
 * while the route data lives in instance maps and lists that outlive a recreated view of the same
 * instance.
 */
public class RutaFragment extends BaseFragment {

    public static final String TAG = RutaFragment.class.getName();
    /**
     * Last inflated layout, static. setUpClusterer and requestDetalle take their Context from it,
     * so they rely on onCreateView having run.
     */
    private static View view;
    /**
     * Set in onMapReady. It is static, so it keeps the last map given to any instance until a new
     * map replaces it.
     */
    private static GoogleMap mMap;
    /**
     * Static title shared by all instances. setArguments replaces it only when the arguments carry
     * one, and onCreateView passes it to the activity.
     */
    private static String title;
    private Boolean mapIsReady;
    /**
     * Fallback camera target, used by onMapReady when neither a last location nor a chosen center
     * exists. onCreateView resets it each time.
     */
    private static Double latitude,longitude;
    /**
     * Distance in metres and duration in seconds of the first leg of the last direction loaded.
     * dibujarRuta formats them into distanciaRuta and tiempoRuta.
     */
    private static Integer distancia,tiempo;
    private String user,pass,token;
    private String tiempoRuta, distanciaRuta, numeroIncidentes, cantidadPeajes, valorPeajes;
    /**
     * Milliseconds between CountDownTimer ticks. With updateTime at 60000 this gives about 60
     * ticks before onFinish.
     */
    public static final int interval = 1000; 
    public static final int updateTime = 60000; 
    /**
     * Set by every tick and cleared by onFinish, limpiarRuta, onDestroy and UBICACION answers.
     * onFinish only refreshes while it is true, and cancel is only called when it is true.
     */
    private static boolean countIsRunning = false;
    private static CountDownTimer counterMap;
    /**
     * When true, the next recoverData reloads from the server (a new route or nearby points)
     * instead of restoring saved results, then sets it back to false.
     */
    public static boolean nuevaConfiguracion = false;
    private CameraPosition cp;
    /**
     * Incidents from the last map answer. It is rebuilt on each "ok" response and saved under
     * INCIDENTES.
     */
    private ArrayList<Noticia> incidentesArray= new ArrayList<>();
    private ArrayList<PuntoApoyo> apoyosArray= new ArrayList<>();
    /**
     * Confirmed route points under ORIGEN and DESTINO. A size of 2 means a full route, and several
     * callbacks check for exactly that before drawing or refreshing.
     */
    private HashMap<String,Punto> puntosRuta = new HashMap<>();
    /**
     * Markers shown for ORIGEN and DESTINO. An entry can exist before its point is confirmed in
     * puntosRuta, because createMarker places a candidate marker that a later tap moves.
     */
    private HashMap<String,Marker> marcadoresRuta = new HashMap<>();
    /**
     * Polylines of the drawn route. GDirectionsUtil.drawGDirection gets this list and returns the
     * one to keep, and getData saves it.
     */
    private ArrayList<Polyline> lineas = new ArrayList<>();
    /**
     * True after setArguments, so the first onMapReady that follows simulates a tap on lyCercanos
     * to load nearby points once.
     */
    private boolean primeraVez = false;
    private MapView mapView;
    private TextView tvTiempoRuta,tvCantidadIncidentes;
    private Button btnMunicipio, btnUbicacion,btnDetalles;
    private ImageButton btnVerMas,btnConfigMapa,btnLimpiarRuta;
    private ImageView imgCampana,imgAyuda;
    /**
     * Cluster manager for incident and support items. It shares mMarkerManager, so its markers and
     * the plain route markers get click events through the same manager.
     */
    private ClusterManager<MarkerItem> mClusterManager;
    private MarkerManager mMarkerManager;
    /**
     * Collection holding the start and end markers. Its click and info-window listeners drive the
     * route selection.
     */
    private MarkerManager.Collection markersCollection;
    private View lyAyuda,lyVerMas,lyCercanos;
    /**
     * Bundle keys used by getData and recoverData.
     */
    public static final String INCIDENTES = "Incidentes";
    public static final String APOYOS = "Apoyos";
    public static final String ORIGEN = "Origen";
    public static final String DESTINO = "Destino";
    public static final String PUNTOSRUTA = "PuntosRuta";
    public static final String MARCADORESRUTA = "MarcadoresRuta";
    public static final String LINEASRUTA = "LineasRuta";
    public static final String POSICIONCAMARA = "CameraPosition";
    /**
     * Service method names sent by requestDetalle. That method compares metodo against these very
     * constants by reference.
     */
    public static final String CARGARINCIDENTES = "CargarIncidentes";
    public static final String CARGARPUNTOSAPOYO = "CargarPuntosApoyo";
    /**
     * Type set on confirmed Punto objects.
     */
    public static final String PUNTO = "punto";
    /**
     * Values sent as coordenadatipo. RUTA answers keep the refresh timer running, and UBICACION
     * answers stop it and hide the route views.
     */
    public static final String RUTA = "ruta";
    public static final String UBICACION = "ubicacion";


    /**
     * Public no-argument constructor, which the framework needs to recreate a Fragment.
     */
    public RutaFragment(){
    }

    /**
     * Any arguments set here, even without a title, mark the fragment so that its map loads nearby
     * points on first display.
     */
    @Override
    public void setArguments(Bundle args) {
        // A missing "title" keeps the static title left by an earlier instance.
        String title = args.getString("title");
        if(title != null){
            this.title = title;
        }
        this.primeraVez = true;
        super.setArguments(args);
    }

    /**
     * Builds an instance without arguments, so primeraVez stays false and no nearby search starts
     * by itself.
     */
    public static RutaFragment newInstance() {
        return new RutaFragment();
    }

    public static boolean isNuevaConfiguracion() {
        return nuevaConfiguracion;
    }

    public static void setNuevaConfiguracion(boolean nuevaConfiguracion) {
        RutaFragment.nuevaConfiguracion = nuevaConfiguracion;
    }

    /**
     * Inflates the layout, binds the views, starts loading the map asynchronously and wires every
     * button. The map listeners are attached only inside onMapReady, so buttons that use mMap
     * before the map is ready would find it null or belonging to an earlier instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so no view is created and none of the
        // fields below are set.
        if (container == null) {
            return null;
        }
        // recoverData checks this flag and returns early until onMapReady sets it.
        mapIsReady = false;
        latitude = 4.5361873;
        longitude = -74.6926005;
        distancia=0;
        tiempo=0;

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_ruta, container, false);
        mapView = (MapView) view.findViewById(R.id.maparuta);

        btnMunicipio=(Button)view.findViewById(R.id.ruta_btn_municipio);
        btnUbicacion=(Button)view.findViewById(R.id.ruta_btn_ubicacion);
        btnDetalles=(Button)view.findViewById(R.id.ruta_btn_detalles);
        btnVerMas=(ImageButton)view.findViewById(R.id.ruta_btn_mas);
        btnConfigMapa=(ImageButton)view.findViewById(R.id.ruta_btn_config);
        btnLimpiarRuta=(ImageButton)view.findViewById(R.id.ruta_btn_limpiar);
        tvTiempoRuta=(TextView)view.findViewById(R.id.tv_tiemporuta);
        tvCantidadIncidentes=(TextView)view.findViewById(R.id.tv_cantidad_incidentes);
        imgCampana=(ImageView)view.findViewById(R.id.img_campana);
        lyVerMas=view.findViewById(R.id.ly_vermas);
        lyAyuda=view.findViewById(R.id.ly_ayuda);
        lyCercanos=view.findViewById(R.id.ly_cercanos);
        imgAyuda=(ImageView) view.findViewById(R.id.img_ayuda);

        // MapView must get the lifecycle calls of its host. This forwards onCreate together with
        // the saved state, and onResume, onDestroy and onLowMemory are forwarded further down.
        mapView.onCreate(savedInstanceState);
        // Runs once the map exists. setUpClusterer must come first, because it creates
        // markersCollection and mClusterManager, whose listeners are set below.
        mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                // Marks the map as usable for recoverData and stores it in the static field that
                // the other methods read.
                mapIsReady = true;
                mMap = map;
                setUpClusterer();
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                // Controles de zoom in y out
                mMap.getUiSettings().setZoomControlsEnabled(true);
                // Solo la capa de ubicacion propia necesita permisos de ubicacion
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                }
                MainActivity activity = (MainActivity) getActivity();
                // The last known device location, held statically by MainActivity. It may be null.
                Location location = MainActivity.getLastLocation();
                Double latCenter = ((MainActivity) getActivity()).getLatCenter();
                Double longCenter = ((MainActivity) getActivity()).getLongCenter();
                // Camera choice: no location and no center gives the fallback point at zoom 6.5; a
                // location without a center gives the location at zoom 12; any center wins over
                // the location and is shown at zoom 12.
                if (location == null && latCenter == null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(latitude, longitude), 6.5f));
                } else if (latCenter == null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), 12.0f));
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(latCenter, longCenter), 12.0f));
                    MainActivity activity1 = (MainActivity) getActivity();
                    // The activity flag asks for a route marker at the chosen center, which
                    // createMarker places as the start or the end candidate depending on the
                    // current state.
                    if (MainActivity.getCreateMarkerRuta()) {
                        LatLng coordenadas = new LatLng(latCenter, longCenter);
                        createMarker(coordenadas);
                    }
                }
                // Mostrar el trafico si el servicio esta disponible
                mMap.setTrafficEnabled(true);
                // Crear el marcador de punto de partida
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        createMarker(point);
                    }
                });
                // Showing the info window and returning false leaves the default marker behaviour
                // in place. Tapping that window is how the user confirms a point.
                markersCollection.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        return false;
                    }
                });
                // Tapping a marker's info window confirms it as the origin if none is set, else as
                // the destination if none is set. Once both are set, taps here do nothing.
                markersCollection.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Fijar el punto de origen o de destino
                        if (!puntosRuta.containsKey(ORIGEN)) {
                            // Confirms the tapped marker as the origin. Its map id becomes the
                            // point id, and the arguments are passed as (id, longitude, latitude),
                            // as strings that are parsed back later.
                            Punto puntoOrigen = new Punto(marker.getId(), String.valueOf(marker.getPosition().longitude),
                                    String.valueOf(marker.getPosition().latitude));
                            puntoOrigen.setTipo(PUNTO);
                            // createMarker runs before puntosRuta.put, so it still takes the
                            // ORIGEN branch and swaps the tapped marker for a fresh start marker
                            // at the same spot. After the put it would take the DESTINO branch
                            // instead.
                            createMarker(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude));
                            puntosRuta.put(ORIGEN, puntoOrigen);
                            marker.hideInfoWindow();
                            Toast.makeText(getContext(), getResources().getString(R.string.tag_mensajedestino), Toast.LENGTH_LONG).show();
                            btnMunicipio.setText(R.string.btn_fin);
                        } else if (!puntosRuta.containsKey(DESTINO)) {
                            // Rebuilds the origin from its stored strings so it can be compared
                            // with the tapped marker.
                            LatLng latlngInicio = new LatLng(Double.valueOf(puntosRuta.get(ORIGEN).getLatitud()), Double.valueOf(puntosRuta.get(ORIGEN).getLongitud()));
                            // Only latitude is compared. A marker with the origin's exact latitude
                            // gets the error_destino toast, and nothing is stored.
                            if (latlngInicio.latitude == marker.getPosition().latitude) {
                                Toast.makeText(getContext(), getResources().getString(R.string.error_destino), Toast.LENGTH_LONG).show();
                            }else {
                                Punto puntoDestino = new Punto(marker.getId(), String.valueOf(marker.getPosition().longitude),
                                        String.valueOf(marker.getPosition().latitude));
                                puntoDestino.setTipo(PUNTO);
                                // As with the origin, the marker is replaced before DESTINO is
                                // stored, so createMarker takes its DESTINO branch and not the
                                // dialog.
                                createMarker(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude));
                                puntosRuta.put(DESTINO, puntoDestino);
                                Toast.makeText(getContext(), getResources().getString(R.string.toast_planeando), Toast.LENGTH_LONG).show();
                                btnMunicipio.setText(R.string.btn_inicio);
                                // Crear la linea de ruta entre el inicio y el final
                                ArrayList<Marker> markers = new ArrayList<>();
                                // Both keys are filled at this point: ORIGEN since its
                                // confirmation, and DESTINO by the createMarker call above. The
                                // camera fits both markers.
                                markers.add(marcadoresRuta.get(ORIGEN));
                                markers.add(marcadoresRuta.get(DESTINO));
                                MapUtilities.zoomToMarkers(markers, mMap);
                                // Reads the confirmed points back from the map. dibujarRuta then
                                // requests directions and the route data.
                                Punto puntoOrigen = puntosRuta.get(ORIGEN);
                                puntoDestino = puntosRuta.get(DESTINO);
                                dibujarRuta(puntoOrigen, puntoDestino);
                            }
                            marker.hideInfoWindow();
                        }
                    }
                });

                // Item type strings come from createMarkerIncidentes. Any other type opens
                // nothing.
                mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<MarkerItem>() {
                    @Override
                    public void onClusterItemInfoWindowClick(MarkerItem markerItem) {
                        String id = markerItem.getIdMarker();
                        String tipo = markerItem.getTipo();
                        // The method constant given here decides both the id parameter name and
                        // the service method in requestDetalle.
                        if (tipo.contentEquals("incidente")) {
                            requestDetalle(id, CARGARINCIDENTES);
                        }
                        if (tipo.contentEquals("apoyo")) {
                            requestDetalle(id, CARGARPUNTOSAPOYO);
                        }
                    }
                });

                // Zooms one level into the cluster, for example from 11 to 12. Returning true
                // stops the default handling.
                mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MarkerItem>() {
                    @Override
                    public boolean onClusterClick(Cluster<MarkerItem> cluster) {
                        // A local that hides the cp field. The field is not changed here.
                        CameraPosition cp = mMap.getCameraPosition();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(cluster.getPosition().latitude, cluster.getPosition().longitude), cp.zoom + 1.0f));
                        return true;
                    }
                });
                // Runs the nearby search once per setArguments. The flag is reset here so later
                // onMapReady calls skip it.
                if (primeraVez) {
                    lyCercanos.performClick();
                    primeraVez = false;
                }
                // Forwards the resume from here as well as from onResume, so a map that becomes
                // ready after the fragment has resumed still gets the call.
                mapView.onResume();
                RutaFragment.super.onResume();
            }
        });

        // Route details stay hidden unless this instance already holds a full route from before.
        if(puntosRuta.size() != 2){
            ocultarDetalles();
        }

        // Opens the city list through the activity. The button label switches between btn_inicio
        // and btn_fin but does the same thing in both states.
        btnMunicipio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("target","Ciudades");
                intent.putExtra("title",getResources().getString(R.string.title_ciudades));
                MainActivity activity = (MainActivity)getActivity();
                activity.changeFragment(intent);
            }
        });
        // Without either location permission the button does nothing. No permission is requested
        // here.
        btnUbicacion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mMap.setMyLocationEnabled(true);
                // A one-shot listener. The first location fix places a route marker there through
                // createMarker, and the listener then removes itself.
                mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        // Crear un marcador en la ubicacion actual
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        createMarker(latLng);
                        // Eliminar el listener para que solo se ejecute una vez
                        mMap.setOnMyLocationChangeListener(null);
                    }
                });
            }
        });

        // Toggles the extra panel. Any state other than INVISIBLE, GONE included, counts as open
        // and becomes INVISIBLE.
        btnVerMas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(lyVerMas.getVisibility() == View.INVISIBLE){
                    lyVerMas.setVisibility(View.VISIBLE);
                    btnVerMas.setImageResource(R.drawable.flecha_arriba);
                }else{
                    lyVerMas.setVisibility(View.INVISIBLE);
                    btnVerMas.setImageResource(R.drawable.flecha_abajo);
                }
            }
        });

        // Shows the help picture chosen by the stored language and the orientation. For "es" in an
        // orientation that is neither landscape nor portrait, the earlier background stays.
        lyAyuda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Determinar el idioma para establecer la imagen de ayuda
                if(DataManagement.getData(getContext(),"Idioma").contentEquals("es")){
                    // getActivity() can be null here only if the view outlives its activity. Both
                    // orientation images are for the Spanish text.
                    int orientation = getActivity().getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                         imgAyuda.setBackgroundResource(R.drawable.imagen_ayuda_horizontal);
                    }else if (orientation == Configuration.ORIENTATION_PORTRAIT){
                        imgAyuda.setBackgroundResource(R.drawable.imagen_ayuda);
                    }
                }else{
                    imgAyuda.setBackgroundResource(R.drawable.imagen_ayuda_eng);
                }
                // Shows the help and then taps btnVerMas, which toggles lyVerMas and its arrow.
                imgAyuda.setVisibility(View.VISIBLE);
                btnVerMas.performClick();
            }
        });

        imgAyuda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imgAyuda.setVisibility(View.GONE);
            }
        });

        // Centers on the next location fix and reloads the map around it. The permission check
        // returns silently, just like btnUbicacion.
        lyCercanos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mMap.setMyLocationEnabled(true);
                mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        // Centrar el mapa sobre la ubicacion actual
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        // Uses the fix once and removes the listener, so a single tap triggers at
                        // most one search.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                latLng, 12.0f));
                        // Eliminar el listener para que solo se ejecute una vez
                        mMap.setOnMyLocationChangeListener(null);
                        // The current route is cleared before the search. makeRequest then gets
                        // the same point as start and end, with type UBICACION.
                        limpiarRuta();
                        // Cargar incidentes cercanos
                        makeRequest(latLng, latLng, UBICACION);
                    }
                });
            }
        });
        // Borrar la ruta actual del mapa
        btnLimpiarRuta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                limpiarRuta();
            }
        });
        // Configurar las rutas de la aplicacion
        btnConfigMapa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestDetalleAfiliado();
            }
        });
        // Ver los detalles de la ruta actual
        btnDetalles.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // tiempoRuta is set only after directions load and is set back to null by
                // limpiarRuta, so the detail screen opens only for a drawn route.
                if(tiempoRuta != null) {
                    Intent intent = new Intent();
                    intent.putExtra("target", "DetalleRuta");
                    intent.putExtra("title", getResources().getString(R.string.title_detalleruta));
                    intent.putExtra("TiempoRuta", tiempoRuta);
                    intent.putExtra("DistanciaRuta", distanciaRuta);
                    intent.putExtra("CantidadPeajes", cantidadPeajes);
                    intent.putExtra("ValorPeajes", valorPeajes);
                    intent.putExtra("CantidadIncidentes", numeroIncidentes);
                    MainActivity activity = (MainActivity) getActivity();
                    activity.changeFragment(intent);
                }
            }
        });

        // Contador para actualizar la ruta cada 60 segundos
        counterMap = new CountDownTimer(updateTime, interval) {
            // Each tick marks the timer as running. cancel stops the ticks and onFinish, so
            // limpiarRuta and onDestroy stop the refresh.
            @Override
            public void onTick(long millisUntilFinished) {
                countIsRunning = true;
            }
            // after 60 seconds
            @Override
            public void onFinish() {
                // A timer left running by an earlier view of this screen may fire after destroy.
                if (getActivity() == null) return;
                // Repeats the route request with the stored points. Only RUTA answers start this
                // timer, and they return early unless puntosRuta holds both keys. Each answer
                // starts the timer again, which makes the refresh loop.
                if(countIsRunning) {
                    countIsRunning = false;
                    // Coordinates are parsed from the strings kept in Punto. A string that does
                    // not parse would throw here.
                    LatLng latLngInicio = new LatLng(Double.parseDouble(puntosRuta.get(ORIGEN).getLatitud()),
                            Double.parseDouble(puntosRuta.get(ORIGEN).getLongitud()));
                    LatLng latLngFinal = new LatLng(Double.parseDouble(puntosRuta.get(DESTINO).getLatitud()),
                            Double.parseDouble(puntosRuta.get(DESTINO).getLongitud()));
                    makeRequest(latLngInicio, latLngFinal, RUTA);
                }
            }
        };
        // Shows the static title on the activity. A null title reaches setTitle as it is.
        setTitleFragment(title);
        return view;
    }

    /**
     * Needs the fragment to be attached, since getActivity() is called directly.
     */
    private void setTitleFragment(String title) {
        this.getActivity().setTitle(title);
    }

    /**
     * Hides the route summary: time, incident count, details button and bell icon.
     */
    private void ocultarDetalles(){
        tvTiempoRuta.setVisibility(View.INVISIBLE);
        tvCantidadIncidentes.setVisibility(View.INVISIBLE);
        btnDetalles.setVisibility(View.INVISIBLE);
        imgCampana.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the same four views. UBICACION answers hide the time and the details button again
     * right after.
     */
    private void mostrarDetalles() {
        tvTiempoRuta.setVisibility(View.VISIBLE);
        tvCantidadIncidentes.setVisibility(View.VISIBLE);
        btnDetalles.setVisibility(View.VISIBLE);
        imgCampana.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the marker plumbing once per map. The map's click listeners point to mMarkerManager,
     * which sends each event to the collection or cluster manager that owns the marker.
     */
    private void setUpClusterer() {
        // Inicializar el administrador y el renderizador de clusters
        mMarkerManager=new MarkerManager(mMap);
        // A separate collection keeps the start and end markers out of clustering, and gives them
        // their own listeners.
        markersCollection = mMarkerManager.newCollection();
        // Passing the shared MarkerManager lets the cluster manager use the same event routing
        // instead of its own.
        mClusterManager = new ClusterManager<>(view.getContext(), mMap,mMarkerManager);
        // CustomClusterRenderer decides how items and clusters look on this map.
        CustomClusterRenderer<MarkerItem> customClusterRenderer =  new CustomClusterRenderer<MarkerItem>(view.getContext(), mMap, mClusterManager);
        mClusterManager.setRenderer(customClusterRenderer);
        // Establecer el administrador de clusters como listener de cambio de camara.
        mMap.setOnCameraChangeListener(mClusterManager);
        // Sending clicks to the manager means a listener set directly on the map would take clicks
        // away from the collection and cluster listeners.
        mMap.setOnMarkerClickListener(mMarkerManager);
        mMap.setOnInfoWindowClickListener(mMarkerManager);
    }
    
    /**
     * Starts two independent requests: directions for the drawn line and time, and the service
     * request for incidents, support points and tolls. Their answers can arrive in either order.
     */
    private void dibujarRuta(Punto puntoInicio, Punto puntoFinal) {
        // Punto keeps coordinates as strings. parseDouble throws on text that is not a number.
        LatLng latLngInicio = new LatLng(Double.parseDouble(puntoInicio.getLatitud()), Double.parseDouble(puntoInicio.getLongitud()));
        LatLng latLngFinal = new LatLng(Double.parseDouble(puntoFinal.getLatitud()), Double.parseDouble(puntoFinal.getLongitud()));
        // Asks for driving directions. The callback draws the polylines and fills the time and
        // distance fields.
        GDirectionsUtil.getDirection(new DCACallBack() {
            @Override
            public void onDirectionLoaded(List<GDirection> directions) {
                // null when the directions request or its parsing failed: nothing is drawn. Nor is
                // a route cleared while its directions were on the way.
                if (directions == null || puntosRuta.size() != 2) {
                    // With no route left or no directions, nothing is drawn and the earlier
                    // tiempoRuta stays.
                    return;
                }
                // Mostrar el tiempo y distancia de la ruta
                for(int i = 0; i < directions.size(); i++) {
                    // Each direction is drawn, but the time and distance shown come from the first
                    // leg of the last direction in the list.
                    GDirection direction = directions.get(i);
                    distancia= direction.getLegsList().get(0).getmDistance();
                    tiempo= direction.getLegsList().get(0).getmDuration();
                    // The list returned by drawGDirection replaces lineas, so getData saves what
                    // it drew.
                    lineas = GDirectionsUtil.drawGDirection(directions.get(i), mMap, lineas);

                    // Obtener la duracion en horas y minutos
                    int hora, minutos;
                    // Example: 5430 seconds gives hora = 5430/3600 = 1 and minutos = 1830/60 = 30.
                    hora = tiempo/3600;
                    minutos = (tiempo%3600)/60;
                    // %2d pads the hours to two characters and %02d pads the minutes with a zero,
                    // so 5430 seconds gives " 1 h 30 min".
                    tiempoRuta = String.format("%2d h %02d min",hora,minutos);
                    // Integer division drops the remainder, so 12345 metres becomes "12 Km".
                    distanciaRuta = String.valueOf(distancia/1000)+" Km";
                    tvTiempoRuta.setText(tiempoRuta);
                }
            }
        }, latLngInicio, latLngFinal, "driving",getContext());
        // Sent with type RUTA. Its answer starts the refresh timer and fills the markers and
        // counts.
        makeRequest(latLngInicio, latLngFinal, RUTA);
    }
    
    /**
     * Places a candidate start marker, or a candidate end marker once the origin is confirmed, and
     * asks about a new route once both are confirmed. It never writes puntosRuta; only the
     * info-window tap confirms a point.
     */
    public void createMarker(LatLng coordenadas) {
        // Crear el marcador de punto de partida
        if (!puntosRuta.containsKey(ORIGEN)) {
            // Zooms to 14 on the new candidate before the marker is added.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordenadas, 14f));
            // Only one start marker can exist. A later tap removes the old candidate from the map
            // and from the map of markers before adding the new one.
            if(marcadoresRuta.containsKey(ORIGEN)){
                marcadoresRuta.get(ORIGEN).remove();
                marcadoresRuta.remove(ORIGEN);
            }
            BitmapDescriptor icono = BitmapDescriptorFactory.fromResource(R.drawable.marcador_inicio);
            MarkerOptions markerOptions = new MarkerOptions().position(coordenadas)
                    .title(getResources().getString(R.string.tag_tituloinicio))
                    .snippet(getResources().getString(R.string.tag_snippetinicio))
                    .icon(icono);
            // Added through markersCollection, so its clicks and info-window taps reach the
            // listeners set in onMapReady.
            Marker markerInicio = markersCollection.addMarker(markerOptions);
            // The open info window prompts the user to tap it and confirm the point.
            markerInicio.showInfoWindow();
            marcadoresRuta.put(ORIGEN,markerInicio);
        } else if (!puntosRuta.containsKey(DESTINO)) {
            // Crear el marcador de punto de llegada
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordenadas, 14f));
            // Same replacement rule as for the start marker. The confirmed origin marker stays
            // where it is.
            if(marcadoresRuta.containsKey(DESTINO)){
                marcadoresRuta.get(DESTINO).remove();
                marcadoresRuta.remove(DESTINO);
            }
            BitmapDescriptor icono = BitmapDescriptorFactory.fromResource(R.drawable.marcador_fin);
            MarkerOptions markerOptions = new MarkerOptions().position(coordenadas)
                    .title(getResources().getString(R.string.tag_titulofin))
                    .snippet(getResources().getString(R.string.tag_snippetfin))
                    .icon(icono);
            Marker markerFin = markersCollection.addMarker(markerOptions);
            markerFin.showInfoWindow();
            marcadoresRuta.put(DESTINO,markerFin);
        } else {
            // Both points are confirmed, so a further tap offers to discard the route.
            dialogNuevaRuta();
        }
    }
    
    /**
     * Asks whether to start a new route. "Yes" clears everything and prompts for an origin, and
     * "No" leaves the route as it is.
     */
    private void dialogNuevaRuta() {
        // Construye mensaje del dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.tag_mensajedialog));
        // The button texts reuse the GPS yes and no strings.
        builder.setPositiveButton(getResources().getString(R.string.msg_gps_si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Borrar la ruta actual del mapa
                limpiarRuta();
                Toast.makeText(getContext(), getResources().getString(R.string.tag_mensajeorigen), Toast.LENGTH_LONG).show();
            }
        });
        // Dismissing is all the negative button does.
        builder.setNegativeButton(getResources().getString(R.string.msg_gps_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Crea el dialogo y lo muestra en pantalla
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Resets the route to its empty state. The timer is cancelled first so that a pending refresh
     * cannot fire for points that are about to vanish.
     */
    private void limpiarRuta() {
        // Checks the flag so that only a running countdown is cancelled.
        if(countIsRunning) {
            counterMap.cancel();
            countIsRunning = false;
        }
        // Clearing puntosRuta makes the late-answer checks in dibujarRuta and makeRequest drop any
        // answer still on the way.
        if(puntosRuta.size() > 0) {
            puntosRuta.clear();
        }
        if (marcadoresRuta.size() > 0) {
            for (Marker marker : marcadoresRuta.values()) {
                marker.remove();
            }
            marcadoresRuta.clear();
        }
        if (incidentesArray.size() > 0) {
            incidentesArray.clear();
        }
        if (apoyosArray .size() > 0) {
            apoyosArray.clear();
        }
        // Clears the collection's markers, including route markers not in marcadoresRuta.
        markersCollection.clear();
        if (lineas.size() > 0) {
            lineas.clear();
        }
        // Drops cluster items so the next clustering does not draw old incidents again.
        mClusterManager.clearItems();
        // Removes everything drawn on the map, the route polylines included. lineas.clear above
        // only drops the references.
        mMap.clear();
        // Nulling these disables btnDetalles until a new route loads, and keeps getData from
        // saving stale values.
        tiempoRuta = null;
        distanciaRuta = null;
        ocultarDetalles();
        // Puts the label back to the start-point text, as on the origin state.
        btnMunicipio.setText(R.string.btn_inicio);
    }

    /**
     * Credentials are read from storage on every call and kept in fields that requestDetalle
     * reuses. Coordinates are sent as "lat,lng", such as "4.5361873,-74.6926005". tipoCoordenada
     * is RUTA or UBICACION.
     */
    private void makeRequest(LatLng latlngInicio, LatLng latlngFinal, final String tipoCoordenada) {
        // Preparar la peticion al webservice
        user = DataManagement.getData(getContext(), "usuario");
        // Stored values are copied into fields that requestDetalle reuses.
        pass = DataManagement.getData( getContext(), "pass");
        token = DataManagement.getData( getContext(), "tokensesion");
        // Request body: "credenciales" holds usuario, pass and tokensesion, "parametros" holds the
        // two coordinates and their type, and "metodo" names the service call.
        Map<String, Object> params = new HashMap<>();
        Map<String,String> credenciales = new HashMap<>();
        credenciales.put("usuario",user);
        credenciales.put("pass",pass);
        credenciales.put("tokensesion",token);
        JSONObject datosLogin = new JSONObject(credenciales);
        // Nested values are JSONObject instances, so the request body holds them as nested JSON
        // objects.
        params.put("credenciales", datosLogin);
        Map<String, String> parametros = new HashMap<>();
        parametros.put("coordenadainicial", String.valueOf(latlngInicio.latitude) + "," + String.valueOf
                (latlngInicio.longitude));
        parametros.put("coordenadafinal", String.valueOf(latlngFinal.latitude) + "," + String.valueOf
                (latlngFinal.longitude));
        // Tells the service whether the two points are a route or one location given twice.
        parametros.put("coordenadatipo", tipoCoordenada);
        JSONObject datosJson = new JSONObject(parametros);
        params.put("parametros", datosJson);
        // The same service method serves route and nearby searches. Only coordenadatipo tells them
        // apart.
        params.put("metodo", "CargarMapaAfiliado");
        // Cacha la respuesta del request
        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // Drops answers that arrive after the fragment has left its activity, because
                // getContext and getResources need it.
                if (getActivity() == null) return;
                // The answer for a route cleared meanwhile would redraw it and restart the timer.
                if(tipoCoordenada.contentEquals(RUTA) && puntosRuta.size() != 2) {
                    return;
                }
                // A missing "estado", "mensaje", "resultados" or toll total throws JSONException.
                // It is only logged, so nothing is shown.
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    // Any status other than "ok" shows the server message and logs the user out.
                    if (estado.contentEquals("ok")) {
                        // Counters count only the entries that parse, for the summary shown on
                        // screen.
                        int cantidadIncidentes = 0;
                        int cantidadApoyos = 0;
                        // Old results and cluster items are removed before "resultados" is read.
                        // An answer missing it, or missing a toll total, leaves the map without
                        // items.
                        incidentesArray.clear();
                        apoyosArray.clear();
                        mClusterManager.clearItems();
                        // totalpeajes and valortotalpeajes must be integers and are kept as
                        // strings for the detail screen.
                        JSONObject resultados = response.getJSONObject("resultados");
                        cantidadPeajes = String.valueOf(resultados.getInt("totalpeajes"));
                        valorPeajes = String.valueOf(resultados.getInt("valortotalpeajes"));
                        // "incidentes" is an object keyed by id, not an array, so its keys are
                        // walked with an iterator. Without the key, no incidents are added.
                        if (resultados.has("incidentes")) {
                            JSONObject jsonIncidentes = resultados.getJSONObject("incidentes");
                            Iterator<String> keys = jsonIncidentes.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // A broken entry is logged and skipped, and the rest still load.
                                // With three entries, one lacking "titulo", the count is 2.
                                try {
                                    JSONObject datos = jsonIncidentes.getJSONObject(key);
                                    String idincidente = datos.getString("id");
                                    String titulo = datos.getString("titulo");
                                    String fechaincidente = datos.getString("fecha");
                                    String latitud = datos.getString("latitud");
                                    String longitud = datos.getString("longitud");
                                    // Only id, title and date are known here. The other fields
                                    // stay empty until requestDetalle loads the full record.
                                    Noticia incidente = new Noticia(idincidente,titulo,"","",fechaincidente,"","");
                                    incidente.setLatitud(latitud);
                                    incidente.setLongitud(longitud);
                                    cantidadIncidentes++;
                                    incidentesArray.add(incidente);
                                } catch (JSONException e) {
                                    Log.e(TAG, "Respuesta de JSON", e);
                                }
                            }
                        }
                        // Support points are read the same way, each with a toll value kept as a
                        // string.
                        if (resultados.has("puntosapoyo")) {
                            JSONObject jsonApoyos = resultados.getJSONObject("puntosapoyo");
                            Iterator<String> keys = jsonApoyos.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                try {
                                    JSONObject datos = jsonApoyos.getJSONObject(key);
                                    String id = datos.getString("id");
                                    String titulo = datos.getString("titulo");
                                    String latitud = datos.getString("latitud");
                                    String longitud = datos.getString("longitud");
                                    String valorpeaje = datos.getString("valorpeaje");
                                    // The description is left empty here. requestDetalle fetches
                                    // the details.
                                    PuntoApoyo apoyo = new PuntoApoyo(titulo, "");
                                    apoyo.setId(id);
                                    apoyo.setLatitud(latitud);
                                    apoyo.setLongitud(longitud);
                                    apoyo.setValorpeaje(valorpeaje);
                                    cantidadApoyos++;
                                    apoyosArray.add(apoyo);
                                } catch (JSONException e) {
                                    Log.e(TAG, "Respuesta de JSON", e);
                                }
                            }
                        }
                        // The bell count adds incidents and support points. For example, 4
                        // incidents and 2 support points give "6".
                        numeroIncidentes = String.valueOf(cantidadIncidentes + cantidadApoyos);
                        tvCantidadIncidentes.setText(numeroIncidentes);
                        // Poner marcadores en los incidentes y apoyos devueltos
                        createMarkerIncidentes(incidentesArray,apoyosArray);
                        // Shows all four summary views. A nearby search then hides the route-only
                        // time and details again.
                        mostrarDetalles();
                        // A nearby search has no route to refresh, so any running countdown is
                        // stopped.
                        if(tipoCoordenada.contentEquals(UBICACION)) {
                            btnDetalles.setVisibility(View.INVISIBLE);
                            tvTiempoRuta.setVisibility(View.INVISIBLE);
                            if (countIsRunning) {
                                counterMap.cancel();
                                countIsRunning = false;
                            }
                        }else{
                            // Iniciar el contador de 60 segundos para actualizar el mapa
                            counterMap.start();
                        }

                    }else{
                        // The logout follows the server message toast. The activity must be a
                        // MainActivity for the cast to work.
                        Toast.makeText(getContext(),mensaje,Toast.LENGTH_LONG).show();
                        MainActivity activity = (MainActivity) getActivity();
                        // requestLogOut is the activity's reaction to a failed session.
                        activity.requestLogOut();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                }
            }
            // A failed request only shows a toast. The timer is not started again, so a failed
            // refresh ends the 60-second loop.
            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(),getResources().getString(R.string.error_planeando),Toast.LENGTH_SHORT).show();
            }

        };
        // Hace la peticion al Webservice
        try {
            // If sending throws, the exception is logged and no callback runs, so the screen keeps
            // its current state.
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, params, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Loads the full record of one incident or support point and opens its detail screen. It sends
     * the credentials that makeRequest or requestDetalleAfiliado last read, which are null until
     * one of them runs.
     */
    private void requestDetalle(String id, final String metodo) {
        // Preparar la peticion al webservice
        Map<String, Object> params = new HashMap<>();
        // Builds the same "credenciales" object as makeRequest, but from the fields rather than
        // from storage.
        Map<String,String> credenciales = new HashMap<>();
        credenciales.put("usuario",user);
        credenciales.put("pass",pass);
        credenciales.put("tokensesion",token);
        JSONObject datosLogin = new JSONObject(credenciales);
        params.put("credenciales", datosLogin);
        Map<String, String> parametros = new HashMap<>();
        // Reference comparison. The only callers in this file pass the CARGARINCIDENTES or
        // CARGARPUNTOSAPOYO constants themselves, so one of the branches matches.
        if(metodo == CARGARINCIDENTES){
            parametros.put("idincidente", id);
        }else  if(metodo == CARGARPUNTOSAPOYO){
            parametros.put("idpuntoapoyo", id);
        }
        JSONObject datosJson = new JSONObject(parametros);
        params.put("parametros", datosJson);
        // The method name constant also serves as the service method.
        params.put("metodo", metodo);
        // Cacha la respuesta del request
        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // Stops if the fragment has left its activity while the request ran.
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        // Here "resultados" must be an array. An empty array opens nothing and
                        // shows no message.
                        JSONArray resultados = response.getJSONArray("resultados");
                        if(resultados.length() > 0) {
                            if(metodo == CARGARINCIDENTES) {
                                // Recorrer los resultados de la noticia
                                for (int j = 0; j < resultados.length(); j++) {
                                    // Each result opens its own detail screen in turn, so several
                                    // results mean several changeFragment calls.
                                    JSONObject reportesObject = resultados.getJSONObject(j);
                                    String idNoticia = reportesObject.getString("idincidente");
                                    String titulo = reportesObject.getString("titulo");
                                    String detalle = reportesObject.getString("detalle");
                                    String fuente = reportesObject.getString("nombrefuente");
                                    String fecha = reportesObject.getString("fechaincidente");
                                    String municipio = reportesObject.getString("nombremunicipio");
                                    String departamento = reportesObject.getString("nombredepto");
                                    // Instanciar objeto modelo de incidentes.
                                    Noticia noticia = new Noticia(idNoticia, titulo, detalle, fuente, fecha, municipio, departamento);
                                    // The Noticia goes into the Intent extras, so it must be
                                    // Serializable or Parcelable.
                                    Intent intent = new Intent();
                                    intent.putExtra("target", "DetalleNoticia");
                                    intent.putExtra("title", getResources().getString(R.string.title_detalle_noticia));
                                    intent.putExtra("noticia", noticia);
                                    // The activity comes from the static view's context instead of
                                    // getActivity().
                                    MainActivity activity = (MainActivity) view.getContext();
                                    activity.changeFragment(intent);
                                }
                            }else if(metodo == CARGARPUNTOSAPOYO) {
                                // Recorrer los resultados del apoyo
                                for (int j = 0; j < resultados.length(); j++) {
                                    // Only the name and detail are read for a support point.
                                    JSONObject reportesObject = resultados.getJSONObject(j);
                                    String nombre = reportesObject.getString("nombre");
                                    String detalle = reportesObject.getString("detalle");
                                    // Instanciar objeto modelo de punto de apoyo.
                                    PuntoApoyo puntoApoyo = new PuntoApoyo(nombre, detalle);
                                    Intent intent = new Intent();
                                    intent.putExtra("target", "DetalleApoyo");
                                    intent.putExtra("title", getResources().getString(R.string.title_detalle_apoyo));
                                    intent.putExtra("apoyo", puntoApoyo);
                                    MainActivity activity = (MainActivity) view.getContext();
                                    activity.changeFragment(intent);
                                }
                            }
                        }
                    }else{
                        Toast.makeText(getContext(),mensaje,Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                }
            }
            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(),getResources().getString(R.string.error_detalle),Toast.LENGTH_SHORT).show();
            }

        };
        // Hace la peticion al Webservice
        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, params, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Fetches the affiliate's data, stores it, and opens the map settings screen.
     */
    private void requestDetalleAfiliado() {
        // Preparar la peticion al webservice
        user = DataManagement.getData(getContext(), "usuario");
        // Reads the same stored credentials as makeRequest and copies them into the shared fields.
        pass = DataManagement.getData( getContext(), "pass");
        token = DataManagement.getData( getContext(), "tokensesion");
        Map<String, Object> params = new HashMap<>();
        Map<String,String> credenciales = new HashMap<>();
        credenciales.put("usuario",user);
        credenciales.put("pass",pass);
        credenciales.put("tokensesion",token);
        JSONObject datosLogin = new JSONObject(credenciales);
        params.put("credenciales", datosLogin);
        Map<String, String> parametros = new HashMap<>();
        parametros.put("idusuario","");
        JSONObject datosJson = new JSONObject(parametros);
        params.put("parametros", datosJson);
        // Service method for the affiliate's details. Its parameters are built just above.
        params.put("metodo", "DetallesAfiliado");
        // Cacha la respuesta del request
        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    // Only an "ok" answer stores the data and navigates. Otherwise the server
                    // message is shown and the screen stays.
                    if (estado.contentEquals("ok")) {
                        JSONObject resultados = response.getJSONObject("resultados");
                        String datos = resultados.toString();
                        // Guardar los datos del usuario traidos del webservice
                        DataManagement.saveData(getContext(), "Usuario", datos);
                        // The whole "resultados" object is stored as a JSON string under
                        // "Usuario", a key that differs in case from the "usuario" login key.
                        Intent intent = new Intent();
                        intent.putExtra("target", "ConfiguracionMapa");
                        intent.putExtra("title", getResources().getString(R.string.title_configrutas));
                        MainActivity activity = (MainActivity)getActivity();
                        // Opens the settings screen through the activity once the data is saved.
                        activity.changeFragment(intent);
                    }else{
                        Toast.makeText(getContext(),mensaje,Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                }
            }
            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(),getResources().getString(R.string.error_detalleafiliado),Toast.LENGTH_SHORT).show();
            }

        };
        // Hace la peticion al Webservice
        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, params, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Callers clear the cluster items first; this method adds and draws them. Entries with an
     * empty latitude or longitude are skipped. Any other value must parse as a double, or
     * Double.parseDouble throws.
     */
    private void createMarkerIncidentes(ArrayList<Noticia> incidentesArray,ArrayList<PuntoApoyo> apoyosArray){
        // Incidents become cluster items of type "incidente" with the date as snippet. These type
        // strings must match the ones checked in onClusterItemInfoWindowClick.
        if(incidentesArray.size() > 0){
            // Crear marcadores del arreglo
            for (int i = 0; i < incidentesArray.size(); i++) {
                Noticia incidente = incidentesArray.get(i);
                String idincidente = incidente.getId();
                String titulo = incidente.getTitulo();
                String fecha = incidente.getFecha();
                String longitud = incidente.getLongitud();
                String latitud = incidente.getLatitud();
                // An empty latitude or longitude skips the entry without any message.
                if(!longitud.contentEquals("") &&  !latitud.contentEquals("")){
                    // The marker id is the server id, which requestDetalle sends back when the
                    // info window is tapped.
                    MarkerItem markerItem = new MarkerItem(Double.parseDouble(latitud), Double.parseDouble(longitud));
                    markerItem.setIdMarker(idincidente);
                    markerItem.setTipo("incidente");
                    markerItem.setTitulo(titulo);
                    markerItem.setSnippet(fecha);
                    mClusterManager.addItem(markerItem);
                }

            }
        }
        if(apoyosArray.size() > 0){
            // Crear marcadores del arreglo
            for (int i = 0; i < apoyosArray.size(); i++) {
                PuntoApoyo apoyo = apoyosArray.get(i);
                String id = apoyo.getId();
                String nombre = apoyo.getNombre();
                String longitud = apoyo.getLongitud();
                String latitud = apoyo.getLatitud();
                String valorpeaje = apoyo.getValorpeaje();
                // Support points get type "apoyo" and their name as title.
                if(!longitud.contentEquals("") &&  !latitud.contentEquals("")){
                    MarkerItem markerItem = new MarkerItem(Double.parseDouble(latitud), Double.parseDouble(longitud));
                    markerItem.setIdMarker(id);
                    markerItem.setTipo("apoyo");
                    markerItem.setTitulo(nombre);
                    // The snippet is set only for a real toll: "3500" becomes "$ 3500", while ""
                    // or "0" leaves it unset.
                    if(valorpeaje.contentEquals("") || valorpeaje.contentEquals("0")){
                    }else{
                        markerItem.setSnippet("$ " + valorpeaje);
                    }
                    mClusterManager.addItem(markerItem);
                }
            }
        }
        // Added items are drawn by clustering, not by a camera that may have stopped already.
        mClusterManager.cluster();
    }

    /**
     * Writes the saved time and count back into the views without changing whether they are
     * visible.
     */
    private void setDetalles(){
        tvCantidadIncidentes.setText(numeroIncidentes);
        tvTiempoRuta.setText(tiempoRuta);
    }

    /**
     * Saves the camera and route state into a Bundle for recoverData. Optional keys are written
     * only when their data is non-empty or non-null.
     */
    @Override
    public Bundle getData() {
        // The camera position is always saved, so mMap must already be set when this runs.
        cp = mMap.getCameraPosition();
        Bundle result = new Bundle();
        result.putParcelable(POSICIONCAMARA,cp);
        // Lists and maps are stored with putSerializable. Empty ones are skipped, so recoverData
        // keeps its own values for them.
        if(incidentesArray.size() > 0) {
            result.putSerializable(INCIDENTES, incidentesArray);
        }
        if(apoyosArray.size() > 0) {
            result.putSerializable(APOYOS, apoyosArray);
        }
        if(puntosRuta.size() > 0) {
            result.putSerializable(PUNTOSRUTA, puntosRuta);
        }
        if(marcadoresRuta.size() > 0) {
            result.putSerializable(MARCADORESRUTA, marcadoresRuta);
        }
        if(lineas.size() > 0) {
            result.putSerializable(LINEASRUTA, lineas);
        }
        if(tiempoRuta != null) {
            result.putString("TiempoRuta", tiempoRuta);
        }
        if(distanciaRuta != null) {
            result.putString("DistanciaRuta", distanciaRuta);
        }
        if(numeroIncidentes != null) {
            result.putString("CantidadIncidentes", numeroIncidentes);
        }
        return result;
    }

    /**
     * Restores what getData saved. The camera, the route points and the markers come back first;
     * then either a server reload runs (when nuevaConfiguracion is set) or the saved results,
     * lines and texts are restored.
     */
    @Override
    public void recoverData(Bundle args) {
        // Before onMapReady nothing can be drawn, so the whole Bundle is ignored and the fragment
        // keeps its current fields.
        if(!mapIsReady) {
            return;
        }
        // The saved camera is used only when no route marker was asked for. In that case
        // onMapReady has already centered on the chosen point.
        cp = args.getParcelable(POSICIONCAMARA);
        if(cp != null) {
            MainActivity activity = (MainActivity) getActivity();
            if(!MainActivity.getCreateMarkerRuta()){
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
                cp = null;
            }
        }
        // Restored maps replace the current ones only when their keys are present.
        if (args.getSerializable(PUNTOSRUTA) != null) {
            puntosRuta = (HashMap<String, Punto>) args.getSerializable(PUNTOSRUTA);
        }
        if (args.getSerializable(MARCADORESRUTA) != null) {
            marcadoresRuta = (HashMap<String, Marker>) args.getSerializable(MARCADORESRUTA);
        }
        // Each saved marker is drawn again at its saved position with the same icon and texts, and
        // the new marker replaces the entry so that later removals hit what is on the map.
        if(marcadoresRuta.containsKey(ORIGEN)) {
            Marker puntoInicio = marcadoresRuta.get(ORIGEN);
            BitmapDescriptor icono = BitmapDescriptorFactory.fromResource(R.drawable.marcador_inicio);
            MarkerOptions markerOptions = new MarkerOptions().position(puntoInicio.getPosition())
                    .title(getResources().getString(R.string.tag_tituloinicio))
                    .snippet(getResources().getString(R.string.tag_snippetinicio))
                    .icon(icono);
            Marker markerInicio = markersCollection.addMarker(markerOptions);
            marcadoresRuta.put(ORIGEN, markerInicio);
        }
        // The end marker is restored the same way, with the end icon.
        if(marcadoresRuta.containsKey(DESTINO)) {
            Marker puntoFin = marcadoresRuta.get(DESTINO);
            BitmapDescriptor icono = BitmapDescriptorFactory.fromResource(R.drawable.marcador_fin);
            MarkerOptions markerOptions = new MarkerOptions().position(puntoFin.getPosition())
                    .title(getResources().getString(R.string.tag_titulofin))
                    .snippet(getResources().getString(R.string.tag_snippetfin))
                    .icon(icono);
            Marker markerFin = markersCollection.addMarker(markerOptions);
            marcadoresRuta.put(DESTINO, markerFin);
        }
        // Consumes the activity's one-time request for a route marker, so the next restore
        // animates to the saved camera again.
        MainActivity activity = (MainActivity)getActivity();
        activity.setCreateMarkerRuta(false);
        // A changed configuration means stored results may be outdated, so they are reloaded: the
        // route is drawn again when both points exist, otherwise the nearby search runs.
        if(nuevaConfiguracion){
            if(puntosRuta.size() == 2){
                // Cargar incidentes cercanos y trazar ruta
                dibujarRuta(puntosRuta.get(ORIGEN), puntosRuta.get(DESTINO));
            }else{
                // Si no hay ruta ya trazada cargar incidentes cercanos
                lyCercanos.performClick();
            }
            // Reset here so that only one restore reloads from the server.
            nuevaConfiguracion = false;
        }else{
            // Saved results replace the lists only when present. Cluster items are rebuilt only if
            // at least one list has entries.
            if (args.getSerializable(INCIDENTES) != null) {
                incidentesArray = (ArrayList<Noticia>) args.getSerializable(INCIDENTES);
            }
            if (args.getSerializable(APOYOS) != null) {
                apoyosArray = (ArrayList<PuntoApoyo>) args.getSerializable(APOYOS);
            }
            if(incidentesArray != null || apoyosArray != null) {
                if (incidentesArray.size() > 0 || apoyosArray.size() > 0) {
                    // Clearing first follows the rule in createMarkerIncidentes and avoids
                    // duplicate items.
                    mClusterManager.clearItems();
                    createMarkerIncidentes(incidentesArray, apoyosArray);
                }
            }
            // Saved lines are drawn 10 wide in ARGB color #FF0A20A2.
            if (args.getSerializable(LINEASRUTA) != null) {
                lineas = (ArrayList<Polyline>) args.getSerializable(LINEASRUTA);
            }
            // Every saved line is drawn again from its points. lineas keeps the saved objects.
            for (Polyline linea : lineas) {
                MapUtilities.drawLine(linea.getPoints(), mMap, ApiConstants.WIDTH, ApiConstants.COLOR);
            }
            // Text values replace the fields only when saved, and setDetalles then puts them on
            // screen.
            if (args.getString("TiempoRuta") != null) {
                tiempoRuta = args.getString("TiempoRuta");
            }
            if (args.getString("DistanciaRuta") != null) {
                distanciaRuta = args.getString("DistanciaRuta");
            }
            if (args.getString("CantidadIncidentes") != null) {
                numeroIncidentes = args.getString("CantidadIncidentes");
            }
        }
        // Runs on both paths. After a reload it shows whatever values the fields still hold until
        // the new answers arrive.
        setDetalles();
    }

    /**
     * Forwards the resume to the MapView before BaseFragment handles it.
     */
    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    /**
     * Tears down the map, clears the activity's chosen center so the next map screen does not
     * reuse it, and stops the refresh.
     */
    @Override
    public void onDestroy() {
        if(mapView != null) {
            mapView.onDestroy();
        }
        // The cast assumes the fragment is still attached to a MainActivity at this point.
        MainActivity activity = (MainActivity) getActivity();
        activity.setCoordCenter(null,null);
        // The route refresh stops with the screen.
        if(countIsRunning) {
            counterMap.cancel();
            countIsRunning = false;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lets the MapView release memory after the fragment's own handling.
        mapView.onLowMemory();
    }

}
