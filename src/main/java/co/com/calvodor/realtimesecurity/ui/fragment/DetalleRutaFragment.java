/*
 * Shows a route's travel time, distance, toll count, toll cost and incident count. It copies these
 * strings from the arguments bundle when setArguments is called. It then writes them to text views
 * once onCreateView has bound them, and fills in "0" for missing toll values.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.R;

/**
 * Muestra los detalles de la ruta creada: tiempo de viaje, distancia de la ruta,
 * cantidad y valor de peajes e incidentes en la via a tener en cuenta.
 */
public class DetalleRutaFragment extends Fragment {

    private TextView mTiempo;
    private TextView mDistancia;
    private TextView mPeajes;
    private TextView mValorPeajes;
    private TextView mIncidentes;

    /**
     * Set only in setArguments, and read when the view is created.
     */
    private String tiempo;
    private String distancia;
    private String cantidadPeajes;
    private String valorPeajes;
    private String cantidadIncidentes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args) {
        // Presence of "TiempoRuta" gates all five values; a bundle without it leaves the earlier
        // values, or nulls, in place.
        if (args.getString("TiempoRuta") != null) {
            tiempo = args.getString("TiempoRuta");
            distancia = args.getString("DistanciaRuta");
            cantidadPeajes = args.getString("CantidadPeajes");
            valorPeajes = args.getString("ValorPeajes");
            cantidadIncidentes = args.getString("CantidadIncidentes");
        }
        super.setArguments(args);
    }

    public static DetalleRutaFragment newInstance() {
        return new DetalleRutaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_detalle_ruta, container, false);

        mTiempo = (TextView) v.findViewById(R.id.tv_detalle_tiemporuta);
        mDistancia = (TextView) v.findViewById(R.id.tv_detalle_distancia);
        mPeajes = (TextView) v.findViewById(R.id.tv_detalle_peajes);
        mValorPeajes = (TextView) v.findViewById(R.id.tv_valor_peajes);
        mIncidentes = (TextView) v.findViewById(R.id.tv_detalle_numeroincidentes);

        // Runs after the views are found, because it writes to all five of them.
        setValores();

        return v;
    }

    private void setValores(){

        // Without a travel time nothing is written, and the layout's default texts remain.
        if (tiempo == null){
            return;
        }

        // A missing or empty toll count is shown as "0" and stored back into the field.
        if(cantidadPeajes == null || cantidadPeajes.contentEquals("")){
            cantidadPeajes = "0";
        }

        if (valorPeajes == null || valorPeajes.contentEquals("")){
            valorPeajes = "0";
        }

        mTiempo.setText(tiempo);
        mDistancia.setText(distancia);
        mPeajes.setText(cantidadPeajes);
        // For example, "12500" is shown as "(COP $ 12500)", and an empty value as "(COP $ 0)".
        mValorPeajes.setText("(COP $ "+valorPeajes+")");
        mIncidentes.setText(cantidadIncidentes);
    }

}
