/*
 * Shows app modules as RecyclerView rows with their names, and opens a module's screen when its
 * row is tapped. The owner fills the list through addAll. Each bind stores the module in its
 * holder, and a tap passes that module to MainActivity.changeFragment in an intent's extras.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Modulo;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomeViewHolder> {

    /**
     * Backing list of modules; it starts empty and is filled only through addAll.
     */
    ArrayList<Modulo> options;
    Context context;

    public HomeAdapter(Context context) {
        this.context = context;
        options = new ArrayList<>();
    }

    @Override
    public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_home, parent, false);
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
     * A null list throws. cleanFirst true replaces the modules and false appends them; either way
     * every row rebinds.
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
         * Module of the last bind; this is what a tap sends.
         */
        Modulo modulo;
        Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public HomeViewHolder(View itemView) {
            super(itemView);
            // onBindViewHolder doesn't replace this, so the check in onClick uses the context the
            // row view was inflated with.
            context = itemView.getContext();
            itemText = (TextView) itemView.findViewById(R.id.txt_item_home);
            itemIcon = (ImageView) itemView.findViewById(R.id.ic_item_home);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);

        }

        public void setItemText(Modulo item) {
            modulo = item;
            String textoItem = item.getNombre();
            itemText.setText(textoItem);
        }

        @Override
        public void onClick(View v) {
            // Only a context whose class is exactly MainActivity reacts; any other context makes
            // the tap do nothing.
            if (context.getClass().equals(MainActivity.class)){
                Intent intent = new Intent();
                intent.putExtra("target","ModulosHome");
                // An empty title goes along with the module. The intent has no component and only
                // carries extras.
                intent.putExtra("title","");
                intent.putExtra("modulo",modulo);
                ((MainActivity) context).changeFragment(intent);
            }
        }
    }

}
