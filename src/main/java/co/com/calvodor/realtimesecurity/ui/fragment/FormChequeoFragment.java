/*
 * Asks for the odometer reading of the vehicle passed in the "vehiculo" argument. Once a reading
 * is entered, the fragment stores it on that vehicle and asks MainActivity to open the
 * "FormChequeoLista" screen with it.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;

public class FormChequeoFragment extends Fragment {

    private TextView tvPlaca;
    private EditText etKilometraje;
    private Button btnChequeo;

    private Vehiculo vehiculo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Read before super.onCreate. If it is absent, the plate is not shown, and the click
        // handler then fails when it writes the reading.
        vehiculo = getArguments().getParcelable("vehiculo");

        super.onCreate(savedInstanceState);
    }

    public static FormChequeoFragment newInstance() {
        return new FormChequeoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register_check, container, false);

        tvPlaca = (TextView) view.findViewById(R.id.tv_placa_vehiculo_registrar_chequeo);
        etKilometraje = (EditText) view.findViewById(R.id.value_kilometraje_check);
        btnChequeo = (Button) view.findViewById(R.id.btn_iniciar_check);

        if (vehiculo != null) {
            tvPlaca.setText(vehiculo.getPlaca());
        }

        btnChequeo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String kilometraje = etKilometraje.getText().toString();

                // An empty reading marks the field as required and focuses it, and nothing is
                // sent.
                if (TextUtils.isEmpty(kilometraje)) {
                    etKilometraje.setError(getString(R.string.error_field_required));
                    etKilometraje.requestFocus();
                } else {
                    // The reading is stored as the entered text and travels with the vehicle in
                    // the intent extra.
                    vehiculo.setKilometraje(kilometraje);
                    // Class equality, not instanceof: navigation happens only when the host is
                    // exactly MainActivity.
                    if (getContext().getClass().equals(MainActivity.class)) {
                        Intent data = new Intent();
                        data.putExtra("target", "FormChequeoLista");
                        data.putExtra("vehiculo", vehiculo);

                        ((MainActivity) getContext()).changeFragment(data);
                    }
                }

            }
        });


        setTitleFragment(getContext().getResources().getString(R.string.title_registrarchequeo));

        return view;
    }

    private void setTitleFragment(String title) {
        getActivity().setTitle(title);
    }
}
