// Stand-in for AdWords conversion tracking, which can't be had here: it writes each conversion to the Android log and sends nothing.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsConversionReporter {

    private static final String TAG = "AdWordsConversion";

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Log.d(TAG, "conversion " + conversionId + " " + label + " " + value + (isRepeatable ? " repeatable" : ""));
    }
}
