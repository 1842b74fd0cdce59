/*
 * Shows the referral terms of use in a WebView, loading the URL from a string resource each time
 * the fragment starts. The host's loader is shown before loading and hidden by the WebViewClient
 * when the page finishes, so the host activity must be a BaseActivity.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.R;

public class ReferralTerms extends BaseFragment{

    WebView webView;

    @Override
    public int getActionBarTitle() {
        return R.string.referral_title;
    }

    @Override
    public int getActionBarLeftTextResource() {
        return R.string.referralTerms_back;
    }

    @Override
    public void onActionBarLeftClick(){
        goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.referral_terms, null);

        webView = (WebView) v.findViewById(R.id.referral_termsView);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((BaseActivity)getBaseActivity()).showLoader();

        String url = getStringResource(R.string.referral_termsOfUseUrl);
        // onPageFinished is the only place the loader is hidden; the client is set before loadUrl
        // so the first page's finish is caught.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ((BaseActivity)getBaseActivity()).hideLoader();
            }
        });
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled and may open windows on its own; overview mode fits the page width
        // to the view, and the built-in zoom controls are off.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webView.loadUrl(url);

    }

    @Override
    public String getScreenName(){
        return "referral_info";
    }
}
