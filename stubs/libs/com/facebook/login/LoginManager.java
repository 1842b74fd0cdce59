// Stand-in for the Facebook SDK's login manager, a sign-in service that can't be had here: it logs in one stand-in account set by system properties.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 0xFB0;

    private static LoginManager sInstance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    // The login screen's result reaches the callback through the activity's onActivityResult and
    // the callback manager. A confirmed login is for the account whose id is the system property
    // facebook.stub.id; when it is set empty there is no account and the login fails.
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return;
                }
                String userId = System.getProperty("facebook.stub.id", "100000000000001");
                if (userId.isEmpty()) {
                    callback.onError(new FacebookException("No Facebook account to log in with"));
                    return;
                }
                callback.onSuccess(new LoginResult(new AccessToken("stub-token-" + userId, userId)));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), LOGIN_REQUEST_CODE);
    }
}
