package co.com.calvodor.realtimesecurity.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Noticia;

import java.util.ArrayList;

/**
 * Adaptador para la lista de noticias.
 */
public class NoticiasAdapter extends RecyclerView.Adapter<NoticiasAdapter.NoticiasViewHolder> {

    ArrayList<Noticia> noticias;
    Context context;

    /**
     * Forma de uso general para declarar un adaptador
     */
    public NoticiasAdapter(Context context) {
        this.context = context;
        noticias = new ArrayList<>();
    }

    @Override
    public NoticiasViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_noticias, parent, false);
        return new NoticiasViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NoticiasViewHolder holder, int position) {
        Noticia noticia = noticias.get(position);
        // Overrides the view's context with the adapter's, which onClick casts to MainActivity.
        holder.setContext(context);
        holder.setNoticia(noticia);
    }

    @Override
    public int getItemCount() {
        return noticias.size();
    }

    /**
     * Continuar cargando informacion al viewholder.
     * @param noticias la lista a agregar
     */
    public void addAll(ArrayList<Noticia> noticias){

        addAll(noticias, false);;
    }

    /**
     * Agregar al adaptador la lista de noticias que se le asignaran al ViewHolder
     * @param noticias la lista a agregar
     * @param limpiar contenido anterior, si se desea cargar la lista por primera vez debe ser true
     */
    public void addAll(ArrayList<Noticia> noticias, boolean limpiar){
        // A null list throws before clearing, leaving current rows untouched; an empty list still
        // refreshes.
        if(noticias == null){
            throw new NullPointerException("Las noticias no pueden ser null");
        }
        if(limpiar){
            // Only with limpiar true is the previous content dropped; otherwise new noticias are
            // appended.
            this.noticias.clear();
        }
        this.noticias.addAll(noticias);
        notifyDataSetChanged();
    }

    /**
     * Clase auxiliar que define el comportamiento del RecyclerView
     */
    class NoticiasViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView itemTituloNoticia, itemFechaNoticia, itemFuenteNoticia, itemCiudadNoticia;

        Noticia noticia;
        Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public NoticiasViewHolder(View view){
            super(view);
            context = view.getContext();
            itemTituloNoticia = (TextView) view.findViewById(R.id.txt_titulo_noticias);
            itemFechaNoticia = (TextView) view.findViewById(R.id.txt_fecha_noticias);
            itemFuenteNoticia = (TextView) view.findViewById(R.id.txt_fuente_noticias);
            itemCiudadNoticia = (TextView) view.findViewById(R.id.txt_ciudad_noticias);
            // Se agrega al item onClickListener
            view.setClickable(true);
            // Set once per holder; the click reads the noticia field, which each bind overwrites,
            // so a recycled row sends the news item it currently shows.
            view.setOnClickListener(this);
        }

        public void setNoticia(Noticia noticia) {
            this.noticia = noticia;
            // Se obtienen los datos del ArrayList en el objeto proporcionado por param
            String titulo = noticia.getTitulo();
            String fecha = noticia.getFecha();
            String fuente = noticia.getFuente();
            // Joined as "ciudad, depto": "A" and "B" give "A, B". A null part shows as the text
            // "null" through string concatenation.
            String ciudad = noticia.getCiudad()+", "+noticia.getDepto();
            // Se asignan los datos a cada uno de los TextView
            itemTituloNoticia.setText(titulo);
            itemFechaNoticia.setText(fecha);
            itemFuenteNoticia.setText(fuente);
            itemCiudadNoticia.setText(ciudad);
        }

        @Override
        public void onClick(View v){
            // Exact class match only; with any other context the click does nothing.
            if (context.getClass().equals(MainActivity.class)){
                Intent intent = new Intent();
                intent.putExtra("target", "DetalleNoticia");
                // Le enviamos el objeto de la noticia seleccionada
                intent.putExtra("title", context.getResources().getString(R.string.title_detalle_noticia));
                // The whole Noticia object goes in the intent under "noticia", alongside the
                // target and a title read from resources at click time.
                intent.putExtra("noticia", noticia);
                ((MainActivity) context).changeFragment(intent);
            }
        }
    }
}
