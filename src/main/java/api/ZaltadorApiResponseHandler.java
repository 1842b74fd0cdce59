package api;

import android.os.Message;
import android.text.TextUtils;

import api.models.ZaltadorModelInterface;
import api.models.ZaltadorPaginationResource;

import global.ZaltadorLog;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that handles the responses from the Api calls.
 * 
 *
 */
public class ZaltadorApiResponseHandler {

	/////////////////////////////////////////////////////////
	// PRIVATE
	/////////////////////////////////////////////////////////
	/**
	 * TAG for log
	 */
	private static final String TAG = "ZALTADOR_ZaltadorApiResponseHandler";
		
	/**
	 * Pagination data for the current response.
	 */
	private ZaltadorPaginationResource pagination = null;
	
	/**
	 * The status code of the current response
	 */
	private int statusCode = 0;
	
	/**
	 * The next url to be polled (useful when polling periodically the same urls with parameters).
	 */
	private String nextUrl = null;
	 
	/**
	 * Should the message handler display a progress Dialog when sending the
	 * current request.
	 */
	private boolean showLoader;
	
	/////////////////////////////////////////////////////////
	// PROTECTED
	/////////////////////////////////////////////////////////
	/**
	 * Get the current response's status code
	 */
	protected int getStatusCode() {
		return statusCode;
	}
	
	/**
	 * Sets the status code of the current response
	 * @param value The status code of the current response
	 * @return The current handler object for chaining
	 */
	public ZaltadorApiResponseHandler setStatusCode(int value) {
		statusCode = value;
		return this;
	}
	
	/////////////////////////////////////////////////////////
	// PUBLIC
	/////////////////////////////////////////////////////////
	
	/**
	 * Constructor.
	 * Calls {@link #ZaltadorApiResponseHandler(Boolean)} with the default <b>showLoader = true</b>
	 */
	public ZaltadorApiResponseHandler() {
		this(true);
	}
	
	/**
	 * Constructor
	 * @param showLoader Should the message handler display a progress Dialog when 
	 * 			sending the current request.
	 */
	public ZaltadorApiResponseHandler(Boolean showLoader) {
		// The loader message is sent as soon as the handler is built, before any request is made.
		// A null argument throws on unboxing; it is caught here, and the field stays false.
		try {
			this.showLoader = showLoader;
			
			if (showLoader)		
				BaseActivity.handler.sendEmptyMessage(R.id.msg_showLoader);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when the response is being converted to a single item (as specified 
	 * by the ZaltadorModelInterface parameter of the calling get methods)
	 * 
	 * @param obj 
	 * 		The ZaltadorModelInterface object, instantiated from the returned JSON.
	 */
	public void onSuccess(ZaltadorModelInterface obj) {	
		// Every default onSuccess only hides the loader, so an override that skips super must call
		// onCompleted itself.
		onCompleted();
	}
	
	/**
	 * Called when the response is being converted to an array of items (as specified 
	 * by the ZaltadorModelInterface parameter of the calling get methods)
	 * 
	 * @param obj 
	 * 		The ZaltadorModelInterface array, instantiated from the returned JSON.
	 */
	public void onSuccess(ZaltadorModelInterface[] obj) {
		onCompleted();
	}
	
	/**
	 * Called when the response is a plain code
	 * 
	 * @param code The response code
	 */
	public void onSuccess(int code) {
		onCompleted();
	}
	
	/**
	 * Called when no data is to be returned
	 */
	public void onSuccess () {
		onCompleted();
	}
	
	public void onFailure(Throwable e, String response) {
		ZaltadorLog.d(TAG, "failure!");
		
		if (response != null)
			ZaltadorLog.e(getClass().getSimpleName(), response);
		
		if (e != null && e.getMessage() != null)
			ZaltadorLog.e(getClass().getSimpleName(), e.getMessage());
		
		// An unauthorized failure only sends the logout message; no error text is shown.
		if (e instanceof ZaltadorApiUnauthorizedException) {
			//user not logged in
			
			// Send a message that the user has been logged out
			BaseActivity.handler.sendEmptyMessage(R.id.msg_logout);
		} else {
			// Error messages appear only for handlers that showed the loader.
			if (showLoader) {
				// A 500 shows the generic error, and parsing the body below may then show a second
				// one.
				if (getStatusCode() == 500)
					showError();

				try {
					// A missing body, one that is not a JSON object, or one with no "error" key ends
					// in the generic error through JSONException.
					JSONObject errors = new JSONObject(response != null ? response : "") ;
					
					ZaltadorLog.d(TAG, "FAILURE: " + errors.toString());
					
					String res = "";
					
					// "error" is either one message or an object of field names to message arrays,
					// e.g. {"error":{"email":["taken","invalid"]}} gives "taken\ninvalid". A field
					// with a single string adds that string.
					if (errors.get("error") instanceof String)
						res = errors.getString("error");
					else {
						JSONObject errorList = errors.getJSONObject("error");
						String columnId;
						JSONArray individualError;
						
						Iterator<String> it = errorList.keys();
						 
						while (it.hasNext()) {
						   columnId = it.next();
						   
						   //there might be an arrays of errors (arrays of strings) or just 1 error (1 string)
						   if (errorList.get(columnId) instanceof JSONArray) {
							   individualError = (JSONArray) errorList.get(columnId);
							  					  
							   for (int i = 0; i < individualError.length(); i++) {
								   
								   if (!TextUtils.isEmpty(res))
									   res += "\n";
								   res += individualError.getString(i);
								  
							   }
						   } else if (errorList.get(columnId) instanceof String) {
							   if (!TextUtils.isEmpty(res))
								   res += "\n";
							   res += errorList.getString(columnId);
						   }
						}
					}
					
					if (TextUtils.isEmpty(res))
						showError();
					else
						showError(res);
					
				} catch (JSONException ee) {
					showError();
				}
			}
		}
		
		// This runs on every path, logout included, so the loader is always hidden.
		onCompleted();
	}
	
	/**
	 * Shows an error message with generic information
	 */
	public void showError() {
		BaseActivity.handler.sendEmptyMessage(R.id.msg_connectionerror);
	}
	
	/**
	 * Shows an error message with the specified information
	 */
	public void showError(String text) {
		// No "what" is set here, so the receiving handler gets the text only through obj.
		Message m = Message.obtain(BaseActivity.handler);
		
		m.obj = text;
		
		BaseActivity.handler.sendMessage(m);
	}
	
	/**
	 * Called when either onSuccess or onFailure is called.
	 */
	public void onCompleted() {
		BaseActivity.handler.sendEmptyMessage(R.id.msg_hideLoader);
	}
	
	/**
	 * Gets the current url to be polled (useful when polling periodically the same urls 
	 * with parameters).
	 * 
	 * @return The current url to be polled.
	 */
	public String getNextUrl() {
		return nextUrl;
	}
	
	/**
	 * Sets the current url to be polled (useful when polling periodically the same urls 
	 * with parameters) and returns the current object.
	 * 
	 * @return The current object.
	 */
	public ZaltadorApiResponseHandler setNextUrl(String value) {
		nextUrl = value;
		return this;
	}
	
	/**
	 * Sets the a paginationResource Resource for the current response.
	 * @return The current handler object for chaining
	 */
	public ZaltadorApiResponseHandler setPaginationResource(ZaltadorPaginationResource value) {
		pagination = value;
		
		return this;
	}
	
	/////////////////////////////////////////////////////////
	// HELPER METHODS
	/////////////////////////////////////////////////////////
	
	/**
	 * Current Page for items <b>[Pagination-Current-Page]</b>
	 * @return paginationResource Current-Page
	 */
	protected int getCurrentPage() {
		// All pagination getters return -1 when no pagination was set.
		if (pagination != null)
			return pagination.currentPage;
		else
			return -1;
	}
	
	/**
	 * TotalItems for items <b>[Pagination-Total-Item-Count]</b>
	 * @return paginationResource Total-Item-Count
	 */
	protected int getTotalItems() {
		if (pagination != null)
			return pagination.totalItems;
		else
			return -1;
	}
	
	/**
	 * ItemsPerPage for items <b>[Pagination-Items-Per-Page]</b>
	 * @return paginationResource Items-Per-Page
	 */
	protected int getItemsPerPage() {
		if (pagination != null)
			return pagination.itemsPerPage;
		else
			return -1;
	}
	
	/**
	 * Next Page for items
	 * @return paginationResource next page
	 */
	protected int getNextPage() {
		if (pagination != null)
			return pagination.nextPage;
		else
			return -1;
	}
}
