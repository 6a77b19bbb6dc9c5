/*
 * Shows a fixed web page in a WebView with JavaScript enabled, and sets the activity title.
 * getData returns an empty Bundle and recoverData ignores its input, so the fragment carries no
 * state through those BaseFragment hooks.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.com.calvodor.realtimesecurity.R;

public class ConduccionComentadaFragment extends BaseFragment {
    private static final String TAG="ConduccionFragment";

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Bundle getData() {
        return new Bundle();
    }

    @Override
    public void recoverData(Bundle data) {

    }

    public ConduccionComentadaFragment() {
    }

    public static ConduccionComentadaFragment newInstance() {
        return new ConduccionComentadaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the fragment_vuelos layout, so that layout must contain a WebView with the id
        // webView.
        View view = inflater.inflate(R.layout.fragment_vuelos, container, false);

        mWebView = (WebView) view.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("https://intranet.example/teams/portal/SitePages/Home.aspx");

        // The title is read from resources each time the view is created.
        setTitleFragment(getContext().getResources().getString(R.string.title_conduccion));

        return view;
    }

    private void setTitleFragment(String title) {
        getActivity().setTitle(title);
    }


}
