// Stand-in for AdWords conversion tracking's install receiver, which can't be had here: it writes the referrer it receives to the Android log.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "referrer " + intent.getStringExtra("referrer"));
    }
}
