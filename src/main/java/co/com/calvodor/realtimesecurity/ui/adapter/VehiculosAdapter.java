package co.com.calvodor.realtimesecurity.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Vehiculo;

import java.util.ArrayList;

/**
 * Adaptador para la lista de vehiculos que abre el formulario del modulo destino.
 */
public class VehiculosAdapter extends RecyclerView.Adapter<VehiculosAdapter.ListaVehiculosViewHolder> {

    ArrayList<Vehiculo> vehiculos;
    Context context;

    /**
     * Forma de uso general para declarar un adaptador
     */
    public VehiculosAdapter(Context context) {
        this.context = context;
        vehiculos = new ArrayList<>();
    }

    @Override
    public ListaVehiculosViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_select_vehicle, parent, false);
        return new ListaVehiculosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListaVehiculosViewHolder holder, int position) {
        Vehiculo vehiculo = vehiculos.get(position);
        // Overrides the view's context with the adapter's, which onClick casts to MainActivity.
        holder.setContext(context);
        holder.setVehiculo(vehiculo);
    }

    @Override
    public int getItemCount() {
        return vehiculos.size();
    }

    /**
     * Continuar cargando informacion al viewholder.
     * @param vehiculos la lista a agregar
     */
    public void addAll(ArrayList<Vehiculo> vehiculos){
        addAll(vehiculos, false);
    }

    /**
     * Agregar al adaptador la lista de vehiculos que se le asignaran al ViewHolder
     * @param vehiculos la lista a agregar
     * @param limpiar contenido anterior, si se desea cargar la lista por primera vez debe ser true
     */
    public void addAll(ArrayList<Vehiculo> vehiculos, boolean limpiar){
        // A null list throws before clearing, so current rows are kept; an empty list still
        // refreshes.
        if(vehiculos == null){
            throw new NullPointerException("Las vehiculos no pueden ser null");
        }
        if(limpiar){
            this.vehiculos.clear();
        }
        // Appends after existing items unless limpiar cleared them; duplicates are kept.
        this.vehiculos.addAll(vehiculos);
        notifyDataSetChanged();
    }

    /**
     * Clase auxiliar que define el comportamiento del RecyclerView
     */
    class ListaVehiculosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView itemPlacaVehiculo, itemMarcaVehiculo, itemPropietarioVehiculo;
        private ImageView itemIcoVehiculo;

        Vehiculo vehiculo;
        Context context;

        public void setContext(Context context) {
            this.context = context;
        }
        public ListaVehiculosViewHolder(View view){
            super(view);
            context = view.getContext();

            itemIcoVehiculo = (ImageView) view.findViewById(R.id.img_car_select);
            itemPlacaVehiculo = (TextView) view.findViewById(R.id.tv_placa_select_vehicle);
            itemPropietarioVehiculo = (TextView) view.findViewById(R.id.tv_propietario_sel_vehiculo);
            itemMarcaVehiculo = (TextView) view.findViewById(R.id.tv_marca_vehiculo_select);

            // Se agrega al item onClickListener
            view.setClickable(true);
            // Set once per holder; the click uses the vehiculo field rebound on each bind.
            view.setOnClickListener(this);
        }

        public void setVehiculo(Vehiculo vehiculo) {
            // Unlike ListaVehiculosAdapter, estado is not read here and the icon is not set per
            // row.
            this.vehiculo = vehiculo;
            // Se obtienen los datos del ArrayList en el objeto proporcionado por param
            String placa = vehiculo.getPlaca();
            String propietario = vehiculo.getPropietario();
            String marca = vehiculo.getMarca();
            // Se asignan los datos a cada uno de los TextView
            itemPlacaVehiculo.setText(placa);
            itemPropietarioVehiculo.setText(propietario);
            itemMarcaVehiculo.setText(marca);
        }

        @Override
        public void onClick(View v){
            // Exact class match only; with any other context the click does nothing.
            if (context.getClass().equals(MainActivity.class)){
                // Se elige el formulario segun el modulo destino del vehiculo
                String target = "";
                // A null or non-numeric id makes parseInt throw NumberFormatException before any
                // intent is built.
                switch (Integer.parseInt(vehiculo.getIdmodulodestino())){

                    // Module ids 175 to 179 map one-to-one to the five forms; any other number
                    // sends the intent with an empty target.
                    case 175: target = "FormChequeo";
                        break;
                    case 176: target = "FormAccidente";
                        break;
                    case 177: target = "FormMantenimiento";
                        break;
                    case 178: target = "FormEvaluacion";
                        break;
                    case 179: target = "FormConduccion";
                        break;
                }
                // The vehiculo is sent whatever the target, so the receiving form gets the
                // selected vehicle.
                Intent intent = new Intent();
                intent.putExtra("target", target);
                // Le enviamos el objeto del vehiculo seleccionado
                intent.putExtra("vehiculo", vehiculo);
                ((MainActivity) context).changeFragment(intent);
            }
        }
    }
}
