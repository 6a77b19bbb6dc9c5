/*
 * Shows a form for recording a maintenance job on the vehicle passed in the fragment arguments,
 * and sends it to the web service. Building the view shows the progress indicator, fills in the
 * plate and brand, and loads the class spinner from a resource array. It also requests the list of
 * maintenance types; that request's callbacks fill the type spinner and hide the progress
 * indicator. The user picks a date in a DatePickerDialog and may attach one file, which is read
 * and Base64-encoded into an Archivo. Submitting checks the class, the date and, for preventive
 * jobs, the type, then posts a CrearMantenimiento request. Both requests carry credentials read
 * from DataManagement just before they are built.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import co.com.calvodor.realtimesecurity.io.ApiConstants;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Archivo;
import co.com.calvodor.realtimesecurity.domain.TipoMantenimiento;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;
import co.com.calvodor.realtimesecurity.io.RequestApi;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;
import co.com.calvodor.realtimesecurity.utilities.FileUtils;

import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormMantenimientoFragment extends Fragment {
    public final static String TAG = FormMantenimientoFragment.class.getName();
    /**
     * Session credentials, read from DataManagement again before each request rather than cached
     * across requests.
     */
    private String user, pass, token;
    private Bundle args;
    private Button btnRegistrar;
    private Spinner spTipoMantenimiento, spClaseMantenimiento;
    private TextView tvPlaca, tvMarca, tvDescripcion, tvNombreArchivo, tvAdjuntarArchivo;
    private ArrayAdapter adapterSpinnerTipoMantenimiento;
    /**
     * Id of the chosen maintenance type. It stays "" until the type spinner's listener first
     * fires, then becomes "0" while the placeholder is selected.
     */
    private String selectedTipoMantenimiento = "";
    private int posSelectedTipoMantenimiento;
    private EditText etFecha;
    private RelativeLayout rlTipo;
    /**
     * Static, so it is shared by every instance. onCreateView replaces it each time a view is
     * built.
     */
    private static Calendar myCalendar;
    /**
     * Pattern used both for the text shown in the date field and for the fechamantenimiento value
     * sent to the server: four-digit year, then zero-padded two-digit month and day.
     */
    String formatoFecha = "yyyy-MM-dd";
    private Vehiculo vehiculo;
    /**
     * Null until a file is attached successfully. Only then is an archivo entry added to the
     * request.
     */
    private Archivo adjunto;
    /**
     * Records which picker intent showFileChooser last launched.
     */
    boolean isKitKat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Precondition: the arguments must hold a parcelable under "vehiculo", because
        // getArguments() is dereferenced without a check.
        vehiculo = getArguments().getParcelable("vehiculo");
        super.onCreate(savedInstanceState);
    }


    /**
     * Sets no arguments, so the caller must call setArguments with the "vehiculo" Bundle before
     * the fragment is created.
     */
    public static FormMantenimientoFragment newInstance() {
        return new FormMantenimientoFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showProgress(true);
        View view = inflater.inflate(R.layout.fragment_register_maintenance, container, false);
        rlTipo = view.findViewById(R.id.rl_tipo_mantenimiento);
        tvPlaca = view.findViewById(R.id.tv_placa_vehiculo_mantenimiento);
        tvMarca = view.findViewById(R.id.tv_marca_vehiculo_mantenimiento);
        spClaseMantenimiento = view.findViewById(R.id.spn_clase_mantenimiento);
        etFecha = view.findViewById(R.id.et_fecha_mantenimiento);
        spTipoMantenimiento = view.findViewById(R.id.spn_mantenimiento_registro);
        tvDescripcion = view.findViewById(R.id.tv_text_mantenimiento);
        tvNombreArchivo = view.findViewById(R.id.tv_nombre_archivo);
        tvAdjuntarArchivo = view.findViewById(R.id.tv_adjuntar_archivo);
        btnRegistrar = view.findViewById(R.id.btn_registrar_mantenimiento);
        // The type row and its description stay hidden until a preventive class is selected in
        // spinnerClaseMantenimiento.
        rlTipo.setVisibility(View.GONE);
        tvDescripcion.setVisibility(View.GONE);

        if(vehiculo != null) {
            tvPlaca.setText(vehiculo.getPlaca());
            tvMarca.setText(vehiculo.getMarca());
        }

        // The class spinner gets its adapter at once. The type spinner gets its adapter only when
        // the asynchronous list request succeeds.
        spinnerClaseMantenimiento();
        spinnerTipoMantenimiento();

        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarMantenimiento();
            }
        });

        isKitKat = false;
        tvAdjuntarArchivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });

        // The picker first opens on the current day, and later reopens on the last date chosen.
        myCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months and Calendar.MONTH are both zero-based, so the month needs no
                // offset.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(etFecha);
            }

        };
        etFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });



        setTitleFragment(getContext().getResources().getString(R.string.title_registrarmantenimiento));
        return view;
    }

    private void setTitleFragment(String titulo) {
        getActivity().setTitle(titulo);
    }

    private void updateLabel(EditText etFecha) {
        // Formats whatever date myCalendar holds, so it must be called after the three set calls
        // in onDateSet.
        SimpleDateFormat sdf = new SimpleDateFormat(formatoFecha);
        etFecha.setText(sdf.format(myCalendar.getTime()));
    }

    private void showFileChooser() {
        // From KitKat on, ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to
        // documents that can be opened as streams; older releases use ACTION_GET_CONTENT. Request
        // code 1 must match the check in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            isKitKat = true;
            startActivityForResult(Intent.createChooser(intent, "Select file"), 1);
        } else {
            isKitKat = false;
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select file"), 1);
        }
    }

    /**
     * Streams the file in 10 KiB chunks through a Base64OutputStream into memory. Because
     * Base64.DEFAULT does not set NO_WRAP, the text contains line breaks. Any exception returns
     * "", since encodedString is assigned only after a full read. An empty file also gives "", so
     * callers cannot tell the two apart.
     */
    public String convertBase64(File file) {
        String encodedString = "";
        InputStream in;
        try {
            in = new FileInputStream(file.getAbsolutePath());
            byte[] buffer = new byte[10 * 1024];
            int read;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Base64OutputStream output = new Base64OutputStream(out, Base64.DEFAULT);
            while ((read = in.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Closing flushes the last partial 3-byte group with its "=" padding, so it must come
            // before toString. For example, 10 bytes encode to 16 characters ending in "==".
            output.close();
            encodedString = out.toString();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encodedString;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        // A cancelled picker or any other request code leaves the form unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                if (data == null) {
                    return;
                }
                Uri fileUri = data.getData();
                // FileUtils.getPath turns the returned URI into a filesystem path. A null or empty
                // path keeps any earlier attachment and only shows a toast.
                String path = FileUtils.getPath(getContext(), fileUri);
                if (path == null || path.equals("")) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_adjuntar_archivo), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Takes the text after the last "/". For example, "/sdcard/Download/factura.pdf"
                // gives "factura.pdf", whose extension below is "pdf"; "copia.tar.gz" would give
                // "gz".
                String name = path.substring(path.lastIndexOf("/") + 1,
                        path.length());
                // An unreadable file yields "" here, and like an unresolvable URI it keeps the
                // previous attachment and only shows a toast.
                String base64 = convertBase64(new File(path));
                if (base64.isEmpty()) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_adjuntar_archivo), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The extension is taken from the resolved file's name, after its last ".". A name
                // without one gives an empty string.
                String extension = name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf(".") + 1);
                tvNombreArchivo.setText(name);
                // Replaces any earlier attachment, so only the last file chosen is sent.
                adjunto = new Archivo(name);
                adjunto.setUri(fileUri);
                adjunto.setBase64(base64);
                adjunto.setExtension(extension);
            }
        }
    }

    private void spinnerClaseMantenimiento() {

        // The entries come from a resource array, so labels follow the device language.
        // enviarMantenimiento treats an entry equal to opcion_seleccione as no choice.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.spinnerClaseMantenimiento, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spClaseMantenimiento.setAdapter(adapter);

        // Android also calls this listener for the initial selection when the spinner is laid out,
        // so the hidden or visible state is applied on first display.
        spClaseMantenimiento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posicion, long id) {
                String claseMantenimientoSelected = spClaseMantenimiento.getSelectedItem().toString();
                // Both the Spanish and the English label are accepted, because the array text
                // depends on the locale.
                if(claseMantenimientoSelected.contentEquals("Preventivo") || claseMantenimientoSelected.contentEquals("Preventive")) {
                    rlTipo.setVisibility(View.VISIBLE);
                    tvDescripcion.setVisibility(View.VISIBLE);
                } else {
                    rlTipo.setVisibility(View.GONE);
                    // Returns the type spinner to the placeholder at position 0 and clears the
                    // description, so a type picked earlier is not shown under another class.
                    spTipoMantenimiento.setSelection(0);
                    tvDescripcion.setVisibility(View.GONE);
                    tvDescripcion.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }


    private void spinnerTipoMantenimiento() {
        // Builds the body {credenciales:{usuario, pass, tokensesion}, parametros:{cantidad:"100"},
        // metodo:"ListarMantenimientoTipos"} and posts it to BASE_URL.
        user = DataManagement.getData(getContext(), "usuario");
        pass = DataManagement.getData(getContext(), "pass");
        token = DataManagement.getData(getContext(), "tokensesion");
        

        Map<String, Object> params = new HashMap<>();
        Map<String, Object> credenciales = new HashMap<>();
        credenciales.put("usuario", user);
        credenciales.put("pass", pass);
        credenciales.put("tokensesion", token);

        params.put("credenciales", new JSONObject(credenciales));

        Map<String, Object> parametros = new HashMap<>();
        parametros.put("cantidad", "100");
        params.put("parametros", new JSONObject(parametros));

        params.put("metodo", "ListarMantenimientoTipos");

        RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
            @Override
            public void onDone(JSONObject response) {
                // A response that arrives after the fragment has left its activity is dropped. In
                // that case the progress indicator is not touched.
                if (getActivity() == null) return;
                String estado, mensaje;
                try {
                    // getString throws JSONException when a key is missing. The catch below then
                    // only logs and hides progress, and the type spinner keeps no adapter.
                    estado = response.getString("estado");
                    mensaje = response.getString("mensaje");
                    if (estado.contentEquals("ok")) {
                        JSONArray jsonArray = response.getJSONArray("resultados");
                        // The array holds one slot more than the results. With 3 results it has 4
                        // entries: the placeholder at index 0 and result i at index i + 1.
                        TipoMantenimiento tipoMantenimientoVehiculo[] = new TipoMantenimiento[jsonArray.length() + 1];

                        // First entry is the "select" placeholder with id "0"
                        tipoMantenimientoVehiculo[0] = new TipoMantenimiento("0", getResources().getString(R.string.opcion_seleccione), "");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectResponse = jsonArray.getJSONObject(i);
                            String id = jsonObjectResponse.getString("idtipomantenimiento");
                            String tipo = jsonObjectResponse.getString("nombretipomantenimiento");
                            String descripcion = jsonObjectResponse.getString("descripciontipomantenimiento");
                            TipoMantenimiento mantenimientoVehiculo = new TipoMantenimiento(id, tipo, descripcion);
                            tipoMantenimientoVehiculo[i + 1] = mantenimientoVehiculo;
                        }
                        // ArrayAdapter shows each TipoMantenimiento through its toString.
                        adapterSpinnerTipoMantenimiento = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, tipoMantenimientoVehiculo);
                        adapterSpinnerTipoMantenimiento.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spTipoMantenimiento.setAdapter(adapterSpinnerTipoMantenimiento);

                        // The listener is attached only once the adapter exists. Its first call
                        // selects the placeholder, setting selectedTipoMantenimiento to "0" and
                        // the description to "".
                        spTipoMantenimiento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int posicion, long id) {
                                TipoMantenimiento tipoSeleccionado = (TipoMantenimiento) spTipoMantenimiento.getSelectedItem();
                                selectedTipoMantenimiento = tipoSeleccionado.getId();
                                posSelectedTipoMantenimiento = posicion;
                                String descripcion = tipoSeleccionado.getDescripcion();
                                tvDescripcion.setText(descripcion);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }

                        });
                        ((MainActivity) getActivity()).showProgress(false);
                    } else {
                        // A non-"ok" estado shows the server message and leaves the form, since
                        // registration needs the type list.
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
                // On a network failure the form stays open without a type list.
                Toast.makeText(getContext(), getResources().getString(R.string.error_tipomantenimiento), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).showProgress(false);
            }
        };
        try {
            // Errors thrown while building or queuing the request are caught here. The form stays
            // open with progress hidden.
            RequestApi.getInstance(getActivity())
                    .postMap(ApiConstants.BASE_URL, params, onFinish);
        } catch (Exception e) {
            Log.e(TAG, "Request al webservice", e);
            ((MainActivity) getActivity()).showProgress(false);
        }
    }

    /**
     * Called only after a successful submission, just before leaving the form. Position 0 on each
     * spinner is its placeholder.
     */
    private void limpiarCampos() {
        spTipoMantenimiento.setSelection(0);
        spClaseMantenimiento.setSelection(0);
        etFecha.setText("");
        tvDescripcion.setText("");
    }

    private void enviarMantenimiento() {
        String fecha = etFecha.getText().toString();
        // Reads the visible label, so the value depends on the locale until the switch below maps
        // it.
        String claseMantenimiento = spClaseMantenimiento.getSelectedItem().toString();
        // English labels are sent with their Spanish names
        switch (claseMantenimiento) {
            case "Corrective":
                claseMantenimiento = "Correctivo";
                break;
            case "Preventive":
                claseMantenimiento = "Preventivo";
                break;
            default:
                break;
        }

        boolean cancel = false;
        View focusView = null;

        // Each failed check sets cancel and overwrites focusView, so the last failure wins focus.
        // When the class, the date and the type all fail, the type spinner receives focus.
        if (claseMantenimiento.contentEquals(getString(R.string.opcion_seleccione))) {
            // getSelectedView is the simple_spinner_item TextView. Marking it with an error icon
            // and red text shows the problem in place.
            TextView errorText = (TextView) spClaseMantenimiento.getSelectedView();
            errorText.setError("Error");
            errorText.setTextColor(Color.RED);
            focusView = spClaseMantenimiento;
            cancel = true;
        }

        if (TextUtils.isEmpty(fecha)) {
            etFecha.setError(getString(R.string.error_field_required));
            focusView = etFecha;
            cancel = true;
        }

        // A type is required only for preventive jobs. The placeholder id "0" counts as no choice.
        if (selectedTipoMantenimiento.contentEquals("0") && (claseMantenimiento.contentEquals("Preventivo") || claseMantenimiento.contentEquals("Preventive"))) {
            TextView errorText = (TextView) spTipoMantenimiento.getSelectedView();
            errorText.setError("Error");
            errorText.setTextColor(Color.RED);
            focusView = spTipoMantenimiento;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            ((MainActivity) getActivity()).showProgress(true);
            // Credentials are read again here, so a token updated since the form opened is used.
            user = DataManagement.getData(getContext(), "usuario");
            pass = DataManagement.getData(getContext(), "pass");
            token = DataManagement.getData(getContext(), "tokensesion");
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> credenciales = new HashMap<>();
            credenciales.put("usuario", user);
            credenciales.put("pass", pass);
            credenciales.put("tokensesion", token);
            params.put("credenciales", new JSONObject(credenciales));

            Map<String, Object> parametros = new HashMap<>();
            // vehiculo comes from the arguments read in onCreate. It is dereferenced here without
            // a null check.
            parametros.put("idvehiculo", vehiculo.getId());
            parametros.put("clasemantenimiento", claseMantenimiento);
            parametros.put("fechamantenimiento", fecha);

            // idtipomantenimiento is sent only for preventive jobs, so a type left over from an
            // earlier selection never reaches the server for other classes.
            if(claseMantenimiento.contentEquals("Preventivo") || claseMantenimiento.contentEquals("Preventive")) {
                parametros.put("idtipomantenimiento", selectedTipoMantenimiento);
            }

            if(adjunto != null) {
                // Adds the attachment as a nested map holding its Base64 text and extension.
                Map<String, Object> archivo = new HashMap<>();
                    archivo.put("base64", adjunto.getBase64());
                    archivo.put("extension", adjunto.getExtension());
                    parametros.put("archivo", archivo);
            }
            params.put("parametros", new JSONObject(parametros));
            params.put("metodo", "CrearMantenimiento");

            RequestApi.OnFinish onFinish = new RequestApi.OnFinish() {
                @Override
                public void onDone(JSONObject response) {
                    if (getActivity() == null) return;
                    String estado, mensaje;
                    try {
                        estado = response.getString("estado");
                        mensaje = response.getString("mensaje");
                        ((MainActivity) getActivity()).showProgress(false);
                        if (estado.contentEquals("ok")) {
                            limpiarCampos();
                            Toast.makeText(getContext(), getResources().getString(R.string.toast_mantenimiento_enviado), Toast.LENGTH_SHORT).show();
                            ((MainActivity) getContext()).onBackPressed();
                        } else {
                            // A rejected submission shows the server's message and keeps the form
                            // filled in, so the user can retry.
                            Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Respuesta de JSON", e);
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                }

                @Override
                public void onFail(VolleyError error) {
                    if (getActivity() == null) return;
                    ((MainActivity) getActivity()).showProgress(false);
                    // On a transport failure the form keeps its values, and the user can submit
                    // again.
                    Toast.makeText(getContext(), getString(R.string.api_request_fail), Toast.LENGTH_SHORT).show();
                }
            };
            try {
                // Errors thrown while building or queuing the request hide progress and show a
                // generic toast instead of crashing.
                RequestApi.getInstance(getContext())
                        .postMap(ApiConstants.BASE_URL, params, onFinish);
            } catch (Exception e) {
                Log.e(TAG, "Request al webservice", e);
                ((MainActivity) getActivity()).showProgress(false);
                Toast.makeText(getContext(), getString(R.string.ws_request_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
