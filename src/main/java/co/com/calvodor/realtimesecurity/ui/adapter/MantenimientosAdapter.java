package co.com.calvodor.realtimesecurity.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Mantenimiento;

import java.util.ArrayList;

/**
 * Adaptador para la lista de mantenimientos.
 */
public class MantenimientosAdapter extends RecyclerView.Adapter<MantenimientosAdapter.ListaMantenimientosViewHolder> {

    ArrayList<Mantenimiento> mantenimientos;
    Context context;

    /**
     * Forma de uso general para declarar un adaptador
     */
    public MantenimientosAdapter(Context context) {
        this.context = context;
        mantenimientos = new ArrayList<>();
    }

    @Override
    public ListaMantenimientosViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_mantenimiento, parent, false);
        return new ListaMantenimientosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListaMantenimientosViewHolder holder, int position) {
        Mantenimiento mantenimiento = mantenimientos.get(position);
        // Overrides the context taken from the view in the constructor with the adapter's context.
        holder.setContext(context);
        holder.setMantenimiento(mantenimiento);
    }

    @Override
    public int getItemCount() {
        return mantenimientos.size();
    }

    /**
     * Continuar cargando informacion al viewholder.
     * @param mantenimientos la lista a agregar
     */
    public void addAll(ArrayList<Mantenimiento> mantenimientos){

        addAll(mantenimientos, false);;
    }

    /**
     * Agregar al adaptador la lista de mantenimientos que se le asignaran al ViewHolder
     * @param mantenimientos la lista a agregar
     * @param limpiar contenido anterior, si se desea cargar la lista por primera vez debe ser true
     */
    public void addAll(ArrayList<Mantenimiento> mantenimientos, boolean limpiar){
        // A null list throws before any clearing, so existing rows are kept; an empty list still
        // refreshes.
        if(mantenimientos == null){
            throw new NullPointerException("Las mantenimientos no pueden ser null");
        }
        if(limpiar){
            this.mantenimientos.clear();
        }
        // Appends after existing items unless limpiar cleared them first; duplicates are kept.
        this.mantenimientos.addAll(mantenimientos);
        notifyDataSetChanged();
    }

    /**
     * Clase auxiliar que define el comportamiento del RecyclerView
     */
    class ListaMantenimientosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView itemPlaca, itemFecha, itemKm;

        Mantenimiento mantenimiento;
        Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public ListaMantenimientosViewHolder(View view){
            super(view);
            context = view.getContext();
            itemPlaca = (TextView) view.findViewById(R.id.tv_placa_filter_mantenimiento);
            itemFecha = (TextView) view.findViewById(R.id.tv_fecha_filter_mantenimiento);
            itemKm = (TextView) view.findViewById(R.id.tv_kilometraje_filter_mantenimiento);
            // Se agrega al item onClickListener
            view.setClickable(true);
            // Registered once here rather than per bind, because onClick does nothing with the
            // row's data; the row still reacts as clickable.
            view.setOnClickListener(this);
        }

        public void setMantenimiento(Mantenimiento mantenimiento) {
            this.mantenimiento = mantenimiento;
            // Se obtienen los datos del ArrayList en el objeto proporcionado por param
            String placa = mantenimiento.getPlaca();
            String fecha = mantenimiento.getFecha();
            String km = mantenimiento.getKilometraje();
            String clase = mantenimiento.getClase();

            // Se asignan los datos a cada uno de los TextView
            itemPlaca.setText(placa);
            itemFecha.setText(fecha);
            // An empty kilometraje makes the km field show clase instead; for example km "" with
            // clase "X" shows "X". A null km throws.
            if(km.isEmpty()) {
                itemKm.setText(clase);
            }else{
                itemKm.setText(km);
            }
        }

        @Override
        public void onClick(View v){
        }
    }
}
