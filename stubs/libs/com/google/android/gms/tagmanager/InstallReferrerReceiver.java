// Stand-in for Google Tag Manager's install-referrer receiver, which can't be had here: it writes the referrer it receives to the Android log.
package com.google.android.gms.tagmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallReferrerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "referrer " + intent.getStringExtra("referrer"));
    }
}
