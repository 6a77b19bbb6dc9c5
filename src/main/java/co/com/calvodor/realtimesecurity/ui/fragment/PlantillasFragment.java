/*
 * Loads the list of downloadable templates from the web service into a paged, searchable
 * RecyclerView and downloads a chosen template into the public downloads folder. The search box,
 * the scroll listener and the first display each call makeRequest with a query, a starting offset,
 * a page size and a clean flag. Its callback turns the results into Plantilla objects and passes
 * them to the adapter, which replaces the list for a clean load and appends a scrolled page
 * otherwise. The loading flag keeps the scroll listener from asking for the same page twice.
 * makeRequest also stores the credentials in static fields that the static makeRequestUrl reuses
 * to ask for a file's URL before downloadFile copies it on a background thread.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Plantilla;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.PlantillasAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aqui se muestran las plantillas que estan disponibles para ser descargadas.
 */

public class PlantillasFragment extends Fragment {

    /**
     * Tag used for every Log.e call in this class.
     */
    private static final String TAG = PlantillasFragment.class.getCanonicalName();
    /**
     * Static, so one set of credentials is shared by all instances: makeRequest writes them and
     * makeRequestUrl reads whatever the latest makeRequest stored.
     */
    private static String user;
    private static String pass;
    private static String token;

    private RecyclerView mPlantillasList;
    private ArrayList<Plantilla> plantillas;
    private SearchView searchView;
    private PlantillasAdapter adapter;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Scroll metrics, refreshed on each onScrolled call and used only there.
     */
    private Integer visibleItemCount;
    private Integer totalItemCount;
    private Integer pastVisiblesItems;
    /**
     * True while the scroll listener may ask for the next page; cleared when that request goes
     * out, set again when the end scrolls out of view or a clean load returns results.
     */
    private boolean loading = true;
    private Bundle args;

    /**
     * Category filter from the arguments, sent as idcategoria only when not empty.
     */
    private String idCategoria = "";
    /**
     * Current search text, reused by the scroll listener so later pages match the same search.
     */
    private String q;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per instance here and attached to the RecyclerView in setupPlantillasList.
        adapter = new PlantillasAdapter(getActivity());

        // Arguments must be set before the fragment is created, since newInstance sets none and
        // getArguments() would then be null.
        idCategoria = (String) getArguments().get("idcategoria");
    }

    /**
     * Returns a fragment with no arguments; the caller has to add "idcategoria" with setArguments.
     */
    public static PlantillasFragment newInstance() {
        return new PlantillasFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showProgress(true);
        final View view = inflater.inflate(R.layout.fragment_plantillas, container, false);

        mPlantillasList = (RecyclerView) view.findViewById(R.id.list_plantillas);
        // Must run before the scroll listener is added, because it creates the
        // mLinearLayoutManager that onScrolled reads.
        setupPlantillasList();

        q = "";

        searchView = (SearchView)view.findViewById(R.id.searchView);
        searchView.setQueryHint(getResources().getString(R.string.hint_buscar_plantilla));
        // Shows the search box expanded from the start.
        searchView.setIconified(false);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted search starts from an empty offset with clean set, so its first page
                // replaces the list.
                makeRequest(query, "", ApiConstants.CANTIDAD_CARD, true);
                q = query;
                ((MainActivity) getActivity()).hideKeyboard(view);
                // Returning true marks the submit as handled by this listener.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only clearing the box triggers a request, reloading the unfiltered first page;
                // other edits wait for submit.
                if(newText.contentEquals("")) {
                    makeRequest("", "", ApiConstants.CANTIDAD_CARD, true);
                    q = "";
                }
                return false;
            }
        });

        // First load when the view is built: no query, no offset, replacing whatever the adapter
        // held.
        makeRequest("", "", ApiConstants.CANTIDAD_CARD, true);

        mPlantillasList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLinearLayoutManager.getChildCount();
                totalItemCount = mLinearLayoutManager.getItemCount();
                pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();

                // The count of items already loaded is the offset of the next page; with 10 items
                // shown, the next request sends reginicio "10".
                Integer limiteInferior = totalItemCount;
                if(loading) {
                    // The end is in view when the first visible position plus the visible count
                    // reaches the total; first visible 6 with 4 visible and 10 in all gives 10 >=
                    // 10 and loads more.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // Cleared before the request so the scroll events that follow don't ask
                        // for the same page again.
                        loading = false;
                        makeRequest(q, limiteInferior.toString(), ApiConstants.CANTIDAD_CARD, false);

                    }
                }
                // Re-arms paging once the last item is out of view again.
                if(visibleItemCount + pastVisiblesItems < totalItemCount) {
                    loading = true;
                }
            }
        });

        plantillas = new ArrayList<Plantilla>();
        return view;
    }

    private void setupPlantillasList() {
        mLinearLayoutManager = new LinearLayoutManager(this.getActivity());
        mPlantillasList.setLayoutManager(mLinearLayoutManager);
        mPlantillasList.setAdapter(adapter);
    }

    /**
     * Este metodo descarga el archivo mendiante el enlaze completo y en un hilo separado del
     * hilo principal, luego muestra un mensaje sobre si se ha podido descargar o no el archivo.
     */

    private static void downloadFile(final Activity act, final String url, final File toLocation, final String name) {
        // Network and file work run on a new thread; the Activity is touched only through
        // runOnUiThread for the toasts.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL urlArchivo = new URL(url);
                    // Canonical paths resolve ".." and links; the check requires the target to sit
                    // directly in the folder that toLocation names as parent, so a name of ".."
                    // resolves above the downloads folder and throws, showing the error toast.
                    File target = toLocation.getCanonicalFile();
                    File parent = toLocation.getParentFile().getCanonicalFile();
                    if (!parent.equals(target.getParentFile())) {
                        throw new IOException("Ruta de archivo invalida: " + name);
                    }
                    // The input stream opens before the output file is created, so an unreachable
                    // URL fails before anything is written.
                    DataInputStream dis = new DataInputStream(urlArchivo.openStream());
                    try {
                        DataOutputStream dos = new DataOutputStream(new FileOutputStream(target));
                        try {
                            // Copies in 8 KB chunks until read returns -1 at the end of the
                            // stream.
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = dis.read(buffer)) != -1) {
                                dos.write(buffer, 0, read); // copy file in chunks
                            }
                            dos.flush();
                        } finally {
                            // Nested finally blocks close the output and then the input even if
                            // the copy throws.
                            dos.close();
                        }
                    } finally {
                        dis.close();
                    }
                    // The success toast is posted only after both streams are closed.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, act.getResources().getString(R.string.tag_archivo) + " " + name + " "+ act.getResources().getString(R.string.tag_descargado), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    // Any failure, whether a bad URL, I/O error or the path check, ends here with
                    // the error toast naming the file.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, act.getResources().getString(R.string.error_descargando) + " " + name + ".", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Solicita al servidor las plantillas y las agrega a la lista; muestra un mensaje
     * en caso de que no se hayan encontrado archivos.
     */

    private void makeRequest(String query, String regInicio, String cantidad, final boolean clean) {

        // Credentials are read fresh on each call and kept in the static fields for
        // makeRequestUrl.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        // Request body has three parts: credenciales, parametros and metodo, the server operation
        // name.
        Map<String, Object> data = new HashMap<>();

        Map<String, String> credencialesMap = new HashMap<>();
        credencialesMap.put("usuario", user);
        credencialesMap.put("pass", pass);
        credencialesMap.put("tokensesion", token);

        data.put("credenciales", new JSONObject(credencialesMap));

        Map<String, String> parametrosMap = new HashMap<>();
        parametrosMap.put("q", query);
        // Empty for a first page, otherwise the number of items already loaded.
        parametrosMap.put("reginicio", regInicio);
        parametrosMap.put("cantidad", cantidad);

        // The category filter is added only when one was given.
        if(!idCategoria.isEmpty() && idCategoria != null) {
            parametrosMap.put("idcategoria", idCategoria);
        }

        data.put("parametros", new JSONObject(parametrosMap));

        data.put("metodo", "CargarPlantillas");

        RequestApi.OnFinish done = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // The response can arrive after the fragment has left its Activity; returning here
                // avoids using a null Activity.
                if (getActivity() == null) return;
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    // Any estado other than "ok" shows the server's mensaje instead of results.
                    if (estado.contentEquals("ok")) {
                        // A fresh list holding only this response's page.
                        plantillas = new ArrayList<Plantilla>();
                        JSONArray resultados = response.getJSONArray("resultados");
                        if(resultados.length() > 0) {
                            for (int i = 0; i < resultados.length(); i++) {
                                JSONObject plantillaItem = resultados.getJSONObject(i);
                                // Each field is required; one missing field throws JSONException,
                                // drops the whole page and only logs it.
                                String id = plantillaItem.getString("id");
                                String titulo = plantillaItem.getString("titulo");
                                String descripcion = plantillaItem.getString("descripcion");
                                String fecha = plantillaItem.getString("fecha");
                                String nombreoriginal = plantillaItem.getString("nombreoriginal");
                                String nombre = plantillaItem.getString("nombre");
                                String tamano = plantillaItem.getString("tamano");
                                Plantilla plantilla = new Plantilla(id, titulo, descripcion, fecha, nombreoriginal, nombre, tamano);
                                plantillas.add(plantilla);
                            }
                            // clean decides whether this page replaces the shown list (new search
                            // or first load) or is appended (scrolled page).
                            adapter.addAll(plantillas, clean);
                            // A clean load re-arms paging, so a new search can page even if the
                            // last scroll request had cleared the flag.
                            if (clean) loading = true;
                        }
                        else {
                            // An empty page, including one past the end while scrolling, shows
                            // this toast; an empty first page empties the list.
                            if (clean) adapter.addAll(plantillas, true);
                            // An empty page, whether first or scrolled, also shows the no-items
                            // toast.
                            Toast.makeText(getContext(), getResources().getString(R.string.toast_sin_elementos), Toast.LENGTH_LONG).show();
                        }
                        ((MainActivity) getActivity()).showProgress(false);
                    } else {
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; the progress indicator is still hidden.
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError e) {
                if (getActivity() == null) return;
                // A network or server error shows a short toast and hides the progress indicator.
                Toast.makeText(getContext(), getResources().getString(R.string.error_plantillas), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);

            }
        };

        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, data, done);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Pide al servidor la URL del archivo y lo descarga en la carpeta de descargas.
     */

    public static void makeRequestUrl(final String idArchivo, final Activity act) {

        // Static and given an Activity, so it runs without a fragment instance; it relies on
        // credentials stored by an earlier makeRequest.
        Map<String, Object> data = new HashMap<>();

        Map<String, String> credencialesMap = new HashMap<>();
        credencialesMap.put("usuario", user);
        credencialesMap.put("pass", pass);
        credencialesMap.put("tokensesion", token);

        data.put("credenciales", new JSONObject(credencialesMap));

        Map<String, String> parametrosMap = new HashMap<>();
        // The only parameter is the id of the file to download.
        parametrosMap.put("idarchivo", idArchivo);


        data.put("parametros", new JSONObject(parametrosMap));

        data.put("metodo", "DescargarPlantilla");

        RequestApi.OnFinish done = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                try {
                    String estado = response.getString("estado");
                    String mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        // Here resultados holds the file's URL as a single string, not an array.
                        String url = response.getString("resultados");
                        String[] filename = url.split("/");
                        // The file name is the last path segment: "a/b/informe.pdf" gives
                        // "informe.pdf", and since split drops trailing empty strings, "a/b/"
                        // gives "b".
                        String name = filename[filename.length - 1];

                        // Saves into the shared public downloads folder.
                        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File archivoDestino = new File(downloads.getAbsolutePath() + "/" + name);
                        downloadFile(act, url, archivoDestino, name);

                    } else {
                        // A refused request shows the server's mensaje and starts no download.
                        Toast.makeText(act, mensaje, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                }
            }

            @Override
            public void onFail(VolleyError e) {
                // A network failure shows the download error toast on the given Activity.
                Toast.makeText(act, act.getResources().getString(R.string.error_descarga), Toast.LENGTH_SHORT).show();
            }
        };

        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, data, done);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }
}
