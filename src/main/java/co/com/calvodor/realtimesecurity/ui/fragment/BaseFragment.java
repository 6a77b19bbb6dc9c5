package co.com.calvodor.realtimesecurity.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

    /**
     * data is static, so one bundle is shared by every subclass. The bundle saved on one
     * fragment's pause goes to whichever fragment resumes next.
     */
    private static Bundle data;

    @Override
    public void onPause() {
        data = getData();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (data != null) {
            recoverData(data);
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
