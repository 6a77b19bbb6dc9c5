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
import co.com.calvodor.realtimesecurity.domain.Ciudad;

import java.util.ArrayList;

/**
 * Lists cities. A tap either recenters the map on the city or opens its support points, depending
 * on MainActivity.getFromMap().
 */
public class CiudadesAdapter extends RecyclerView.Adapter<CiudadesAdapter.CiudadesViewHolder>{
    ArrayList<Ciudad> Ciudades;
    Context context = null;

    public CiudadesAdapter(Context context){
        this.context = context;
        Ciudades = new ArrayList<>();
    }

    @Override
    public CiudadesViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        //Obtiene la vista del espacio donde va a estar la ciudad
        View city = LayoutInflater.from(context).inflate(R.layout.item_list, viewGroup, false);
        return new CiudadesViewHolder(city);
    }

    @Override
    public void onBindViewHolder(CiudadesViewHolder ciudadesViewHolder, int index) {
        //Obtiene la ciudad que hay en esa posicion dentro del arreglo
        Ciudad city = Ciudades.get(index);
        ciudadesViewHolder.setContext(context);
        //Inyecta la ciudad dentro de la lista
        ciudadesViewHolder.setCiudad(city);
    }

    @Override
    public int getItemCount() {
        return Ciudades.size();
    }

    public void addAll(ArrayList<Ciudad> listCity){
        addAll(listCity, false);
    }

    public void addAll(ArrayList<Ciudad> listCity, boolean clearList){
        if(listCity == null){
            throw new NullPointerException("Las Ciudades no pueden ser null");
        }

        if(clearList){
            Ciudades.clear();
        }

        Ciudades.addAll(listCity);

        notifyDataSetChanged();
    }

    public class CiudadesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        Context context;
        Ciudad ciudad;
        private TextView itemNombre;
        private boolean fromMap = false;

        public CiudadesViewHolder(View itemView){
            super(itemView);
            context = itemView.getContext();
            this.itemNombre = (TextView) itemView.findViewById(R.id.txt_item_list);

            itemView.setClickable(true);

            itemView.setOnClickListener(this);
        }

        /**
         * Called on every bind, replacing the view's own context with the adapter's.
         */
        public void setContext(Context context){
            this.context = context;
        }

        public void setCiudad(Ciudad ciudad){
            this.ciudad = ciudad;
            String nombreCiudad = ciudad.getNombreCiudad();
            this.itemNombre.setText(nombreCiudad);
        }

        @Override
        public void onClick(View view) {

            // Exact class match, so the casts below cannot fail. Taps from any other context are
            // ignored.
            if(context.getClass().equals(MainActivity.class)){
                // Si getFromMap es verdadero nos devuelve al mapa
                if (MainActivity.getFromMap()){

                    //Segun la ubicacion de la ciudad seleccionada la mandamos a centrar ese sector
                    String latitud1 = ciudad.getLatitud();
                    String longitud1= ciudad.getLongitud();
                    //Si el ws del registro devuelve vacio, ponemos 0
                    String longitud = longitud1.contentEquals("") ? "0" : longitud1;
                    String latitud = latitud1.contentEquals("") ? "0" : latitud1;
                    //Centramos la ubicación
                    ((MainActivity)context).setCoordCenter(Double.parseDouble(latitud), Double.parseDouble(longitud));
                    //Damos valor verdadero para crear nuevo marcador
                    MainActivity.setCreateMarkerRuta(true);
                    //Llamamos a la funcion onBackPressed del mainActivity para volver al mapa
                    ((MainActivity)context).onBackPressed();

                }else {
                    //UTILIZACIÓN PARA LLAMAR AL FRAGMENTO DE LOS PUNTOS DE LOS APOYOS DEPENDIENDO DE LA CIUDAD.
                    Intent intent = new Intent();
                    intent.putExtra("target", "PuntosApoyo");
                    intent.putExtra("title", context.getResources().getString(R.string.title_apoyos));
                    // The whole Ciudad object is passed under "idmunicipio", not just its id.
                    intent.putExtra("idmunicipio", ciudad);
                    ((MainActivity) context).changeFragment(intent);
                }
            }
        }
    }
}
