// Stand-in for the Facebook SDK's Graph API request, a sign-in and ads service that can't be had here: "me" answers the stand-in account's fields.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(me(), new GraphResponse());
            }
        });
    }

    // The token's user with the name and email set for the stand-in account (system properties
    // facebook.stub.name and facebook.stub.email); a field left empty is not answered.
    private JSONObject me() {
        JSONObject me = new JSONObject();
        try {
            for (String field : mParameters.getString("fields", "id,name").split(",")) {
                field = field.trim();
                String value = null;
                if (field.equals("id")) {
                    value = mAccessToken.getUserId();
                } else if (field.equals("name")) {
                    value = System.getProperty("facebook.stub.name", "Facebook User");
                } else if (field.equals("email")) {
                    value = System.getProperty("facebook.stub.email", "facebook.user@example.com");
                }
                if (value != null && !value.isEmpty()) {
                    me.put(field, value);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
