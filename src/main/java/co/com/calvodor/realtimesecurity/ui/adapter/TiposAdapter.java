package co.com.calvodor.realtimesecurity.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Tipo;
import co.com.calvodor.realtimesecurity.ui.fragment.ConfiguracionMapaFragment;

import java.util.ArrayList;

/**
 * Adaptador para la lista de tipos de incidentes y apoyos en el mapa
 */
public class TiposAdapter extends RecyclerView.Adapter<TiposAdapter.TiposViewHolder> {

    ArrayList<Tipo> tipos;
    Context context;

    /**
     * Forma de uso general para declarar un adaptador
     */
    public TiposAdapter(Context context) {
        this.context = context;
        tipos = new ArrayList<>();
    }

    @Override
    public TiposViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_tipo, parent, false);
        return new TiposViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TiposViewHolder holder, int position) {
        Tipo tipo = tipos.get(position);
        holder.setContext(context);
        holder.setTipo(tipo);
    }

    @Override
    public int getItemCount() {
        return tipos.size();
    }

    /**
     * Continuar cargando informacion al viewholder.
     * @param tipos la lista a agregar
     */
    public void addAll(ArrayList<Tipo> tipos){

        addAll(tipos, false);;
    }

    /**
     * Agregar al adaptador la lista de tipos que se le asignaran al ViewHolder
     * @param tipos la lista a agregar
     * @param limpiar contenido anterior, si se desea cargar la lista por primera vez debe ser true
     */
    public void addAll(ArrayList<Tipo> tipos, boolean limpiar){
        // A null list throws before clearing; an empty list is accepted and still refreshes.
        if(tipos == null){
            throw new NullPointerException("Las tipos no pueden ser null");
        }
        if(limpiar){
            this.tipos.clear();
        }
        this.tipos.addAll(tipos);
        notifyDataSetChanged();
    }

    /**
     * Clase auxiliar que define el comportamiento del RecyclerView
     */
    class TiposViewHolder extends RecyclerView.ViewHolder{
        private TextView itemTituloTipo;
        private Switch swItemTipo;

        /**
         * Read by the switch listener when it fires, so they must already hold the bound row's
         * values at that point.
         */
        private String id, tipo;

        Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public TiposViewHolder(View view){
            super(view);
            context = view.getContext();
            itemTituloTipo = (TextView) view.findViewById(R.id.txt_itemtipo);
            swItemTipo = (Switch) view.findViewById(R.id.switch_itemtipo);
            // Registered once per holder; it acts on the current id and tipo fields, not the ones
            // present when it was created.
            swItemTipo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking adds the pair to ConfiguracionMapaFragment's selection and
                        // unchecking removes it, so each toggle changes shared state outside this
                        // adapter.
                        if (isChecked) {
                            ConfiguracionMapaFragment.insertToChecked(id, tipo);
                        }else{
                            ConfiguracionMapaFragment.removeFromChecked(id, tipo);
                        }
                }
            });
        }

        public void setTipo(Tipo tipo) {
            // Se asignan los datos a cada uno de los TextView
            itemTituloTipo.setText(tipo.getNombre());

            // Set before setChecked below, because setChecked fires the listener, which reads id
            // and tipo.
            id = tipo.getId();
            this.tipo = tipo.getTipo();

            // Only "TiposIncidentes" and "TiposApoyos" are matched exactly; any other tipo leaves
            // the switch as it is, and a null tipo throws.
            // On exactly when the id is among the chosen types, which start as the affiliate's.
            if(this.tipo.contentEquals("TiposIncidentes")) {
                swItemTipo.setChecked(ConfiguracionMapaFragment.getIncidentesEscogidos().contains(id));
            }
            if(this.tipo.contentEquals("TiposApoyos")) {
                swItemTipo.setChecked(ConfiguracionMapaFragment.getApoyosEscogidos().contains(id));
            }
        }
    }
}
