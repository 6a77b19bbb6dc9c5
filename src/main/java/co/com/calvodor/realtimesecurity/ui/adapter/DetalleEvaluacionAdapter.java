/*
 * Read-only counterpart of the checklist detail list: shows checklist elements as titled rows,
 * each with a nested EvaluacionItemAdapter listing the element's items and their results. The
 * adapter keeps the element list; addAll appends or replaces and redraws, and setElemento swaps
 * entries by id. Each bind passes the adapter's context, then the element, to the holder, which
 * rebuilds the nested list. Titles here carry no drawable and open no dialog.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.customelements.CustomLinearLayoutManager;
import co.com.calvodor.realtimesecurity.domain.ChequeoElemento;

import java.util.ArrayList;

//esta clase es para mostrar el detalle de evaluacion
public class DetalleEvaluacionAdapter extends  RecyclerView.Adapter<DetalleEvaluacionAdapter.DetalleEvaluacionViewHolder>{

    /**
     * Handed to holders on bind and cast to Activity there, so it must be an Activity.
     */
    Context context;

    /**
     * Backing list, never null; one row per entry.
     */
    ArrayList<ChequeoElemento> elementos;

    public DetalleEvaluacionAdapter(Context context) {
        this.context = context;
        this.elementos = new ArrayList<>();
    }

    @Override
    public DetalleEvaluacionAdapter.DetalleEvaluacionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_detalle_chequeo_behind, parent, false);
        return new DetalleEvaluacionAdapter.DetalleEvaluacionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DetalleEvaluacionViewHolder holder, int position) {
        ChequeoElemento elemento = elementos.get(position);
        holder.setContext(context);
        holder.setElemento(elemento);
    }

    @Override
    public int getItemCount() {
        return elementos.size();
    }

    public void addAll(ArrayList<ChequeoElemento> elementos) {
        addAll(elementos, false);
    }

    /**
     * Null input throws before anything changes; limpiarActual true empties the list first, false
     * appends after the current rows.
     */
    public void addAll(ArrayList<ChequeoElemento> elementos, boolean limpiarActual) {
        if (elementos == null) {
            throw new NullPointerException("Las chequeos no pueden ser null");
        }

        if (limpiarActual) {
            this.elementos.clear();
        }

        this.elementos.addAll(elementos);
        notifyDataSetChanged();
    }

    /**
     * Live list, not a copy; edits through it are not followed by a redraw.
     */
    public ArrayList<ChequeoElemento> getElementos() {
        return elementos;
    }

    /**
     * Every entry with a matching id is replaced, but nothing is notified, so shown rows change
     * only on their next bind.
     */
    public void setElemento(ChequeoElemento elemento){
        for (int i = 0; i < elementos.size(); i++) {
            if (elementos.get(i).getId().contentEquals(elemento.getId())) {
                elementos.set(i, elemento);
            }
        }
    }

    class DetalleEvaluacionViewHolder extends RecyclerView.ViewHolder {

        Context context;
        ChequeoElemento elemento;
        EvaluacionItemAdapter itemAdapter;
        private TextView itemTituloElemento;
        private RecyclerView listItems;

        public void setContext(Context context) {
            this.context = context;
        }

        public DetalleEvaluacionViewHolder(View itemView) {
            super(itemView);
            // Overwritten by onBindViewHolder with the adapter's context.
            this.context = itemView.getContext();
            listItems = (RecyclerView) itemView.findViewById(R.id.list_item_chequeo_behind);
            itemTituloElemento = (TextView) itemView.findViewById(R.id.tv_title_detalles);
            // Strips any drawable the shared row layout puts around the title; no listener is
            // attached, so the title is plain text.
            itemTituloElemento.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            itemView.setClickable(false);
        }

        public void setElemento(ChequeoElemento elemento){
            this.elemento = elemento;
            String nombreElemento = elemento.getNombre();
            itemTituloElemento.setText(nombreElemento);
            // New nested adapter and layout manager on each bind, so recycled rows never show
            // items of a previous element; null items leave the new adapter without an addAll
            // call.
            itemAdapter = new EvaluacionItemAdapter((Activity) context);
            CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(context);
            listItems.setLayoutManager(layoutManager);
            listItems.setAdapter(itemAdapter);
            if (this.elemento.getItems() != null) {
                this.itemAdapter.addAll(this.elemento.getItems(), true);
            }
        }
    }
}
