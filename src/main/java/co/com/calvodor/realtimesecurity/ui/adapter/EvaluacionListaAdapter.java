/*
 * Editable checklist for one element: each row is a checkbox labeled with an item's description
 * plus a button for editing its observation. Checking or unchecking writes conforme "1" or "0"
 * onto the item and adds or subtracts its valorcumplimiento from valorRiesgo, a running total
 * shared by all rows and read through the public field. The observation dialog writes text back to
 * the item only on save. The list keeps references to the ChequeoItem objects passed to addAll, so
 * these edits land on the caller's objects.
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

//esta clase es para mostrar la lista de opciones dentro de un elemento (para hacer la evaluacion)
public class EvaluacionListaAdapter extends  RecyclerView.Adapter<EvaluacionListaAdapter.EvaluacionListaViewHolder> {

    /**
     * Running sum of valorcumplimiento across checkbox taps, kept to one decimal; it starts at 0
     * and is never recomputed from items, so items already conforme when added count only once
     * toggled.
     */
    public Float valorRiesgo = 0f;
    Context context;

    /**
     * Public live list; callers read edited conforme and observaciones values from it.
     */
    public ArrayList<ChequeoItem> items;

    public EvaluacionListaAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    @Override
    public EvaluacionListaAdapter.EvaluacionListaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_checkbox_register, parent, false);
        return new EvaluacionListaAdapter.EvaluacionListaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EvaluacionListaViewHolder holder, int position) {
        ChequeoItem item = items.get(position);
        holder.setContext(context);
        holder.setItem(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addAll(ArrayList<ChequeoItem> items) {
        addAll(items, false);
    }

    /**
     * Null input throws before the list changes; limpiarActual true replaces the items, false
     * appends.
     */
    public void addAll(ArrayList<ChequeoItem> items, boolean limpiarActual) {
        if (items == null) {
            throw new NullPointerException("Los items no pueden ser null");
        }

        if (limpiarActual) {
            this.items.clear();
        }

        this.items.addAll(items);
        notifyDataSetChanged();
    }

    class EvaluacionListaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context context;
        ChequeoItem item;
        private CheckBox itemLista;
        private EditText itemObservacion;
        private ImageView itemBtnObservacion;

        public void setContext(Context context) {
            this.context = context;
        }

        public EvaluacionListaViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            itemLista = (CheckBox) itemView.findViewById(R.id.checkbox_item_registro);
            itemBtnObservacion = (ImageView) itemView.findViewById(R.id.ibtn_observacion);
            // Only the checkbox is listened to, so onClick always receives this checkbox as its
            // view.
            itemLista.setClickable(true);
            itemLista.setOnClickListener(this);

            itemBtnObservacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogObserv();
                }
            });
        }

        public void setItem(ChequeoItem item){
            this.item = item;
            String id = item.getId();
            String descripcionItem = item.getDescripcion();
            String conforme = item.getConforme();
            String idElemento = item.getIdelemento();
            itemLista.setText(descripcionItem);

            // setChecked does not fire the OnClickListener, so binding restores the box without
            // touching valorRiesgo.
            if(conforme.contentEquals("1")) {
                itemLista.setChecked(true);
            } else {
                itemLista.setChecked(false);
            }
        }

        @Override
        public void onClick(View view) {
            // Parsed on every tap; text that is not a number makes Float.parseFloat throw
            // NumberFormatException.
            String valorCumplimiento = item.getValorcumplimiento();

                // The cast needs the inflated checkbox to be an AppCompatCheckBox at runtime;
                // isChecked already reflects the state after the tap.
                if(((AppCompatCheckBox)view).isChecked()){
                    item.setConforme("1");
                    valorRiesgo += Float.parseFloat(valorCumplimiento);
                } else {
                    item.setConforme("0");
                    valorRiesgo -= Float.parseFloat(valorCumplimiento);
                }

                // Rounds to one decimal to drop float drift: 1.26 times 10 is 12.6, Math.round
                // gives 13, divided by 10.0 gives 1.3, which goes back to Float through its string
                // form.
                valorRiesgo = Float.parseFloat(String.valueOf(Math.round(valorRiesgo * 10) / 10.0));
            }

        private void dialogObserv() {
            // A new dialog is built on each tap, and itemObservacion is repointed to that dialog's
            // text box.
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_observation);

            itemObservacion = (EditText) dialog.findViewById(R.id.value_observaciones);
            ImageView btnCerrar = (ImageView) dialog.findViewById(R.id.ibtn_close);
            Button btnGuardar = (Button) dialog.findViewById(R.id.btn_guardar_observacion);

            // Prefills the box with the item's current observation so saving keeps existing text
            // unless edited.
            itemObservacion.setText(item.getObservaciones());

            dialog.setTitle(R.string.title_observaciones);
            dialog.show();

            // Close hides the dialog without saving, so typed text is dropped.
            btnCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.hide();
                }
            });

            // Save copies the typed text onto the item's observaciones and hides the dialog; the
            // row itself shows no observation text, so nothing is redrawn.
            btnGuardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String observacion = String.valueOf(itemObservacion.getText());
                    item.setObservaciones(observacion);
                    dialog.hide();
                }
            });
        }
    }
}
