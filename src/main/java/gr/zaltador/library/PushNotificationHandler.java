/*
 * Keeps a push token and a sent flag in private SharedPreferences opened by the Context
 * constructor; storing a token or clearing it resets the flag, so a new token counts as unsent.
 */
package gr.zaltador.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class PushNotificationHandler extends WakefulBroadcastReceiver
{
    private static final String prefName = "prefName4GoogleNotification";
    private static final String TOKEN_ID = "TokenId";
    private static final String TOKEN_SENT = "TokenSent";

    private static final String TAG = "ZALTADOR_PushNotifHandler";

    String gcmAppId;
    Context mContext;

    private static int notificationCounter = 0;

    SharedPreferences pref;

    /**
     * Leaves pref and mContext null, so the token methods need an instance made with a Context.
     */
    public PushNotificationHandler() {

    }

    public PushNotificationHandler(Context mContext)
    {
        this();
        Log.d(TAG, "started PushNotificationHandler");
        this.mContext = mContext;

        pref = this.mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        gcmAppId = this.mContext.getString(R.string.google_cloud_message_app_id);
    }

    public void init()
    {
        registerBackground();
    }

    public void setToken(String token)
    {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(TOKEN_ID, token);
        editor.putBoolean(TOKEN_SENT, false);
        // commit writes to disk before returning, unlike apply.
        editor.commit();
    }

    public String getToken()
    {
        // Returns an empty string when no token was stored.
        return pref.getString(TOKEN_ID, "");
    }

    public void setTokenSent(boolean sent)
    {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(TOKEN_SENT, sent);
        editor.commit();
    }

    public Boolean isTokenSent()
    {
        return pref.getBoolean(TOKEN_SENT, false);
    }

    /**
     * Blanks the token and unsets the sent flag, then runs registerBackground.
     */
    public void clear()
    {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(TOKEN_SENT, false);
        editor.putString(TOKEN_ID, "");
        editor.commit();

       registerBackground();
    }

    private void registerBackground()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
