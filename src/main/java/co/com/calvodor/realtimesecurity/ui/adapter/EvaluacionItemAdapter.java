/*
 * Read-only list of one checklist element's items: each row shows the item's description with a
 * check or error icon chosen from its conforme value, and an observation button only when the item
 * has observations. The adapter is built with an Activity, which serves both for inflating rows
 * and as the observation dialog's context. addAll and add fill the list and redraw everything; the
 * button opens a dialog showing the item's observation text.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.ChequeoItem;

import java.util.ArrayList;

//esta clase es para mostrar las opciones que hay dentro un elemento (detalle de evaluacion)
public class EvaluacionItemAdapter extends  RecyclerView.Adapter<EvaluacionItemAdapter.EvaluacionItemViewHolder> {

    /**
     * Activity used to inflate rows and to build the observation dialog.
     */
    Activity context;

    /**
     * Backing list, never null; one row per item.
     */
    ArrayList<ChequeoItem> item;

    public EvaluacionItemAdapter(Activity context) {
        this.context = context;
        this.item = new ArrayList<>();
    }

    @Override
    public EvaluacionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_subdetalle_chequeo_behind, parent, false);
        return new EvaluacionItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EvaluacionItemViewHolder holder, int position) {
        ChequeoItem item = this.item.get(position);
        holder.setItem(item);
    }

    @Override
    public int getItemCount() {
        return item.size();
    }

    public void addAll(ArrayList<ChequeoItem> item) {
        addAll(item, false);
    }

    /**
     * Null input throws before the list changes; limpiarActual true replaces the items, false
     * appends them.
     */
    public void addAll(ArrayList<ChequeoItem> items, boolean limpiarActual) {
        if (items == null) {
            throw new NullPointerException("Las opciones no pueden ser null");
        }

        if (limpiarActual) {
            this.item.clear();
        }

        this.item.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends one item after a null check; the whole list is redrawn, not just the new row.
     */
    public void add(ChequeoItem item) {
        if (item == null) {
            throw new NullPointerException("La opcion no puede ser null");
        }

        this.item.add(item);
        notifyDataSetChanged();
    }

    /**
     * Live list, not a copy; changes through it are not followed by a redraw.
     */
    public ArrayList<ChequeoItem> getItem() {
        return item;
    }

    class EvaluacionItemViewHolder extends RecyclerView.ViewHolder {

        ChequeoItem item;
        private TextView itemIconCheck;
        private ImageView itemIconObserv;

        public EvaluacionItemViewHolder(View itemView) {
            super(itemView);
            itemIconCheck = (TextView) itemView.findViewById(R.id.tv_detail_chequeo_behind);
            itemIconObserv = (ImageView) itemView.findViewById(R.id.ibtn_observacion_chequeo_behind);
            // The row ignores taps; only the observation icon responds.
            itemView.setClickable(false);

            itemIconObserv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogObserv();
                }
            });
        }

        public void setItem(ChequeoItem item){
            this.item = item;
            String descripcionItem = item.getDescripcion();
            String conforme = item.getConforme();
            String observacion = item.getObservaciones();
            itemIconCheck.setText(descripcionItem);

            // Only the exact text "1" shows the check icon; "0", "" or any other value gets the
            // error icon.
            if(conforme.contentEquals("1")) {
                itemIconCheck.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconcheck, 0, 0, 0);
            } else {
                itemIconCheck.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconerror, 0, 0, 0);
            }

            // Only an empty string hides the button, with GONE so it takes no space; any other
            // text, even a single space, shows it.
            if(observacion.contentEquals("")) {
                itemIconObserv.setVisibility(View.GONE);
            } else {
                itemIconObserv.setVisibility(View.VISIBLE);
            }
        }

        private void dialogObserv() {
            // Built on the adapter's Activity rather than a row context, and reads the item from
            // the last bind.
            final Dialog dialog =  new Dialog(EvaluacionItemAdapter.this.context);
            dialog.setContentView(R.layout.dialog_ayuda);

            TextView textoAyuda = (TextView)dialog.findViewById(R.id.tv_help_text);
            ImageView btnCerrar = (ImageView)dialog.findViewById(R.id.btn_cerrar);

            String observaciones = item.getObservaciones();
            // With empty observations the text keeps the layout's default, though the button is
            // GONE in that case so the dialog cannot be opened from it.
            if(!observaciones.contentEquals("")) {
                textoAyuda.setText(observaciones);
            }

            dialog.setTitle(R.string.title_ayuda);
            dialog.show();

            btnCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.hide();
                }
            });
        }
    }
}
