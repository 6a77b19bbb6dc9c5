/*
 * Shows evaluation records as RecyclerView rows. Each row has a plate, a date, two item counts and
 * two percentage bars, one practical and one theoretical. The owner fills the list through addAll.
 * Each bind gives the record and the adapter's context to a holder, which writes the fields into
 * its views and tints each bar from a color string. Tapping a row asks MainActivity to switch
 * fragments with the tapped record, but only when the holder's context is exactly that activity.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Evaluacion;

import java.util.ArrayList;

public class EvaluacionesAdapter extends RecyclerView.Adapter<EvaluacionesAdapter.ListaEvaluacionesViewHolder> {

    /**
     * Passed to every holder on bind, so holders use this context rather than the one taken from
     * the item view; the tap handler casts it to MainActivity.
     */
    Context context;
    /**
     * Backing list; it starts empty and changes only through addAll.
     */
    ArrayList<Evaluacion> evaluaciones;

    public EvaluacionesAdapter(Context context) {
        this.context = context;
        evaluaciones = new ArrayList<>();
    }

    @Override
    public ListaEvaluacionesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_behind, parent, false);
        return new ListaEvaluacionesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListaEvaluacionesViewHolder holder, int position) {
        Evaluacion item = evaluaciones.get(position);
        // Replaces the context the holder took from its view, so the MainActivity check in onClick
        // tests the adapter's context.
        holder.setContext(context);
        holder.setEvaluacion(item);

    }

    @Override
    public int getItemCount() {
        return evaluaciones.size();
    }

    public void addAll(ArrayList<Evaluacion> evaluacionesNuevas) {
        addAll(evaluacionesNuevas, false);
    }


    /**
     * A null list throws, and an empty list still triggers a full refresh. With cleanFirst false
     * the records are appended after the existing ones, so passing the same list twice shows each
     * record twice.
     */
    public void addAll(ArrayList<Evaluacion> evaluacionesNuevas, boolean cleanFirst) {
        if (evaluacionesNuevas == null)
            throw new NullPointerException("Las Evaluaciones no pueden ser null");
        if (cleanFirst)
            evaluaciones.clear();
        evaluaciones.addAll(evaluacionesNuevas);
        // Full refresh of every row, since no positions of appended or cleared rows are tracked.
        notifyDataSetChanged();
    }


    class ListaEvaluacionesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView itemPlaca;
        private TextView itemFecha;
        private TextView itemActivo;
        private TextView itemInactivo;
        private TextView itemPractico;
        private TextView itemTeorico;
        private ProgressBar itemPracticoProgress;
        private ProgressBar itemTeoricoProgress;
        /**
         * Record of the last bind; the tap handler sends this one, so it matches the row currently
         * on screen.
         */
        Evaluacion evaluacion;

        Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public ListaEvaluacionesViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            itemPlaca = (TextView) itemView.findViewById(R.id.tv_placa_filter_behind);
            itemFecha = (TextView) itemView.findViewById(R.id.tv_fecha_filter_behind);
            itemActivo = (TextView) itemView.findViewById(R.id.tv_items_filter);
            itemInactivo = (TextView) itemView.findViewById(R.id.tv_items1_filter);
            itemPractico = (TextView) itemView.findViewById(R.id.tv_valor_progress_practico);
            itemTeorico = (TextView) itemView.findViewById(R.id.tv_valor_progress_teorico);
            itemPracticoProgress = (ProgressBar) itemView.findViewById(R.id.progress_practico);
            itemTeoricoProgress = (ProgressBar) itemView.findViewById(R.id.progress_teorico);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        /**
         * Every getter used here must return non-null: the two percent strings are concatenated
         * and parsed, and the two color strings are tested with isEmpty.
         */
        public void setEvaluacion(Evaluacion item) {
            evaluacion = item;
            String placa = item.getPlaca();
            String fecha = item.getFecha();
            String conforme = item.getConforme();
            String inconforme = item.getInconforme();
            String resultadovalor = item.getResultadovalor();
            String colorriesgo = item.getColorriesgo();
            String resultadoteorico = item.getResultadoteorico();
            String colorriesgoteorico = item.getColorriesgoteorico();

            itemPlaca.setText(placa);
            itemFecha.setText(fecha);
            String item_conforme = context.getResources().getString(R.string.items);
            itemActivo.setText(conforme);
            itemInactivo.setText(inconforme);
            // resultadovalor must be a decimal number. For "72.5" the text shows "72.5%" and the
            // bar gets Math.round(72.5f) = 73. A non-numeric value throws NumberFormatException
            // out of the bind.
            itemPractico.setText(resultadovalor.concat("%"));
            itemPracticoProgress.setProgress(Math.round(Float.parseFloat(resultadovalor)));

            // Only apply the color when it has the #RRGGBB form
            if(!colorriesgo.isEmpty() && Character.toString(colorriesgo.charAt(0)).contentEquals("#")
                    && colorriesgo.length()==7)
            itemPracticoProgress.getProgressDrawable().setColorFilter(Color.parseColor(colorriesgo),
                    android.graphics.PorterDuff.Mode.SRC_IN);

            // Same parsing rule as the practical value: "100" shows "100%" and sets the bar to
            // 100.
            itemTeorico.setText(resultadoteorico.concat("%"));
            itemTeoricoProgress.setProgress(Math.round(Float.parseFloat(resultadoteorico)));

            // A value such as "#1A2B3C" passes this check. "#ABC" or "red" fails it and leaves the
            // bar's current tint unchanged.
            if(!colorriesgoteorico.isEmpty() && Character.toString(colorriesgoteorico.charAt(0)).contentEquals("#")
                    && colorriesgoteorico.length()==7)
            itemTeoricoProgress.getProgressDrawable().setColorFilter(Color.parseColor(colorriesgoteorico),
                    android.graphics.PorterDuff.Mode.SRC_IN);

        }

        @Override
        public void onClick(View v) {
            // The class comparison is exact, so a MainActivity subclass or any other context makes
            // the tap do nothing.
            if (context.getClass().equals(MainActivity.class)){
                // No component or action is set; the intent only carries extras to changeFragment.
                Intent intent = new Intent();
                intent.putExtra("target","DetalleEvaluacion");
                intent.putExtra("evaluacion",evaluacion);
                ((MainActivity) context).changeFragment(intent);
            }
        }
    }

}
