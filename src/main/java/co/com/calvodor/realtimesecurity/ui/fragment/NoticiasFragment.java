/*
 * Shows a scrolling list of incident news from a web service, filtered by department and city
 * spinners. Creating the view reads the stored credentials, attaches the list and asks for
 * departments. When they arrive, the department spinner is filled, incidents are loaded and a
 * listener is set: each department choice loads its cities, and each city choice reloads
 * incidents. Scrolling to the end asks for the next page, starting at the current item count. The
 * chosen ids and spinner positions are shared by all callbacks and can be saved and restored
 * through getData and recoverData.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Ciudad;
import co.com.calvodor.realtimesecurity.domain.Departamento;
import co.com.calvodor.realtimesecurity.domain.Noticia;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.NoticiasAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request posts to the same base URL with a credentials object, a "metodo" name and, where
 * needed, a nested "parametros" object. Every response handler checks "estado" for "ok" and reads
 * "resultados" as an array.
 */
public class NoticiasFragment extends BaseFragment{

    private Bundle args;
    /**
     * Read from DataManagement each time the view is created and sent as the credentials of every
     * request.
     */
    private String user,pass,token;
    private Spinner sp_depto,sp_ciudad;
    /**
     * Rebuilt from scratch whenever a department or city response arrives, so the spinners always
     * show the latest server list.
     */
    private ArrayAdapter adapterSpinnerDepto,adapterSpinnerCiudad;
    private static final String TAG = "NoticiasFragment";
    private RecyclerView mNoticiasList;
    private LinearLayoutManager mLinearLayoutManager;
    private NoticiasAdapter adapter;
    private ArrayList<Noticia> noticias;
    /**
     * Gate for pagination: true lets a scroll to the end send one page request. It is cleared when
     * that request goes out, and set again when the user scrolls back from the end or a refresh
     * returns results.
     */
    private boolean loading = true;
    private Integer pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * Ids of the current filter. Empty means no filter. The placeholder entry at position 0 has id
     * "0", which makeRequest turns into empty too.
     */
    private String selectedDepto= "",selectedCiudad= "";
    /**
     * Spinner indexes of the current choice, counting the placeholder at index 0. They are used to
     * restore the selection when the spinners are refilled.
     */
    private int posSelectedDepto,posSelectedCiudad;

    public NoticiasFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance, so a recreated view reattaches the
        // same adapter in setupNoticiasList.
        adapter = new NoticiasAdapter(getActivity());
    }

    public static NoticiasFragment newInstance() {
        return new NoticiasFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity)getActivity()).showProgress(true);
        // Credentials must be read before setupSpinnerDepto, because that method builds its
        // request from these fields.
        user = DataManagement.getData(getContext(),"usuario");
        pass = DataManagement.getData(getContext(),"pass");
        token = DataManagement.getData(getContext(),"tokensesion");
        View rootView = inflater.inflate(R.layout.fragment_noticias, container, false);
        mNoticiasList = (RecyclerView) rootView.findViewById(R.id.list_noticias);
        // Needs mNoticiasList assigned first. It also creates mLinearLayoutManager, which the
        // scroll listener below reads.
        setupNoticiasList();
        sp_depto = (Spinner) rootView.findViewById(R.id.spinner_depto);
        sp_ciudad = (Spinner) rootView.findViewById(R.id.spinner_ciudad);
        // Both spinners must be looked up first, because the department callback sets their
        // adapters.
        setupSpinnerDepto();
        mNoticiasList.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // Example: 5 children visible, first visible position 15 and 20 items in
                        // total give 5 + 15 >= 20, so the next page is requested with reginicio
                        // "20".
                        visibleItemCount = mLinearLayoutManager.getChildCount();
                        totalItemCount   = mLinearLayoutManager.getItemCount();
                        pastVisiblesItems= mLinearLayoutManager.findFirstVisibleItemPosition();
                        // The total at this moment becomes the start offset of the next page.
                        final Integer mTotalCount = totalItemCount;
                        if (loading){
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount){
                                // Cleared before sending, so later scroll events at the end do not
                                // send duplicate page requests while this one is pending.
                                loading = false;
                                //make request to the server for more data
                                makeRequest(selectedDepto,selectedCiudad,ApiConstants.TIPOINCIDENTE,mTotalCount.toString(),ApiConstants.CANTIDAD_CARD,false);
                            }
                        }
                        // Once the end is no longer in view, a later scroll to the end may request
                        // again.
                        if ((visibleItemCount + pastVisiblesItems) < totalItemCount){
                            loading = true;
                        }
                    }
                }
        );
        // Replaced by a fresh list in each successful incident response.
        noticias = new ArrayList<>();
        return rootView;
    }

    private void setupNoticiasList() {
        // set layout manager
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mNoticiasList.setLayoutManager(mLinearLayoutManager);
        // attach adapter
        mNoticiasList.setAdapter(adapter);
    }

    /**
     * Asks the server for departments. On success it fills the spinner with a placeholder first,
     * restores any saved choice, loads incidents for the current filter and sets the selection
     * listener.
     */
    private void setupSpinnerDepto() {
        Map<String, Object> parametros = new HashMap<>();
        Map<String, Object> credenciales = new HashMap<>();
        credenciales.put("usuario",user);
        credenciales.put("pass",pass);
        credenciales.put("tokensesion",token);
        parametros.put("credenciales", new JSONObject(credenciales));
        parametros.put("metodo", "Departamentos");
        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // The response may arrive after the fragment has left its activity. It is then
                // dropped, because resources, context and the progress view are unavailable.
                if (getActivity() == null) return;
                try {
                    String status = response.getString("estado");
                    String msg = response.getString("mensaje");
                    if(status.contentEquals("ok")) {
                        JSONArray resultados = response.getJSONArray("resultados");
                        // One extra slot so index 0 holds the placeholder with id "0". Server item
                        // i goes to index i+1, which keeps saved positions in line with that
                        // offset.
                        Departamento[] departamentos = new Departamento[resultados.length()+1];
                        departamentos[0]= new Departamento("0",getResources().getString(R.string.tag_departamento));
                        for(int i = 0; i < resultados.length(); i++) {
                            JSONObject res = resultados.getJSONObject(i);
                            String idDepto = res.getString("id");
                            String nombre = res.getString("nombre");
                            departamentos[i+1] = new Departamento(idDepto, nombre);
                        }
                        adapterSpinnerDepto = new ArrayAdapter<>(getContext(),android.R.layout.simple_spinner_item,departamentos);
                        adapterSpinnerDepto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sp_depto.setAdapter(adapterSpinnerDepto);
                        //Si algun depto (diferente a TODOS) ya esta seleccionado entonces lo selecciono en el spinner
                        if(selectedDepto != null && selectedDepto.length()>0 && posSelectedDepto>=0){
                            sp_depto.setSelection(posSelectedDepto);
                        }
                        // Sent before the listener is set, so the first incident load uses
                        // whatever filter was restored, with empty start and count.
                        makeRequest(selectedDepto,selectedCiudad,ApiConstants.TIPOINCIDENTE,"","",true);
                        sp_depto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                Departamento depto = (Departamento)sp_depto.getSelectedItem();
                                // Another department's city list doesn't keep the old city.
                                if(!depto.getIdDepartamento().equals(selectedDepto)){ selectedCiudad = ""; posSelectedCiudad = 0; }
                                selectedDepto = depto.getIdDepartamento();
                                posSelectedDepto = position;
                                // The department id is sent as is, so choosing the placeholder
                                // asks for the cities of id "0". Only makeRequest maps "0" to
                                // empty.
                                setupSpinnerCiudad(selectedDepto);
                            }
                            public void onNothingSelected(AdapterView<?> parentView) {
                            }
                        });
                    } else {
                        // On a non-ok status, the server's message is shown and progress is
                        // hidden, and the spinner is left without an adapter.
                        Toast.makeText(getContext(),msg, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                } catch (JSONException e) {
                    // A missing key or a wrong type in the response ends up here. Progress is
                    // hidden so the screen does not stay busy.
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                // A network or HTTP failure shows a fixed error text and hides progress.
                Toast.makeText(getContext(),getResources().getString(R.string.error_departamento), Toast.LENGTH_SHORT).show();
                Log.e("errorVolley",error.toString());
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            // Exceptions thrown while building or queuing the request are only logged.
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL,parametros, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Loads the cities of iddepto into the second spinner with a placeholder at index 0. Its
     * selection listener reloads incidents for each choice.
     */
    private void setupSpinnerCiudad(String iddepto) {
        Map<String, Object> parametros = new HashMap<>();
        Map<String, Object> credenciales = new HashMap<>();
        credenciales.put("usuario",user);
        credenciales.put("pass",pass);
        credenciales.put("tokensesion",token);
        parametros.put("credenciales", new JSONObject(credenciales));
        Map<String, Object> param = new HashMap<>();
        param.put("iddepto", iddepto);
        parametros.put("parametros", new JSONObject(param));
        parametros.put("metodo", "Ciudades");
        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    String status = response.getString("estado");
                    String msg = response.getString("mensaje");
                    if(status.contentEquals("ok")) {
                        JSONArray resultados = response.getJSONArray("resultados");
                        Ciudad[] ciudades = new Ciudad[resultados.length()+1];
                        // The placeholder label depends on the stored country value: "2" gets the
                        // province label, any other value the city label.
                        String selectedPais = DataManagement.getData(getContext(),"PaisSeleccionado");
                        if(selectedPais.contentEquals("2")){ ciudades[0]= new Ciudad("0",getResources().getString(R.string.tag_provincia)); }
                        else{ciudades[0]= new Ciudad("0",getResources().getString(R.string.tag_ciudad)); }
                        for(int i = 0; i < resultados.length(); i++) {
                            JSONObject res = resultados.getJSONObject(i);
                            String idMunicipio = res.getString("idmunicipio");
                            String nombre = res.getString("nombre");
                            ciudades[i+1] = new Ciudad(idMunicipio, nombre);
                        }
                        adapterSpinnerCiudad = new ArrayAdapter<>(getContext(),android.R.layout.simple_spinner_item,ciudades);
                        adapterSpinnerCiudad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sp_ciudad.setAdapter(adapterSpinnerCiudad);
                        //Si alguna ciudad (diferente a TODAS) ya esta seleccionada entonces la selecciono en el spinner
                        if(selectedCiudad != null && selectedCiudad.length()>0 && posSelectedCiudad>=0){
                            sp_ciudad.setSelection(posSelectedCiudad);
                        }
                        // Each city choice, the placeholder included, reloads incidents from the
                        // start (refresh true, empty start and count).
                        sp_ciudad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                Ciudad ciudad = (Ciudad)sp_ciudad.getSelectedItem();
                                selectedCiudad = ciudad.getIdCiudad();
                                posSelectedCiudad = position;
                                makeRequest(selectedDepto,selectedCiudad,ApiConstants.TIPOINCIDENTE,"","",true);
                            }
                            public void onNothingSelected(AdapterView<?> parentView) {
                            }
                        });
                    } else {
                        Toast.makeText(getContext(),msg, Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e){
                    Log.e(TAG, "Respuesta de JSON : "+response.toString() , e);
                    try {
                        ((MainActivity) getActivity()).showProgress(false);
                    }catch (Exception g){}
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(),getResources().getString(R.string.error_ciudad), Toast.LENGTH_SHORT).show();
                Log.e("errorVolley",error.toString());
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL,parametros, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Posts a CargarIncidentes request. Filter changes and the first load pass refresh true with
     * empty start and count. Scrolling passes false, the item count as start and
     * ApiConstants.CANTIDAD_CARD as count. The parsed page and the refresh flag go to the adapter.
     */
    private void makeRequest(String iddepto,String idciudad,String tipo,String inicio,String cantidad, boolean refresh) {
        // Null and the placeholder id "0" both become empty, so the server gets an empty string
        // for "no filter". For example, depto "0" and city "12" are sent as "" and "12".
        iddepto = (iddepto!=null)?iddepto:"";
        idciudad = (idciudad!=null)?idciudad:"";
        if(iddepto.contentEquals("0")){ iddepto="";}
        if(idciudad.contentEquals("0")){ idciudad="";}
        Map<String, Object> parametros = new HashMap<>();
        Map<String, Object> credenciales = new HashMap<>();
        credenciales.put("usuario",user);
        credenciales.put("pass",pass);
        credenciales.put("tokensesion",token);
        parametros.put("credenciales", new JSONObject(credenciales));
        Map<String, Object> param = new HashMap<>();
        param.put("iddepto", iddepto);
        param.put("idmunicipio", idciudad);
        param.put("idtipoincidente", tipo);
        param.put("reginicio", inicio);
        param.put("cantidad",cantidad);
        parametros.put("parametros", new JSONObject(param));
        parametros.put("metodo", "CargarIncidentes");
        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                if (getActivity() == null) return;
                try {
                    String status = response.getString("estado");
                    String msg = response.getString("mensaje");
                    if(status.contentEquals("ok")) {
                        // Holds only this response's items, not the whole list shown.
                        noticias = new ArrayList<>();
                        JSONArray resultados = response.getJSONArray("resultados");
                        // With no results a toast is shown, and a new filter empties the list.
                        if(resultados.length()>0){
                            for(int i = 0; i < resultados.length(); i++) {
                                JSONObject res = resultados.getJSONObject(i);
                                String idincidente = res.getString("idincidente");
                                String titulo = res.getString("titulo");
                                String detalle = res.getString("detalle");
                                String fuente = res.getString("nombrefuente");
                                String fecha = res.getString("fechaincidente");
                                String municipio = res.getString("nombremunicipio");
                                String depto = res.getString("nombredepto");
                                Noticia noticia = new Noticia(idincidente,titulo,detalle,fuente,fecha,municipio,depto);
                                noticias.add(noticia);
                            }
                            adapter.addAll(noticias,refresh);
                            // A successful refresh re-arms pagination, since a scroll page may
                            // have left loading false.
                            if (refresh) loading = true;
                        }else{
                            // A scroll page that comes back empty leaves the adapter unchanged and
                            // loading false until the user scrolls away from the end.
                            if (refresh) adapter.addAll(noticias, true);
                            Toast.makeText(getContext(),getResources().getString(R.string.toast_sin_noticias), Toast.LENGTH_LONG).show();
                        }
                        ((MainActivity) getActivity()).showProgress(false);
                    } else {
                        // A non-ok status shows the server's message as is.
                        Toast.makeText(getContext(),msg, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                // Unlike the spinner requests, this failure is not logged, only shown.
                Toast.makeText(getContext(),getResources().getString(R.string.error_incidentes), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL,parametros,onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    @Override
    public Bundle getData() {
        // Saves the filter ids and the spinner positions as strings. The positions use
        // String.valueOf, so recoverData can parse them back.
        Bundle mBundle = new Bundle();
        mBundle.putString("depto",selectedDepto);
        mBundle.putString("ciudad",selectedCiudad);
        mBundle.putString("posdepto",String.valueOf(posSelectedDepto));
        mBundle.putString("posciudad",String.valueOf(posSelectedCiudad));
        return mBundle;
    }

    @Override
    public void recoverData(Bundle mBundle) {
        if(mBundle.getString("depto")!=null) {selectedDepto = mBundle.getString("depto");}
        if(mBundle.getString("ciudad")!=null) {selectedCiudad = mBundle.getString("ciudad");}
        if(mBundle.getString("posdepto")!=null) {posSelectedDepto = Integer.parseInt(mBundle.getString("posdepto"));}
        if(mBundle.getString("posciudad")!=null) {posSelectedCiudad = Integer.parseInt(mBundle.getString("posciudad"));}
    }
}
