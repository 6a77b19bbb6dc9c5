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
import co.com.calvodor.realtimesecurity.domain.PuntoApoyo;

import java.util.ArrayList;

/**
 * Adaptador para la lista de Puntos de Apoyo.
 */
public class PuntosApoyoAdapter extends RecyclerView.Adapter<PuntosApoyoAdapter.PuntosApoyoViewHolder>{

    ArrayList<PuntoApoyo> PuntosApoyo;
    Context context;

    /**
     * Forma de uso general para declarar un adaptador
     */
    public PuntosApoyoAdapter(Context context) {
        this.context = context;
        PuntosApoyo = new ArrayList<>();
    }

    @Override
    public PuntosApoyoViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_list, parent, false);
        return new PuntosApoyoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PuntosApoyoViewHolder holder, int position) {
        PuntoApoyo puntoApoyo = PuntosApoyo.get(position);
        // Overrides the view's context with the adapter's, which onClick compares to MainActivity.
        holder.setContext(context);
        holder.setPuntoApoyo(puntoApoyo);
    }

    @Override
    public int getItemCount() {
        return PuntosApoyo.size();
    }

    /**
     * Continuar cargando informacion al viewholder.
     * @param PuntosApoyo la lista a agregar
     */
    public void addAll(ArrayList<PuntoApoyo> PuntosApoyo){

        addAll(PuntosApoyo, false);;
    }

    /**
     * Agregar al adaptador la lista de Puntos de Apoyo que se le asignaran al ViewHolder
     * @param PuntosApoyo la lista a agregar
     * @param limpiar contenido anterior, si se desea cargar la lista por primera vez debe ser true
     */
    public void addAll(ArrayList<PuntoApoyo> PuntosApoyo, boolean limpiar){
        // A null list throws before anything is cleared; an empty list still refreshes.
        if(PuntosApoyo == null){
            throw new NullPointerException("Las Puntos de Apoyo no pueden ser null");
        }
        if(limpiar){
            this.PuntosApoyo.clear();
        }
        // Appends after existing items unless limpiar cleared them; duplicates are kept.
        this.PuntosApoyo.addAll(PuntosApoyo);
        notifyDataSetChanged();
    }

    /**
     * Clase auxiliar que define el comportamiento del RecyclerView
     */
    public class PuntosApoyoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView itemNombre;
        private ImageView itemIcono;

        PuntoApoyo puntoApoyo;
        Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public PuntosApoyoViewHolder(View view){
            super(view);
            context = view.getContext();
            itemNombre = (TextView) view.findViewById(R.id.txt_item_list);
            itemIcono = (ImageView) view.findViewById(R.id.ic_item_ini);
            // Se agrega al item onClickListener
            view.setClickable(true);
            // Set once per holder; onClick reads the puntoApoyo field updated on each bind, so it
            // always sends the row currently shown.
            view.setOnClickListener(this);
        }

        public void setPuntoApoyo(PuntoApoyo puntoApoyo) {
            this.puntoApoyo = puntoApoyo;
            // Se obtienen los datos del ArrayList en el objeto proporcionado por param
            String nombre = puntoApoyo.getNombre();
            // Se asignan los datos a cada uno de los TextView
            itemNombre.setText(nombre);
            // Every row gets the same icon regardless of the punto de apoyo.
            itemIcono.setImageResource(R.drawable.ic_puntoapoyo);
        }

        @Override
        public void onClick(View v){
            // Exact class comparison; a MainActivity subclass or any other context ignores the
            // click.
            if (context.getClass().equals(MainActivity.class)){
                Intent intent = new Intent();
                intent.putExtra("target", "DetalleApoyo");
                // Le enviamos el objeto del punto de apoyo seleccionado
                intent.putExtra("title", context.getResources().getString(R.string.title_detalle_apoyo));
                // The PuntoApoyo object travels under the key "apoyo" together with a title taken
                // from resources.
                intent.putExtra("apoyo", puntoApoyo);
                ((MainActivity) context).changeFragment(intent);
            }
        }
    }
}
