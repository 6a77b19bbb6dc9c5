/*
 * Shows one support point in the article layout: its name as the title and its detail text, with
 * phone-like digit runs turned into tappable spans. The point arrives through setArguments or
 * through recoverData. getData hands it back under the key Apoyo, which recoverData reads.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.PuntoApoyo;
import co.com.calvodor.realtimesecurity.utilities.CustomSpannable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetalleApoyoFragment extends BaseFragment {

    private TextView mTextoArticulo;
    private TextView mTituloArticulo;
    private TextView mCategoriaArticulo;
    private PuntoApoyo mApoyo;
    /**
     * Kept so that recoverData can draw into the same layout after the view exists.
     */
    RelativeLayout rl;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args) {
        // A Bundle without an apoyo entry keeps the point that is already set.
        PuntoApoyo apoyo = args.getParcelable("apoyo");
        if (apoyo != null) {
            mApoyo = apoyo;
        }
        super.setArguments(args);
    }

    public static DetalleApoyoFragment newInstance() {

        return new DetalleApoyoFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_articulo, container, false);
        rl = (RelativeLayout) view.findViewById(R.id.rl_articulo);
        mTituloArticulo = (TextView)  view.findViewById(R.id.txt_titulo_articulo);
        mTextoArticulo = (TextView) view.findViewById(R.id.txt_detalle_articulo);
        mCategoriaArticulo = (TextView) view.findViewById(R.id.txt_categoria_articulo);
        setDetalleApoyo(rl);
        return view;
    }

    /**
     *
     * Dibuja los datos correspondientes al Apoyo seleccionado
     * */
    private void setDetalleApoyo(RelativeLayout relativeLayout) {

        // With no point set, the view stays as inflated, and recoverData can draw it later.
        if(mApoyo == null){
            return;
        }

        // The category line of the shared article layout is taken out for support points.
        relativeLayout.removeView(mCategoriaArticulo);

        SpannableString ss = new SpannableString(mApoyo.getDetalle());
        // Matches three digits, an optional dash and six or seven more, such as "123-4567890" or
        // "1234567890"; every match in the detail gets its own CustomSpannable.
        Pattern pattern = Pattern.compile("[0-9]{3}-?[0-9]{6,7}");
        Matcher matcher = pattern.matcher(ss);
        while(matcher.find()) {
            ss.setSpan(new CustomSpannable(getActivity()),matcher.start(),matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mTituloArticulo.setText(mApoyo.getNombre());
        mTextoArticulo.setText(ss);
        // LinkMovementMethod lets the spans receive taps, and the transparent highlight hides the
        // selection colour when a span is tapped.
        mTextoArticulo.setMovementMethod(LinkMovementMethod.getInstance());
        mTextoArticulo.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Retorna data del Fragment.
     */
    @Override
    public Bundle getData() {
        Bundle args = new Bundle();
        args.putParcelable("Apoyo", mApoyo);
        return args;
    }

    /**
     * Recoger data retornada por el Fragment.
     */
    @Override
    public void recoverData(Bundle args) {
        PuntoApoyo apoyo = args.getParcelable("Apoyo");
        // Data is taken only when no point is set yet, so a point given through setArguments is
        // never replaced.
        if(mApoyo==null){
            mApoyo = apoyo;
            setDetalleApoyo(rl);
        }
    }
}
