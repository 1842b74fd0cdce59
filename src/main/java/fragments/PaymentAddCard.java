package fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.R;

/**
 * Runs the add-card web form in a WebView. The form URL is built by Data.getApi() from a temporary
 * token, which setTempToken must supply before onStart loads the page. onPageStarted watches each
 * navigation for the API's success and failure URLs. Success stops loading and returns to
 * whichever screen started the payment, through the host's Checkout.PaymentActions. Failure shows
 * an error and reloads the same form so the user can try again. A loader is shown in onStart and
 * hidden whenever a page finishes.
 */
public class PaymentAddCard extends BaseFragment{

	/**
	 * Used both for the first form URL and for the reload after a failure, so the retry uses the
	 * same token.
	 */
	private String mTempToken;

	WebView mWebview;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.payment_addcard,null);
		
		mWebview = (WebView) view.findViewById(R.id.add_card_iframe);
		
	return view;
	}
	
	private static final String TAG = "ZALTADOR_AddCard";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
		public void onStart() {
			super.onStart();
			
			
			((BaseActivity)getBaseActivity()).showLoader();
			Analytics.trackIntercom("visited creditcard input screen");
			
			mWebview.setWebViewClient(new WebViewClient() {

	            @Override
	            public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            	
	                ZaltadorLog.d(TAG,"start " + url);
	                
	                // The match is a substring test, so extra query parameters on the success or
	                // failure URL still match. Success is checked first.
	                if (url.contains(Data.getApi().getAddCardSuccessUrl())){
	                	mWebview.stopLoading();
	                	Analytics.trackFirebasePaymentCardAdded();
		                ((Checkout.PaymentActions) getBaseActivity()).returnToPaymentInitiator();
	                }
	                else if (url.contains(Data.getApi().getAddCardFailUrl())){
		                showToastMsgLong(R.string.payments_addcard_error);
		                Analytics.trackFirebasePaymentCardFailed();
		                mWebview.stopLoading();
		                // Failure stays on this screen: the current navigation is stopped and the
		                // form is loaded again with the same token.
		                mWebview.loadUrl(Data.getApi().getAddCardUrl(mTempToken));
	                }
	            }

	            // Hides the loader after every finished page, including a form reloaded after a
	            // failure.
	            @Override
	            public void onPageFinished(WebView view, String url) {
	            	((BaseActivity)getBaseActivity()).hideLoader();
	                ZaltadorLog.d(TAG,"finished " + url);
	            }
	        });
	        
	        
	        // The URL is built on each onStart, so the token must already be set at that point.
	        String url = Data.getApi().getAddCardUrl(mTempToken);
	        ZaltadorLog.d(TAG,"addcard " + url);
	        
	        // Settings are applied before loadUrl, so the form loads with JavaScript and DOM
	        // storage already enabled.
	        final WebSettings webSettings = mWebview.getSettings();
	        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setDomStorageEnabled(true);
	        webSettings.setBuiltInZoomControls(false);
	        mWebview.loadUrl(url);
	        mWebview.setVerticalScrollBarEnabled(true);
	        mWebview.setHorizontalScrollBarEnabled(true);
			
		}

	
	@Override
	public int getActionBarTitle() {
		return R.string.payments_addcard_title;
	}

	@Override
	public int getActionBarLeftTextResource() {
		return R.string.back;
	}

	@Override
	public void onActionBarLeftClick() {
		goBack();
	}
	
	/**
	 * Call this before the fragment starts, because onStart reads the token to build the form URL.
	 */
	public void setTempToken(String token){
		mTempToken = token;
	}

	@Override
	public String getScreenName() {
		return "add card";
	}
}
