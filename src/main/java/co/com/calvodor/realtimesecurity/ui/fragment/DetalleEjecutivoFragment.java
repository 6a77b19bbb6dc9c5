/*
 * Shows the profile of one Ejecutivo and lets the user download that person's profile file.
 * setArguments puts the Ejecutivo in a static field, which every instance shares. onCreateView
 * binds the views and calls makeRequest, which posts "DetallesAfiliado", copies the answer into
 * that shared object and draws it with setDetalleEjecutivo. Tapping the profile label posts
 * "DescargarPerfil"; the URL that comes back is downloaded on a background thread into the public
 * Downloads folder. makeRequestPerfil reuses the credentials makeRequest stored, and
 * getData/recoverData carry the Ejecutivo through a Bundle under the same "ejecutivo" key.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Ejecutivo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleEjecutivoFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance and outlives any one fragment. setArguments
     * replaces it only when the bundle holds a non-null Ejecutivo; a bundle without one keeps the
     * previous value.
     */
    private static Ejecutivo mEjecutivo;

    private Bundle args;

    private ImageView mImagen;
    private TextView mNombre;
    private TextView mCargo;
    private TextView mCiudad;
    private TextView mDireccion;
    private TextView mTelefono;
    private TextView mTipoSangre;
    private TextView mObservaciones;
    private TextView mContactoNombre;
    private TextView mContactoTelefono;
    private TextView mEps;
    private TextView mPerfil;

    /**
     * Set by makeRequest; makeRequestPerfil reads them without reloading, so a download sends
     * whatever makeRequest last stored.
     */
    private String user, pass, token;

    public static final String TAG =
            DetalleEjecutivoFragment.class.getCanonicalName();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public void setArguments(Bundle args) {

        // Reads the value as soon as arguments are attached, before onCreate. The bundle itself
        // must be non-null, since getParcelable is called on it directly.
        Ejecutivo data = args.getParcelable("ejecutivo");

        if(data != null){
            mEjecutivo = data;
        }

        super.setArguments(args);
    }

    public static DetalleEjecutivoFragment newInstance() {
        return new DetalleEjecutivoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_detalle_ejecutivo, container, false);

        // 1. Capturar campos del layout.
        mImagen = (ImageView) v.findViewById(R.id.img_perfil_ejecutivo);
        mNombre = (TextView) v.findViewById(R.id.txt_nombre_ejecutivo);
        mCargo = (TextView) v.findViewById(R.id.txt_cargo);
        mCiudad = (TextView) v.findViewById(R.id.txt_ciudad_ejecutivo);
        mDireccion = (TextView) v.findViewById(R.id.txt_direccion);
        mTelefono = (TextView) v.findViewById(R.id.txt_telefono);
        mTipoSangre = (TextView) v.findViewById(R.id.txt_tiposangre);
        mObservaciones = (TextView) v.findViewById(R.id.txt_observaciones);
        mContactoNombre = (TextView) v.findViewById(R.id.txt_contactonombre);
        mContactoTelefono = (TextView) v.findViewById(R.id.txt_contactotelefono);
        mEps = (TextView) v.findViewById(R.id.txt_eps);
        mPerfil = (TextView) v.findViewById(R.id.tv_perfil);

        // mEjecutivo must already be set, from setArguments or an earlier instance; both the
        // request id and the callback's writes go through it.
        makeRequest(mEjecutivo.getId());

        mPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives feedback right away on tap; downloadFile shows its own toast later, for
                // success or failure.
                Toast.makeText(getContext(), getResources().getString(R.string.toast_download), Toast.LENGTH_SHORT).show();
                // The Activity is taken at tap time; the listener and the download thread both
                // show their toasts through this reference.
                makeRequestPerfil(mEjecutivo.getId(), getActivity());
            }
        });

        return v;
    }

    /**
     * Copies the current fields of the shared Ejecutivo into the views. getImagen() must be
     * non-null, because its length is read.
     */
    private void setDetalleEjecutivo(){
        mNombre.setText(mEjecutivo.getNombre());
        mCargo.setText(mEjecutivo.getCargo());
        mCiudad.setText(mEjecutivo.getCiudad());
        mDireccion.setText(mEjecutivo.getDireccion());
        mTelefono.setText(mEjecutivo.getTelefonofijo());
        mTipoSangre.setText(mEjecutivo.getTiposangre());
        mObservaciones.setText(mEjecutivo.getObservaciones());
        mContactoNombre.setText(mEjecutivo.getContactoemergencia());
        mContactoTelefono.setText(mEjecutivo.getContactoemergenciatel());
        mEps.setText(mEjecutivo.getEps());

        // A non-empty image value is loaded into the view by Picasso as a URL; an empty one shows
        // the bundled placeholder.
        if(mEjecutivo.getImagen().length()>0){
            Picasso.with(getContext()).load(mEjecutivo.getImagen()).into(mImagen);
        }else{
            mImagen.setImageResource(R.drawable.imagenperfil);
        }
    }

    /**
     * Reloads the credentials into the fields and sends "DetallesAfiliado" with the given id as
     * "idusuario".
     */
    private void makeRequest(String id){

        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        Map<String, Object> dataRequest = new HashMap<String, Object>();

        Map<String, String> credentialsMap = new HashMap<>();
        credentialsMap.put("usuario", user);
        credentialsMap.put("pass", pass);
        credentialsMap.put("tokensesion", token);
        dataRequest.put("credenciales", new JSONObject(credentialsMap));

        // 2. Crear parametros.
        Map<String, String> parametersMap = new HashMap<>();

        parametersMap.put("idusuario", id);
        dataRequest.put("parametros", new JSONObject(parametersMap));

        // 3. Indicar método.
        dataRequest.put("metodo", "DetallesAfiliado");

        RequestApi.OnFinish listener = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject jsonObject) {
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

                        // Every key is read with getString before anything is assigned, so any
                        // missing key, even one not copied below, throws JSONException and leaves
                        // mEjecutivo and the screen unchanged.
                        String cedula = resultado.getString("cedula");
                        String nombre = resultado.getString("nombre");
                        String tiposangre = resultado.getString("tiposangre");
                        String observaciones = resultado.getString("observacionesusuario");
                        String cargo = resultado.getString("cargousuario");
                        String eps = resultado.getString("eps");
                        String telefonofijo = resultado.getString("telefonofijo");
                        String telefonocelular = resultado.getString("telefonocelular");
                        String direccion = resultado.getString("direccion");
                        String usuario = resultado.getString("correousuario");
                        String ciudad = resultado.getString("ciudadusuario");
                        String contactoemergencia = resultado.getString("contactoemergencia");
                        String contactoemergenciatel = resultado.getString("contactoemergenciatel");
                        String contactoemergenciamail = resultado.getString("contactoemergenciaemail");
                        String imagen = resultado.getString("imagenusuario");
                        String perfil = resultado.getString("perfilusuario");

                        // Updates the shared object in place, so a later getData saves the
                        // refreshed values.
                        mEjecutivo.setNombre(nombre);
                        mEjecutivo.setImagen(imagen);
                        mEjecutivo.setCargo(cargo);
                        mEjecutivo.setCiudad(ciudad);
                        mEjecutivo.setDireccion(direccion);
                        mEjecutivo.setTelefonofijo(telefonofijo);
                        mEjecutivo.setTiposangre(tiposangre);
                        mEjecutivo.setObservaciones(observaciones);
                        mEjecutivo.setContactoemergencia(contactoemergencia);
                        mEjecutivo.setContactoemergenciatel(contactoemergenciatel);
                        mEjecutivo.setEps(eps);

                        setDetalleEjecutivo();

                    } else {
                        // A non-ok status shows only the server's message; the views keep what
                        // they already held.
                        Toast.makeText(getContext(), msj, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                }
            }

            @Override
            public void onFail(VolleyError volleyError) {
                if (getActivity() == null) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error_ejecutivos),
                        Toast.LENGTH_SHORT).show();
            }
        };

        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, dataRequest, listener);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Network and file input/output run on a new thread because Android blocks network calls on
     * the main thread. Toasts are sent back through runOnUiThread because they must be shown from
     * the UI thread.
     */
    private static void downloadFile(final Activity act, final String url, final File outputFile, final String name){
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    URL u = new URL(url);
                    URLConnection conexion = u.openConnection();
                    // URLConnection reports -1 when the server sends no length, which selects the
                    // chunked branch below.
                    final int len = conexion.getContentLength();

                    DataInputStream stream = new DataInputStream(conexion.getInputStream());

                    byte[] buffer;
                    // With a known length the body is read into one exact-size array; for example
                    // 20480 reports 20480 bytes, and readFully throws EOFException if the stream
                    // ends early, which leads to the error toast. Without a length, 8192-byte
                    // chunks are gathered until end of stream.
                    if (len >= 0) {
                        buffer = new byte[len];
                        stream.readFully(buffer); // read the full data into the buffer
                    } else {
                        // Sin longitud (p. ej. respuesta por partes): leer hasta el final.
                        ByteArrayOutputStream datos = new ByteArrayOutputStream();
                        buffer = new byte[8192];
                        for (int n; (n = stream.read(buffer)) != -1; ) {
                            datos.write(buffer, 0, n);
                        }
                        // In both branches buffer now holds the whole body, so the write below is
                        // the same either way.
                        buffer = datos.toByteArray();
                    }

                    stream.close();

                    // The whole file is held in memory and written at once; FileOutputStream
                    // truncates any existing file with the same name.
                    DataOutputStream fos =
                            new DataOutputStream(new FileOutputStream(outputFile));
                    fos.write(buffer);
                    fos.flush();
                    fos.close();

                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, act.getResources().getString(R.string.tag_archivo)+
                                            " "+name+" "+act.getResources().getString(R.string.tag_descargado),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    // Any failure (bad URL, network, stream or file write) ends here and shows the
                    // error toast with the file name.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, act.getResources().getString(R.string.error_descargando)+
                                            " "+name+".",
                                    Toast.LENGTH_SHORT).show();                        }
                    });

                }
            }

        });

        thread.start();
    }

    /**
     * Sends "DescargarPerfil" with the credentials makeRequest saved. On success "resultados" is a
     * plain URL string, not an object.
     */
    private void makeRequestPerfil(String id, final Activity act){

        Map<String, Object> dataRequest = new HashMap<String, Object>();

        Map<String, String> credentialsMap = new HashMap<>();
        credentialsMap.put("usuario", user);
        credentialsMap.put("pass", pass);
        credentialsMap.put("tokensesion", token);
        dataRequest.put("credenciales", new JSONObject(credentialsMap));

        // 2. Crear parametros.
        Map<String, String> parametersMap = new HashMap<>();

        parametersMap.put("idusuario", id);
        dataRequest.put("parametros", new JSONObject(parametersMap));

        // 3. Indicar método.
        dataRequest.put("metodo", "DescargarPerfil");

        RequestApi.OnFinish listener = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject jsonObject) {
                try {
                    // Leer estado y mensaje de exito o error de las credenciales del usuario.
                    String estado = jsonObject.getString("estado");
                    String msj = jsonObject.getString("mensaje");

                    // Si el estado es exitoso...
                    if (estado.contentEquals("ok")) {

                        // Leer la respuesta del servidor.
                        String urlR = jsonObject.getString("resultados");

                        // The file name is the text after the last '/'. For example
                        // ".../docs/perfil.pdf" gives "perfil.pdf"; split drops trailing empty
                        // pieces, so ".../docs/" gives "docs".
                        String[] fileName = urlR.split("/");

                        String name = fileName[fileName.length-1];

                        // The file goes to the shared public Downloads folder, named after the
                        // last part of the URL.
                        File root = android.os.Environment.getExternalStoragePublicDirectory(
                                android.os.Environment.DIRECTORY_DOWNLOADS);
                        File outputFile = new File(root.getAbsolutePath() + '/' +
                                name);

                        downloadFile(act, urlR, outputFile, name);

                    } else {
                        Toast.makeText(act, msj, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                }
            }

            @Override
            public void onFail(VolleyError volleyError) {
                // Uses the Activity captured at tap time, not getContext, to find the message.
                Toast.makeText(act, act.getResources().getString(R.string.error_descarga),
                        Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Respuesta de Volley", volleyError);
            }
        };

        try {
            RequestApi.getInstance().postMap(ApiConstants.BASE_URL, dataRequest, listener);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
        }
    }

    /**
     * Stores the shared Ejecutivo under "ejecutivo", the same key setArguments reads, so the
     * bundle can be passed to either setArguments or recoverData.
     */
    @Override
    public Bundle getData() {

        Bundle args = new Bundle();
        args.putParcelable("ejecutivo", mEjecutivo);

        return args;
    }

    @Override
    public void recoverData(Bundle savedData) {
        Ejecutivo ejecutivo = savedData.getParcelable("ejecutivo");
        // The saved value is restored and drawn only when the static field is still empty; if
        // another instance has already set it, the saved value is ignored. setDetalleEjecutivo
        // writes into the views, so onCreateView must have run first.
        if (mEjecutivo == null) {
            mEjecutivo = ejecutivo;
            setDetalleEjecutivo();
        }
    }

}
