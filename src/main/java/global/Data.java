/*
 * Holds app-wide state in static fields: a Gson set to the server's date format, one OkHttpClient
 * and API client, the client id and secret, login tokens, the current user and delivery person,
 * feature flags and the menu. Constructing one instance with a Context fills these fields, so that
 * must happen before any static getter that reads context, gson or apiClient. Tokens, user,
 * driver, email and counters are mirrored into one private SharedPreferences file. Their getters
 * load from it lazily while the in-memory field is null, and their setters update the field and
 * then commit. getCustom and setCustom give the same storage for any string key.
 */
package global;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;

import api.ZaltadorApi;
import api.models.ZaltadorDeliveryPerson;
import api.models.ZaltadorDishEnvelope;
import api.models.ZaltadorReferralData;
import api.models.ZaltadorUser;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

import gr.zaltador.library.R;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Data {

    public static final boolean VERBOSE = true;
    public static final boolean DEBUG = true;

    public static final boolean LOCAL = false;

    public static final boolean DEVEL = false;
    public static String appId = "android_app";

    /**
     * Payment type strings that isPayingWithCard treats as not paid by card.
     */
    public static final String cashToken = "CASH";
    public static final String mposToken = "MPOS";

    /**
     * Date pattern given to Gson, so every Date field is parsed and written with it; z is a
     * general time zone.
     */
    public static final String zaltadorDateFormat = "yyyy-MM-dd'T'HH:mm:ssz";

    /**
     * Set only by the constructor. While it is null, the preference-backed getters skip storage
     * and return their in-memory field, and the setters store nothing.
     */
    protected static Context context;
    protected static Application thisApplication;
    // TODO: refactor width and height
    protected static int mWidth = 0, mHeight = 0;

    protected static Gson gson;

    protected static OkHttpClient okHttpClient;
    protected static ZaltadorApi apiClient;
    protected static String apiClientId;
    protected static String apiSecret;

    protected static final String preferencesName = "ZaltadorStorage";

    protected static String version;

    protected static String accessToken;
    protected static String refreshToken;
    protected static String storedEmail;

    protected static String adId;

    protected static ZaltadorUser user;
    protected static ZaltadorDeliveryPerson driver;

    /**
     * Starts at -1 and changes only through setEta.
     */
    protected static float eta = -1;
    protected static float onlinePaymentFee;

    /**
     * Created empty by the constructor, so addLoggingParams needs the constructor to have run
     * first.
     */
    protected static Map<String, String> loggingParams;

    /**
     * Kept only in memory, never persisted; canOrder reads it.
     */
    private static ZaltadorDishEnvelope mFullMenuData;

    /**
     * These three flags live only in memory and start as false in every process.
     */
    protected static boolean almostOnDemandEnabled = false;

    protected static boolean isPreorderMode = false;
    protected static boolean preorderDiscountsEnabled = false;

    /**
     * This is an instance constructor but it writes only static fields, so building a second
     * instance replaces the shared Gson, HTTP client and API client for every caller.
     */
    public Data(Context appContext) {
        context = appContext;

        // setting up time parser
        gson = new GsonBuilder()
                .setDateFormat(zaltadorDateFormat)
                .create();

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // A failed package lookup leaves getVersion returning null.
            version = null;
        }

        okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);

        apiSecret = context.getString(R.string.api_client_secret_live);
        apiClientId = context.getString(R.string.api_client_id);

        // The API client is built on the same OkHttpClient, so it uses the 20 s connect and write
        // and 30 s read timeouts set above; setDeliveryPerson may later change its domain.
        apiClient = new ZaltadorApi(okHttpClient, false, false);

        loggingParams = new HashMap<>();

        FacebookSdk.setIsDebugEnabled(true);

        // The advertising id is fetched off the main thread because the Play Services lookup
        // blocks. Until onPostExecute stores it, getAdvertisingId falls back to the device id.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;

                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                    e.printStackTrace();
                }

                String adId = null;
                try {
                    // If the lookup threw, adInfo is still null and the NullPointerException here
                    // is caught, so the task yields null rather than crashing.
                    adId = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return adId;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread and writes the static adId, not the local variable of
                // the same name in doInBackground.
                adId = result;
            }
        }.execute();

        ZaltadorLog.d("DATA", "hash " + printHashKey(context));
    }

    public static boolean isUserDevApp(Context context) {
        return true;
    }

    public static boolean isUserLiveApp(Context context) {
        return false;
    }

    // extract the advertising or device id.
    public static String getAdvertisingId() {
        if (adId != null)
            return adId;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        } else {
            return null;
        }
    }

    public static void setScreenDimensions(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static int getWidth() {
        return mWidth;
    }

    public static int getHeight() {
        return mHeight;
    }

    public static String getVersion() {
        return version;
    }

    public static ZaltadorApi getApi() {
        return apiClient;
    }

    public static String getApiSecret() {
        return apiSecret;
    }

    public static String getApiClientId() {
        return apiClientId;
    }

    public static Gson getGson() {
        return gson;
    }

    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    private static String getPreferencesName() {
        return getPreferencesName(false);

    }

    /**
     * The name is "ZaltadorStorage" + (user id, only when secureTokens is true and a user exists) +
     * package name. For example, package com.example.app and user id 42 give
     * "ZaltadorStorage42com.example.app", and with false they give "ZaltadorStoragecom.example.app"
     * without the id. Every caller in this class passes false, so all keys share one file.
     */
    private static String getPreferencesName(boolean secureTokens) {
        String currentPreferencesName = "";

        if (secureTokens && getUser() != null) {
            currentPreferencesName += getUser().getId();
        }
        currentPreferencesName += context.getPackageName();
        return preferencesName + currentPreferencesName;
    }

    /**
     * With both checks above as written, this returns true.
     */
    public static boolean isUserApp(Context context) {
        return isUserDevApp(context) || isUserLiveApp(context);
    }

    /**
     * Storage is read only while the field is null, so once a token is in memory it is never
     * reloaded from disk.
     */
    public static String getAccessToken() {
        if (accessToken == null && context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            accessToken = settings.getString("accessToken", null);
        }

        return accessToken;
    }

    public static void setAccessToken(String token) {
        // The field is updated even without a context; in that case nothing is written and the
        // value is lost when the process ends.
        accessToken = token;

        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accessToken", token);
            // commit writes synchronously, so the token is on disk before this method returns.
            editor.commit();
        }
    }

    public static String getRefreshToken() {

        if (refreshToken == null && context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            refreshToken = settings.getString("refreshToken", null);
        }

        return refreshToken;
    }

    public static void setRefreshToken(String token) {
        refreshToken = token;

        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("refreshToken", token);
            editor.commit();
        }
    }

    /**
     * The stored JSON is parsed with the shared gson only while the field is null; later calls
     * return the same cached object.
     */
    public static ZaltadorUser getUser() {
        if (user == null && context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            String gsonUser = settings.getString("user", null);
            if (gsonUser != null) {
                user = gson.fromJson(gsonUser, ZaltadorUser.class);
            }
        }
        return user;
    }

    public static boolean isLoggedIn() {
        // Logged in means a user object exists in memory or storage; the tokens are not checked.
        return getUser() != null;
    }

    public static boolean userHasAddress() {
        // After the first getUser call the object is cached, so this chain costs at most one
        // storage read.
        return (getUser() != null) && (getUser().getDefaultAddress() != null) && (getUser().getDefaultAddress().isValid());
    }

    public static void setUser(ZaltadorUser new_user) {
        user = new_user;

        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Stored as Gson JSON under "user", which getUser parses back into a ZaltadorUser.
            editor.putString("user", gson.toJson(user, ZaltadorUser.class));
            editor.commit();
        }

        // Only a non-null user is passed to the chat SDK. Any exception from building or setting
        // the visitor info is swallowed, so the user stays stored either way.
        if (new_user != null) {
            try {
                VisitorInfo visitorInfo = new VisitorInfo.Builder()
                        .name(new_user.getName())
                        .email(new_user.getEmail())
                        .phoneNumber(new_user.getTelephone())
                        .build();

                ZopimChat.setVisitorInfo(visitorInfo);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Besides persisting the driver, this can move all API traffic. A non-empty delivery polygon
     * host is saved as "api_domain" and applied to apiClient at once, while a null or empty host
     * leaves the current domain in place.
     */
    public static void setDeliveryPerson(ZaltadorDeliveryPerson delivery_person) {
        driver = delivery_person;

        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("driver", gson.toJson(driver, ZaltadorDeliveryPerson.class));
            editor.commit();
        }

        if (delivery_person == null) return;
        if (delivery_person.getDeliveryPolygonHost() != null && !delivery_person.getDeliveryPolygonHost().isEmpty()) {
            String domain = delivery_person.getDeliveryPolygonHost();
            ZaltadorLog.d("DATA", "Setting API domain to " + domain);
            setCustom("api_domain", domain);
            apiClient.setDomain(domain);
        }

    }

    /**
     * Cached in the same lazy way as getUser, from the "driver" entry.
     */
    public static ZaltadorDeliveryPerson getDeliveryPerson() {
        if (driver == null && context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            String gsonDriver = settings.getString("driver", null);
            if (gsonDriver != null) {
                driver = gson.fromJson(gsonDriver, ZaltadorDeliveryPerson.class);
            }
        }

        return driver;
    }

    public static void setAppOrdersCount(int count) {
        setCustom("appOrdersCount", String.valueOf(count));
    }

    /**
     * The counter is kept as a decimal string. Example: a stored "3" returns 3 and
     * incrementAppOrdersCount then writes "4"; with no entry it reads 0, so the first increment
     * stores "1".
     */
    public static int getAppOrdersCount() {
        String val = getCustom("appOrdersCount");
        if (val == null) {
            return 0;
        } else {
            return Integer.parseInt(val);
        }
    }

    public static void incrementAppOrdersCount() {
        int newCount = getAppOrdersCount() + 1;
        setAppOrdersCount(newCount);
    }

    public static void setShownLocationPermissionRationale(int flag) {
        setCustom("shownLocationPermissionRationale", String.valueOf(flag));
    }

    /**
     * Same string-backed integer scheme as the order count, giving 0 when nothing is stored.
     */
    public static int getShownLocationPermissionRationale() {
        String val = getCustom("shownLocationPermissionRationale");
        if (val == null) {
            return 0;
        } else {
            return Integer.parseInt(val);
        }
    }

    public static float getEta() {
        return eta;
    }

    public static void setEta(float etaValue) {
        eta = etaValue;
    }

    public static float getOnlinePaymentFee() {
        return onlinePaymentFee;
    }

    public static void setOnlinePaymentFee(float fee) {
        onlinePaymentFee = fee;
    }

    /**
     * Unlike the other preference getters this one does not check context, so the constructor must
     * already have run.
     */
    public static boolean getOpenedBefore() {
        SharedPreferences settings = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        return settings.getBoolean("openedBefore", false);
    }

    /**
     * Only ever writes true; nothing in this class resets it.
     */
    public static void setOpenedBefore() {
        SharedPreferences settings = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("openedBefore", true);
        editor.commit();
    }

    public static String getStoredEmail() {
        if (storedEmail == null && context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            storedEmail = settings.getString("storedEmail", null);
        }

        return storedEmail;
    }

    public static void setStoredEmail(String email) {
        storedEmail = email;

        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("storedEmail", email);
            editor.commit();
        }
    }

    @Deprecated
    public static void setReferrerData(Map<String, String> referrerData) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("referrerData", new JSONObject(referrerData).toString());
            editor.commit();
        }
    }

    /**
     * Returns null when there is no context, no stored entry, or text that does not parse as JSON.
     */
    @Deprecated
    public static Map<String, String> getReferrerData() {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            String jsonString = settings.getString("referrerData", null);
            if (jsonString != null) {
                try {
                    return toMap(new JSONObject(jsonString));
                } catch (JSONException e) {
                    ZaltadorLog.e("DATA", "error in parsing referrer data: " + jsonString);
                    e.printStackTrace();
                }
            }

        }

        return null;
    }

    /**
     * Converts Map to Gson JSON text to JSONObject so the JSONObject overload does the work; on a
     * JSONException it only logs, and nothing is stored.
     */
    public static void setFirstReferralData(Map<String, String> referralData) {
        String jsonString = getGson().toJson(referralData);
        try {
            setFirstReferralData(new JSONObject(jsonString));
        } catch (JSONException jsonExc) {
            jsonExc.printStackTrace();
            ZaltadorLog.e("DATA", "Failed to setFirstReferralData from Map due to JSON Exception: " + jsonString);
        }
    }

    /**
     * The raw JSON is copied into a ZaltadorReferralData by populate, and that object is stored as
     * Gson JSON rather than the input. Each call replaces any earlier "firstReferralData" entry.
     */
    public static void setFirstReferralData(JSONObject referralData) {
        ZaltadorReferralData referrerData = new ZaltadorReferralData();
        referrerData.populate(referralData);
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("firstReferralData", gson.toJson(referrerData, ZaltadorReferralData.class));
            editor.commit();
        }

        ZaltadorLog.d("DATA", "setFirstReferralData " + gson.toJson(referrerData, ZaltadorReferralData.class));
    }

    /**
     * Unlike user and driver, referral data is not cached, so every call reads and parses storage
     * again.
     */
    public static ZaltadorReferralData getFirstReferralData() {
        ZaltadorReferralData referralData = null;

        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            String gsonData = settings.getString("firstReferralData", null);
            if (gsonData != null) {
                referralData = gson.fromJson(gsonData, ZaltadorReferralData.class);
            }
        }

        return referralData;
    }

    /**
     * Works like setFirstReferralData but writes to the "lastReferralData" key.
     */
    public static void setLastReferralData(JSONObject referralData) {
        ZaltadorReferralData referrerData = new ZaltadorReferralData();
        referrerData.populate(referralData);
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lastReferralData", gson.toJson(referrerData, ZaltadorReferralData.class));
            editor.commit();
        }

        ZaltadorLog.d("DATA", "setLastReferralData " + gson.toJson(referrerData, ZaltadorReferralData.class));
    }

    public static ZaltadorReferralData getLastReferralData() {
        ZaltadorReferralData referralData = null;

        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            String gsonData = settings.getString("lastReferralData", null);
            if (gsonData != null) {
                referralData = gson.fromJson(gsonData, ZaltadorReferralData.class);
            }
        }

        return referralData;
    }

    public static boolean isAlmostOnDemandEnabled() {
        return almostOnDemandEnabled;
    }

    public static void setAlmostOnDemandEnabled(boolean enabled) {
        almostOnDemandEnabled = enabled;
    }

    public static boolean isPreorderMode() {
        return isPreorderMode;
    }

    public static void setIsPreorderMode(boolean isPreorder) {
        isPreorderMode = isPreorder;
    }

    public static boolean preorderDiscountsEnabled() {
        return preorderDiscountsEnabled;
    }

    public static void setPreorderDiscountsEnabled(boolean discountsEnabled) {
        preorderDiscountsEnabled = discountsEnabled;
    }

    /**
     * Keeps only String values. Example: {"a":"x","b":1,"c":null} gives {a=x}, because 1 and
     * JSONObject.NULL are not Strings.
     */
    public static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if (value instanceof String) {
                map.put(key, (String) value);
            }
        }
        return map;
    }

    /**
     * Returns null both when the key is missing and when no context is set, so a caller cannot
     * tell these apart.
     */
    public static String getCustom(String key) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            return settings.getString(key, null);
        } else {
            return null;
        }
    }

    /**
     * Writes to the same file as the tokens and user, so a key such as "user" or "accessToken"
     * would overwrite those entries.
     */
    public static void setCustom(String key, String value) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(getPreferencesName(false), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static void addLoggingParams(String name, String value) {
        loggingParams.put(name, value);
    }

    public static Map<String, String> getLoggingParams() {
        return loggingParams;
    }

    public static Application getApplication() {
        return thisApplication;
    }

    public static void setApplication(Application application) {
        thisApplication = application;
    }

    /**
     * Digests the first signing certificate with SHA-1 and returns it Base64-encoded. On any
     * failure it returns a message string instead, so the result is not always a hash.
     */
    public static String printHashKey(Context pContext) {
        String hash = "";
        try {
            PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures.length > 0) {
                Signature signature = info.signatures[0];
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            } else {
                hash = "SHA-1 generation: epic failed";
            }
        } catch (PackageManager.NameNotFoundException e) {
            hash = "SHA-1 generation: the key count not be generated: NameNotFoundException thrown";
        } catch (NoSuchAlgorithmException e) {
            hash = "SHA-1 generation: the key count not be generated: NoSuchAlgorithmException thrown";
        }

        return hash;
    }

    public static void setFullMenuData(ZaltadorDishEnvelope menuEnvelope) {
        mFullMenuData = menuEnvelope;
    }

    public static ZaltadorDishEnvelope getFullMenuData() {
        return mFullMenuData;
    }

    public static boolean canOrder() {
        // Ordering is possible only once a menu has been set and that menu's canOrder is true, so
        // this is false before setFullMenuData.
        return mFullMenuData != null && mFullMenuData.canOrder();
    }

    /**
     * Example: null, "CASH" and "MPOS" give false, while any other non-null string gives true.
     */
    public static boolean isPayingWithCard(String paymentType) {
        return (paymentType != null && !Data.cashToken.equals(paymentType) && !Data.mposToken.equals(paymentType));
    }
}
