package api;

import android.os.Handler;
import android.os.Looper;

import api.models.ZaltadorPaginationResource;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import global.ZaltadorLog;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp callback that parses the body as JSON and hands the result to the onSuccess or onFailure
 * overrides on the main thread.
 */
public class ZaltadorJsonHttpResponseHandler implements Callback {

	/////////////////////////////////////////////////////////
	// PRIVATE
	/////////////////////////////////////////////////////////
	/**
	 * TAG
	 */
	private static final String TAG = "ZaltadorJsonHttpResponseHandler";

	/**
	 * The status code of the request
	 */
	protected int  statusCode;
	
	/**
	 * The headers of the request
	 */
	protected Headers headers;
	
	/**
	 * Mainly OnSuccess messages might return pagination
	 */
	protected ZaltadorPaginationResource pagination;
	
	/**
	 * Get the status code of the response
	 * 
	 * @return The status code of the response
	 */
	public int getStatusCode() {
		return statusCode;
	}
	
	/**
	 * Get the headers of the response
	 * 
	 * @return The headers of the response
	 */
	public Headers getHeaders() {
		return headers;
	}
	
	/**
	 * Returns the headers as a readable string.
	 * 
	 * @param headers The response headers to be converted
	 * @return The header set as a string
	 */
	private String headersToString(Headers headers) {
		String result = "";
		
		if (headers == null)
			return result;
		
		for (int i=0; i<headers.size(); i++)
			result += headers.name(i) + ": " + headers.value(i) + ", ";
				
		return result;
	}
	
	/**
	 * Calls the proper (onSuccess or onFailure) method depending on the response
	 * 
	 * @param success True for onSuccess, False for onFailure
	 * @param response The object value depends on the value of the success flag
	 * @param msg optional message (used when success == false) 
	 */
	private void postToUiThread(final boolean success, final Object response, final String msg) {
		// Subscriber callbacks always run on the main looper, in the order they were posted.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				if (success) {
					if(response == null)
					{
						// A 204 with no content reaches onSuccess(JSONObject) with null.
						onSuccess((JSONObject) null);
					}else if(response instanceof JSONArray)
					{
						onSuccess((JSONArray) response);
					} 
					else if (response instanceof JSONObject)
					{
						onSuccess((JSONObject) response);
					} else if (response instanceof String){
						onSuccessHTMLResponse((String) response);
					}
					else {
						Throwable t = new Exception("Object of class " + response.getClass() + " can't be handled in postToUiThread");
						t.printStackTrace();
						onFailure(t, msg);
					}
					
				} else {
					// onFailure always gets a non-null Throwable; a missing or unknown one is
					// replaced with a new Exception.
					if(response == null)
					{
						Throwable t = new Exception("Tried to call onFailure with null exception");
						t.printStackTrace();
						onFailure(t, msg);
					} else {
					
						if(response instanceof Throwable)
							onFailure((Throwable) response, msg);
						else {
							Throwable t = new Exception("Object of class " + response.getClass() + " can't be handled in postToUiThread");
							t.printStackTrace();
							onFailure(t, msg);
						}
					}
						
				}
			}
		});
		
	}
	
	/**
	 * Called than the response is a JSONArray and the response is considered a success,
	 * calls onSuccess.
	 * 
	 * @param jsonArray The JSONArray of the response
	 */
	private void postSuccess(final JSONArray jsonArray) {
		postToUiThread(true, jsonArray, null);
	}
	
	/**
	 * Called than the response is a JSONObject and the response is considered a success,
	 * calls onSuccess.
	 * 
	 * @param jsonObject The JSONObject of the response
	 */
	private void postSuccess(final JSONObject jsonObject) {
		postToUiThread(true, jsonObject, null);
	}
	
	/**
	 * Called than the response is not a success,
	 * calls onFailure.
	 * 
	 * @param throwable The throwable that caused the request to fail
	 * @param responseBody The response body of the request
	 */
	private void postFailure(final Throwable throwable, final String responseBody) {
		postToUiThread(false, throwable, responseBody);
	}
	
	/**
	 * Overriding the onResponse method of the callback interface to define the behavior when
	 * the response is received
	 */
	@Override
	public void onResponse(Response response) throws IOException {
		// Status and headers are stored in fields before anything else, so a later response on the
		// same handler overwrites them.
		statusCode = response.code();
		headers = response.headers();
		
		if (response == null) {
			
			ZaltadorLog.e(TAG, "null response");
			
			postFailure(new Exception(), "null response");
			
			return;
		}
		
		// Get response body (if any) first
		String responseBodyString = "";
		ResponseBody responseBody = response.body();
		if (responseBody != null)
		{
			// The body can be read only once, so this string is used for every later check. A read
			// error propagates out of onResponse.
			responseBodyString = responseBody.string();
		}
		
		// Check response succesfull state
		if(!response.isSuccessful())
		{
			ZaltadorLog.d(TAG, "Failure: STATUS " + getStatusCode() + ", HEADERS " + headersToString(getHeaders()));
			ZaltadorLog.e(TAG, responseBodyString);

			// A 401 becomes ZaltadorApiUnauthorizedException so receivers can tell it apart by type,
			// and the body is replaced with fixed text.
			if (statusCode == 401) {
				//user not logged in
				Throwable t = new ZaltadorApiUnauthorizedException("User not authorized", new Exception());
				
				postFailure(t, "User not authorized");
			} else {
				postFailure(new Exception(), responseBodyString);
			}
		
			return;
		}
		
		ZaltadorLog.d(TAG, "Success: STATUS " + getStatusCode());
		
		pagination = new ZaltadorPaginationResource();
		
		// A non-numeric pagination header throws NumberFormatException out of onResponse.
		if (response.header("Pagination-Current-Page") != null)
			pagination.currentPage = Integer.parseInt(response.header("Pagination-Current-Page"));
		
		if (response.header("Pagination-Items-Per-Page") != null)
			pagination.itemsPerPage = Integer.parseInt(response.header("Pagination-Items-Per-Page"));
			
		if (response.header("Pagination-Total-Item-Count") != null)
			pagination.totalItems = Integer.parseInt(response.header("Pagination-Total-Item-Count"));
			
		pagination.validate();
		
		// Pagination is kept only when isComplete() holds; otherwise it is null.
		if (!pagination.isComplete())
			pagination = null;
		
		// Trimming keeps leading whitespace from hiding a leading { or [.
		String responseBodyTrimmed = responseBodyString.trim();
		
		if (responseBodyTrimmed.isEmpty())
		{
			// An empty body counts as success only with status 204; any other status reports a
			// failure.
			if (statusCode == 204) {
				//no content
				final JSONObject obj = null;

				ZaltadorLog.d(TAG, "204 empty response body");
				postSuccess(obj);
				return;
			} else {
				ZaltadorLog.e(TAG, "Null response body");
				postFailure(new Exception("Null response body"), responseBodyTrimmed);
			}
			
		} else if (responseBodyTrimmed.startsWith("{")) {
			try {
				final JSONObject jsonObject = new JSONObject(responseBodyTrimmed);
				
				postSuccess(jsonObject);
				
			} catch (JSONException e) {
				ZaltadorLog.e(TAG, "JSONObject exception in handling server response: " + (e != null ? e.getMessage() : ""));
				postFailure(e, responseBodyTrimmed);
				return;
			}
		} else if (responseBodyTrimmed.startsWith("[")) {
			try {
				final JSONArray jsonArray = new JSONArray(responseBodyTrimmed);
				
				postSuccess(jsonArray);
				
			} catch (JSONException e) {
				ZaltadorLog.e(TAG, "JSONArray exception in handling server response " + (e != null ? e.getMessage() : ""));
				postFailure(e, responseBodyTrimmed);
				return;
			} 

		} else {
		    // assume it is html
			if (response.request().urlString().contains("init_3ds")) {
				//for 3Dsecure, we expect html
				postToUiThread(true, responseBodyTrimmed, null);
				return;
			}
			
			ZaltadorLog.e(TAG, "Malformated server response (must start with { or [ ot be considered JSONObject or JSONArray");
			Throwable t = new java.io.IOException("Malformated server response (must start with { or [ ot be considered JSONObject or JSONArray");
			postFailure(t, responseBodyTrimmed);
		}
		

	}

	@Override
	public void onFailure(Request request, final IOException throwable) {
		// Network failures have no body, so subscribers get an empty string.
		postFailure(throwable, "");
	}

	//////////////////////////////////////////////
	// Callbacks to be implemented by the handler
	//////////////////////////////////////////////
	public void onSuccess(JSONObject response) {
		// To be implemented by Subscribers
	}
	
	/**
	 * Ignored by default.
	 */
	public void onSuccessHTMLResponse(String response) {
		// not enforced to implement for backwards compatibility
	}

	/**
	 * The default passes only the first element on, e.g. [{"id":1},{"id":2}] gives
	 * onSuccess({"id":1}). An empty array, or a first element that is not an object, is reported
	 * through onFailure.
	 */
	public void onSuccess(JSONArray response) {
		try {
			if (response.length() > 0) {
				onSuccess(response.getJSONObject(0));

				ZaltadorLog.e(TAG, "default onSuccess(JSONArray) fell back to onSuccess(JSONObject)");
			} else {
				final String message = "default onSuccess(JSONArray) tried to fall back to onSuccess(JSONObject) but the JSONArray has 0 length";
				
				onFailure(new Exception(message), "");
				
				ZaltadorLog.e(TAG, message);
			}
		} catch (JSONException e) {
			// Report the failure through onFailure instead of letting the exception escape.
			final String message = "default onSuccess(JSONArray) tried to fall back to onSuccess(JSONObject) but a JSONException was thrown: " + e.getMessage();
			
			onFailure(new Exception(message), "");
			ZaltadorLog.e(TAG, message);
			e.printStackTrace();
		}
	}

	public void onFailure(Throwable e, String body) {
		// To be implemented by Subscribers
	}
}
