/*
 * Shows the title, date, source, city and body of one news item. The Noticia is taken from the
 * "noticia" argument when setArguments is called, or restored through recoverData. getData saves
 * it under the same key. onCreateView binds the text views and fills them at once when an item is
 * already present.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Noticia;

/**
 * Fragment que muestra los elementos de una noticia seleccionada
 */
public class DetalleNoticiaFragment extends BaseFragment {

    private TextView mTituloNoticia;
    private TextView mFechaNoticia;
    private TextView mFuenteNoticia;
    private TextView mCiudadNoticia;
    private TextView mDetalleNoticia;

    /**
     * Stays null until setArguments or recoverData supplies an item; while it is null,
     * setDetalleNoticia writes nothing.
     */
    private Noticia mNoticia;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Recepcion de la noticia seleccionada anteriormente
     */
    @Override
    public void setArguments(Bundle args) {
        // The item is captured as soon as the bundle is set. A bundle without "noticia" keeps any
        // item set earlier.
        Noticia noticia = args.getParcelable("noticia");

        if (noticia != null) {
            mNoticia = noticia;
        }
        super.setArguments(args);
    }

    public static DetalleNoticiaFragment newInstance() {
        return new DetalleNoticiaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detalle_noticia, container, false);

        mTituloNoticia = (TextView) v.findViewById(R.id.txt_titulo_noticia);
        mFechaNoticia = (TextView) v.findViewById(R.id.txt_fecha_noticia);
        mFuenteNoticia = (TextView) v.findViewById(R.id.txt_fuente_noticia);
        mCiudadNoticia = (TextView) v.findViewById(R.id.txt_ciudad_noticia);
        mDetalleNoticia = (TextView) v.findViewById(R.id.txt_detalle_noticia);

        // Runs only after all five views are found, because setDetalleNoticia writes to each of
        // them.
        setDetalleNoticia();

        return v;
    }

    private void setDetalleNoticia(){
        if (mNoticia == null){
            return;
        }
        mTituloNoticia.setText(mNoticia.getTitulo());
        mFechaNoticia.setText(mNoticia.getFecha());
        mFuenteNoticia.setText(mNoticia.getFuente());
        mCiudadNoticia.setText(mNoticia.getCiudad());
        mDetalleNoticia.setText(mNoticia.getDetalle());

    }

    private void setDummyContent(){
        // Replaces mNoticia with a sample item that has fixed title, source, date and city values
        // and placeholder body text.
        mNoticia = new Noticia("1", "Remezón de la policía: salen de la institución decenas de oficiales",
                "","RCN RADIO","25 de Abril 2015", "Bogotá","D.C.");
        mNoticia.setDetalle("Lorem ipsum dolor sit amet, consectetur adipiscing elit. " +
                "Donec et fermentum lacus, ac pretium mi. Nam neque ante, lobortis vel quam in," +
                " hendrerit dapibus justo. Maecenas et augue quis sapien vulputate maximus nec quis velit." +
                " Aenean sit amet magna non odio porttitor tristique ac quis lacus." +
                " Vestibulum augue leo, rutrum lobortis mi id, molestie pellentesque metus. " +
                "Donec eu auctor purus. Maecenas vestibulum porttitor convallis. Sed viverra tincidunt ex, " +
                "et efficitur est tincidunt id. Nulla molestie tortor libero, ac finibus massa lobortis ut."
        );
    }


    @Override
    public Bundle getData() {
        Bundle data = new Bundle();
        // Uses the same "noticia" key that setArguments and recoverData read.
        data.putParcelable("noticia", mNoticia);
        return data;
    }

    @Override
    public void recoverData(Bundle data) {
        Noticia n = data.getParcelable("noticia");
        // A restored item is used only when none is present, so an item already taken from the
        // arguments wins. The views are refreshed right after it is assigned.
        if (mNoticia == null){
            mNoticia = n;
            setDetalleNoticia();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
