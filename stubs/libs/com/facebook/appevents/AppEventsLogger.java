// Stand-in for the Facebook SDK's app-event logger, an ads service that can't be had here: it writes each event to the Android log and sends nothing.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private final String mApplicationId;

    private AppEventsLogger(String applicationId) {
        mApplicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(null);
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public static void activateApp(Application application) {
        Log.d(TAG, "app activated");
    }

    public void logEvent(String eventName) {
        Log.d(TAG, "event " + eventName + (mApplicationId == null ? "" : " for " + mApplicationId));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d(TAG, "purchase " + purchaseAmount + " " + currency + (mApplicationId == null ? "" : " for " + mApplicationId));
    }
}
