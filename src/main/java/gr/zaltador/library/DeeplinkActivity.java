/*
 * Turns an incoming link into a MainActivity launch that carries the link, falling back to a plain
 * MainActivity start whenever the link or the platform cannot be used.
 */
package gr.zaltador.library;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import global.ZaltadorLog;

/**
 * Handles VIEW intents. A link with a scheme and a rest part opens MainActivity, with the link, on
 * top of its parent task stack; anything else starts MainActivity directly. It then closes itself.
 */
public class DeeplinkActivity extends BaseActivity
{
    private static String TAG = "ZALTADOR_DeeplinkActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // finish only marks the activity to close; the rest of onCreate still runs.
        finish();

        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null)
        {
            Uri uri = getIntent().getData();
            ZaltadorLog.d(TAG, uri.toString() + " " + uri.toString().split("://").length);

            if (uri.toString().split("://").length < 2)
            {
                fallback();
                return;
            }

            if (uri.toString().split("://")[1].split("/").length < 1)
            {
                fallback();
                return;
            }

            Intent viewIntent = new Intent(this, MainActivity.class).setData(uri);

            // Below Jelly Bean the link is dropped and the plain start is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                fallback();
                return;
            }

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(DeeplinkActivity.this);
            taskStackBuilder.addNextIntentWithParentStack(viewIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent, updating
            // its extras.
            PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            try
            {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e)
            {
                fallback();
            }
        } else
        {
            fallback();
        }
    }

    private void fallback()
    {
        startActivity(new Intent(this, MainActivity.class));
    }
}
