/*
 * Writes log events to logcat and also POSTs them as JSON to a remote log service whose base URL
 * is logDomain. The e, d and two-argument w helpers log locally and then call the synchronized w.
 * That w turns the payload into a JSON object or array and hands it to postLoggly. postLoggly
 * merges the shared fields from getJSONLoggingParams with event, data, date and tag, then enqueues
 * the request on the HTTP client held by Data. init should run first so the app version is
 * included, and without Data's client the remote post is skipped.
 */
package global;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZaltadorLog {

    private final static String TAG = "ZALTADOR_ZaltadorLog";

    private static final String LEVEL_DEBUG = "DEBUG";
    private static final String LEVEL_INFO = "INFO";
    private static final String LEVEL_ERROR = "ERROR";

    /**
     * Set by init. While it is null, getJSONLoggingParams leaves out the app version.
     */
    protected static Context context;
    /**
     * Base URL of the log endpoint. setDomain replaces it for every later event.
     */
    private static String logDomain = "https://logs-01.loggly.com";
    final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Shared formatter for the event date. SimpleDateFormat keeps mutable state, and its uses in w
     * run under the class lock.
     */
    final static SimpleDateFormat logsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static boolean init(Context cnt){
        ZaltadorLog.context = cnt;
        return true;
    }

    public static void setDomain(String domainUrl){
        logDomain = domainUrl;
    }

    public static synchronized boolean w(String level, String tag, String msg, Object payload){
        Object jsonResponse=payload;
        if (payload instanceof String) {
            String res_str = ((String) payload).trim();
            // A string starting with [ or { is parsed as JSON. If parsing fails, e.g. "[oops", the
            // empty catch leaves jsonResponse as the String, and it falls to the empty-object
            // branch below.
            try{
                if(res_str.startsWith("[")){
                    jsonResponse = new JSONArray(res_str);
                }else if(res_str.startsWith("{")){
                    jsonResponse = new JSONObject(res_str);
                }else{
                    // Any other text is wrapped as {"text": payload}, using the untrimmed payload.
                    jsonResponse=(new JSONObject());
                    ((JSONObject)jsonResponse).put("text",payload);
                }
            }catch(JSONException e){

            }
        }

        if(jsonResponse instanceof JSONArray) {
            postLoggly(ZaltadorLog.logsdf.format(new Date()), tag, msg, (JSONArray) jsonResponse);
        }else if(jsonResponse instanceof JSONObject){
            postLoggly(ZaltadorLog.logsdf.format(new Date()), tag, msg, (JSONObject) jsonResponse);
        }else{
            // Null payloads and payloads that are not JSON, such as an Integer, are sent as an
            // empty object.
            postLoggly(ZaltadorLog.logsdf.format(new Date()), tag, msg, new JSONObject());
        }

        return true;
    }



    public static boolean e(String category, String msg){
        // The cast selects the Object overload. A bare null would select the more specific
        // Throwable overload, which calls getMessage on null.
        return e(category, msg,(JSONObject)null);
    }

    public static boolean e(String category, String msg, Object jsonResponse){
        Log.e(category, msg+(jsonResponse!=null?" "+jsonResponse.toString():""));

        return ZaltadorLog.w(ZaltadorLog.LEVEL_ERROR, category, msg, jsonResponse);
    }

    /**
     * Wraps the throwable's message as {"error": ...}. The text reaches logcat twice: once here
     * and once from the Object overload.
     */
    public static boolean e(String tag, String msg, Throwable throwable){

        JSONObject jo = new JSONObject();
        try {
            jo.put("error", throwable.getMessage());
        }catch(JSONException jex){
            jex.printStackTrace();
            msg += throwable.getMessage();
        }

        Log.e(tag, msg+":"+throwable.getMessage());

        return e(tag, msg, jo);
    }

    public static boolean d(String category, String msg){
        return d(category, msg, null);
    }

    public static boolean d(String category, String msg, Object jsonResponse){
        Log.d(category, msg+(jsonResponse!=null?" "+jsonResponse.toString():""));

        return ZaltadorLog.w(ZaltadorLog.LEVEL_DEBUG, category, msg, jsonResponse);
    }

    public static boolean w(String msg, Object jsonResponse){
        Log.i( "generic", msg+(jsonResponse!=null?" "+jsonResponse.toString():""));

        return ZaltadorLog.w(ZaltadorLog.LEVEL_INFO, "generic", msg, jsonResponse);
    }

    public static boolean close(){
        return true;
    }

    /**
     * Collects the fields sent with every event. The app versionName is added when init has run,
     * then each entry of Data.getLoggingParams(), which overwrites "version" if it has that key.
     */
    private static JSONObject getJSONLoggingParams(){
        JSONObject json = new JSONObject();

        if(ZaltadorLog.context!=null) {
            try {
                PackageInfo pInfo = ZaltadorLog.context.getPackageManager().getPackageInfo(ZaltadorLog.context.getPackageName(), 0);
                json.put("version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }catch(JSONException je){
                je.printStackTrace();
            }
        }

        if(Data.getLoggingParams() != null){
            for(Map.Entry<String, String> entry : Data.getLoggingParams().entrySet()){
                try{
                    json.put(entry.getKey(), entry.getValue());
                }catch(JSONException ex){
                    ex.printStackTrace();
                }
            }
        }

        return json;
    }

    final private static String getLogglyUrl(){
        // The trailing comma joins appId with the tag that postLoggly appends into one tag list.
        // For appId A and tag net the path ends in "/tag/A,net/".
        return logDomain+"/inputs/LOGGLY_CUSTOMER_TOKEN/tag/"+Data.appId+",";
    }

    /**
     * Wraps a single object in an array so both payload kinds share the array path, which unwraps
     * it again.
     */
    private static void postLoggly(String date, String tag, final String msg, JSONObject jsonResponse){
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonResponse);

        postLoggly(date, tag, msg, jsonArray);
    }

    private static void postLoggly(String date, String tag, final String msg, JSONArray jsonResponse){

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String url = getLogglyUrl()+tag+"/";

        JSONObject jsonBody = getJSONLoggingParams();
        try {
            jsonBody.put("event", msg);
            // A one-element array is sent as its only element, so an object payload arrives as an
            // object. A genuine one-element array is flattened the same way.
            if(jsonResponse.length() == 1){
                jsonBody.put("data", jsonResponse.get(0));
            }else {
                jsonBody.put("data", jsonResponse);
            }
            jsonBody.put("date",date);
            jsonBody.put("tag", tag);
        } catch (JSONException e) {
            Log.e(TAG, "Creating JSON for postloggly failed: "+e.getMessage());
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(JSON, jsonBody.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // Without the shared client the event is dropped, leaving only a logcat line, although the
        // request has already been built.
        if(Data.getOkHttpClient()==null){
            Log.e(TAG, "Called ZaltadorLog before networking client initialised");
            return;
        }

        // enqueue runs the call on OkHttp's threads, so logging does not block the caller. A
        // failure is only written to logcat.
        Data.getOkHttpClient().newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, "postloggly failed "+msg);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Closing the body releases the connection so it can be reused.
                response.body().close();
            }
        });

    }
}
