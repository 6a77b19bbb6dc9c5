/*
 * Runs a report form. onCreateView reads the stored user, pass and tokensesion, binds the fields,
 * and asks the web service (metodo ListarFalsificacionContrabando) for the spinner's options. The
 * spinner's choice sets selectedContrabandoId and shows or hides the especifique field. The two
 * date fields share one picker listener and the static myCalendar, and etfechaSelected records
 * which field opened the picker. Attachments go from adjuntarArchivo's dialog to a file chooser or
 * the camera and come back through onActivityResult, which Base64-encodes the content into a
 * pending Archivo; pressing the dialog's OK adds it to the adapter. enviarFalsificacion requires
 * two fields, then posts the credentials, field values and attachments with metodo
 * CrearFalsificacion, and on estado ok clears the form and goes back.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.text.format.DateFormat;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Archivo;
import co.com.calvodor.realtimesecurity.domain.FalsificacionContrabando;
import co.com.calvodor.realtimesecurity.io.ApiConstants;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.ui.adapter.FalsificacionAdapter;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FalsificacionFragment extends Fragment {

    /**
     * Fully qualified class name, used as the tag for every Log call in this class.
     */
    public static final String TAG = FalsificacionFragment.class.getName();

    /* Variables de la vista */
    private Button btnReportar;
    private Button btnAdjuntar;
    public EditText etPais;
    public EditText etCiudad;
    public EditText etFecha;
    public EditText etNombreProducto;
    public EditText etPresentacion;
    public EditText etFechaExpiracion;
    public EditText etLote;
    public EditText etValorUnitario;
    public EditText etValorVenta;
    public EditText etEncontro;
    public EditText etDireccion;
    public EditText etContrabando;
    public EditText etObservaciones;
    /**
     * The date field that last opened the picker. setDateCalendar sets it before the dialog is
     * shown, and the shared onDateSet listener writes the chosen date into it, so one listener
     * serves both etFecha and etFechaExpiracion.
     */
    private EditText etfechaSelected;
    private EditText etEspecifique;
    /**
     * Starts empty and stays empty until the spinner listener runs. It is then the id of the
     * chosen entry ("0" for the placeholder), and enviarFalsificacion sends it as
     * falsificacioncontrabando.
     */
    private String selectedContrabandoId = "";
    private RelativeLayout especifique;
    private Spinner spContrabando;
    private ArrayAdapter adapterSpinnerContrabando;
    private FalsificacionContrabando contrabandoSeleccionada;
    /**
     * Position last chosen in the spinner, default 0. When the options are loaded again and an id
     * is already chosen, this position is reapplied to the new adapter.
     */
    private int posSelectedContrabando;

    /* Calendario */
    private static Calendar currentCalendar;
    private static Calendar myCalendar;
    /**
     * Used both to parse a field's text in setDateCalendar and to write it in updateLabel, so any
     * date the picker writes parses back to the same day.
     */
    String formatoFecha = "yyyy-MM-dd";

    /* Dialog de adjuntos */
    private Dialog dialog;
    private TextView nombreAdjunto;
    private ImageView imgAdjuntar;
    /**
     * Attachment built by onActivityResult and waiting for the dialog's OK. A failed read sets it
     * to null, and OK adds it to the adapter and clears it.
     */
    private Archivo adjunto;
    /**
     * FileProvider URI handed to the camera as EXTRA_OUTPUT. The camera branch of onActivityResult
     * reads it back to build the thumbnail and the Archivo's uri.
     */
    private Uri uriFoto = null;
    /**
     * Absolute path of the newest camera file, set only by setImageUri. The camera branch needs it
     * to read EXIF orientation and decode the full image, and every Archivo built afterwards,
     * chosen files included, stores it as ruta.
     */
    private String imagePath;

    /* Lista de adjuntos */
    private LinearLayoutManager llLinearLayoutManager;
    private FalsificacionAdapter adapter;
    private RecyclerView rvAdjuntosList;

    /* Nombre de la foto tomada con la camara */
    private String nombreFoto;

    /* Datos del usuario */
    private String user;
    private String pass;
    private String token;

    /* Se usa para adjuntar el archivo */
    public static final int PickImageId = 1000;

    public FalsificacionFragment() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance in onCreate, which runs before onCreateView, so
        // setupArchivosList always finds it. The attachment list lives here, not in the view.
        adapter = new FalsificacionAdapter(getActivity());
    }

    /**
     * Metodo estático
     *
     * @return FalsificacionFragment
     */
    public static FalsificacionFragment newInstance() {
        // Takes no arguments and puts none in a Bundle. The fragment reads everything it needs
        // from DataManagement and the server.
        return new FalsificacionFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_add_falsificacion,
                container, false);

        /*Datos del usuario*/
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");

        /*lista de adjuntos*/
        rvAdjuntosList = (RecyclerView) rootView.findViewById(R.id.list_imagenes_adjuntas_f);
        setupArchivosList();

        btnReportar = (Button) rootView.findViewById(R.id.btn_add_falsificacion);
        btnAdjuntar = (Button) rootView.findViewById(R.id.btn_adjunt_fotos_reporte_f);
        etPais = (EditText) rootView.findViewById(R.id.value_falsificacion_pais);
        etCiudad = (EditText) rootView.findViewById(R.id.value_falsificacion_ciudad);
        etFecha = (EditText) rootView.findViewById(R.id.value_falsificacion_fecha);
        etNombreProducto = (EditText) rootView.findViewById(R.id.value_falsificacion_nombre_producto);
        etPresentacion = (EditText) rootView.findViewById(R.id.value_falsificacion_variedad);
        etFechaExpiracion = (EditText) rootView.findViewById(R.id.value_falsificacion_presentacion);
        etLote = (EditText) rootView.findViewById(R.id.value_falsificacion_lote);
        spContrabando = (Spinner) rootView.findViewById(R.id.value_falsificacion_conttrabando);
        etValorVenta = (EditText) rootView.findViewById(R.id.value_falsificacion_venta);
        etEncontro = (EditText) rootView.findViewById(R.id.value_falsificacion_nombre_producto_encontro);
        etDireccion = (EditText) rootView.findViewById(R.id.value_falsificacion_direccion);
        especifique = (RelativeLayout) rootView.findViewById(R.id.rl_especifique);
        etObservaciones = (EditText) rootView.findViewById(R.id.value_observaciones_f);
        etEspecifique = (EditText) rootView.findViewById(R.id.value_especifique);

        // Both calendars reset to the current time each time the view is built.
        currentCalendar = Calendar.getInstance();
        myCalendar = Calendar.getInstance();

        //listar los tipos de contrabando en el spinner
        spinnerContrabando();
        //Ocultar el campo especifique
        especifique.setVisibility(View.INVISIBLE);

        // One listener for both date fields: it copies the picked year, month and day into
        // myCalendar and formats them into whichever field etfechaSelected holds.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(etfechaSelected);
            }
        };

        etFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must run before the dialog is built, because the dialog's starting year, month
                // and day are read from myCalendar, which this call fills from the field's text.
                setDateCalendar(view);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        etFechaExpiracion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as etFecha. Because etfechaSelected is replaced on each click, the
                // chosen date goes to the field that was tapped.
                setDateCalendar(view);
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        //Validar el ingreso de la falsificación
        btnReportar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enviarFalsificacion();
            }
        });

        //cargar imagen para adjuntar
        btnAdjuntar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adjuntarArchivo();
            }
        });
        return rootView;
    }

    /**
     * Records the tapped field and seeds myCalendar from its text, or from currentCalendar when it
     * is empty. If the text doesn't parse, the error is logged and myCalendar keeps whatever date
     * it held before, so the picker opens on the previous selection.
     */
    private void setDateCalendar(View view) {
        etfechaSelected = (EditText) view;

        String dateTime = etfechaSelected.getText().toString();
        SimpleDateFormat formatDate = new SimpleDateFormat(formatoFecha);

        if (!TextUtils.isEmpty(dateTime)) {
            try {
                Date dt1 = formatDate.parse(dateTime);
                // Year, month and day are taken back out of the parsed Date as formatted strings.
                // The text's month is 1-based while Calendar.MONTH is 0-based, so a month of 03
                // becomes 2.
                int yy = Integer.parseInt((String) DateFormat.format("yyyy", dt1));
                int mm = Integer.parseInt((String) DateFormat.format("MM", dt1));
                int dd = Integer.parseInt((String) DateFormat.format("dd", dt1));
                myCalendar.set(Calendar.MONTH, mm - 1);
                myCalendar.set(Calendar.YEAR, yy);
                myCalendar.set(Calendar.DAY_OF_MONTH, dd);
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }

        } else {
            // An empty field opens on the date captured when the view was created, not on the
            // moment of the click.
            int year = currentCalendar.get(Calendar.YEAR);
            int month = currentCalendar.get(Calendar.MONTH);
            int day = currentCalendar.get(Calendar.DAY_OF_MONTH);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
        }
    }

    /**
     * Muestra la fecha seleccionada en el campo con el formato de fecha
     *
     * @param etSelect campo de texto de la fecha
     */

    private void updateLabel(EditText etSelect) {
        // Formats myCalendar with the same pattern setDateCalendar parses, so the written text is
        // valid input for the next click on this field.
        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha);
        etSelect.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Opens the attach dialog and wires its buttons. Each call sets the content view again, so
     * imgAdjuntar and nombreAdjunto point to fresh views; onActivityResult fills these with the
     * preview and the name.
     */
    private void adjuntarArchivo() {
        // Se crea la instancia del dialog
        if (dialog == null) {
            dialog = new Dialog(getContext());
        }

        // Replacing the content view clears any preview or name left from the last time the dialog
        // was shown.
        dialog.setContentView(R.layout.dialog_adjuntar);

        imgAdjuntar = (ImageView) dialog.findViewById(R.id.img_adjuntar);
        nombreAdjunto = (TextView) dialog.findViewById(R.id.tv_nombre_adjunto);
        ImageView btnFolder = (ImageView) dialog.findViewById(R.id.btn_folder);
        ImageView btnCamera = (ImageView) dialog.findViewById(R.id.btn_camera);
        final ImageButton btnRotateLeft = (ImageButton) dialog.findViewById(R.id.btn_rotateleft);
        final ImageButton btnRotateRight = (ImageButton) dialog.findViewById(R.id.btn_rotateright);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_attach_cancel);
        Button btnOk = (Button) dialog.findViewById(R.id.btn_attach_ok);
        dialog.setTitle(R.string.title_adjuntar);
        dialog.show();

        btnFolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent fotos = new Intent();
                fotos.setAction(Intent.ACTION_GET_CONTENT);
                fotos.addCategory(Intent.CATEGORY_OPENABLE);
                fotos.setType("*/*");
                fotos.putExtra(Intent.EXTRA_MIME_TYPES, ApiConstants.MIMETYPES);
                // PickImageId is 1000, the value that onActivityResult checks for the chooser
                // result.
                startActivityForResult(
                        Intent.createChooser(
                                fotos, // intent que se muestra en el selector
                                getResources().getString(R.string.tag_seleccionararchivo)),// etiqueta de la ventana del selector
                        PickImageId);
            }//fin onclick
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            /*Para tomar una foto y obtener el resultado en onActivityResult*/
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // setImageUri also stores nombreFoto and imagePath, which the 1100 branch of
                // onActivityResult needs to name and decode the photo.
                uriFoto = setImageUri();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFoto);
                // 1100 is the request code the camera branch of onActivityResult checks.
                startActivityForResult(cameraIntent, 1100);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the dialog without touching adjunto, so an attachment already built stays
                // pending until the next OK or the next result.
                dialog.hide();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing OK with nothing pending, or after a failed read, only closes the
                // dialog.
                if (adjunto != null) {
                    adapter.add(adjunto);
                    // Cleared after adding so a second OK doesn't add the same attachment twice.
                    adjunto = null;
                }
                dialog.hide();
            }
        });
    }

    /**
     * Metodo para crear una imagen para la camara
     *
     * @return URI de la foto a tomar
     */
    private Uri setImageUri() {
        Uri ruta;

        String file = "attach_photo_" + System.currentTimeMillis() + ".jpg";
        nombreFoto = file;
        File newfile = new File(Environment.getExternalStorageDirectory() + "/RTS/", file);
        ruta = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() + ".provider",
                newfile);
        /*Importante guardar el path para rotar la imagen*/
        imagePath = newfile.getAbsolutePath();
        return ruta;
    }

    /**
     * Metodo para traer los resultados de la seleccion de archivo o de la camara
     *
     * @param requestCode codigo de la peticion
     * @param resultCode  codigo del resultado
     * @param data        intent con el resultado
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles only OK results, and only once the dialog has been opened (imgAdjuntar is
        // bound). Anything else, a cancelled picker included, falls to the toast at the end.
        if (resultCode == Activity.RESULT_OK && imgAdjuntar != null) {
            imgAdjuntar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            /* Variables que componen el objeto Archivo */
            String nombreArchivo = null;
            String encodedString = "";
            Uri uri = null;
            String mime = "";
            // Defaults to "image". The chooser branch replaces it from the MIME type, and the
            // failure paths set it to "".
            String tipo = "image";

            if (requestCode == PickImageId && data != null) {
                // Se obtiene la URI de la imagen
                uri = data.getData();
                String ruta = uri.getPath();
                File myFile = new File(ruta);

                String path = myFile.getAbsolutePath();
                ContentResolver cR = getContext().getContentResolver();
                // The MIME type from the ContentResolver decides the branch. For "image/png", tipo
                // is "image" and mimeArray[1], "png", is the format passed to getStringFromBitmap.
                // A null MIME sets tipo to "" and sends the file down the document path.
                mime = cR.getType(uri);
                String[] mimeArray = null;
                if (mime != null) {
                    mimeArray = mime.split("/");
                    tipo = mimeArray[0];
                } else {
                    tipo = "";
                }

                if (uri.toString().startsWith("content://")) {
                    Cursor cursor = null;
                    try {
                        cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            nombreArchivo = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } finally {
                        // The cursor is closed in finally so it is released even when the query or
                        // the read throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else if (uri.toString().startsWith("file://")) {
                    nombreArchivo = myFile.getName();
                }

                nombreAdjunto.setText(nombreArchivo);

                // Images are encoded from the thumbnail, not from the original file. If encoding
                // fails, encodedString stays "" and no Archivo is built.
                if (tipo.contentEquals("image")) {
                    try {
                        Bitmap bitmap = ImageUtils.getThumbnail(uri, getActivity());
                        imgAdjuntar.setImageBitmap(bitmap);
                        encodedString = ImageUtils.getStringFromBitmap(bitmap, mimeArray[1]);
                    } catch (Exception e) {
                        System.out.println("Imagen sin convertir: " + e);
                    }
                } else {
                    // Non-images are read whole from the path FileUtils resolves and encoded in
                    // full. A document that can't be opened has no path.
                    String docPath = FileUtils.getPath(getContext(), uri);
                    if (docPath != null) {
                        File file = new File(docPath);
                        encodedString = this.convertBase64(file);
                    }
                    // Documents show a fixed icon in the preview instead of their content.
                    imgAdjuntar.setImageResource(R.drawable.icono_doc_adjunto);
                }

            } else if (requestCode == 1100 && imagePath != null) {
                // The full-size file is decoded for the preview, while the thumbnail from the
                // FileProvider URI is what gets encoded and sent.
                Bitmap sourceBitmap = BitmapFactory.decodeFile(imagePath);
                try {
                    ExifInterface exif = new ExifInterface(imagePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

                    uri = uriFoto;
                    Bitmap thumbnail = ImageUtils.getThumbnail(uri, getActivity());

                    // Only ROTATE_180 and ROTATE_90 are handled. Any other orientation value
                    // leaves both bitmaps as decoded.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            thumbnail = ImageUtils.RotateBitmap(thumbnail, 180);
                            sourceBitmap = ImageUtils.RotateBitmap(sourceBitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            thumbnail = ImageUtils.RotateBitmap(thumbnail, 90);
                            sourceBitmap = ImageUtils.RotateBitmap(sourceBitmap, 90);
                            break;
                    }
                    imgAdjuntar.setImageBitmap(sourceBitmap);
                    nombreArchivo = nombreFoto;
                    try {
                        // Camera photos are always encoded with the format "jpeg", from the
                        // rotated thumbnail.
                        encodedString = ImageUtils.getStringFromBitmap(thumbnail, "jpeg");
                    } catch (Exception e) {
                        System.out.println("Foto sin convertir: " + e);
                    }
                } catch (Exception e) {
                    // An exception before encoding, such as reading EXIF, leaves encodedString "",
                    // so the check below drops the photo and shows the error toast.
                    tipo = "";
                    System.out.println("Foto sin convertir: " + e);
                }

            } else {
                // Reached for an unknown request code, for a chooser result with no data, or for a
                // camera result with no imagePath. With encodedString still "", the attachment is
                // discarded below.
                tipo = "";
            }

            // An Archivo is built for every OK result whose content was read, but it only joins
            // the list when the dialog's OK is pressed. Its id uses the current time in
            // milliseconds. A file or photo that couldn't be read replaces the pending one with
            // none, and the user is told.
            if (encodedString.isEmpty()) {
                adjunto = null;
                Toast.makeText(getContext(), getString(R.string.error_adjuntar_archivo), Toast.LENGTH_SHORT).show();
                return;
            }
            adjunto = new Archivo(nombreArchivo);
            adjunto.setUri(uri);
            adjunto.setTipo(tipo);
            adjunto.setMime(mime);
            adjunto.setId("attach_" + System.currentTimeMillis());
            adjunto.setBase64(encodedString);
            // ruta is the last camera path even for chosen files, and null if the camera was never
            // used.
            adjunto.setRuta(imagePath);

        } else {
            Toast.makeText(getContext(), getString(R.string.api_request_fail), Toast.LENGTH_SHORT).show();
        }

        // The early return after a failed read skips this call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Streams the file in 10240-byte chunks through a Base64OutputStream with Base64.DEFAULT
     * flags. The stream keeps leftover bytes between writes, so the chunk size doesn't change the
     * output. close() must come before toString() because it writes the final group and padding.
     * Any FileNotFoundException or IOException is printed and "" is returned, which
     * onActivityResult treats as a failed read.
     */
    public String convertBase64(File file) {

        String encodeStr = "";
        try {

            InputStream inputStream = new FileInputStream(file.getAbsolutePath());
            byte[] buffer = new byte[10240];//specify the size to allow
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output64.write(buffer, 0, bytesRead);
            }

            output64.close();
            encodeStr = output.toString();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encodeStr;
    }

    /**
     * Shows the adapter's attachments as a horizontal, non-reversed row.
     */
    private void setupArchivosList() {
        llLinearLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        rvAdjuntosList.setLayoutManager(llLinearLayoutManager);
        rvAdjuntosList.setAdapter(adapter);
    }


    /**
     * Metodo en el cual se envian los datos al servicio web
     **/
    private void enviarFalsificacion() {
        /*Asignar cada valor en una variable*/
        final String pais = etPais.getText().toString();
        final String ciudad = etCiudad.getText().toString();
        final String fecha = etFecha.getText().toString();
        final String nombreProducto = etNombreProducto.getText().toString();
        final String presentacion = etPresentacion.getText().toString();
        final String fechaExpiracion = etFechaExpiracion.getText().toString();
        final String lote = etLote.getText().toString();
        final String valorVenta = etValorVenta.getText().toString();
        final String encontro = etEncontro.getText().toString();
        final String direccion = etDireccion.getText().toString();
        final String observaciones = etObservaciones.getText().toString();
        final String especifiqueTexto = etEspecifique.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Only the product name and the address are required; every other field may be sent empty.
        // The two arrays must stay the same length and order, because the loop pairs them by idx
        // up to 2.
        String[] textToValidate = {nombreProducto, direccion};
        EditText[] editText = {etNombreProducto, etDireccion};

        int idx = 0;
        String text;
        for (int i = 0; i < 2; i++) {

            /*Recorrer cada uno de los campos que se indican el el array*/
            text = textToValidate[idx];
            // Each pass first clears the field's old error, so a field fixed since the last
            // attempt loses its message.
            editText[idx].setError(null);

            // Si la validación del campo fallida, se genera un focus
            if (TextUtils.isEmpty(text)) {
                editText[idx].setError(getString(R.string.error_field_required));
                // focusView ends on the last empty field. With both empty, both show an error and
                // etDireccion takes focus.
                focusView = editText[idx];
                cancel = true;
            }
            idx++;
        }


        if (cancel) {
            // Si existe un error en el formulario, estableciendo el focus en el
            // campo.
            focusView.requestFocus();


        } else {
            /*Mostrar el progreso*/
            ((MainActivity) getActivity()).showProgress(true);

            /*Lista de adjuntos*/
            ArrayList<Archivo> archivos = adapter.getArchivos();

            // Peticion HTTPRequest utilizando POST
            Map<String, Object> params = new HashMap<>();

            Map<String, String> credenciales = new HashMap<>();
            credenciales.put("usuario", user);
            credenciales.put("pass", pass);
            credenciales.put("tokensesion", token);
            params.put("credenciales", new JSONObject(credenciales));

            Map<String, Object> parametros = new HashMap<>();
            parametros.put("falsificacionpais", pais);
            parametros.put("falsificacionciudad", ciudad);
            parametros.put("falsificacionfecha", fecha);
            parametros.put("falsificacionnombre", nombreProducto);
            parametros.put("falsificacionpresentacion", presentacion);
            parametros.put("falsificacionfechaexpiracion", fechaExpiracion);
            parametros.put("falsificacionlote", lote);
            parametros.put("falsificacionventa", valorVenta);
            parametros.put("falsificacionencontro", encontro);
            parametros.put("falsificaciondireccion", direccion);
            // "0" when the placeholder is chosen, and "" if the spinner listener has never run.
            parametros.put("falsificacioncontrabando", selectedContrabandoId);
            parametros.put("falsificacionobservaciones", observaciones);
            // Sent on every request. It is empty unless "Otros" is chosen, because choosing
            // anything else clears etEspecifique.
            parametros.put("falsificacionotro", especifiqueTexto);

            // The archivos key is omitted when there are no attachments. Each entry carries only
            // the Base64 content and the name; mime, tipo and ruta are not sent.
            if (archivos.size() > 0) {

                ArrayList<Object> listaArchivos = new ArrayList<>();
                for (Archivo item : archivos) {
                    Map<String, String> itemArchivo = new HashMap<>();
                    itemArchivo.put("base64", item.getBase64());
                    itemArchivo.put("nombre", item.getNombre());
                    listaArchivos.add(itemArchivo);
                }

                parametros.put("archivos", listaArchivos);
            }

            params.put("parametros", new JSONObject(parametros));
            params.put("metodo", "CrearFalsificacion");

            RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {

                @Override
                public void onDone(JSONObject result) {
                    // Ignores a response that arrives after the fragment has left its activity,
                    // since every path below needs getActivity().
                    if (getActivity() == null) return;
                    System.out.println("dataJson: " + params.get("parametros"));
                    Log.d("respuestaJson", result.toString());
                    try {
                        String estado = result.getString("estado");
                        String mensaje = result.getString("mensaje");

                        // Only estado "ok" clears the form and leaves the screen. Any other estado
                        // shows the server's mensaje and keeps the entered data for another try.
                        if (estado.contentEquals("ok")) {
                            /*Limpia los campos despues de enviar*/
                            limpiarCampos();
                            ((MainActivity) getActivity()).showProgress(false);
                            Toast.makeText(getContext(), getResources().getString(R.string.toast_falsificacion_enviado), Toast.LENGTH_SHORT).show();
                            ((MainActivity) getContext()).onBackPressed();
                        } else {
                            ((MainActivity) getActivity()).showProgress(false);
                            Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "Respuesta de JSON", e);
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                }

                @Override
                public void onFail(VolleyError error) {
                    // Transport failures keep the form filled and show a generic error.
                    if (getActivity() == null) return;
                    System.out.println("dataJson: " + params.get("parametros"));
                    ((MainActivity) getActivity()).showProgress(false);
                    Toast.makeText(getContext(), getString(R.string.api_request_fail), Toast.LENGTH_SHORT).show();
                }
            };

            // Catches exceptions thrown while the request is being created or queued, so the
            // progress indicator shown earlier is turned off.
            try {
                RequestApi.getInstance(getContext())
                        .postMap(ApiConstants.BASE_URL, params, onFinish);
            } catch (Exception e) {
                Log.e(TAG, "Request al webservice", e);
                ((MainActivity) getActivity()).showProgress(false);
            }
        }

    }

    /**
     * Este metodo lista los tipos de contrabando en un spinner
     **/
    private void spinnerContrabando() {
    /*Lista los tipos de contrabando en el spinner*/

        // Peticion HTTPRequest utilizando POST
        Map<String, Object> params = new HashMap<>();
        Map<String, String> credenciales = new HashMap<String, String>();
        credenciales.put("usuario", this.user);
        credenciales.put("pass", this.pass);
        credenciales.put("tokensesion", this.token);
        params.put("credenciales", new JSONObject(credenciales));

        Map<String, String> parametros = new HashMap<String, String>();
        params.put("parametros", new JSONObject(parametros));
        params.put("metodo", "ListarFalsificacionContrabando");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject result) {
                if (getActivity() == null) return;

                try {
                    String estado = result.getString("estado");
                    String mensaje = result.getString("mensaje");

                    if (estado.contentEquals("ok")) {
                        // Obtenemos en una tabla el conjunto de datos
                        JSONArray resultados = result.getJSONArray("resultados");
                        //Se crea un arreglo del tamaño de la cantidad de contrabandos + 1
                        // ya que se está agregando seleccione por defecto
                        FalsificacionContrabando[] falsificacionContrabandos = new FalsificacionContrabando[resultados.length() + 1];
                        //Se crea un contrabando con el id "0" y el valor seleccione
                        falsificacionContrabandos[0] = new FalsificacionContrabando("0", getResources().getString(R.string.opcion_seleccione));
                        //Obtener los datos en el resultado json
                        for (int i = 0; i < resultados.length(); i++) {
                            JSONObject obj = resultados.getJSONObject(i);
                            String idContrabando = obj.getString("etiqueta");
                            String nombreContrabando = obj.getString("valor");
                            FalsificacionContrabando contrabando = new FalsificacionContrabando(idContrabando, nombreContrabando);
                            //Se coloca en la siguiente posicion para no borrar el "seleccione"
                            falsificacionContrabandos[i+1] = contrabando;
                            contrabandoSeleccionada = contrabando;
                        }
                        //Creacion del adaptador del spinner
                        adapterSpinnerContrabando = new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_item, falsificacionContrabandos);
                        adapterSpinnerContrabando.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spContrabando.setAdapter(adapterSpinnerContrabando);
                        // Reapplies the last chosen position when the options are loaded again on
                        // a fragment that already has a choice.
                        if (selectedContrabandoId != null && selectedContrabandoId.length() > 0 && posSelectedContrabando >= 0) {
                            spContrabando.setSelection(posSelectedContrabando);
                        }
                      /*Toma el valor del contrabando seleccionado*/
                        spContrabando.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                       int arg2, long arg3) {
                                // Obtenemos el ID del contrabando seleccionado
                                FalsificacionContrabando contrabando = (FalsificacionContrabando) spContrabando.getSelectedItem();
                                // The listener is attached only after the adapter is set, and
                                // stores both the chosen id and its position for the next reload.
                                selectedContrabandoId = contrabando.getId();
                                posSelectedContrabando = arg2;
                                // Compares the id, taken from "etiqueta", with "Otros" to show the
                                // free-text field.
                                if (selectedContrabandoId.equals("Otros")) {
                                    especifique.setVisibility(View.VISIBLE);
                                } else {
                                    // Clears the free text when another option is chosen, so a
                                    // stale value isn't sent as falsificacionotro.
                                    etEspecifique.setText("");
                                    especifique.setVisibility(View.INVISIBLE);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                        ((MainActivity) getActivity()).showProgress(false);
                    } else {
                        // If the server refuses the list, the user sees mensaje and the screen is
                        // closed, since the form can't be filled without options.
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        ((MainActivity) getActivity()).showProgress(false);
                        getActivity().onBackPressed();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respuesta de JSON", e);
                    ((MainActivity) getActivity()).showProgress(false);
                }
            }

            @Override
            public void onFail(VolleyError error) {
                if (getActivity() == null) return;
                // A transport failure shows an error and leaves the screen open with an empty
                // spinner.
                Toast.makeText(getContext(), getResources().getString(R.string.error_contrabando), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };

        try {
            RequestApi.getInstance(getActivity())
                    .postMap(ApiConstants.BASE_URL, params, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
            ((MainActivity) getActivity()).showProgress(false);
        }

    }

    /*Metodo para limpiar campos*/
    private void limpiarCampos() {
        etPais.setText("");
        etCiudad.setText("");
        etFecha.setText("");
        etNombreProducto.setText("");
        etPresentacion.setText("");
        etFechaExpiracion.setText("");
        etLote.setText("");
        etValorVenta.setText("");
        etEncontro.setText("");
        etDireccion.setText("");
        etObservaciones.setText("");
        adapter.clearArchivos();
        spContrabando.setSelection(0);
    }

}
