/*
 * Lists executives by name with a fixed icon and moves the map to an executive's position when a
 * row is tapped. addAll appends or replaces the list and redraws; each bind gives the holder the
 * adapter's context and the executive. The click handler reads the coordinates, sets the center on
 * MainActivity, calls MapaFragment.setFromEjecutivo(true), then triggers back navigation, so the
 * adapter must run inside MainActivity.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Ejecutivo;
import co.com.calvodor.realtimesecurity.ui.fragment.MapaFragment;

import java.util.ArrayList;

public class EjecutivosAdapter extends RecyclerView.Adapter<EjecutivosAdapter.EjecutivosViewHolder> {

    /**
     * Must be a MainActivity, since row clicks cast it to one.
     */
    Context context;

    /**
     * Backing list, never null; one row per executive.
     */
    ArrayList<Ejecutivo> Ejecutivos;

    public EjecutivosAdapter(Context context) {
        this.context = context;
        this.Ejecutivos = new ArrayList<>();
    }



    @Override
    public EjecutivosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list, parent, false);
        return new EjecutivosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EjecutivosViewHolder holder, int position) {
        Ejecutivo ejecutivo = Ejecutivos.get(position);
        holder.setContext(context);
        holder.setEjecutivo(ejecutivo);
    }

    @Override
    public int getItemCount() {
        return Ejecutivos.size();
    }

    public void addAll(ArrayList<Ejecutivo> Ejecutivos) {
        addAll(Ejecutivos, false);
    }

    /**
     * Null input throws before the list changes; limpiarActual true replaces the rows, false
     * appends.
     */
    public void addAll(ArrayList<Ejecutivo> Ejecutivos, boolean limpiarActual) {
        if (Ejecutivos == null) {
            throw new NullPointerException("Las Ejecutivos no pueden ser null");
        }

        if (limpiarActual) {
            this.Ejecutivos.clear();
        }

        this.Ejecutivos.addAll(Ejecutivos);
        notifyDataSetChanged();
    }

    public class EjecutivosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context context;
        Ejecutivo ejecutivo;
        private TextView itemNombre;
        private ImageView itemIcono;

        public void setContext(Context context) {
            this.context = context;
        }

        public EjecutivosViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            itemNombre = (TextView) itemView.findViewById(R.id.txt_item_list);
            itemIcono = (ImageView) itemView.findViewById(R.id.ic_item_fin);
            // The whole row is the tap target, handled by this holder's onClick.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        public void setEjecutivo(Ejecutivo ejecutivo){
            this.ejecutivo = ejecutivo;
            String nombreEjecutivo = ejecutivo.getNombre();
            itemNombre.setText(nombreEjecutivo);
            // Same icon on every row, whatever the executive.
            itemIcono.setImageResource(R.drawable.ic_ejecutivo);
        }

        @Override
        public void onClick(View v) {
            // Uses the executive from the last bind, so the tap always acts on the row shown.
            String latitud = ejecutivo.getLatitud();
            String longitud = ejecutivo.getLongitud();

            // An empty coordinate becomes "0" before parsing: latitud "" and longitud "-74.1"
            // center on (0, -74.1). Any other non-numeric text makes Double.parseDouble throw
            // NumberFormatException.
            String coordLong = longitud.contentEquals("") ? "0" : longitud;
            String coordLat = latitud.contentEquals("") ? "0" : latitud;

            ((MainActivity)context).setCoordCenter(Double.parseDouble(coordLat), Double.parseDouble(coordLong));
            // Set before onBackPressed, so the flag is already true when back navigation runs.
            MapaFragment.setFromEjecutivo(true);
            ((MainActivity)context).onBackPressed();

        }
    }
}
