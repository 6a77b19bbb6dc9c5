package co.com.calvodor.realtimesecurity.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseFragment extends Fragment {

    /**
     * One bundle for each subclass, so the bundle saved on a screen's pause goes only to a screen
     * of the same class when it resumes.
     */
    private static Map<Class<?>, Bundle> data = new HashMap<>();

    @Override
    public void onPause() {
        data.put(getClass(), getData());
        super.onPause();
    }

    @Override
    public void onResume() {
        if (data.get(getClass()) != null) {
            recoverData(data.get(getClass()));
        }
        super.onResume();
    }

    /**
     * Funcion que guarda todos los datos necesarios para recuperar la vista del fragment donde
     * se este utilizando
     * @return Bundle con todos los datos necesarios
     */
    public abstract Bundle getData();

    /**
     * Funcion que recupera los datos guardados en el Bundle para devolverlos a la vista
     * @param b Bundle con los datos guardados
     */
    public abstract void recoverData(Bundle b);
}
