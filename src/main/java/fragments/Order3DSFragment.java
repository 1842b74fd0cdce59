/*
 * Shows a payment-check web page in a WebView and turns its outcome into calls on the host
 * activity, which must implement Checkout.PaymentActions. The page URL is placed in the fragment
 * arguments by newInstance and read back in onCreateView, and onStart loads it. Every navigation
 * goes through onPageStarted. A URL with the success marker stops loading and has its Base64
 * "data" query parameter decoded to UTF-8 JSON by getDataParamFromUrl. The nested main info is
 * re-serialized and passed to on3DSSuccess. A URL with the failure marker shows an error and
 * reports on3DSFailure, and both outcomes then return to the order.
 */
package fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import global.Analytics;
import global.ZaltadorLog;
import global.Full3dsResponse;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.MainActivity;
import gr.zaltador.library.R;

public class Order3DSFragment extends BaseFragment{
/**
 * Bundle key shared by newInstance, which writes the URL, and onCreateView, which reads it.
 */
private static final String URL_3DS ="URL_3DS";

	WebView mWebview;
	String mURLToLoad;

	/**
	 * The URL goes in the arguments Bundle rather than a constructor, so it is still there when
	 * the framework re-creates the fragment.
	 */
	public static Order3DSFragment newInstance(String urlToLoad){
		Bundle b = new Bundle();
        b.putString(URL_3DS, urlToLoad);
        
        Order3DSFragment frag = new Order3DSFragment();
        frag.setArguments(b);
       
        return frag;
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.payment_addcard,null);
		mWebview = (WebView) view.findViewById(R.id.add_card_iframe);
		
		// Requires construction through newInstance, because getArguments() is null for a fragment
		// created without a Bundle.
		mURLToLoad = getArguments().getString(URL_3DS);
		
	return view;
	}
	
	private static final String TAG = "ZALTADOR_3DS";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
		public void onStart() {
			super.onStart();
			
			
			((BaseActivity)getBaseActivity()).showLoader();
			Analytics.trackIntercom("visited 3ds input screen");
			
			// The client is set before loadUrl below, so navigations from the very first page are
			// seen as well.
			mWebview.setWebViewClient(new WebViewClient() {

	            @Override
	            public void onPageStarted(WebView view, String url, Bitmap favicon) {
	                ZaltadorLog.d(TAG,"start " + url);
	                
	                // onPageStarted also fires for redirects, so the result URL is caught as soon
	                // as navigation reaches it. The success test runs first, so a URL containing
	                // both markers counts as success.
	                if (url.contains("init-3ds-piraeus/success")){
	                	mWebview.stopLoading();
	                	Analytics.trackFirebaseOrder3dsSucceeded();
		                ((Checkout.PaymentActions) getBaseActivity()).on3DSSuccess(getDataParamFromUrl(url));
		                ((Checkout.PaymentActions) getBaseActivity()).returnToOrder();
	                }
	                else if (url.contains("init-3ds-piraeus/fail")){
		                // Failure shows a long toast, stops the page and returns to the order,
		                // with no retry on this screen.
		                showToastMsgLong(R.string.payments_addcard_error);
		                Analytics.trackFirebaseOrder3dsFailed();
		                mWebview.stopLoading();
		                ((Checkout.PaymentActions) getBaseActivity()).on3DSFailure();
		                ((Checkout.PaymentActions) getBaseActivity()).returnToOrder();
	                }

	            }

	            // Every finished page hides the loader shown in onStart, and the first one ends
	            // the initial wait.
	            @Override
	            public void onPageFinished(WebView view, String url) {
	            	((BaseActivity)getBaseActivity()).hideLoader();
	                ZaltadorLog.d(TAG,"finished " + url);
	            }
	        });
	        // These settings are applied before loadUrl, so the first page already runs with
	        // JavaScript and DOM storage enabled.
	        final WebSettings webSettings = mWebview.getSettings();
	        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setDomStorageEnabled(true);
	        webSettings.setBuiltInZoomControls(false);
	        mWebview.loadUrl(mURLToLoad);
	        mWebview.setVerticalScrollBarEnabled(true);
	        mWebview.setHorizontalScrollBarEnabled(true);
		}

	
	@Override
	public int getActionBarTitle() {
		return R.string.payments_3ds_title;
	}

	@Override
	public int getActionBarLeftTextResource() {
		return R.string.back;
	}

	@Override
	public void onActionBarLeftClick() {
		// Leaving by the back button also ends the order process in MainActivity before navigating
		// back.
		MainActivity.deactivateOrderProcess();
		goBack();
	}
	

	
		/**
		 * Reads the "data" query parameter and Base64-decodes it with the default alphabet. It
		 * then interprets the bytes as UTF-8 JSON and reduces the result to its main info. Any
		 * exception thrown inside the try is printed and gives null, and that null is what
		 * on3DSSuccess then receives.
		 */
		private String getDataParamFromUrl(String url){
			byte[] byteResp = Base64.decode(Uri.parse(url).getQueryParameter("data"),Base64.DEFAULT);
			
			try {
				return getMain3dsValue(new String(byteResp, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return null;
			
		}
	
		private String getMain3dsValue(String response){
			// Gson maps the full JSON onto Full3dsResponse. Only getMainInfo() is serialized back,
			// so the caller gets that nested object as a JSON string.
			Full3dsResponse fr = new Gson().fromJson(response, Full3dsResponse.class);
			return new Gson().toJson(fr.getMainInfo());
		}


		@Override
		public String getScreenName() {
			return "order 3ds";
		}
}
