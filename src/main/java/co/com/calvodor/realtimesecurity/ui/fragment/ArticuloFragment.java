/*
 * Shows an article whose text comes from the "numApoyo" argument. Every run of ten digits and the
 * first "123" are marked with CustomSpannable spans, and the text view gets LinkMovementMethod so
 * that clickable spans respond to touch. onCreateView calls setContent before setArticulo, because
 * setArticulo reads the article built there. The title and category views are removed from the
 * layout, so only the text is shown.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Articulo;
import co.com.calvodor.realtimesecurity.utilities.CustomSpannable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticuloFragment extends Fragment {

    private Articulo mArticulo;
    private TextView mTituloArticulo, mTextoArticulo, mCategoriaArticulo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public static ArticuloFragment newInstance(){
        return new ArticuloFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_articulo,container, false);
        RelativeLayout rlMainLayout = (RelativeLayout) rootView.findViewById(R.id.rl_articulo);

        mTituloArticulo = (TextView) rootView.findViewById(R.id.txt_titulo_articulo);
        mTextoArticulo = (TextView) rootView.findViewById(R.id.txt_detalle_articulo);
        mCategoriaArticulo = (TextView) rootView.findViewById(R.id.txt_categoria_articulo);

        setContent();
        setArticulo(rlMainLayout);
        return rootView;
    }

    private void setArticulo(RelativeLayout mainLayout){
        // The title and category views are taken out of the layout instead of being filled.
        mainLayout.removeView(mTituloArticulo);
        mainLayout.removeView(mCategoriaArticulo);
        SpannableString spannableText = new SpannableString(mArticulo.getTexto());

        // find() scans left to right without overlaps. For example, ten digits in a row get one
        // span, and a twelve-digit run gets one span over its first ten digits only.
        Pattern regexNumbers = Pattern.compile("[0-9]{10}");
        Matcher matchFilter = regexNumbers.matcher(spannableText);
        while (matchFilter.find()){
            spannableText.setSpan(new CustomSpannable(getActivity()), matchFilter.start(), matchFilter.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        Pattern regexNumbers123 = Pattern.compile("123");
        Matcher matchFilter123 = regexNumbers123.matcher(spannableText);
        // An if rather than a loop marks only the first "123". That match may sit inside a
        // ten-digit run marked above, giving those characters two spans.
        if(matchFilter123.find()){
            spannableText.setSpan(new CustomSpannable(getActivity()), matchFilter123.start(), matchFilter123.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mTextoArticulo.setText(spannableText);
        mTextoArticulo.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight means tapping a span does not paint a background over the
        // pressed text.
        mTextoArticulo.setHighlightColor(Color.TRANSPARENT);
    }

    private void setContent(){

        mArticulo = new Articulo();
        // Requires arguments containing "numApoyo". The text comes only from there; no other
        // article field is set.
        mArticulo.setTexto(getArguments().getString("numApoyo"));
    }

}
