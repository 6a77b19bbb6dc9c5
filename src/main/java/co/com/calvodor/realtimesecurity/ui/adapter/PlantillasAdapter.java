package co.com.calvodor.realtimesecurity.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Plantilla;
import co.com.calvodor.realtimesecurity.ui.fragment.PlantillasFragment;

import java.util.ArrayList;

/**
 * Adaptador para la lista de Plantillas.
 */
public class PlantillasAdapter extends RecyclerView.Adapter<PlantillasAdapter.PlantillasViewHolder> {

    ArrayList<Plantilla> Plantillas;
    /**
     * Typed as Activity because the holders use it directly, through the outer instance, for the
     * Toast and the download request.
     */
    Activity context;

    /**
     * Forma de uso general para declarar un adaptador
     */
    public PlantillasAdapter(Activity context) {
        this.context = context;
        Plantillas = new ArrayList<>();
    }

    @Override
    public PlantillasViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        View view = LayoutInflater.from(context).inflate(R.layout.item_plantilla, parent, false);
        return new PlantillasViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlantillasViewHolder holder, int position) {
        Plantilla plantilla = Plantillas.get(position);
        // The holder receives only the fields it shows plus the id; it does not keep the Plantilla
        // object.
        holder.setTextPlantilla(plantilla.getTitulo(), plantilla.getFecha(), plantilla.getTamano(), plantilla.getId());
    }

    @Override
    public int getItemCount() {
        return Plantillas.size();
    }

    /**
     * Continuar cargando informacion al viewholder.
     * @param Plantillas la lista a agregar
     */
    public void addAll(ArrayList<Plantilla> Plantillas){

        addAll(Plantillas, false);;
    }

    /**
     * Agregar al adaptador la lista de Plantillas que se le asignaran al ViewHolder
     * @param Plantillas la lista a agregar
     * @param limpiar contenido anterior, si se desea cargar la lista por primera vez debe ser true
     */
    public void addAll(ArrayList<Plantilla> Plantillas, boolean limpiar){
        // A null list throws before clearing; an empty list is accepted and still refreshes.
        if(Plantillas == null){
            throw new NullPointerException("Las Plantillas no pueden ser null");
        }
        if(limpiar){
            // Without limpiar the new plantillas are appended after the existing ones.
            this.Plantillas.clear();
        }
        this.Plantillas.addAll(Plantillas);
        notifyDataSetChanged();
    }

    /**
     * Clase auxiliar que define el comportamiento del RecyclerView
     */
    public class PlantillasViewHolder extends RecyclerView.ViewHolder{

        private TextView itemTituloPlantilla, itemFechaPlantilla, itemTamanoPlantilla, txtDescargar;
        private String idarchivo;

        public PlantillasViewHolder(View view){
            super(view);
            txtDescargar = (TextView) view.findViewById(R.id.txt_descargar);
            itemTituloPlantilla = (TextView) view.findViewById(R.id.txt_titulo_plantilla);
            itemFechaPlantilla = (TextView) view.findViewById(R.id.txt_fecha_plantilla);
            itemTamanoPlantilla = (TextView) view.findViewById(R.id.txt_tamano_archivo);

            // Only the download text is clickable, not the whole row.
            txtDescargar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Toast is shown before the request starts. idarchivo is read at click
                    // time, so the request uses the id of the row currently bound.
                    Toast.makeText(context, context.getResources().getString(R.string.toast_download), Toast.LENGTH_SHORT).show();
                    PlantillasFragment.makeRequestUrl(idarchivo, context);
                }
            });
        }

        public void setTextPlantilla(String titulo, String fecha, String tamano, String id) {
            itemTituloPlantilla.setText(titulo);
            itemFechaPlantilla.setText(fecha);
            itemTamanoPlantilla.setText(tamano);
            // Overwritten on every bind, so a recycled holder downloads the file of the row it now
            // shows.
            idarchivo = id;
        }
    }
}
