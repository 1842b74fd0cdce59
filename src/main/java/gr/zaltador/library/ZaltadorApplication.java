/*
 * Sets up process-wide state when the Android application starts: it publishes itself in a static
 * field, then starts logging, creates a Data object from the context, stores the screen size and
 * starts analytics, in that order.
 */
package gr.zaltador.library;

import android.app.Application;
import android.util.DisplayMetrics;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;

public class ZaltadorApplication extends Application {

    public static ZaltadorApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        ZaltadorLog.init(this);
        new Data(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Data.setScreenDimensions(metrics.widthPixels, metrics.heightPixels);
        Analytics.initialize(this);
    }
}
