/*
 * Drives an editable checklist of ChequeoItem entries. Each row, from item_checkbox_register, is a
 * checkbox labelled with the item's description and checked when its conforme value is "1".
 * Tapping the checkbox writes "1" or "0" back into the item and adds or subtracts its
 * valorcumplimiento from the adapter-wide valorRiesgo, so callers read the score and the edited
 * items through the public fields. An observation button opens a dialog filled with the item's
 * observations, and its save button stores the typed text on the item.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.ChequeoItem;

import java.util.ArrayList;

public class ChequeoListaAdapter extends RecyclerView.Adapter<ChequeoListaAdapter.ChequeoListaViewHolder> {
    public ArrayList<ChequeoItem> items;
    Context context = null;
    /**
     * Changed only by checkbox taps, never by binding or addAll, and not reset when the list is
     * cleared. Example: ticking items worth 10 and 25 gives 35, and unticking the 10 gives 25.
     */
    public Float valorRiesgo = 0f;

    public ChequeoListaAdapter(Context context){
        this.context = context;
        this.items = new ArrayList<>();
    }

    @Override
    public ChequeoListaViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        //Obtiene la vista del espacio donde va a estar el chequeo
        View chequeos = LayoutInflater.from(context).inflate(R.layout.item_checkbox_register, viewGroup, false);
        return new ChequeoListaViewHolder(chequeos);
    }

    @Override
    public void onBindViewHolder(ChequeoListaViewHolder chequeoListaViewHolder, int index) {
        //Obtiene el item que hay en esa posicion dentro del arreglo
        ChequeoItem chequeoItem = items.get(index);
        chequeoListaViewHolder.setContext(context);
        //Inyecta el item dentro de la lista
        chequeoListaViewHolder.setItem(chequeoItem);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addAll(ArrayList<ChequeoItem> listItem){
        addAll(listItem, false);
    }

    public void addAll(ArrayList<ChequeoItem> listItem, boolean clearList){
        if(listItem == null){
            throw new NullPointerException("Los items no pueden ser null");
        }

        if(clearList){
            items.clear();
        }

        items.addAll(listItem);
        notifyDataSetChanged();
    }

    //ViewHolder provide us a reference to find views for each data item
    class ChequeoListaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        Context context = null;
        ChequeoItem item;
        private CheckBox itemLista;
        private ImageView itemBtnObservacion;
        private EditText itemObservacion;


        public void setContext(Context context){
            this.context= context;
        }

        public ChequeoListaViewHolder(View itemView){
            super(itemView);
            context = itemView.getContext();
            this.itemLista = (CheckBox) itemView.findViewById(R.id.checkbox_item_registro);
            this.itemBtnObservacion = (ImageView) itemView.findViewById(R.id.ibtn_observacion);

            // A click listener, not a checked-change listener, updates the item, so setChecked
            // during setItem changes only the box and never the score.
            itemLista.setClickable(true);
            itemLista.setOnClickListener(this);
            this.itemBtnObservacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogObserv();
                }
            });
        }

        public void setItem(ChequeoItem itemLista){
            this.item = itemLista;
            String itemId = itemLista.getId();
            String itemDesc = itemLista.getDescripcion();
            String itemConf = itemLista.getConforme();
            String itemSubitem= itemLista.getIdelemento();

            this.itemLista.setText(itemDesc);
            // Only the exact string "1" starts the box checked; any other value leaves it
            // unchecked.
            if (itemConf.contentEquals("1")){
                this.itemLista.setChecked(true);
            }else {
                this.itemLista.setChecked(false);
            }


        }

        @Override
        public void onClick(View v) {
            // valorcumplimiento must parse as a float: null makes Float.parseFloat throw
            // NullPointerException, and other non-numeric text makes it throw
            // NumberFormatException.
            String valorcumplimiento = this.item.getValorcumplimiento();
            // v is the tapped checkbox, and when onClick runs it already shows its new state, so
            // checked means this tap has just ticked it.
            if (((AppCompatCheckBox) v).isChecked()) {
                //Item se checkea y tomará el valor 1 lo cual es conforme.
                this.item.setConforme("1");
                valorRiesgo += Float.parseFloat(valorcumplimiento);
            }else {
                //Item no se checkea y tomara el valor 0 lo cual es no conforme o inconforme.
                this.item.setConforme("0");
                valorRiesgo -= Float.parseFloat(valorcumplimiento);
            }
        }

        private void dialogObserv(){
            // Each tap builds a new dialog and points itemObservacion at that dialog's EditText,
            // so the save handler reads the field that is on screen.
            final Dialog observacion = new Dialog(context);
            observacion.setContentView(R.layout.dialog_observation);

            //Se llama a los id de los elementos del diálogo
            this.itemObservacion = (EditText) observacion.findViewById(R.id.value_observaciones);
            ImageView close = (ImageView) observacion.findViewById(R.id.ibtn_close);
            Button guardar = (Button) observacion.findViewById(R.id.btn_guardar_observacion);

            //se llena el campo con los datos guardados
            itemObservacion.setText(this.item.getObservaciones());

            observacion.setTitle(R.string.title_observaciones);
            observacion.show();

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing only hides the dialog, and typed text is discarded because nothing
                    // is saved.
                    observacion.hide();
                }
            });

            guardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Obtiene lo digitado en el campo y lo seteo
                    String observ = String.valueOf(itemObservacion.getText());
                    // The text goes straight into the bound ChequeoItem, the same object that is
                    // held in items, so callers reading items see it.
                    item.setObservaciones(observ);

                    observacion.hide();
                }
            });
        }
    }

}
