/*
 * Reports app activity as named events to Firebase Analytics and the Facebook app-events logger,
 * and sends one AdWords conversion report on a first order. initialize must run first. It keeps
 * the Application context, picks the live or devel INTERCOM_* strings from resources, and creates
 * the Facebook logger and the FirebaseAnalytics instance that the track methods use afterwards.
 * Most Firebase events are built by filling an Android Bundle through shared private helpers for
 * launch, address, dish and order-cost data, then logging it under a fixed event name.
 * runOnOpenFirstTime, runOnOrderFirstTime and runOnOrderSent each pass one app moment on to
 * several trackers. identify, identifyAnonymous and reset manage the single stored user id.
 */
package global;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import api.models.ZaltadorAddress;
import api.models.ZaltadorDish;
import api.models.ZaltadorOrder;
import api.models.ZaltadorOrderDish;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;

import gr.zaltador.library.R;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Map;

public class Analytics
{
    private final static String TAG = "ZALTADOR_Analytics";

    // Intercom keys
    public static String INTERCOM_API_KEY = "YOUR_INTERCOM_API_KEY";
    /**
     * This key and INTERCOM_API_KEY above are public and mutable. initialize overwrites both from
     * string resources, so these initial values only last until initialize runs in a user-facing
     * app.
     */
    public static String INTERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";

    /**
     * The three shift labels are the only values written under the "shift" key. Incoming shift
     * strings are matched with equalsIgnoreCase, so "LUNCH" is reported as "lunch", and anything
     * unmatched, including null, is reported as "kitchen closed".
     */
    private final static String SHIFT_LUNCH = "lunch";
    private final static String SHIFT_DINNER = "dinner";
    private final static String SHIFT_CLOSED = "kitchen closed";

    /**
     * This is a rate, not a percentage: 0.24 means prices include 24% VAT.
     * populateFirebaseBundleWithOrderCostData divides by 1 + this rate to get net amounts.
     */
    private final static float VAT_PERCENTAGE = 0.24f;

    /**
     * This is set by initialize before the user-app check, so every Data.isUserApp(context) guard
     * in the class depends on initialize having run at least once. Until then it is null.
     */
    private static Application context;
    /**
     * The logger is created lazily in initialize and then reused. trackFB logs through it, while
     * sendToFacebook builds its own logger instead.
     */
    private static AppEventsLogger fblogger;
    /**
     * This id is set only by identify with a non-empty value and cleared by identifyAnonymous and
     * reset. trackFB replays it through identify before each event.
     */
    private static String userId;

    // Firebase references
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * This can run many times. trackFB, identifyAnonymous and reset call it again. Each call
     * reassigns the keys and fetches the FirebaseAnalytics instance again, while the Facebook
     * logger is kept from the first call.
     */
    public static void initialize(Application context)
    {
        // The context is stored before the user-app check so that later guards have a context to
        // test, even in apps where the rest of the setup is skipped.
        Analytics.context = context;

        if (!Data.isUserApp(Analytics.context)) {
            ZaltadorLog.d(TAG, "Not in a userfacing app, won't initialize analytics");
            return;
        }

        // Live builds read the *_live resources and all other user apps read the *_devel ones. The
        // choice is made on every call, so it follows whatever Data.isUserLiveApp reports at that
        // time.
        if (Data.isUserLiveApp(Analytics.context)) {
            INTERCOM_API_KEY = Analytics.context.getResources().getString(R.string.intercom_api_key_live);
            INTERCOM_APP_ID = Analytics.context.getResources().getString(R.string.intercom_app_id_live);
        } else {
            INTERCOM_API_KEY = Analytics.context.getResources().getString(R.string.intercom_api_key_devel);
            INTERCOM_APP_ID = Analytics.context.getResources().getString(R.string.intercom_app_id_devel);
        }

        // Turning on APP_EVENTS logging behaviour in the SDK makes the SDK's own app-event logging
        // visible alongside this class's debug lines.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // The null check keeps one logger across repeated initialize calls instead of creating a
        // new one each time.
        if (fblogger == null) {
            fblogger = AppEventsLogger.newLogger(Analytics.context);
        }

        // Create instance of firebase analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * intercom event tracking, only checks for a user facing app
     */
    public static void trackIntercom(String eventName)
    {
        trackIntercom(eventName, null);
    }

    public static void trackIntercom(String eventName, Map eventMetaData)
    {
        if (!Data.isUserApp(context)) {
            ZaltadorLog.d(TAG, "Not in a userfacing app, won't track intercom");
            return;
        }
    }

    /**
     * Order matters here. The user-app guard comes first, then initialize ensures fblogger exists,
     * then any stored user id is re-applied, and only then is the event logged.
     */
    public static void trackFB(String eventName)
    {
        if (!Data.isUserApp(context)) {
            ZaltadorLog.d(TAG, "Not in a userfacing app, won't track FB");
            return;
        }

        // initialize is called again so fblogger is guaranteed non-null even if trackFB is the
        // first thing to run after the process starts.
        initialize(context);

        // Passing the stored id back through identify re-stores the same value. A null id is
        // skipped because identify would log it as an error.
        if (userId != null) {
            // now identify
            identify(userId);
        }

        Log.d(TAG, "fb log: " + eventName);
        // The Facebook event carries only its name. No parameters are attached.
        fblogger.logEvent(eventName);
    }

    public static void addUserPropertyOnIntercom(String key, long value)
    {
        if (!Data.isUserApp(context)) {
            ZaltadorLog.d(TAG, "Not in a userfacing app, won't add userproperty");
            return;
        }

        if (TextUtils.isEmpty(key)) {
            ZaltadorLog.e(TAG, "Tried to add superproperty with null key: " + (key == null ? "null" : key) + "=>" + value);
            return;
        }
    }


    public static void addUserPropertyOnIntercom(String key, String value)
    {
        if (!Data.isUserApp(context)) {
            ZaltadorLog.d(TAG, "Not in a userfacing app, won't add userproperty");
            return;
        }

        // TextUtils.isEmpty treats null and "" alike, so an empty key or an empty value is
        // rejected, logged as an error, and returns early.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            ZaltadorLog.e(TAG, "Tried to add superproperty with null key or value: " + (key == null ? "null" : key) + "=>" + (value == null ? "null" : value));
            return;
        }
    }

    /**
     * clear user identification
     */
    public static void identifyAnonymous()
    {
        // identifyAnonymous does the same work as reset, minus the final log line. It clears the
        // id and reinitializes.
        if (!Data.isUserApp(context)) {
            ZaltadorLog.d(TAG, "Not in a userfacing app, won't identify anonymous");
            return;
        }

        // The id is cleared before initialize so that later trackFB calls skip the identify step.
        userId = null;

        // initialize
        initialize(context);
    }

    /**
     * store the user id used for identification
     */
    public static void identify(String userId)
    {
        // The guard runs before validation, so in a non-user app even a valid id is dropped
        // without being stored.
        if (!Data.isUserApp(context)) {
            ZaltadorLog.d(TAG, "Not in a userfacing app, won't identify");
            return;
        }

        // A null or empty id is logged and ignored. Any previously stored id stays in place rather
        // than being cleared.
        if (TextUtils.isEmpty(userId)) {
            ZaltadorLog.e(TAG, "Analytics identify called with null or empty user id");
            return;
        }

        Analytics.userId = userId;
    }

    /**
     * clear the user and reinitialize
     */
    public static void reset()
    {
        if (!Data.isUserApp(context)) {
            ZaltadorLog.d(TAG, "Not in a userfacing app, won't reset");
            return;
        }

        // The id is cleared first, then initialize reselects the keys and refreshes the Firebase
        // instance. The context itself is kept from the earlier initialize call.
        userId = null;

        // initialize
        initialize(context);

        Log.d(TAG, "superproperties cleared");
    }

    /**
     * builds a play store url with the campaign params as encoded referrer
     *
     * @param campaignParams key/value pairs of the referrer
     */
    private static String buildUrlFromCampaignParams(Map<String, String> campaignParams)
    {
        // Build url
        String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        // The loop joins the entries as k=v pairs separated by "&", following the map's iteration
        // order. For example, {source=x, medium=y} becomes "source=x&medium=y". Keys and values
        // are not encoded one by one, only the joined string as a whole.
        String url_params = "";
        for (Map.Entry<String, String> pair : campaignParams.entrySet()) {
            String k = pair.getKey();
            String v = pair.getValue();

            // add "&" first if needed
            if (!url_params.isEmpty()) {
                // The "&" goes before every pair except the first, so the string never starts or
                // ends with a separator.
                url_params += "&";
            }

            // Add key=value pairs
            url_params += k + "=" + v;
        }
        // The whole pair string travels as the single referrer parameter. Encoding it turns "="
        // into %3D and "&" into %26, so "source=x&medium=y" becomes
        // referrer=source%3Dx%26medium%3Dy and the pairs do not mix with the store URL's own id
        // parameter.
        url += ("&referrer=");
        // If UTF-8 encoding throws, the error is logged and the URL is returned ending in
        // "&referrer=" with nothing after it.
        try {
            // Set converted referral data in referrer
            url += URLEncoder.encode(url_params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ZaltadorLog.e(TAG, "Error when tracking referral data to analytics");
            e.printStackTrace();
        }
        ZaltadorLog.d(TAG, "buildUrlFromCampaignParams " + url);
        return url;
    }

    /**
     * run on app launch immediately after referral install
     *
     * @param context
     */
    public static void runOnReferralInstall(Context context)
    {
        // The user-app check uses the context passed in, not the stored one, so this method does
        // not depend on initialize having set it.
        if (Data.isUserApp(context)) {
            // Data.getFirstReferralData() is dereferenced directly, so it must be non-null here.
            // Only a null result from toMap leads to the early return.
            Map<String, String> map = Data.getFirstReferralData().toMap();
            if (map == null) {
                return;
            }

            // Also save referralData on intercom
            trackIntercom("referrer install", map);
        }
    }

    /**
     * run on app launch immediately after referral install and first open
     *
     * @param context
     */
    public static void runOnReferralFirstOpen(Context context)
    {
        if (Data.isUserApp(context)) {
        }
    }

    /**
     * run on the first app launch
     *
     * @param context
     */
    public static void runOnOpenFirstTime(Context context)
    {
        // The first-open Firebase event is sent before the other trackers.
        // trackFirebaseAppFirstOpen has no user-app guard of its own and relies on
        // mFirebaseAnalytics set by initialize.
        if (Data.isUserApp(context)) {
            trackFirebaseAppFirstOpen();
            // app launched first time
            trackIntercom("app opened first time");

            // add first time install
            addUserPropertyOnIntercom("android_install_at", (new Date()).getTime() / 1000);
        }
    }

    /**
     * run on app ordered first time
     *
     * @param context
     */
    public static void runOnOrderFirstTime(Context context)
    {
        // app ordered first time
        trackIntercom("app ordered first time");
        // There is no user-app check at the top of this method. trackIntercom and trackFB each
        // apply their own guard, but the AdWords report and the Firebase call below run
        // regardless.
        trackFB("Ordered first time");

        // report AdWords Conversion
        AdWordsConversionReporter.reportWithConversionId(
                context,
                "YOUR_ADWORDS_CONVERSION_ID",
                "YOUR_ADWORDS_CONVERSION_LABEL",
                "0.00",
                true);

        // Check for real user acquisition
        if (Data.getFirstReferralData() == null) {
            // Without first referral data the order is not counted as a real acquisition, so only
            // the events above are sent.
            return;
        }

        // This event fires only when referral data exists, which separates referred first orders
        // from first orders that came from inside the app.
        trackFirebaseRealAcquisition();
    }

    /**
     * tracks a sent order on intercom, firebase and facebook
     *
     * @param order
     */
    public static void runOnOrderSent(Context context, ZaltadorOrder order)
    {
        // trackFirebaseOrder below sends three events per order: the Firebase e-commerce purchase,
        // the custom "transaction" event and a Facebook purchase.
        ZaltadorLog.d(TAG, "runOnOrderSent");
        trackIntercom("app ordered");

        trackFirebaseOrder(context, order);

        // An order count of 0 or 1 is treated as the user's first order, so "inAppAcquisition" is
        // logged. A count of 2 or more skips it.
        if (Data.getAppOrdersCount() <= 1) {
            // In-app-acquisition
            trackFirebaseInAppAcquisition();
        }
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFireBaseAppOpen(String screenName)
    {
        // This uses the stored context, so initialize must have run before this method is called.
        if (!Data.isUserApp(context)) {
            ZaltadorLog.d(TAG, "Not in a userfacing app, won't track");
            return;
        }

        ZaltadorLog.d(TAG, "trackFireBaseAppOpen");

        Bundle params = new Bundle();
        // The helper fills and returns the same Bundle. Reassigning the result only keeps the call
        // pattern shared by all the populate helpers.
        params = populateFirebaseBundleWithLaunchData(params, screenName);

        mFirebaseAnalytics.logEvent("launch", params);
    }

    /**
     * This has no user-app guard. Passing null as the class override lets Firebase use the
     * activity's own class name for the screen.
     */
    public static void setCurrentScreen(Activity activity, String screenName)
    {
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFireBaseScreenView(String screenName)
    {
        // This sends the same launch/global parameters as trackFireBaseAppOpen, but under the
        // "screen_view" event name.
        if (!Data.isUserApp(context)) {
            ZaltadorLog.d(TAG, "Not in a userfacing app, won't track");
            return;
        }

        ZaltadorLog.d(TAG, "trackFireBaseScreenView " + screenName);
        Bundle params = new Bundle();
        params = populateFirebaseBundleWithLaunchData(params, screenName);
        mFirebaseAnalytics.logEvent("screen_view", params);
    }

    /**
     * This adds device, version and login state, plus user range and address data when
     * Data.getUser() is non-null. Every value is stored as a string except the two booleans for
     * the lunch and dinner ranges.
     */
    private static Bundle populateFirebaseBundleWithLaunchData(Bundle params, String screenName)
    {
        // *********************************
        // ********** LAUNCH/GLOBAL *********
        // *********************************
        params.putString("appVersion", Data.getVersion());
        // Only the width from Data is sent, so "displaySize" carries a single number rather than a
        // width-by-height pair.
        params.putString("displaySize", String.valueOf(Data.getWidth()));

        params.putString("deviceManufacturer", Build.MANUFACTURER);
        params.putString("deviceModel", Build.MODEL);
        params.putString("screen", screenName);
        // The boolean is stored as the string "true" or "false" rather than with putBoolean.
        params.putString("userLoggedIn", String.valueOf(Data.isLoggedIn()));

        // User id grabbed from data class
        if (Data.getUser() != null) {
            params.putString("id", Data.getUser().getId());
            params.putBoolean("inRange", Data.getUser().isInRangeLunch());
            // Venue and polygon ids are added only when the user is in lunch range and has a
            // default address. String.valueOf turns a null id into the text "null".
            if (Data.getUser().isInRangeLunch()) {
                if (Data.getUser().getDefaultAddress() != null) {
                    params.putString("venueIdLunch", String.valueOf(Data.getUser().getDefaultAddress().getVenueId()));
                    params.putString("deliveryPolygonIdLunch", String.valueOf(Data.getUser().getDefaultAddress().getDeliveryPolygonId()));
                }
            }

            params.putBoolean("inRangeDinner", Data.getUser().isInRangeDinner());
            // Only the polygon id is sent for dinner, and it comes from the same default address
            // as the lunch polygon id, so when both ranges are true the two values are equal.
            if (Data.getUser().isInRangeDinner()) {
                if (Data.getUser().getDefaultAddress() != null) {
                    params.putString("deliveryPolygonIdDinner", String.valueOf(Data.getUser().getDefaultAddress().getDeliveryPolygonId()));
                }
            }
        }
        return params;
    }


    /**
     * A null address returns the Bundle unchanged, so callers may pass null and still log their
     * event without address keys.
     */
    private static Bundle populateFirebaseBundleWithAddressData(Bundle params, ZaltadorAddress address)
    {
        if (address == null)
            return params;

        // *********************************
        // ********** ADDRESS **************
        // *********************************
        params.putString("locationAddress", address.toString());

        // Each optional text field falls back to an empty string, so every address event carries
        // the same set of keys whether or not the field is present.
        if (address.getLatitude() != null) {
            params.putString("locationLat", address.getLatitude());
        } else {
            params.putString("locationLat", "");
        }

        if (address.getLongitude() != null) {
            params.putString("locationLon", address.getLongitude());
        } else {
            params.putString("locationLon", "");
        }

        if (address.getCity() != null) {
            params.putString("locationCity", address.getCity());
        } else {
            params.putString("locationCity", "");
        }

        if (address.getMunicipality() != null) {
            params.putString("locationArea", address.getMunicipality());
        } else {
            params.putString("locationArea", "");
        }

        // The id fallbacks use "0" instead of an empty string, unlike the text fields above.
        if (address.getVenueId() != null) {
            params.putString("venueId", address.getVenueId());
        } else {
            params.putString("venueId", "0");
        }

        if (address.getDeliveryPolygonId() != null) {
            params.putString("deliveryPolygonId", address.getDeliveryPolygonId());
        } else {
            params.putString("deliveryPolygonId", "0");
        }

        // Covered if within lunch or dinner range
        params.putBoolean("locationIsCoveredByHubs", (address.isWithinRangeLunch() || address.isWithinRangeDinner()));
        // The coverage flag is true if the address is within either the lunch or the dinner range.
        return params;
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseAddressAdded(ZaltadorAddress address)
    {
        // This and the other trackFirebase* methods below have no user-app guard. They need
        // mFirebaseAnalytics to have been set by initialize.
        ZaltadorLog.d(TAG, "trackFirebaseAddressAdded");
        Bundle params = new Bundle();
        params = populateFirebaseBundleWithAddressData(params, address);
        mFirebaseAnalytics.logEvent("address_submitted", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseAddressFailed(String errorMessage)
    {
        // The raw error message goes into the Bundle as given. A null message is stored as a null
        // string value.
        ZaltadorLog.d(TAG, "trackFirebaseAddressFailed");
        Bundle params = new Bundle();
        // *********************************
        // ********** ACTION ***************
        // *********************************
        params.putString("errorMessage", errorMessage);

        mFirebaseAnalytics.logEvent("address_failed", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseAddressInit(ZaltadorAddress address)
    {
        // This builds the same address Bundle as trackFirebaseAddressAdded, under the
        // "address_initiated" event name.
        ZaltadorLog.d(TAG, "trackFirebaseAddressInit");
        Bundle params = new Bundle();
        params = populateFirebaseBundleWithAddressData(params, address);
        mFirebaseAnalytics.logEvent("address_initiated", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseAddressChange(ZaltadorAddress address)
    {
        // This builds the same address Bundle as trackFirebaseAddressAdded, under the
        // "address_changed" event name.
        ZaltadorLog.d(TAG, "trackFirebaseAddressChange");
        Bundle params = new Bundle();
        params = populateFirebaseBundleWithAddressData(params, address);
        mFirebaseAnalytics.logEvent("address_changed", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseDishListOpened(ArrayList<ZaltadorDish> dishes)
    {
        // Two events are sent for one menu. "menu_loaded" holds each dish's availability and
        // "menu_loaded_recipes" holds each dish's recipe id. Both are keyed by dish colour and
        // both carry the same shift value.
        ZaltadorLog.d(TAG, "trackFirebaseDishListOpened");

        Bundle params = new Bundle();
        Bundle identityParams = new Bundle();
        // The shift carries over across dishes, so the last dish that sets it wins. For lunch,
        // then dinner, the result is "dinner". For lunch, then a too-early dish, the result is
        // "kitchen closed". An empty list leaves "kitchen closed".
        String shift = SHIFT_CLOSED;
        // Keys are built from getColour, so two dishes of the same colour write the same key and
        // the later dish overwrites the earlier one.
        for (ZaltadorDish d : dishes) {

            String availableState = "AVAILABLE";
            // The dish's shift is read before its availability, so a premature dish can still
            // reset the shift to closed right after it was set to lunch or dinner.
            if (SHIFT_LUNCH.equalsIgnoreCase(d.getShift())) {
                shift = SHIFT_LUNCH;
            } else if (SHIFT_DINNER.equalsIgnoreCase(d.getShift())) {
                shift = SHIFT_DINNER;
            }

            // Availability is checked in priority order: temporarily unavailable first, then sold
            // out, then too early or too late. A dish that is both sold out and too early is
            // reported as SOLD_OUT and leaves the shift as it is.
            if (d.isTemporarilyUnavailable()) {
                availableState = "TEMPORARILY_DISABLED";
            } else if (d.isSoldOut()) {
                availableState = "SOLD_OUT";
            } else if (d.isTooEarly() || d.isTooLate()) {
                availableState = "PREMATURE";
                // Only the premature case forces the menu-wide shift back to closed. The other
                // unavailable states leave it alone.
                shift = SHIFT_CLOSED;
            }

            // *********************************
            // ********** DISH *****************
            // *********************************
            params.putString("dish_" + d.getColour(), availableState);

            // *********************************
            // ********** DISH *****************
            // *********************************
            identityParams.putString("recipe_id_" + d.getColour(), d.getRecipe().getId());
        }

        // The shift is added after the loop, so it reflects the final value reached over all
        // dishes.
        params.putString("shift", shift);
        identityParams.putString("shift", shift);

        // The two events are logged back to back with separate Bundles, so one can be renamed or
        // changed without affecting the other.
        mFirebaseAnalytics.logEvent("menu_loaded", params);
        mFirebaseAnalytics.logEvent("menu_loaded_recipes", identityParams);
    }

    /**
     * A null dish leaves the Bundle unchanged. For a non-null dish, getRecipe() and getName() must
     * be non-null because both are dereferenced directly.
     */
    private static Bundle populateFirebaseBundleWithDishData(Bundle params, ZaltadorDish zaltadorDish)
    {
        if (zaltadorDish != null) {
            // *********************************
            // ********** DISH *****************
            // *********************************
            params.putString("productSku", zaltadorDish.getRecipe().getId());
            // The quantity is always 1, because each add or remove click counts as a single unit.
            params.putInt("productQuantity", 1);
            // Shorten the name to 36 chars if needed
            String dishName = zaltadorDish.getName();
            // Names of 36 characters or more are cut to their first 36. A 40-character name loses
            // its last 4 characters, and a 36-character name comes out unchanged.
            if (dishName.length() >= 36) {
                dishName = dishName.substring(0, 36);
            }
            params.putString("productName", dishName);
            params.putString("productCategory", zaltadorDish.getColour());

            // Per unit price
            params.putFloat("productUnitPrice", zaltadorDish.getCost());
        }
        return params;
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseAddCart(ZaltadorDish dishToAddToCart, ZaltadorAddress address)
    {
        // Address data is filled first, then dish data. The two helpers write different keys, so
        // the order does not change the result.
        ZaltadorLog.d(TAG, "trackFirebaseAddCart");
        Bundle params = new Bundle();
        // *********************************
        // ********** ADDRESS **************
        // *********************************
        params = populateFirebaseBundleWithAddressData(params, address);

        // *********************************
        // ********** DISH *****************
        // *********************************
        params = populateFirebaseBundleWithDishData(params, dishToAddToCart);

        mFirebaseAnalytics.logEvent("addCart_clicked", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseRemoveCart(ZaltadorDish dishToRemoveFromCart, ZaltadorAddress address)
    {
        // This builds the same address and dish Bundle as trackFirebaseAddCart, under the
        // "removeCart_clicked" event name.
        ZaltadorLog.d(TAG, "trackFirebaseRemoveCart");

        Bundle params = new Bundle();
        // *********************************
        // ********** ADDRESS **************
        // *********************************
        params = populateFirebaseBundleWithAddressData(params, address);

        // *********************************
        // ********** DISH *****************
        // *********************************
        params = populateFirebaseBundleWithDishData(params, dishToRemoveFromCart);

        mFirebaseAnalytics.logEvent("removeCart_clicked", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseMaxPortionsReached(ZaltadorDish dishWithMaxPortionsReached, int maxPortionsReached)
    {
        // The dish must be non-null because its colour and shift are read directly. The int is
        // stored under "dish_" plus the colour, the same key pattern used in "menu_loaded".
        ZaltadorLog.d(TAG, "trackFirebaseMaxPortionsReached");

        Bundle params = new Bundle();

        // *********************************
        // ********** DISH ****************
        // *********************************
        params.putInt("dish_" + dishWithMaxPortionsReached.getColour(), maxPortionsReached);

        // Add shift
        String shift = SHIFT_CLOSED;
        // This is the same three-way shift mapping used for menus and orders. An unmatched or null
        // shift is reported as "kitchen closed".
        if (SHIFT_LUNCH.equalsIgnoreCase(dishWithMaxPortionsReached.getShift())) {
            shift = SHIFT_LUNCH;
        } else if (SHIFT_DINNER.equalsIgnoreCase(dishWithMaxPortionsReached.getShift())) {
            shift = SHIFT_DINNER;
        }
        params.putString("shift", shift);

        mFirebaseAnalytics.logEvent("maxPortions_reached", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseCheckoutInit(ZaltadorAddress address)
    {
        // Only address data is sent. A null address gives an event with no parameters.
        ZaltadorLog.d(TAG, "trackFirebaseCheckoutInit");

        Bundle params = new Bundle();
        // *********************************
        // ********** ADDRESS **************
        // *********************************
        params = populateFirebaseBundleWithAddressData(params, address);

        mFirebaseAnalytics.logEvent("checkout_clicked", params);
    }

    /**
     * Gross is the VAT-inclusive amount and net is gross / 1.24. For example, 12.40 gross gives
     * 10.00 net. The same conversion is applied to the list amount and to the amount after promo.
     */
    private static Bundle populateFirebaseBundleWithOrderCostData(Bundle params, double transactionMoney, double transactionMoneyWithPromo)
    {
        // *********************************
        // ********** COUPON ***************
        // *********************************

        double gross = transactionMoney;
        // VAT_PERCENTAGE is a float, so 1 / (1 + 0.24f) is worked out in float precision before it
        // is widened, and net values can differ from an exact division in the last digits.
        double net = transactionMoney * (1 / (1 + VAT_PERCENTAGE));
        params.putDouble("listGross", gross);
        params.putDouble("listNet", net);

        // Amounts after promo
        double actualGross = transactionMoneyWithPromo;
        // Both amounts are kept, so the promo discount can be read as listGross minus actualGross.
        double actualNet = transactionMoneyWithPromo * (1 / (1 + VAT_PERCENTAGE));
        params.putDouble("actualGross", actualGross);
        params.putDouble("actualNet", actualNet);

        return params;
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseCheckoutOpened(double transactionMoney, double transactionMoneyWithPromo, ZaltadorAddress address)
    {
        // Address keys and cost keys come from separate helpers and do not overlap.
        ZaltadorLog.d(TAG, "trackFirebaseCheckoutOpened");

        Bundle params = new Bundle();
        // *********************************
        // ********** ADDRESS **************
        // *********************************
        params = populateFirebaseBundleWithAddressData(params, address);

        // *********************************
        // ********** ORDER ****************
        // *********************************
        params = populateFirebaseBundleWithOrderCostData(params, transactionMoney, transactionMoneyWithPromo);
        mFirebaseAnalytics.logEvent("checkout_loaded", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseChangedPaymentMethod(double transactionMoney, double transactionMoneyWithPromo, ZaltadorAddress address, String originalPayment, String newPayment)
    {
        // The cost and address keys match those of "checkout_loaded". The two payment strings are
        // added as given, so either may be null.
        ZaltadorLog.d(TAG, "trackFirebaseChangedPaymentMethod");

        Bundle params = new Bundle();
        // *********************************
        // ********** ADDRESS **************
        // *********************************
        params = populateFirebaseBundleWithAddressData(params, address);

        // *********************************
        // ********** ORDER ****************
        // *********************************
        params = populateFirebaseBundleWithOrderCostData(params, transactionMoney, transactionMoneyWithPromo);
        // The previous method is stored under its own key, so the event records the switch from
        // the old method to the new one.
        params.putString("orderPaymentMethodPrevious", originalPayment);
        params.putString("orderPaymentMethod", newPayment);

        mFirebaseAnalytics.logEvent("orderPaymentMethod_chosen", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebasePaymentCardAdded()
    {
        // Passing a null Bundle logs the event with no parameters, which Firebase accepts.
        ZaltadorLog.d(TAG, "trackFirebasePaymentCardAdded");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("paymentMethod_completed", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebasePaymentCardFailed()
    {
        ZaltadorLog.d(TAG, "trackFirebasePaymentCardFailed");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("paymentMethod_failed", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseOrder3dsSucceeded()
    {
        ZaltadorLog.d(TAG, "trackFirebaseOrder3dsSucceeded");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("order3ds_succeeded", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseOrder3dsFailed()
    {
        ZaltadorLog.d(TAG, "trackFirebaseOrder3dsFailed");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("order3ds_failed", null);
    }

    /**
     * This is a parameterless event, like the other LOGIC events around it.
     */
    public static void trackFirebaseCouponInit()
    {
        ZaltadorLog.d(TAG, "trackFirebaseCouponInit");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("orderCoupon_selected", null);
    }

    /**
     * Three separate trackers receive the same order. A failure in an earlier call stops the later
     * ones, because nothing here catches exceptions.
     */
    public static void trackFirebaseOrder(Context context, ZaltadorOrder order)
    {
        sendFirebaseECommercePurchase(order);

        // Send to firebase
        sendOldOrderEvent(order);

        // Send to facebook
        sendToFacebook(context, order);
    }

    private static void sendFirebaseECommercePurchase(ZaltadorOrder order)
    {
        // Create items array first
        ArrayList<Bundle> items = new ArrayList<>();

        // Each order dish becomes one item Bundle, with d.getDish() dereferenced for its name and
        // category. Price is the dish cost, and quantity is its portions, stored as a long.
        for (ZaltadorOrderDish d : order.getDishes()) {
            Bundle itemParams = new Bundle();
            // The standard FirebaseAnalytics.Param keys are used here so Firebase reads the items
            // as e-commerce data rather than as custom parameters.
            itemParams.putString(FirebaseAnalytics.Param.ITEM_ID, d.getDishId());
            itemParams.putString(FirebaseAnalytics.Param.ITEM_NAME, d.getDish().getName());
            itemParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, d.getDish().getCategory());
            itemParams.putDouble(FirebaseAnalytics.Param.PRICE, d.getCost());
            itemParams.putString(FirebaseAnalytics.Param.CURRENCY, "EUR");
            itemParams.putLong(FirebaseAnalytics.Param.QUANTITY, d.getPortions());

            items.add(itemParams);
        }

        Bundle params = new Bundle();
        // Add items to params
        params.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, items);

        // Add transaction data
        params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, order.getId());
        // The event value uses the amount after promo, the same figure sent as transactionTotal
        // and as the Facebook purchase amount.
        params.putDouble(FirebaseAnalytics.Param.VALUE, order.getTransactionMoneyWithPromo());
        params.putString(FirebaseAnalytics.Param.CURRENCY, "EUR");

        // track e-commerce purchase on analytics
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
    }

    private static void sendOldOrderEvent(ZaltadorOrder order)
    {
        // The log line reads "trackFirebaseOrder" because this is the custom-event half of
        // trackFirebaseOrder.
        ZaltadorLog.d(TAG, "trackFirebaseOrder");
        Bundle params = new Bundle();

        // Add address
        params = populateFirebaseBundleWithAddressData(params, order.getDeliveryAddress());

        // *********************************
        // ********** ORDER ****************
        // *********************************
        params.putString("orderPaymentMethod", order.getPaymentMethod());
        // Uses the same three-way shift mapping as menus: "lunch", "dinner", or "kitchen closed"
        // for anything else.
        String shift = SHIFT_CLOSED;
        if (SHIFT_LUNCH.equalsIgnoreCase(order.getShift())) {
            shift = SHIFT_LUNCH;
        } else if (SHIFT_DINNER.equalsIgnoreCase(order.getShift())) {
            shift = SHIFT_DINNER;
        }
        params.putString("shift", shift);

        // Check for reorder/acquisition
        if (Data.getUser() == null || !Data.getUser().hasOrderedBefore()) {
            // This is an acquisition
            params.putString("transactionType", "acquisition");
        } else {
            // This is a reorder
            // User is sure not null
            params.putString("transactionType", "reorder");
        }

        // days since last order
        params.putInt("daysSinceLastOrder", order.getDaysSinceLastOrder());

        // The same order id goes out as transactionId here and as TRANSACTION_ID in the e-commerce
        // event, so the two events can be matched.
        params.putString("transactionId", order.getId());
        params.putDouble("transactionTotal", order.getTransactionMoneyWithPromo());

        mFirebaseAnalytics.logEvent("transaction", params);
    }

    private static void sendToFacebook(Context context, ZaltadorOrder order)
    {
        // A new logger is created for every purchase with an explicit app id, rather than reusing
        // fblogger.
        AppEventsLogger logger = AppEventsLogger.newLogger(context, "YOUR_FACEBOOK_APP_ID");
        // new BigDecimal(double) takes the exact binary value, and setScale(2, HALF_UP) then
        // rounds it to cents. For example, 9.999 becomes 10.00. A value that is close to x.xx5 may
        // round down if its binary form sits just below the half.
        logger.logPurchase(new BigDecimal(order.getTransactionMoneyWithPromo()).setScale(2, RoundingMode.HALF_UP), Currency.getInstance("EUR"));
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseInAppAcquisition()
    {
        // This is triggered from runOnOrderSent when the app order count is 1 or less.
        ZaltadorLog.d(TAG, "trackFirebaseInAppAcquisition");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("inAppAcquisition", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseRealAcquisition()
    {
        // This is triggered from runOnOrderFirstTime only when first referral data exists.
        ZaltadorLog.d(TAG, "trackFirebaseRealAcquisition");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("realAcquisition", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseRegisterCompleted()
    {
        ZaltadorLog.d(TAG, "trackFirebaseRegisterCompleted");

        // The type is "facebook" only when a user with a Facebook id exists. No user, or a user
        // without an id, is reported as "email".
        Bundle params = new Bundle();
        // *********************************
        // ********** LOGIC ****************
        // *********************************
        if (Data.getUser() != null && Data.getUser().getFbId() != null) {
            // fb register
            params.putString("registrationType", "facebook");
        } else {
            // email register
            params.putString("registrationType", "email");
        }
        mFirebaseAnalytics.logEvent("register_completed", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseRegistrationFailed(String errorMessage)
    {
        // The error message is stored under registrationErrorMessage, separate from the
        // loginErrorMessage key used by login failures.
        ZaltadorLog.d(TAG, "trackFirebaseRegistrationFailed");

        Bundle params = new Bundle();
        // *********************************
        // ********** REGISTRATION **********
        // *********************************
        params.putString("registrationErrorMessage", errorMessage);

        mFirebaseAnalytics.logEvent("register_failed", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseRegistrationInit(String shownAfter)
    {
        ZaltadorLog.d(TAG, "trackFirebaseRegistrationInit");

        Bundle params = new Bundle();
        // *********************************
        // ********** REGISTRATION **********
        // *********************************
        if (shownAfter != null) {
            // Source is added only when given, so a null argument gives a "register_initiated"
            // event with no parameters.
            params.putString("source", shownAfter);
        }

        mFirebaseAnalytics.logEvent("register_initiated", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseLogin()
    {
        // This uses the same facebook/email rule as registration, so it reports the account type
        // of the current user rather than the login screen that was used.
        ZaltadorLog.d(TAG, "trackFirebaseLogin");

        Bundle params = new Bundle();
        // *********************************
        // ********** LOGIN ****************
        // *********************************
        if (Data.getUser() != null && Data.getUser().getFbId() != null) {
            // fb register
            params.putString("registrationType", "facebook");
        } else {
            // email register
            params.putString("registrationType", "email");
        }
        mFirebaseAnalytics.logEvent("login_succeded", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseLoginInit(String shownAfter)
    {
        ZaltadorLog.d(TAG, "trackFirebaseLoginInit");

        Bundle params = new Bundle();
        // *********************************
        // ********** REGISTRATION *********
        // *********************************
        if (shownAfter != null) {
            // As with registration, the source key is left out entirely when the argument is null.
            params.putString("source", shownAfter);
        }

        mFirebaseAnalytics.logEvent("login_initiated", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseLoginFailed(String errorMessage)
    {
        // The message is stored under loginErrorMessage as given.
        ZaltadorLog.d(TAG, "trackFirebaseLoginFailed");

        Bundle params = new Bundle();
        // *********************************
        // ********** LOGIN ****************
        // *********************************
        params.putString("loginErrorMessage", errorMessage);
        mFirebaseAnalytics.logEvent("login_failed", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseLogout()
    {
        // This is a parameterless event. Nothing about the user is attached.
        ZaltadorLog.d(TAG, "trackFirebaseLogout");

        // *********************************
        // ********** LOGIN ****************
        // *********************************
        mFirebaseAnalytics.logEvent("logout_submitted", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseFBLoginInit(String parent)
    {
        ZaltadorLog.d(TAG, "trackFirebaseFBLoginInit");

        Bundle params = new Bundle();
        // *********************************
        // ********** REGISTRATION **********
        // *********************************
        if (parent != null) {
            // The parent argument goes into the same "source" key used by the login and
            // registration init events.
            params.putString("source", parent);
        }
        mFirebaseAnalytics.logEvent("facebook_initiated", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseCouponSubmit(ZaltadorAddress address, double transactionMoney, double transactionMoneyWithPromo, String couponCode, String couponValue)
    {
        // This builds address and cost keys in the same way as "checkout_loaded", then adds the
        // coupon code and the coupon value as given.
        ZaltadorLog.d(TAG, "trackFirebaseCouponSubmit");
        Bundle params = new Bundle();
        // *********************************
        // ********** ADDRESS **************
        // *********************************
        params = populateFirebaseBundleWithAddressData(params, address);

        // *********************************
        // ********** ORDER ****************
        // *********************************
        params = populateFirebaseBundleWithOrderCostData(params, transactionMoney, transactionMoneyWithPromo);

        // *********************************
        // ********** COUPON ***************
        // *********************************
        params.putString("coupon", couponCode);
        // The coupon value is stored as the string it arrives as, not converted to a number.
        params.putString("couponValue", couponValue);

        mFirebaseAnalytics.logEvent("orderCoupon_submitted", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseCouponFailed(ZaltadorAddress address, String couponCode)
    {
        // Only address data is sent. The coupon code passed in is not added to the Bundle.
        ZaltadorLog.d(TAG, "trackFirebaseCouponFailed");

        Bundle params = new Bundle();
        // *********************************
        // ********** ADDRESS **************
        // *********************************
        params = populateFirebaseBundleWithAddressData(params, address);

        mFirebaseAnalytics.logEvent("orderCoupon_failed", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseTransactionClicked(ZaltadorAddress address, String paymentMethod)
    {
        // Address keys are added first, then the payment method under the same
        // "orderPaymentMethod" key used by the order and payment-change events.
        ZaltadorLog.d(TAG, "trackFirebaseTransactionClicked");

        Bundle params = new Bundle();

        // *********************************
        // ********** ADDRESS **************
        // *********************************
        params = populateFirebaseBundleWithAddressData(params, address);

        params.putString("orderPaymentMethod", paymentMethod);
        // *********************************
        // ********** ORDER ****************
        // *********************************
        mFirebaseAnalytics.logEvent("transaction_clicked", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebasePhoneVerificationInit(String discountType)
    {
        // The discount type is stored as given under "discountType".
        ZaltadorLog.d(TAG, "trackFirebasePhoneVerificationInit");

        Bundle params = new Bundle();
        params.putString("discountType", discountType);

        mFirebaseAnalytics.logEvent("phoneVerification_started", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebasePhoneVerificationSent()
    {
        // This is a parameterless event logged as "sms_sent".
        ZaltadorLog.d(TAG, "trackFirebasePhoneVerificationSent");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("sms_sent", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebasePhoneVerificationCompleted()
    {
        // This is a parameterless event that marks a successful verification.
        ZaltadorLog.d(TAG, "trackFirebasePhoneVerificationCompleted");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("phoneVerification_completed", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebasePhoneVerificationFailed(String phoneVerificationError)
    {
        // The error text is stored as given under "phoneVerificationError".
        ZaltadorLog.d(TAG, "trackFirebasePhoneVerificationFailed");

        Bundle params = new Bundle();
        // *********************************
        // ********** LOGIC ****************
        // *********************************

        params.putString("phoneVerificationError", phoneVerificationError);

        mFirebaseAnalytics.logEvent("phoneVerification_failed", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseCurrentOrderLiveClicked()
    {
        // This is a parameterless event for opening live driver tracking.
        ZaltadorLog.d(TAG, "trackFirebaseCurrentOrderLiveClicked");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("driverTracking_clicked", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseCurrentOrderSummaryClicked()
    {
        // This is a parameterless event for opening the order summary.
        ZaltadorLog.d(TAG, "trackFirebaseCurrentOrderSummaryClicked");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("orderSummary_clicked", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseCustomLocationPermissionsInitiated()
    {
        // This and the next two events mark the app's own location-permission prompt being shown,
        // accepted and rejected.
        ZaltadorLog.d(TAG, "trackFirebaseCustomLocationPermissionsInitiated");

        // *********************************
        // ********** ACTION ***************
        // *********************************
        mFirebaseAnalytics.logEvent("customLocationPermissions_init", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseCustomLocationPermissionsAccepted()
    {
        // Logged as "customLocationPermissions_ok" with no parameters.
        ZaltadorLog.d(TAG, "trackFirebaseCustomLocationPermissionsAccepted");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("customLocationPermissions_ok", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseCustomLocationPermissionsRejected()
    {
        // Logged as "customLocationPermissions_no" with no parameters.
        ZaltadorLog.d(TAG, "trackFirebaseCustomLocationPermissionsRejected");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("customLocationPermissions_no", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseNativeLocationPermissionsInitiated()
    {
        // This marks the system permission dialog being started, which is separate from the app's
        // own custom prompt events.
        ZaltadorLog.d(TAG, "trackFirebaseNativeLocationPermissionsInitiated");

        // *********************************
        // ********** ACTION ***************
        // *********************************
        mFirebaseAnalytics.logEvent("nativeLocationPermissions_init", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseIntroSkipped()
    {
        // This is a parameterless event logged as "intro_closed".
        ZaltadorLog.d(TAG, "trackFirebaseIntroSkipped");

        // *********************************
        // ********** ACTION ***************
        // *********************************
        mFirebaseAnalytics.logEvent("intro_closed", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseAddressUpdateInit(String source)
    {
        // The source is stored as given, with no null check, unlike the login and registration
        // init methods.
        ZaltadorLog.d(TAG, "trackFirebaseAddressUpdateInit");

        Bundle params = new Bundle();
        // *********************************
        // ********** ADDRESS **************
        // *********************************
        params.putString("source", source);

        mFirebaseAnalytics.logEvent("addressUpdate_initiated", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebasePushOpened()
    {
        // The type is always "order", whatever push was opened.
        ZaltadorLog.d(TAG, "trackFirebasePushOpened");

        Bundle params = new Bundle();

        // *********************************
        // ********** PUSH *****************
        // *********************************
        params.putString("type", "order");

        mFirebaseAnalytics.logEvent("push_opened", params);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseShareOpened()
    {
        // This is a parameterless event for opening the referral share.
        ZaltadorLog.d(TAG, "trackFirebaseShareOpened");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("referral_share_opened", null);
    }

    /**
     * run on GoogleAnalytics
     */
    public static void trackFirebaseAppFirstOpen()
    {
        // This is called from runOnOpenFirstTime and logs "app_first_open" with no parameters.
        ZaltadorLog.d(TAG, "trackFirebaseAppFirstOpen");

        // *********************************
        // ********** LOGIC ****************
        // *********************************
        mFirebaseAnalytics.logEvent("app_first_open", null);
    }
}
