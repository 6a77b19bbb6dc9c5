/*
 * Shows the sub-modules of the Modulo passed in the arguments as a grid. On a tap it copies that
 * sub-module's target, name, id, new-allowed flag, category and support number into an Intent and
 * hands it to MainActivity.changeFragment.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Modulo;
import co.com.calvodor.realtimesecurity.io.ApiConstants;
import co.com.calvodor.realtimesecurity.ui.adapter.HomeVehiculosAdapter;

/**
 * The sub-modules of one module in a grid; a sub-module opens its screen with the arguments that
 * screen reads.
 */
public class ModulosHomeFragment extends Fragment {

    public static ModulosHomeFragment newInstance() {
        return new ModulosHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modulos_home, container, false);
        // newInstance sets no arguments, so the caller must add a Modulo under ApiConstants.MODULO
        // before the view is created; without it, this line or the next use of modulo fails.
        final Modulo modulo = getArguments().getParcelable(ApiConstants.MODULO);
        GridView grid = (GridView) view.findViewById(R.id.grid_modulos);
        grid.setAdapter(new HomeVehiculosAdapter(getContext(), modulo.getSubmodulos()));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes the same list given to the adapter, so the tapped cell and the
                // sub-module read here match while that list is unchanged.
                Modulo sub = modulo.getSubmodulos().get(position);
                Intent intent = new Intent();
                intent.putExtra(ApiConstants.TARGET, sub.getTarget());
                intent.putExtra(ApiConstants.TITLE, sub.getNombre());
                intent.putExtra(ApiConstants.IDMODULO, sub.getIdModulo());
                intent.putExtra(ApiConstants.MODULOS_NUEVOPERMITIDO, sub.isNuevoPermitido());
                // This key is a literal string, not an ApiConstants value, so the receiving screen
                // must read exactly "idcategoria".
                intent.putExtra("idcategoria", sub.getIdCategoria());
                intent.putExtra(ApiConstants.NUM_APOYO, sub.getNumApoyo());
                ((MainActivity) getActivity()).changeFragment(intent);
            }
        });
        return view;
    }
}
