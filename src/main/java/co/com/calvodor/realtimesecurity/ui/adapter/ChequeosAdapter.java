/*
 * Lists Chequeo summaries. Each row, from item_chequeo, shows plate, date, the conforme and
 * inconforme counts followed by the items word, and a percentage result both as text and on a
 * progress bar. The bar is tinted with the record's risk colour when that colour is a #RRGGBB
 * string. addAll appends or replaces records and refreshes the list. When the holder's context is
 * exactly MainActivity, tapping a row asks that activity to change fragment with an Intent whose
 * target is DetalleChequeo and which carries the tapped Chequeo.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Chequeo;

import java.util.ArrayList;

public class ChequeosAdapter extends RecyclerView.Adapter<ChequeosAdapter.ListaChequeosViewHolder> {
    ArrayList<Chequeo> chequeos;
    Context context = null;

    public ChequeosAdapter(Context context){
        this.context = context;
        this.chequeos = new ArrayList<>();
    }

    @Override
    public ListaChequeosViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        //Obtiene la vista del espacio donde va a estar el chequeo
        View chequeo = LayoutInflater.from(context).inflate(R.layout.item_chequeo, viewGroup, false);
        return new ListaChequeosViewHolder(chequeo);
    }

    @Override
    public void onBindViewHolder(ListaChequeosViewHolder listaChequeosViewHolder, int index) {
        //Obtiene el chequeo que hay en esa posicion dentro del arreglo
        Chequeo chequeo = chequeos.get(index);
        // The adapter's context replaces the holder's on each bind, and onClick relies on it being
        // MainActivity itself.
        listaChequeosViewHolder.setContext(context);
        //Inyecta el chequeo dentro de la lista
        listaChequeosViewHolder.setChequeo(chequeo);
    }

    @Override
    public int getItemCount() {
        return chequeos.size();
    }

    public void addAll(ArrayList<Chequeo> listItem){
        addAll(listItem, false);
    }

    public void addAll(ArrayList<Chequeo> listItem, boolean clearList){
        if(listItem == null){
            throw new NullPointerException("Las chequeos no pueden ser null");
        }

        if(clearList){
            chequeos.clear();
        }

        chequeos.addAll(listItem);

        notifyDataSetChanged();
    }

    //ViewHolder provide us a reference to find views for each data item
    class ListaChequeosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        Context context;
        Chequeo chequeo;
        private TextView itemPlaca;
        private TextView itemFecha;
        private TextView itemActivo;
        private TextView itemInactivo;
        private TextView itemResultado;
        private ProgressBar itemResultadoProgress;

        public void setContext(Context context){
            this.context = context;
        }

        public ListaChequeosViewHolder(View itemView){
            super(itemView);
            context = itemView.getContext();
            this.itemPlaca = (TextView) itemView.findViewById(R.id.tv_placa_filter_chequeo);
            this.itemFecha = (TextView) itemView.findViewById(R.id.tv_fecha_filter_chequeo);
            this.itemActivo = (TextView) itemView.findViewById(R.id.tv_items_filter_chequeo);
            this.itemInactivo = (TextView) itemView.findViewById(R.id.tv_items1_filter_chequeo);
            this.itemResultado = (TextView) itemView.findViewById(R.id.tv_valor_progress_chequeo);
            this.itemResultadoProgress = (ProgressBar) itemView.findViewById(R.id.progress_chequeo);

            itemView.setClickable(true);

            itemView.setOnClickListener(this);
        }

        public void setChequeo(Chequeo chequeo){
            this.chequeo = chequeo;
            String check_placa = chequeo.getPlaca();
            String check_fecha = chequeo.getFecha();
            String check_activo = chequeo.getConforme();
            String check_inactivo = chequeo.getInconforme();
            String check_resultado = chequeo.getResultadoValor();
            String check_color = chequeo.getColorRiesgo();

            this.itemPlaca.setText(check_placa);
            this.itemFecha.setText(check_fecha);
            // The counts are shown as given, joined by a space to the localized items string.
            this.itemActivo.setText(check_activo + " " + context.getResources().getString(R.string.items));
            this.itemInactivo.setText(check_inactivo + " " + context.getResources().getString(R.string.items));
            this.itemResultado.setText(check_resultado.concat("%"));

            // ResultadoValor must parse as a float, and it is rounded to the nearest int for the
            // bar, so "87.5" fills 88 while the text keeps "87.5%".
            this.itemResultadoProgress.setProgress(Math.round(Float.parseFloat(check_resultado)));

            // Tinting needs a '#' first character and exactly 7 characters, for example "#FF0000",
            // while "#F00" or "red" leave the bar's current tint; the isEmpty check runs first so
            // charAt(0) cannot throw.
            if (!check_color.isEmpty() && Character.toString(check_color.charAt(0)).contentEquals("#") && check_color.length() == 7) {
                this.itemResultadoProgress.getProgressDrawable().setColorFilter(Color.parseColor(check_color), PorterDuff.Mode.SRC_IN);
            }
        }

        @Override
        public void onClick(View view) {

            // getClass().equals matches MainActivity exactly, so a subclass or a wrapped context
            // ignores the tap.
            if(context.getClass().equals(MainActivity.class)){
                Intent intent = new Intent();
                intent.putExtra("target", "DetalleChequeo");
                // putExtra accepts the Chequeo only as a Serializable or Parcelable, so Chequeo
                // must be one of them for this call to compile.
                intent.putExtra("chequeo", chequeo);
                ((MainActivity) context).changeFragment(intent);
            }
        }
    }
}
