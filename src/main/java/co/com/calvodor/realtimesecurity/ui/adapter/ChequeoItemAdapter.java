/*
 * Shows a read-only list of ChequeoItem results. Each row, from item_subdetalle_chequeo_behind,
 * shows the item's description with a check or error icon chosen by its conforme value, and an
 * observation icon only when the item has observations. Tapping that icon opens a dialog with the
 * item's observation text and a close button. Items arrive through addAll, which can replace the
 * list, or through add. Both reject null and refresh the whole list. getItem returns the backing
 * list itself.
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

public class ChequeoItemAdapter extends RecyclerView.Adapter<ChequeoItemAdapter.ChequeoItemViewHolder> {
    ArrayList<ChequeoItem> item;
    /**
     * The Activity serves as the inflater source and as the context of each observation Dialog,
     * which needs an activity window to show.
     */
    Activity context;

    public ChequeoItemAdapter(Activity context){
        this.context = context;
        this.item = new ArrayList<>();
    }

    @Override
    public ChequeoItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        //Obtiene la vista del espacio donde va a estar el detalles del chequeo
        View chequeoItem = LayoutInflater.from(context).inflate(R.layout.item_subdetalle_chequeo_behind, viewGroup, false);
        return new ChequeoItemViewHolder(chequeoItem);
    }

    @Override
    public void onBindViewHolder(ChequeoItemViewHolder chequeoItemViewHolder, int index) {
        //Obtiene el item que hay en esa posicion dentro del arreglo
        ChequeoItem chequeoDetail = item.get(index);
        //Inyecta el item dentro de la lista
        chequeoItemViewHolder.setItem(chequeoDetail);
    }

    @Override
    public int getItemCount() {
        return item.size();
    }

    public void addAll(ArrayList<ChequeoItem> listItem){
        addAll(listItem, false);
    }

    public void addAll(ArrayList<ChequeoItem> listItem, boolean clearList){
        if(listItem == null){
            throw new NullPointerException("Las opciones no pueden ser null");
        }

        if(clearList){
            item.clear();
        }

        item.addAll(listItem);

        notifyDataSetChanged();
    }

    public void add(ChequeoItem chequeoItem){
        if(chequeoItem == null){
            throw new NullPointerException("La opcion no puede ser null");
        }

        item.add(chequeoItem);
        notifyDataSetChanged();
    }

    public ArrayList<ChequeoItem> getItem() {
        // Returns the live backing list, not a copy, so changes made through it do not call
        // notifyDataSetChanged.
        return item;
    }

    //ViewHolder provide us a reference to find views for each data item
    class ChequeoItemViewHolder extends RecyclerView.ViewHolder{
        /**
         * Item bound to this row at the latest bind; the observation click reads it at tap time.
         */
        ChequeoItem item;
        private TextView itemIconCheck;
        private ImageView itemIconObserv;


        public ChequeoItemViewHolder(View itemView){
            super(itemView);

            this.itemIconCheck = (TextView) itemView.findViewById(R.id.tv_detail_chequeo_behind);
            this.itemIconObserv = (ImageView) itemView.findViewById(R.id.ibtn_observacion_chequeo_behind);

            itemView.setClickable(false);

            // The listener is set once per holder and reads the holder's current item when tapped,
            // so recycled rows need no new listener.
            this.itemIconObserv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogObserv();
                }
            });
        }

        public void setItem(ChequeoItem itemRegister){
            this.item = itemRegister;
            String registerDesc = itemRegister.getDescripcion();
            String registerConf = itemRegister.getConforme();
            String registerObserv = itemRegister.getObservaciones();

            this.itemIconCheck.setText(registerDesc);
            // Only the exact string "1" counts as conforming; "0", an empty string or any other
            // value shows the error icon.
            if (registerConf.contentEquals("1")){
                this.itemIconCheck.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconcheck,0,0,0);
            }else {
                this.itemIconCheck.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconerror,0,0,0);
            }

            //Si no tiene no muestra el ícono de "Observación"
            if (registerObserv.contentEquals("")){
                // GONE removes the icon's space as well. Both branches run on every bind, so a
                // recycled row never keeps the previous item's visibility.
                this.itemIconObserv.setVisibility(View.GONE);
            } else {
                this.itemIconObserv.setVisibility(View.VISIBLE);
            }


        }

        private void dialogObserv(){
            // A new Dialog is built on each tap; its text view is set only when observations are
            // non-empty, and otherwise keeps whatever the layout inflated.
            final Dialog ayuda = new Dialog(context);
            ayuda.setContentView(R.layout.dialog_ayuda);

            //Se obtienen los elemento que se manejaran dentro del dialogo
            TextView mensaje = (TextView) ayuda.findViewById(R.id.tv_help_text);
            ImageView close = (ImageView) ayuda.findViewById(R.id.btn_cerrar);
            //Se obtienen las observaciones

            String observAyuda = item.getObservaciones();
            if(!observAyuda.contentEquals("")){
                //Se coloca el texto de ayuda
                mensaje.setText(observAyuda);
            }

            ayuda.setTitle(R.string.title_ayuda);
            ayuda.show();

            // Close only hides the dialog, and each later tap on the icon builds a fresh one.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ayuda.hide();
                }
            });
        }
    }
}
