/*
 * Builds and sends an accident report for one vehicle. The vehicle comes from the fragment
 * arguments, and the form collects a city chosen from autocomplete suggestions, a date from a
 * picker, two lists loaded from the web service, four confirmation spinners, a free-text detail
 * and any number of attachments. Attaching is a loop: adjuntarArchivo opens a dialog and starts a
 * picker or the camera. onActivityResult turns the result into one pending Archivo holding Base64
 * content, and the dialog's OK moves it into the list adapter. Each web call reads the stored
 * credentials and posts a body with credenciales, parametros and metodo to ApiConstants.BASE_URL.
 * The two list loads and the final submit complete asynchronously through RequestApi callbacks.
 * Selections made in listeners and callbacks are kept in fields that enviarAccidente later
 * validates and sends.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.customelements.DelayAutoCompleteTextView;
import co.com.calvodor.realtimesecurity.customelements.adapter.CityAutoCompleteAdapter;
import co.com.calvodor.realtimesecurity.domain.Archivo;
import co.com.calvodor.realtimesecurity.domain.Ciudad;
import co.com.calvodor.realtimesecurity.domain.Responsabilidad;
import co.com.calvodor.realtimesecurity.domain.TipoEvento;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;
import co.com.calvodor.realtimesecurity.io.ApiConstants;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.FormAccidenteAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;
import co.com.calvodor.realtimesecurity.utilities.FileUtils;
import co.com.calvodor.realtimesecurity.utilities.ImageUtils;

import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all form state in instance fields, because it is written by view listeners, dialog
 * buttons, activity results and network callbacks and later read in one pass by enviarAccidente.
 * The callbacks cast the host activity to MainActivity, so this fragment must be hosted there.
 */
public class FormAccidenteFragment extends Fragment{

    public static final String TAG = FormVehiculoFragment.class.getName();

    private TextView tvPlaca;
    private TextView tvMarca;
    private ProgressBar pb_ciudad;
    private DelayAutoCompleteTextView acCiudad;
    private Spinner spResponsabilidad;
    private Spinner spTipoEvento;
    private Spinner spTransito;
    private Spinner spAseguradora;
    private Spinner spVehiculoSustituto;
    private Spinner spServicioGrua;
    private EditText etFechaAccidente;
    private EditText etDetalle;
    private Button btnReportar;
    private Button btnAdjuntar;

    /**
     * Set only when the user picks an entry from the autocomplete suggestions. Typing in the field
     * without picking does not change it, and enviarAccidente rejects the form while it is null.
     */
    private Ciudad city;

    private Vehiculo vehiculo;

    /**
     * Holds the attachments the user has confirmed with OK in the dialog; enviarAccidente sends
     * exactly this list, and limpiarCampos empties it.
     */
    private FormAccidenteAdapter adapter;
    private CityAutoCompleteAdapter adapter_ciudad;

    private ArrayAdapter adapterSpinnerResponsabilidad;
    private ArrayAdapter adapterSpinnerTipoEvento;

    /**
     * Both ids start empty and are set by the spinner listeners once the lists load; the
     * placeholder row at index 0 of each list carries the id "0".
     */
    private String selectedTipoEventoId = "";
    private String selectedResponsabilidad = "";
    private int posSelectedTipoEvento;
    private int posSelectedResponsabilidad;
    private String user;
    private String pass;
    private String token;
    private RecyclerView rvAdjuntosList;
    private LinearLayoutManager llLinearLayoutManager;
    private Bundle args;
    /**
     * Created on the first attach and then reused, so onResume and onPause can show and hide the
     * same dialog.
     */
    private Dialog dialog;
    /**
     * Absolute path of the file the camera was told to write, set in setImageUri; the camera
     * branch of onActivityResult decodes from it, and every attachment built there copies it as
     * its ruta.
     */
    private String imagePath;
    /**
     * Generated file name of the last camera capture, used as the attachment name for photos.
     */
    private String nombreFoto;
    /**
     * FileProvider content URI handed to the camera as its output; the camera branch reuses it to
     * build the thumbnail and as the attachment uri.
     */
    private Uri uriFoto = null;
    /** Set once a failed list has closed the form, so the other list doesn't close another screen. */
    private boolean cerrando;




    /**
     * Point into the dialog's current layout and are rebound on each adjuntarArchivo;
     * onActivityResult treats any result as a failure while imgAdjuntar is still null.
     */
    private ImageView imgAdjuntar;
    private TextView nombreAdjunto;

    /**
     * The single pending attachment. A new result replaces it, OK adds it to the adapter and
     * clears it, and Cancel only hides the dialog, so a pending one left behind is added if OK is
     * pressed later.
     */
    private Archivo adjunto;

    /**
     * Request code of the file picker; the camera uses 1100, and onActivityResult tells the two
     * results apart by these codes.
     */
    public static final int PickImageId = 1000;


    /**
     * Static, so it is shared by every instance of this fragment; onCreateView resets it to the
     * current time and the date listener overwrites it with the picked date.
     */
    private static Calendar myCalendar;
    /**
     * Pattern of four-digit year, two-digit month and two-digit day joined by hyphens, the text
     * that is shown and sent as fechaaccidente.
     */
    String formatoFecha = "yyyy-MM-dd";


    /**
     * Reads the vehicle before the view exists so onCreateView can show it. getArguments() is
     * dereferenced directly, so a bundle must have been set; the vehicle inside it may be absent,
     * which onCreateView and enviarAccidente tolerate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        vehiculo = getArguments().getParcelable("vehiculo");

        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView, so the attachment list and the city adapter
        // persist for the life of the fragment instance when the view is recreated.
        adapter = new FormAccidenteAdapter(getActivity());
        adapter_ciudad = new CityAutoCompleteAdapter(getContext(),true);


    }
    /**
     * Returns a fragment without arguments; because onCreate reads getArguments(), the caller has
     * to set a bundle holding "vehiculo" before the fragment is created.
     */
    public static FormAccidenteFragment newInstance() {
        return new FormAccidenteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates the form, binds every view to its field, wires the listeners and starts the two
        // list requests; the list requests need the spinner fields bound first, since their
        // callbacks set adapters on them.
        View rootView = inflater.inflate(
                R.layout.fragment_report_accident, container, false);



        rvAdjuntosList = (RecyclerView) rootView.findViewById(R.id.list_imagenes_adjuntas);
        setupArchivosList();

        tvPlaca             =   (TextView) rootView.findViewById(R.id.tv_placa_vehiculo_reporte);
        tvMarca             =   (TextView) rootView.findViewById(R.id.tv_marca_vehiculo_reporte);
        etFechaAccidente    =   (EditText) rootView.findViewById(R.id.value_fecha_accidente_reporte);
        acCiudad            =   (DelayAutoCompleteTextView) rootView.findViewById(R.id.auto_ciudad_accidente);
        pb_ciudad           =   (ProgressBar) rootView.findViewById(R.id.pb_loading_destino);
        etDetalle           =   (EditText) rootView.findViewById(R.id.value_detalle_siniestro_reporte);
        spTipoEvento        =   (Spinner) rootView.findViewById(R.id.spn_tipo_evento_report);
        spResponsabilidad   =   (Spinner) rootView.findViewById(R.id.spn_responsabilidad_report);
        spTransito          =   (Spinner) rootView.findViewById(R.id.spn_asistio_transito_report);
        spAseguradora       =   (Spinner) rootView.findViewById(R.id.spn_asistio_aseguradora_report);
        spVehiculoSustituto =   (Spinner) rootView.findViewById(R.id.spn_vehiculo_susti_report);
        spServicioGrua      =   (Spinner) rootView.findViewById(R.id.spn_uso_grua_report);
        btnReportar         =   (Button) rootView.findViewById(R.id.btn_reportar_accidente);
        btnAdjuntar         =   (Button) rootView.findViewById(R.id.btn_adjunt_fotos_reporte);

        // With no vehicle in the arguments the plate and brand labels keep their layout text.
        if(vehiculo != null){
            tvPlaca.setText(vehiculo.getPlaca());
            tvMarca.setText(vehiculo.getMarca());
        }

        // Suggestions are only requested once at least three characters have been typed.
        acCiudad.setThreshold(3);
        acCiudad.setTextColor(Color.BLACK);
        acCiudad.setAdapter(adapter_ciudad);
        acCiudad.setLoadingIndicator(pb_ciudad);
        acCiudad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item comes from CityAutoCompleteAdapter; the field text is then replaced by
                // the city's name, so what is shown matches what will be sent.
                city = (Ciudad) adapterView.getItemAtPosition(i);
                acCiudad.setText(city.getNombreCiudad());
            }
        });

        // The first two calls only start asynchronous requests and return; their spinners stay
        // empty until each response fills them. The confirmation spinners are filled right away
        // from the spinnerConfirmacion array resource.
        spinnerTipoEvento();
        spinnerResponsabilidad();
        spinnersConfirmacion();

        // Calendar
        myCalendar = Calendar.getInstance();

        // Copies the picked day into myCalendar and refreshes the text field. The month is
        // zero-based, as both DatePicker and Calendar use it, so it is stored without adjustment.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        etFechaAccidente.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // The picker opens on the date held in myCalendar: the current day the first time,
                // then the last picked date.
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        btnReportar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                enviarAccidente();

            }
        });

        btnAdjuntar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                adjuntarArchivo();

            }
        });



        // The activity title is set on every view creation, so returning to this fragment restores
        // it.
        setTitleFragment(getContext().getResources().getString(R.string.title_reportaraccidente));
        return rootView;
    }

    private void setTitleFragment(String title){
        getActivity().setTitle(title);
    }


    /**
     * Attachments scroll horizontally in a single row.
     */
    private void setupArchivosList(){

        llLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvAdjuntosList.setLayoutManager(llLinearLayoutManager);
        rvAdjuntosList.setAdapter(adapter);

    }

    /**
     * Re-inflates the dialog layout on every call, so previews from an earlier attach are gone and
     * all button listeners are bound to the new views. The dialog is shown before its listeners
     * are set, which is harmless because clicks are handled later on the same thread.
     */
    private void adjuntarArchivo() {
        if(dialog == null) {
            dialog = new Dialog(getContext());
        }

        dialog.setContentView(R.layout.dialog_adjuntar);

        imgAdjuntar = (ImageView) dialog.findViewById(R.id.img_adjuntar);
        nombreAdjunto = (TextView) dialog.findViewById(R.id.tv_nombre_adjunto);

        ImageView btnFolder = (ImageView) dialog.findViewById(R.id.btn_folder);
        ImageView btnCamera = (ImageView) dialog.findViewById(R.id.btn_camera);
        ImageButton btnRotateLeft = (ImageButton) dialog.findViewById(R.id.btn_rotateleft);
        ImageButton btnRotateRight = (ImageButton) dialog.findViewById(R.id.btn_rotateright);

        Button btnCancel = (Button) dialog.findViewById(R.id.btn_attach_cancel);
        Button btnOk = (Button) dialog.findViewById(R.id.btn_attach_ok);

        dialog.setTitle(R.string.title_adjuntar);


        dialog.show();

        btnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GET_CONTENT with the wildcard type, narrowed by the MIME list in ApiConstants;
                // the openable category asks for items that can be read through the content
                // resolver. The result returns under PickImageId.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, ApiConstants.MIMETYPES);
                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.tag_seleccionararchivo)), PickImageId);
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera writes the full-size photo to uriFoto and returns no image data,
                // which is why setImageUri keeps the path in imagePath for onActivityResult.
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                uriFoto = setImageUri();
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFoto);
                startActivityForResult(takePhotoIntent, 1100);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide rather than dismiss keeps the dialog instance for reuse and for onResume.
                dialog.hide();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing after the add keeps a second OK from adding the same attachment twice.
                if(adjunto != null){
                    adapter.add(adjunto);
                    adjunto = null;
                }
                dialog.hide();


            }
        });

    }

    /**
     * Names the photo attach_photo_ followed by the current milliseconds and .jpg, inside the RTS
     * folder of external storage. The authority is the package name plus ".provider", and
     * FileProvider.getUriForFile throws if no provider covers that path. As side effects it sets
     * nombreFoto and imagePath.
     */
    private Uri setImageUri() {
        // Store il file qualche parte dentro la SD card con nome
        nombreFoto = "attach_photo_" + System.currentTimeMillis() + ".jpg";
        File imageFile = new File(Environment.getExternalStorageDirectory() + "/RTS/", nombreFoto);
        Uri imgUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", imageFile);
        this.imagePath = imageFile.getAbsolutePath();
        return imgUri;
    }

    /**
     * Handles both the file picker and the camera. Only a RESULT_OK that arrives after the dialog
     * has been opened builds an attachment; anything else, including a cancelled pick, shows the
     * request-failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Defaults that survive when a branch does not run or fails; an empty base64 at the end
        // means no attachment.
        String base64 = "";
        String mime = "";
        String nombreFile = null;
        String typeFile = "";
        Uri uri = null;
        if (resultCode == Activity.RESULT_OK && imgAdjuntar != null) {

            imgAdjuntar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            String type = "";
            if (requestCode == PickImageId && data != null) {

                uri = data.getData();
                String uriS = uri.toString();
                String path = uri.getPath();
                // The resolver may return null (for example for a file URI); type then stays empty
                // and the file is handled as a non-image.
                mime = getContext().getContentResolver().getType(uri);
                String[] typeWithMime = null;
                //<editor-fold defaultstate="collapsed" desc="Tipo de Dato">

                if (mime != null) {
                    // A mime such as image/png gives type "image" here and later passes "png" as
                    // the format to ImageUtils.getStringFromBitmap.
                    typeWithMime = mime.split("/");
                    type = typeWithMime[0];
                }


                //</editor-fold>

                File file = new File(path);

                final String pathDir = file.getAbsolutePath();


                //<editor-fold defaultstate="collapsed" desc="Nombre del archivo">

                String nombre = null;
                // For a content URI the name is the DISPLAY_NAME column of the first row, and the
                // cursor is closed in finally even if reading throws. For a file URI the last path
                // segment is used; any other scheme leaves the name null.
                if (uriS.startsWith("content://")) {
                    Cursor cursor = null;
                    try {
                        cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            nombre = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }

                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else if (uriS.startsWith("file://")) {
                    nombre = file.getName();
                }

                // The name is shown in the dialog right away, even if encoding fails below.
                nombreAdjunto.setText(nombre);
                nombreFile = nombre;


                //</editor-fold>

                //<editor-fold defaultstate="collapsed" desc="Base64">
                if(type.contentEquals("image")){
                    try {
                        // The thumbnail, not the original image, is both previewed and encoded, so
                        // picked images are uploaded at thumbnail size. An exception is only
                        // printed, leaving base64 empty.
                        Bitmap bitmap = ImageUtils.getThumbnail(uri,getActivity());
                        imgAdjuntar.setImageBitmap(bitmap);
                        base64 = ImageUtils.getStringFromBitmap(bitmap, typeWithMime[1]);

                    }catch(Exception e){
                        System.out.println("Imagen sin convertir: "+ e);
                    }
                }else{
                    // Non-image files are read whole from their resolved path and encoded
                    // unchanged, with a generic document icon as preview.
                    // A document that can't be opened has no path and gives no content.
                    String filePath = FileUtils.getPath( getContext(),uri );
                    base64 = filePath == null ? "" : convertBase64(new File(filePath));
                    imgAdjuntar.setImageResource(R.drawable.icono_doc_adjunto);

                }

                //</editor-fold>

            }else if(requestCode == 1100 && imagePath != null) {

                // The full-size file is decoded for the preview, while the thumbnail built from
                // the content URI is what gets uploaded.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                Bitmap bitmapToThumb = null;

                try {

                    ExifInterface ei = new ExifInterface(imagePath);
                    // Falls back to normal orientation when the photo has no orientation tag.
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    uri = uriFoto;
                    bitmapToThumb = ImageUtils.getThumbnail(uri,getActivity());
                    // Only 90 and 180 degrees are corrected; other orientation values leave both
                    // bitmaps as decoded. Both are rotated so the preview matches the upload.
                    switch(orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmapToThumb = ImageUtils.RotateBitmap(bitmapToThumb, 90);
                            bitmap = ImageUtils.RotateBitmap(bitmap,90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmapToThumb = ImageUtils.RotateBitmap(bitmapToThumb,180);
                            bitmap = ImageUtils.RotateBitmap(bitmap,180);
                            break;
                        default:
                    }

                    imgAdjuntar.setImageBitmap(bitmap);
                    // Photos are named by the generated file name, typed as "image" and always
                    // encoded as jpeg; mime stays empty in this branch.
                    nombreFile = nombreFoto;
                    type = "image";
                    base64 = ImageUtils.getStringFromBitmap(bitmapToThumb, "jpeg");


                }catch(Exception e){
                    System.out.println("Foto sin convertir: "+ e);
                }
            }

            // Every accepted result replaces the pending attachment, even one whose request code
            // matched neither branch. It joins the list only when the dialog's OK is pressed. A
            // file or photo that couldn't be read replaces it with none, and the user is told.
            if(base64.isEmpty()){
                adjunto = null;
                Toast.makeText(getContext(),getString(R.string.error_adjuntar_archivo),Toast.LENGTH_SHORT).show();
                // Returning here also skips the super.onActivityResult call at the end of the
                // method.
                return;
            }
            // The id comes from the current milliseconds. ruta takes imagePath, which for a picked
            // file is the last camera path or null.
            adjunto = new Archivo(nombreFile);
            adjunto.setUri(uri);
            adjunto.setTipo(type);
            adjunto.setMime(mime);
            adjunto.setId("attach_" + System.currentTimeMillis());
            adjunto.setBase64(base64);
            adjunto.setRuta(imagePath);

        } else {
            // Reached for cancelled or failed activities and for any result arriving before the
            // dialog views exist.
            Toast.makeText(getContext(),getString(R.string.api_request_fail),Toast.LENGTH_SHORT).show();
        }

        // Reached on every path except the failed-attachment return above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Streams the file in 10240-byte chunks through a Base64 encoder into memory, so the whole
     * encoded file is held as one string. For a file of 30720 bytes, the read loop runs three full
     * chunks, giving 40960 Base64 characters plus the line breaks that Base64.DEFAULT inserts.
     */
    public String convertBase64(File file){

        try {
            InputStream inputStream = new FileInputStream(file.getAbsolutePath());
            byte[] buffer = new byte[10240];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output64.write(buffer, 0, bytesRead);
                }
                // Closing the encoder flushes the final partial group and its padding, so it must
                // happen before the buffer is read.
                output64.close();

                return output.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Any open or read failure returns an empty string, and no attachment is built.
        return "";
    }

    /**
     * Renders myCalendar with formatoFecha into the date field, which is also the value
     * enviarAccidente validates and sends.
     */
    private void updateLabel() {

        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha);

        etFechaAccidente.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Loads the event types. The stored credentials go into shared fields and into a body of
     * credenciales, parametros with cantidad "100" and metodo ListarAccidenteTipos, posted
     * asynchronously to BASE_URL. onDone builds the spinner, and onFail only reports.
     */
    private void spinnerTipoEvento() {

        user = DataManagement.getData(getContext(),"usuario");
        pass = DataManagement.getData(getContext(),"pass");
        token = DataManagement.getData(getContext(),"tokensesion");

        Map<String, Object> body = new HashMap<>();

        //<editor-fold defaultstate="collapsed" desc="Credenciales">
        Map<String, String> credenciales = new HashMap<>();
        credenciales.put("usuario",user);
        credenciales.put("pass",pass);
        credenciales.put("tokensesion",token);
        JSONObject jsonCredenciales = new JSONObject(credenciales);

        //</editor-fold>

        body.put("credenciales", jsonCredenciales);

        //<editor-fold defaultstate="collapsed" desc="Parametros">

        Map<String, String> parametros = new HashMap<>();
        parametros.put("cantidad","100");
        JSONObject jsonElementos = new JSONObject(parametros);
        body.put("parametros", jsonElementos);
        //</editor-fold>

        body.put("metodo","ListarAccidenteTipos");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {


            @SuppressWarnings("unchecked")
            @Override
            public void onDone(JSONObject json) {
                // A response can arrive after the fragment has left its activity; it is then
                // dropped so nothing touches a missing context.
                if (getActivity() == null) return;
                try {
                    // A response lacking estado or mensaje throws here and ends in the
                    // JSONException handler, leaving the spinner empty.
                    String estado = json.getString("estado");
                    String mensaje = json.getString("mensaje");

                    if(estado.contentEquals("ok")){
                        JSONArray tipoEvento = json.getJSONArray("resultados");
                        // The array is one longer than the results so index 0 holds the
                        // placeholder with id "0"; with three results, the array has four entries
                        // and result i lands at i + 1.
                        TipoEvento tipo_evento[] = new TipoEvento[tipoEvento.length()+1];
                        tipo_evento[0] = new TipoEvento("0",getResources().getString(R.string.opcion_seleccione));
                        for (int i = 0; i < tipoEvento.length(); i++){
                            JSONObject temp = tipoEvento.getJSONObject(i);
                            String id = temp.getString("idtipoaccidente");
                            String nombre = temp.getString("nombretipoaccidente");
                            tipo_evento[i+1] = new TipoEvento(id,nombre);
                        }

                        // ArrayAdapter shows each TipoEvento through its toString.
                        adapterSpinnerTipoEvento =  new ArrayAdapter<TipoEvento>(getContext(), android.R.layout.simple_spinner_item, tipo_evento);
                        adapterSpinnerTipoEvento.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spTipoEvento.setAdapter(adapterSpinnerTipoEvento);

                        // The listener is attached after the adapter; Spinner reports its initial
                        // selection once laid out, which normally sets selectedTipoEventoId to the
                        // placeholder's "0".
                        spTipoEvento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                TipoEvento tipoEvento = (TipoEvento)spTipoEvento.getSelectedItem();
                                selectedTipoEventoId = tipoEvento.getId();
                                posSelectedTipoEvento = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }

                        });

                        ((MainActivity) getActivity()).showProgress(false);

                    }else{
                        // The server's own message is shown before the form closes.
                        Toast.makeText(getContext(),mensaje,Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        // A non-ok status leaves the form without this list, so the fragment is
                        // closed after the message, once even when both lists fail.
                        if(!cerrando){
                            // Set before going back so the other list's failure callback skips its
                            // own onBackPressed.
                            cerrando = true;
                            getActivity().onBackPressed();
                        }

                    }


                } catch (JSONException e) {
                    // A malformed response is only logged, and the form stays open without this
                    // list.
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                // Unlike a non-ok status, a network failure keeps the form open with an empty
                // spinner.
                if (getActivity() == null) return;
                Toast.makeText(getContext(),
                        getResources().getString(R.string.error_tipoevento),
                        Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };
        // Only exceptions thrown while queuing the request land here; errors from the request
        // itself arrive through onFail.
        try {
            RequestApi.getInstance(getActivity()).postMap(
                    ApiConstants.BASE_URL,
                    body,
                    onFinish
            );
        }  catch (Exception ex) {
            Log.e(TAG, "Request al webservice", ex);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

    /**
     * Same request shape as spinnerTipoEvento, with metodo ListarAccidenteResponsabilidades and
     * the keys idresponsabilidad and nombreresponsabilidad in each result.
     */
    private void spinnerResponsabilidad() {

        user = DataManagement.getData(getContext(),"usuario");
        pass = DataManagement.getData(getContext(),"pass");
        token = DataManagement.getData(getContext(),"tokensesion");



        Map<String, Object> body = new HashMap<>();

        //<editor-fold defaultstate="collapsed" desc="Credenciales">
        Map<String, String> credenciales = new HashMap<>();
        credenciales.put("usuario",user);
        credenciales.put("pass",pass);
        credenciales.put("tokensesion",token);
        JSONObject jsonCredenciales = new JSONObject(credenciales);

        //</editor-fold>

        body.put("credenciales", jsonCredenciales);

        //<editor-fold defaultstate="collapsed" desc="Parametros">

        Map<String, String> parametros = new HashMap<>();
        parametros.put("cantidad","100");
        JSONObject jsonElementos = new JSONObject(parametros);
        body.put("parametros", jsonElementos);
        //</editor-fold>

        body.put("metodo","ListarAccidenteResponsabilidades");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {


            @SuppressWarnings("unchecked")
            @Override
            public void onDone(JSONObject json) {
                if (getActivity() == null) return;
                try {
                    String estado = json.getString("estado");
                    String mensaje = json.getString("mensaje");

                    if(estado.contentEquals("ok")){
                        JSONArray responsabilidad = json.getJSONArray("resultados");
                        // Index 0 again holds the placeholder with id "0", and result i lands at i
                        // + 1.
                        Responsabilidad respons[] = new Responsabilidad[responsabilidad.length()+1];
                        respons[0] = new Responsabilidad("0",getResources().getString(R.string.opcion_seleccione));
                        for (int i = 0; i < responsabilidad.length(); i++){
                            JSONObject temp = responsabilidad.getJSONObject(i);
                            String id = temp.getString("idresponsabilidad");
                            String nombre = temp.getString("nombreresponsabilidad");
                            respons[i+1] = new Responsabilidad(id,nombre);
                        }

                        adapterSpinnerResponsabilidad =  new ArrayAdapter<Responsabilidad>(getContext(), android.R.layout.simple_spinner_item, respons);
                        adapterSpinnerResponsabilidad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spResponsabilidad.setAdapter(adapterSpinnerResponsabilidad);

                        // Records the id of the row currently selected; the placeholder selection
                        // sets "0", which enviarAccidente rejects.
                        spResponsabilidad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                Responsabilidad responsabilidad = (Responsabilidad)spResponsabilidad.getSelectedItem();
                                selectedResponsabilidad = responsabilidad.getId();
                                posSelectedResponsabilidad = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }

                        });

                        ((MainActivity) getActivity()).showProgress(false);

                    }else{
                        Toast.makeText(getContext(),mensaje,Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        // Shares the cerrando flag with the event-type callback, so at most one
                        // back navigation happens when both lists fail.
                        if(!cerrando){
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
                // Reports the failure but leaves the form open.
                if (getActivity() == null) return;
                Toast.makeText(getContext(),
                        getResources().getString(R.string.error_responsabilidad),
                        Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };
        try {
            RequestApi.getInstance(getActivity()).postMap(
                    ApiConstants.BASE_URL,
                    body,
                    onFinish
            );
        }  catch (Exception ex) {
            Log.e(TAG, "Request al webservice", ex);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

    /**
     * Gives each of the four spinners its own adapter built from the same resource, so each keeps
     * an independent selection.
     */
    private void spinnersConfirmacion(){

        //<editor-fold defaultstate="collapsed" desc="Spinners de confirmación">
        Spinner[] spinners = new Spinner[4];
        spinners[0] = spTransito;
        spinners[1] = spAseguradora;
        spinners[2] = spVehiculoSustituto;
        spinners[3] = spServicioGrua;

        for(Spinner spinner : spinners){
            ArrayAdapter<CharSequence> adapterSpinnerConfirmacion = ArrayAdapter.createFromResource(getContext(), R.array.spinnerConfirmacion, android.R.layout.simple_spinner_item);
            adapterSpinnerConfirmacion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapterSpinnerConfirmacion);
        }

        //</editor-fold>

    }

    /**
     * Returns each spinner to index 0 and empties the attachment list after a successful submit.
     * The chosen city and its text are left as they are.
     */
    private void limpiarCampos(){

        etFechaAccidente.setText("");
        etDetalle.setText("");
        spTipoEvento.setSelection(0);
        spResponsabilidad.setSelection(0);
        spTransito.setSelection(0);
        spAseguradora.setSelection(0);
        spVehiculoSustituto.setSelection(0);
        spServicioGrua.setSelection(0);
        adapter.clearArchivos();

    }


    /**
     * Runs every check before deciding, so all invalid fields are marked at once; focus then goes
     * to the last failing field in check order. When all checks pass, it builds the CrearAccidente
     * body and posts it.
     */
    private void enviarAccidente(){


        //<editor-fold defaultstate="collapsed" desc="Valores">
        String fechaAccidente = etFechaAccidente.getText().toString();
        String detalleAccidente = etDetalle.getText().toString();

        //</editor-fold>

        String[] values = new String[2];
        values[0] = fechaAccidente;
        values[1] = detalleAccidente;

        EditText[] editTexts = new EditText[2];
        editTexts[0] = etFechaAccidente;
        editTexts[1] = etDetalle;

        Spinner[] spinners = new Spinner[4];
        spinners[0] = spTransito;
        spinners[1] = spAseguradora;
        spinners[2] = spVehiculoSustituto;
        spinners[3] = spServicioGrua;

        boolean cancel = false;
        View focusView = null;
        int pos = 0;

        // pos keeps values and editTexts aligned; each field's error is cleared first, so fields
        // fixed since the last attempt lose their mark.
        for(String value : values){

            editTexts[pos].setError(null);

            if(TextUtils.isEmpty(value)){
                editTexts[pos].setError(getString(R.string.error_field_required));
                focusView = editTexts[pos];
                cancel = true;
            }

            pos++;

        }

        for(Spinner spinner : spinners){

            // A confirmation spinner fails only when its shown text equals the opcion_seleccione
            // string. Its selected view is cast to TextView, which holds for the
            // simple_spinner_item layout.
            String seleccion = spinner.getSelectedItem().toString();
            if(seleccion.contentEquals(getString(R.string.opcion_seleccione))){
                TextView errorText = (TextView)spinner.getSelectedView();
                errorText.setError("Error");
                errorText.setTextColor(Color.RED);//just to high light that this is an error
                focusView = spinner;
                cancel = true;
            }
        }

        // Null means no suggestion was ever picked.
        if(city == null){
            acCiudad.setError(getString(R.string.error_field_required));
            focusView = acCiudad;
            cancel = true;
        }

        // "0" is the id of each remote list's placeholder row.
        if(selectedTipoEventoId.contentEquals("0")){
            TextView errortipoevento = (TextView)spTipoEvento.getSelectedView();
            errortipoevento.setError("Error");
            errortipoevento.setTextColor(Color.RED);//just to high light that this is an error
            focusView = spTipoEvento;
            cancel = true;
        }

        if(selectedResponsabilidad.contentEquals("0")){
            TextView errorresponsabilidad = (TextView)spResponsabilidad.getSelectedView();
            errorresponsabilidad.setError("Error");
            errorresponsabilidad.setTextColor(Color.RED);//just to high light that this is an error
            focusView = spResponsabilidad;
            cancel = true;
        }

        if(cancel){
            // focusView is non-null here, since every branch that sets cancel also sets it.
            focusView.requestFocus();
        }else{


            ((MainActivity) getActivity()).showProgress(true);

            // Credentials are reread so the latest stored values are sent.
            user = DataManagement.getData(getContext(),"usuario");
            pass = DataManagement.getData(getContext(),"pass");
            token = DataManagement.getData(getContext(),"tokensesion");


//            <editor-fold defaultstate="collapsed" desc="Valores SELECT">
            String idCiudad = city.getIdCiudad();

            // The shown label "Yes" is sent as "Si"; any other label is sent unchanged.
            String personalTransito = spTransito.getSelectedItem().toString();
            if(personalTransito.equals("Yes")){
                personalTransito = "Si";
            }

            String personalAseguradora = spAseguradora.getSelectedItem().toString();
            if(personalAseguradora.equals("Yes")){
                personalAseguradora = "Si";
            }

            String vehiculoSustituto = spVehiculoSustituto.getSelectedItem().toString();
            if(vehiculoSustituto.equals("Yes")){
                vehiculoSustituto = "Si";
            }

            String servicioGrua = spServicioGrua.getSelectedItem().toString();
            if(servicioGrua.equals("Yes")){
                servicioGrua = "Si";
            }


            // Only attachments confirmed with OK in the dialog are sent.
            ArrayList<Archivo> archivos = adapter.getArchivos();

//            </editor-fold>

            Map<String, Object> body = new HashMap<>();

            //<editor-fold defaultstate="collapsed" desc="Credenciales">
            Map<String, String> credenciales = new HashMap<>();
            credenciales.put("usuario",user);
            credenciales.put("pass",pass);
            credenciales.put("tokensesion",token);
            JSONObject jsonCredenciales = new JSONObject(credenciales);

            //</editor-fold>

            body.put("credenciales", jsonCredenciales);

            //<editor-fold defaultstate="collapsed" desc="Parametros">

            Map<String, Object> parametros = new HashMap<>();
            // idvehiculo is left out of the body when the fragment has no vehicle.
            if(vehiculo != null) {
                parametros.put("idvehiculo", vehiculo.getId());
            }
            parametros.put("idmunicipio",idCiudad);
            parametros.put("fechaaccidente",fechaAccidente);
            parametros.put("detalleaccidente",detalleAccidente);
            parametros.put("idtipoaccidente",selectedTipoEventoId);
            parametros.put("idresponsabilidad",selectedResponsabilidad);
            parametros.put("personaltransito",personalTransito);
            parametros.put("personalaseguradora",personalAseguradora);
            parametros.put("vehiculosustituto",vehiculoSustituto);
            parametros.put("serviciogrua",servicioGrua);

            // The archivos key is added only when there is at least one attachment. Each entry
            // carries just base64 and nombre, and JSONObject turns this list of maps into a JSON
            // array of objects.
            if(archivos.size()>0) {
                ArrayList arrayListAttachment = new ArrayList();
                for (Archivo temp : archivos) {
                    Map<String, String> arrayArchivosJson = new HashMap<>();
                    arrayArchivosJson.put("base64", temp.getBase64());
                    arrayArchivosJson.put("nombre", temp.getNombre());
                    arrayListAttachment.add(arrayArchivosJson);
                }
                parametros.put("archivos", arrayListAttachment);
            }

            JSONObject jsonElementos = new JSONObject(parametros);
            body.put("parametros", jsonElementos);
            //</editor-fold>

            body.put("metodo","CrearAccidente");

            RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {

                @SuppressWarnings("unchecked")
                @Override
                public void onDone(JSONObject json) {
                    if (getActivity() == null) return;
                    try {

                        String estado = json.getString("estado");
                        String mensaje = json.getString("mensaje");

                        // On success the form is cleared before leaving, and the confirmation
                        // toast is shown as the fragment goes back.
                        if(estado.contentEquals("ok")){

                            limpiarCampos();

                            ((MainActivity) getActivity()).showProgress(false);

                            Toast.makeText(getContext(),getResources().getString(R.string.toast_accidente_enviado),Toast.LENGTH_SHORT).show();
                            ((MainActivity)getContext()).onBackPressed();

                        }else{

                            ((MainActivity) getActivity()).showProgress(false);
                            // A rejected report keeps everything filled in so the user can retry.
                            Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();

                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "Respuesta de JSON", e);
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                }

                @Override
                public void onFail(VolleyError error) {
                    // A network failure also keeps the form as entered.
                    if (getActivity() == null) return;
                    ((MainActivity) getActivity()).showProgress(false);
                    Toast.makeText(getContext(),
                            getString(R.string.api_request_fail),
                            Toast.LENGTH_SHORT).show();
                }
            };

            try {
                RequestApi.getInstance(getContext()).postMap(
                        ApiConstants.BASE_URL,
                        body,
                        onFinish
                );
            } catch (Exception ex) {
                Log.e(TAG, "Request al webservice", ex);
                ((MainActivity) getActivity()).showProgress(false);
            }

        }

    }

    /**
     * Returning from the picker or camera resumes the fragment, so the dialog reappears with the
     * preview that onActivityResult filled in. Any dialog ever created is shown again, including
     * one closed with Cancel or OK, since those only hide it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(dialog != null){
            dialog.show();
        }
    }

    /**
     * Hides the dialog while another activity is in front; hide keeps the instance so onResume can
     * show it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(dialog != null && dialog.isShowing()){
            dialog.hide();
        }
    }

}
