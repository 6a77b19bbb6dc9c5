/*
 * Builds the driving-registration screen on the shared check-progress layout, stripped down to a
 * fixed heading, the vehicle plate and a single Finish button. The Vehiculo comes from the
 * fragment arguments in onCreate, which runs before onCreateView fills in the plate. Finish only
 * goes back through the hosting MainActivity, so nothing on this screen is stored or sent.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;

public class FormConduccionFragment extends Fragment {

    private TextView tvPlaca;
    private TextView tvTituloElemento;

    private View llFechasVencimiento;

    private Button btnBack;
    private Button btnNext;
    private Button btnFinish;

    private EditText etKilometraje;

    private Vehiculo vehiculo;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // The arguments must carry the Vehiculo as a Parcelable under the key "vehiculo"; if that
        // entry is missing the field stays null and the plate text is never set.
        this.vehiculo = getArguments().getParcelable("vehiculo");

        super.onCreate(savedInstanceState);
    }

    public static FormConduccionFragment newInstance() {
        return new FormConduccionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_register_check_progress, container, false);

        this.tvPlaca = rootView.findViewById(R.id.placa_vehiculo_check_progreso);
        this.tvTituloElemento = rootView.findViewById(R.id.tv_elemento_check);

        this.llFechasVencimiento = rootView.findViewById(R.id.ly_fechasvencimiento);

        this.btnBack = rootView.findViewById(R.id.btn_anterior_check);
        this.btnNext = rootView.findViewById(R.id.btn_siguiente_check);
        this.btnFinish = rootView.findViewById(R.id.btn_finalizar_check);

        // The layout is shared with the evaluation form, so its date block and paging buttons are
        // hidden here and Finish is the only action left.
        this.tvTituloElemento.setText("Antes de salir en marcha");
        this.llFechasVencimiento.setVisibility(View.GONE);
        this.btnBack.setVisibility(View.GONE);
        this.btnNext.setVisibility(View.GONE);
        this.btnFinish.setVisibility(View.VISIBLE);

        if (this.vehiculo != null) {
            this.tvPlaca.setText(this.vehiculo.getPlaca());
        }

        this.btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getContext()).onBackPressed();
            }
        });

        // The host activity's title is reset from a string resource every time the view is
        // created.
        setTitleFragment(getContext().getResources().getString(R.string.title_registrarconduccion));

        return rootView;
    }

    private void setTitleFragment(String title) {
        getActivity().setTitle(title);
    }
}
