/*
 * Passes each install broadcast in turn to the Google Tag Manager, Analytics campaign and Ads
 * receivers, then gathers its String extras into a map, saves it as the first and the latest
 * referral data, and runs the Analytics referral hook.
 */
package gr.zaltador.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.tagmanager.InstallReferrerReceiver;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Forwards the install broadcast to the Google receivers and stores the referral extras
 */
public class ZaltadorInstallReceiver extends BroadcastReceiver
{
    private static final String TAG = "ZaltadorInstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ZaltadorLog.d(TAG, "Install intent received");

        // Each receiver is created fresh and called synchronously with the same context and
        // intent.
        InstallReferrerReceiver installReferrerReceiver = new InstallReferrerReceiver();
        installReferrerReceiver.onReceive(context, intent);

        ZaltadorLog.d(TAG, "Google Tag Manager install receiver called");

        CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
        campaignTrackingReceiver.onReceive(context,intent);

        ZaltadorLog.d(TAG, "Google Analytics Campaign Tracking install receiver called");

        InstallReceiver installReceiver = new InstallReceiver();
        installReceiver.onReceive(context, intent);

        ZaltadorLog.d(TAG, "Google Ads install receiver called");

        Bundle extras = intent.getExtras();
        // Without extras the Google receivers have still run, but nothing is stored and the
        // Analytics hook is skipped.
        if (extras == null)
        {
            Log.d(TAG, "extras bundle is null");
            return;
        }

        Map<String,String> referrerParams = new HashMap<>();
        Set<String> keys = extras.keySet();
        for (String key : keys)
        {
            Object value = extras.get(key);
            // Only String values are kept; an integer extra, for example, is dropped.
            if (value instanceof String)
                referrerParams.put(key, (String)value);
        }

        ZaltadorLog.d(TAG, "Referrer install detected " + referrerParams.toString());

        // Stored, as the first and as the latest referral, before runOnReferralInstall is called.
        Data.setFirstReferralData(referrerParams);
        // The latest referral is passed as a JSONObject built from the map, the first as the map
        // itself.
        Data.setLastReferralData(new JSONObject(referrerParams));
        Analytics.runOnReferralInstall(context);
    }
}
