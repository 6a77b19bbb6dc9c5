/*
 * Displays a flights web page in a WebView, loading the address from the url_vuelos string
 * resource each time the view is built.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.com.calvodor.realtimesecurity.R;

/*
 * Fragment para mostrar la pagina de vuelos en un WebView
 */
public class VuelosFragment extends Fragment {

    private WebView mWebView;

    public static final String LOG_TAG = "co.com.calvodor.realtimesecurity.ui.fragment.VuelosFragment";

    public VuelosFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     *  Obtiene la instancia prinicpal del fragment cuando sea llamada
     */
    public static VuelosFragment newInstance() {
        return new VuelosFragment();
    }

    /*
     *  Método para la construcción de la vista que podrá ver el usuario
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.fragment_vuelos, container, false);
        mWebView = (WebView) rootview.findViewById(R.id.webView);
        // JavaScript is enabled before loading, so scripts on the page can run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Loaded on every view creation; no WebView state is kept across recreation, so the page
        // starts over.
        mWebView.loadUrl(getResources().getString(R.string.url_vuelos));

        return rootview;
    }
}
