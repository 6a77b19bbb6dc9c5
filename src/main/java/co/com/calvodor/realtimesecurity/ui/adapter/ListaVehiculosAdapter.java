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
 * Adaptador para la lista de vehiculos.
 */
public class ListaVehiculosAdapter extends RecyclerView.Adapter<ListaVehiculosAdapter.ListaVehiculosViewHolder> {

    /**
     * Owned by the adapter and changed only through addAll; getItemCount and onBindViewHolder both
     * read it, so it must not be changed from outside without notifying.
     */
    ArrayList<Vehiculo> vehiculos;
    Context context;

    /**
     * Forma de uso general para declarar un adaptador
     */
    public ListaVehiculosAdapter(Context context) {
        this.context = context;
        vehiculos = new ArrayList<>();
    }

    @Override
    public ListaVehiculosViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params are resolved.
        View view = LayoutInflater.from(context).inflate(R.layout.item_select_vehicle, parent, false);
        return new ListaVehiculosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListaVehiculosViewHolder holder, int position) {
        Vehiculo vehiculo = vehiculos.get(position);
        // Replaces the view's context stored by the holder constructor with the adapter's context,
        // which is the one onClick checks against MainActivity.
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

        addAll(vehiculos, false);;
    }

    /**
     * Agregar al adaptador la lista de vehiculos que se le asignaran al ViewHolder
     * @param vehiculos la lista a agregar
     * @param limpiar contenido anterior, si se desea cargar la lista por primera vez debe ser true
     */
    public void addAll(ArrayList<Vehiculo> vehiculos, boolean limpiar){
        // A null list is rejected before anything is cleared, so the current rows stay as they
        // were. An empty list is accepted and still triggers a refresh.
        if(vehiculos == null){
            throw new NullPointerException("Las vehiculos no pueden ser null");
        }
        // Without limpiar the new items go after the existing ones, and duplicates are not
        // filtered.
        if(limpiar){
            this.vehiculos.clear();
        }
        this.vehiculos.addAll(vehiculos);
        // Rebinds every visible row, even when only new items were added at the end.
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
        View item;

        public void setContext(Context context) {
            this.context = context;
        }
        public ListaVehiculosViewHolder(View view){
            super(view);
            context = view.getContext();
            itemPlacaVehiculo = (TextView) view.findViewById(R.id.tv_placa_select_vehicle);

            itemPropietarioVehiculo = (TextView) view.findViewById(R.id.tv_propietario_sel_vehiculo);
            itemMarcaVehiculo = (TextView) view.findViewById(R.id.tv_marca_vehiculo_select);
            itemIcoVehiculo = (ImageView) view.findViewById(R.id.img_car_select);
        }

        public void setVehiculo(Vehiculo vehiculo) {
            this.vehiculo = vehiculo;
            // Se obtienen los datos del ArrayList en el objeto proporcionado por param
            String placa = vehiculo.getPlaca();
            String propietario = vehiculo.getPropietario();
            String marca = vehiculo.getMarca();
            String estado = vehiculo.getEstado();
            // Se asignan los datos a cada uno de los TextView
            itemPlacaVehiculo.setText(placa);
            itemPropietarioVehiculo.setText(propietario);
            itemMarcaVehiculo.setText(marca);

            // Exact, case-sensitive match: any other value, including an empty string, shows the
            // unchecked icon; a null estado throws.
            if (estado.contentEquals("Activo")){
                itemIcoVehiculo.setImageResource(R.drawable.carcheck);
            } else {
                itemIcoVehiculo.setImageResource(R.drawable.caruncheck);
            }

            // Se agrega al item onClickListener
            itemView.setClickable(true);
            // The listener is set again on every bind. The holder sends whichever vehiculo was
            // bound last, so a recycled row opens the vehicle it currently shows.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v){
            // Exact class comparison, so a subclass of MainActivity or any other context ignores
            // the click.
            if (context.getClass().equals(MainActivity.class)){
                Intent intent = new Intent();
                intent.putExtra("target", "DetalleVehiculo");
                // Le enviamos el objeto del vehiculo seleccionado
                intent.putExtra("vehiculo", vehiculo);
                ((MainActivity) context).changeFragment(intent);
            }
        }
    }
}
