/*
 * Shows modules as menu rows. Each row has a name and a left-side icon chosen by drawable name,
 * and tapping it opens the module's screen. The owner fills the list through addAll. Each bind
 * looks up the icon id by reflection on R.drawable and puts it on the text view. A tap sends the
 * module to MainActivity.changeFragment, but only when the row's context is exactly MainActivity.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Modulo;

import java.util.ArrayList;

public class HomeMenuVehiculosAdapter extends RecyclerView.Adapter<HomeMenuVehiculosAdapter.HomeViewHolder> {

    ArrayList<Modulo> options;
    Context context;

    public HomeMenuVehiculosAdapter(Context context) {
        this.context = context;
        options = new ArrayList<>();
    }

    @Override
    public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Row layout for the menu dialog; holders look up only the text view in it.
        View view = LayoutInflater.from(context).inflate(R.layout.item_menu_dialog, parent, false);
        return new HomeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HomeViewHolder holder, int position) {
        holder.setItemText(options.get(position));
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public void addAll(ArrayList<Modulo> nuevosModulos) {
        addAll(nuevosModulos, false);
    }


    /**
     * A null list throws, and an empty one still rebinds every row. cleanFirst chooses between
     * replacing and appending.
     */
    public void addAll(ArrayList<Modulo> nuevosModulos, boolean cleanFirst) {
        if (nuevosModulos == null)
            throw new NullPointerException("Las opciones no pueden ser null");
        if (cleanFirst)
            options.clear();
        options.addAll(nuevosModulos);
        notifyDataSetChanged();
    }


    public class HomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView itemText;
        private ImageView itemIcon;
        /**
         * Module of the last bind; both the icon lookup and the tap use it.
         */
        Modulo modulo;
        Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public HomeViewHolder(View itemView) {
            super(itemView);
            // onBindViewHolder doesn't replace this context, so the tap check uses the one the row
            // was inflated with.
            context = itemView.getContext();
            itemText = (TextView) itemView.findViewById(R.id.tv_item_dialog_menu);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);

        }

        public void setItemText(Modulo item) {
            modulo = item;
            String textoItem = item.getNombre();
            itemText.setText(textoItem);
            // getIcono must name a field of R.drawable. An unknown or null name gives back 0.
            int icono = getIDForResourceName(modulo.getIcono());
            // The icon goes to the left of the text. A 0 id means no drawable, so a bad name
            // leaves the row without an icon instead of failing.
            itemText.setCompoundDrawablesWithIntrinsicBounds(icono,0,0,0);
        }

        @Override
        public void onClick(View v) {
            // The class must match exactly; otherwise the tap is ignored.
            if (context.getClass().equals(MainActivity.class)){
                Intent intent = new Intent();
                intent.putExtra("target","ModulosHome");
                intent.putExtra("title","");
                intent.putExtra("modulo",modulo);
                ((MainActivity) context).changeFragment(intent);
            }
        }
    }

    // Looks up the drawable id by its field name in R.drawable
    private int getIDForResourceName(String resourceName) {
        // Reflection on the generated R class. An unknown or null name is caught and logged, and
        // 0 (no icon) is returned in place of an id.
        int id;
        try {
            // getInt(null) reads a static field, so no R.drawable instance is needed.
            id = R.drawable.class.getField(resourceName).getInt(null);
        } catch (Exception e) {
            Log.e("GridItemsAdapter", "Error: Couldn't get a drawable id.", e);
            id = 0;
        }
        return id;
    }

}
