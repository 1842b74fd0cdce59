// Stand-in for Google Analytics' install-campaign receiver, which can't be had here: it writes the referrer it receives to the Android log.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static final String TAG = "CampaignTracking";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "referrer " + intent.getStringExtra("referrer"));
    }
}
