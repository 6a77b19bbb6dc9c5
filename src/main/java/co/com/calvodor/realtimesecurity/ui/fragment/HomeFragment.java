/*
 * Builds the home list by reading the stored module reply, parsing it into Modulo objects and
 * handing them to a HomeAdapter inside a vertical RecyclerView. Parsing runs on every view
 * creation, so a reply saved again later appears the next time the view is built.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Modulo;
import co.com.calvodor.realtimesecurity.io.ApiConstants;
import co.com.calvodor.realtimesecurity.ui.adapter.HomeAdapter;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;

/**
 * Home: the user's modules from "ModulosString"; a module opens its sub-modules.
 */
public class HomeFragment extends Fragment {

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        RecyclerView lista = (RecyclerView) view.findViewById(R.id.list_home);
        lista.setLayoutManager(new LinearLayoutManager(getContext()));
        HomeAdapter adapter = new HomeAdapter(getContext());
        lista.setAdapter(adapter);
        // listar returns an empty list when the stored text is not valid JSON or has no resultados
        // array, so in that case the list simply shows no modules.
        adapter.addAll(Modulo.listar(DataManagement.getData(getContext(), ApiConstants.MODULOSSTRING)), true);
        return view;
    }
}
