// Stand-in for Firebase Remote Config, which has no server here: it answers from the defaults XML the app gives it,
// and a fetch brings in the "remote" values of the system properties `firebase.remoteconfig.<key>`.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final String PREFIX = "firebase.remoteconfig.";
    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mFetched;
    private Map<String, String> mActive = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    // The only settings the code builds are the defaults, which change nothing here.
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    // Reads <defaultsMap><entry><key/><value/></entry>…</defaultsMap> from the running application's resources.
    public void setDefaults(int xmlResId) {
        Map<String, String> defaults = new HashMap<>();
        XmlResourceParser parser = applicationContext().getResources().getXml(xmlResId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Could not read the defaults XML", e);
        } finally {
            parser.close();
        }
        mDefaults.clear();
        mDefaults.putAll(defaults);
    }

    /**
     * Unlike the real fetch, which contacts the server and honours the cache expiration, this
     * ignores the argument and returns an already finished task; e.g. property
     * firebase.remoteconfig.show_force_update=true becomes key show_force_update.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        mFetched = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                mFetched.put(name.substring(PREFIX.length()), System.getProperty(name));
            }
        }
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mActive = mFetched;
        mFetched = null;
        return true;
    }

    public boolean getBoolean(String key) {
        String value = mActive.containsKey(key) ? mActive.get(key) : mDefaults.get(key);
        if (value == null) {
            return false;
        }
        value = value.trim();
        // Only "true" in any case or "1" counts as true here; the real library also accepts values
        // such as "yes" and "on", which give false in this stub.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application to read the defaults from", e);
        }
    }
}
