/*
 * Feeds a RecyclerView a list of Accidente records, each row showing the record's plate, date and
 * a photo loaded by Picasso from its image name. addAll appends records, or replaces them when
 * clearList is true, and then refreshes the whole list. Rows are inflated from item_accidente and
 * keep their views in ListaAccidentesViewHolder, which the RecyclerView reuses while scrolling. A
 * tap on a row reaches an empty handler.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Accidente;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AccidentesAdapter extends RecyclerView.Adapter<AccidentesAdapter.ListaAccidentesViewHolder> {
    /**
     * Positions given to onBindViewHolder index straight into this list, so it should change only
     * through addAll, which notifies the view.
     */
    ArrayList<Accidente> accidentes;
    Context context = null;


    public AccidentesAdapter(Context context){
        this.context = context;
        this.accidentes = new ArrayList<>();
    }

    @Override
    public ListaAccidentesViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        //Obtiene la vista del espacio donde va a estar el accidente
        View accidente = LayoutInflater.from(context).inflate(R.layout.item_accidente, viewGroup, false);

        return new ListaAccidentesViewHolder(accidente);
    }

    @Override
    public void onBindViewHolder(ListaAccidentesViewHolder listaAccidentesViewHolder, int index) {
        //Obtiene el accidente que hay en esa posicion dentro del arreglo
        Accidente accidente = accidentes.get(index);
        // The adapter's context replaces the holder's own on every bind; Picasso then uses that
        // context's application context.
        listaAccidentesViewHolder.setContext(context);
        //Inyecta el accidente dentro de la lista
        listaAccidentesViewHolder.setAccidente(accidente);
    }

    @Override
    public int getItemCount() {
        return accidentes.size();
    }

    public void addAll(ArrayList<Accidente> listItem){
        addAll(listItem, false);
    }

    public void addAll(ArrayList<Accidente> listItem, boolean clearList){
        if(listItem == null){
            // A null list is rejected before anything changes, so the current rows stay as they
            // were.
            throw new NullPointerException("Las accidentes no pueden ser null");
        }

        if(clearList){
            accidentes.clear();
        }

        accidentes.addAll(listItem);

        // One full refresh covers both the plain append and the clear-then-append cases.
        notifyDataSetChanged();
    }

    //ViewHolder provide us a reference to find views for each data item
    class ListaAccidentesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        Context context;
        Accidente accidente;
        private TextView itemPlaca;
        private TextView itemFecha;
        private ImageView itemImagenAccidente;


        public void setContext(Context context){
            this.context = context;
        }

        public ListaAccidentesViewHolder(View itemView){
            super(itemView);
            // Starts as the inflated row's context until the adapter's setContext replaces it at
            // bind time.
            context = itemView.getContext();
            this.itemPlaca = (TextView) itemView.findViewById(R.id.tv_placa_filter_accidente);
            this.itemFecha = (TextView) itemView.findViewById(R.id.tv_fecha_filter_accidente);
            this.itemImagenAccidente = (ImageView) itemView.findViewById(R.id.img_accidente_filter);


            itemView.setClickable(false);

            itemView.setOnClickListener(this);
        }

        public void setAccidente(Accidente accidente){
            this.accidente = accidente;
            String accidPlaca = accidente.getPlaca();
            String accidFecha = accidente.getFechaaccidente();
            String accidImagen = accidente.getNombreimagen();

            // Plate and date are set on every bind, so a recycled row never shows the previous
            // accident's text.
            this.itemPlaca.setText(accidPlaca);
            this.itemFecha.setText(accidFecha);

            //Metodo Picasso para mostrar Imagen.
            if (!accidImagen.contentEquals("")){
                // A non-empty image name is handed to Picasso as the path or URI to load; the name
                // must not be null, because contentEquals is called on it.
                Picasso.with(context.getApplicationContext()).load(accidImagen).into(itemImagenAccidente);
            } else {
                // A recycled row neither keeps nor later receives another accident's photo.
                Picasso.with(context.getApplicationContext()).cancelRequest(itemImagenAccidente);
                itemImagenAccidente.setImageDrawable(null);
            }

        }
        @Override
        public void onClick(View view) {

        }
    }
}
