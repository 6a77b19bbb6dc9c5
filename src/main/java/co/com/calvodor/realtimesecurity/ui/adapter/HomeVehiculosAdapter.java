/*
 * Supplies modules to a list or grid through BaseAdapter, drawing each one as a name plus an icon
 * found by its drawable name. It keeps the caller's list itself and reuses row views handed back
 * in convertView.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Modulo;

import java.util.ArrayList;

public class HomeVehiculosAdapter extends BaseAdapter {

    ArrayList<Modulo> mModulo;
    Context mContext;

    /**
     * Keeps the caller's list rather than a copy. Its elements must be Modulo objects, which the
     * raw parameter type doesn't check at compile time.
     */
    public HomeVehiculosAdapter(Context context, ArrayList modulos) {
        mContext = context;
        mModulo = modulos;
    }

    @Override
    public int getCount() {
        return mModulo.size();
    }

    @Override
    public Object getItem(int position) {
        return mModulo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view already has the layout, so inflation happens only when convertView is
        // null.
        if (view == null) {
            view = inflatedViewWithContextInParentView(R.layout.item_menu, mContext, parent);
        }

        Modulo modulo = mModulo.get(position);
        // Overwrites the module's id with its position each time it is drawn, so the id matches
        // where the module was last shown.
        modulo.setId(position);
        TextView opcion = (TextView) view.findViewById(R.id.tv_section_menu);
        opcion.setText(modulo.getNombre());
        ImageView icono = (ImageView) view.findViewById(R.id.img_section_menu);
        icono.setImageResource(getIDForResourceName(modulo.getIcono()));
        return view;
    }

    private View inflatedViewWithContextInParentView(int layoutId, Context context, ViewGroup parentView) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, parentView, false);
    }

    // Looks up the drawable id by its field name in R.drawable
    private int getIDForResourceName(String resourceName) {
        int id;
        try {
            id = R.drawable.class.getField(resourceName).getInt(null);
        } catch (Exception e) {
            Log.e("GridItemsAdapter", "Error: Couldn't get a drawable id.", e);
            // A failed lookup returns -1, which getView passes on to setImageResource.
            id = -1;
        }
        return id;
    }


}
