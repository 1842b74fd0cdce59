/*
 * Wraps a venue's menu data: serving window, minimum order and fees, venue, app version
 * compatibility, ordering flags and the dishes. The constructor does not create the dishes.
 * createDishes must be called with the dishes JSON before the dish-based checks mean anything, and
 * until then isKitchenClosed reports true and isPreorderMode false. Kitchen state and the dish day
 * are judged from the first main dish only. Several flags start true, so they hold unless
 * something assigns them.
 */
package api.models;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ZaltadorDishEnvelope extends ZaltadorBaseModel {

    //=======================
    //
    // Constants
    //
    //=======================
    private static final String COMPATIBILITY_NONE = "none";
    private static final String COMPATIBILITY_PARTIAL = "partial";
    private static final String COMPATIBILITY_FULL = "full";

    //=======================
    //
    // Parsed Vars
    //
    //=======================
    ZaltadorMenuDishesData mDishes;

    //=======================
    //
    // Object Vars
    //
    //=======================
    Date start_time;
    Date end_time;
    int start_day;
    int end_day;
    float minimum_order;
    float eta;
    float online_payment_fee;
    float charity_money_per_order;
    ZaltadorVenue venue;
    String version_compatibility;
    boolean can_order;
    boolean can_preorder;
    String closed_message;
    boolean almost_on_demand = true; // FALLBACK VALUE
    boolean preorder_discounts_enabled = true;
    boolean available_timeslots;
    ZaltadorAddress address;

    //=======================
    //
    // Construct
    //
    //=======================
    /**
     * ZaltadorDishEnvelope constructor
     *
     */
    public ZaltadorDishEnvelope() {
        available_timeslots = true; // FALLBACK VALUE
    }

    //=======================
    //
    // Methods
    //
    //=======================
    public Date getStartTime() {
        return start_time;
    }

    public String getStartTimeHours() {
        // Formats as 24-hour HH:mm in the device's default locale and time zone, building a new
        // formatter on each call; start_time must be set.
        SimpleDateFormat minuteFormatter = new SimpleDateFormat("HH:mm");
        return minuteFormatter.format(start_time);
    }

    public Date getEndTime() {
        return end_time;
    }

    public String getEndTimeHours() {
        SimpleDateFormat minuteFormatter = new SimpleDateFormat("HH:mm");
        return minuteFormatter.format(end_time);
    }

    public int getStartDay() {
        return start_day;
    }

    public int getEndDay() {
        return end_day;
    }

    public float getMinimumOrderAmount() {
        return minimum_order;
    }

    public float getEta() {
        return eta;
    }

    public float getOnlinePaymentFee() {
        return online_payment_fee;
    }

    public float getCharityPerOrder() {
        return charity_money_per_order;
    }

    public String getAreaName() {
        if(venue==null) {
            return null;
        }
        return venue.getAreaName();
    }

    public ZaltadorAddress getAddress() {
        return this.address;
    }

    /**
     * @var boolean - Whether an update is required.
     */
    public boolean forceUpdate() {
        // The three version checks compare case-insensitively against none, partial and full; a
        // null, empty or unknown value makes all three false.
        return !TextUtils.isEmpty(version_compatibility) && version_compatibility.equalsIgnoreCase(COMPATIBILITY_NONE);
    }

    /**
     * @var boolean - Whether an update warning should be shown.
     */
    public boolean showUpdateWarning() {
        return !TextUtils.isEmpty(version_compatibility) && version_compatibility.equalsIgnoreCase(COMPATIBILITY_PARTIAL);
    }

    /**
     * @var boolean - Whether the app version is fully compatible.
     */
    public boolean isUpToDate() {
        return !TextUtils.isEmpty(version_compatibility) && version_compatibility.equalsIgnoreCase(COMPATIBILITY_FULL);
    }

    /**
     * @return message customized by the venue if any, when the kitchen is closed.
     */
    public String getClosedMessage() {
        return this.closed_message;
    }

    public boolean isKitchenClosed() {
        // Preorder mode overrides everything else. Otherwise the kitchen counts as closed when
        // there are no dishes or no mains, or when the first main is premature or expired; later
        // mains are not checked.
        return !isPreorderMode() && (mDishes==null || mDishes.isEmpty() || !(mDishes.getMains().size()>0) || mDishes.getMains().get(0).isTooEarly() || mDishes.getMains().get(0).isTooLate());
    }
    public boolean isPreorderMode() {
        // True only when there is at least one main dish and can_preorder is set.
        return mDishes!=null && !mDishes.isEmpty() && mDishes.getMains().size()>0 && canPreorder();
    }

    public String getDishDay() {
        // Returns null when there are no mains or the first main is dated today, so a non-null
        // value means the menu is for another day.
        if(mDishes==null || mDishes.isEmpty() || !(mDishes.getMains().size()>0) || mDishes.getMains().get(0).isToday()) {
            return null;
        }
        return mDishes.getMains().get(0).getDay();
    }

    public boolean isAlmostOnDemandEnabled() {
        return almost_on_demand;
    }

    public boolean canPreorder() {
        /**
         * The value from the API.
         */
        return this.can_preorder;
    }

    public boolean canOrder() {
        /**
         * The value from the API.
         */
        return this.can_order;
    }
    public boolean preorderDiscountsAreEnabled() {
        /**
         * The value from the API.
         */
        return this.preorder_discounts_enabled;
    }
    public boolean hasAvailableTimeslots() {
        return available_timeslots;
    }
    //=======================
    //
    // Methods - fields
    //
    //=======================
    public static String getFields() {
        // Requests the time window, day range and minimum order, then the dishes with
        // ZaltadorDish's field list nested under dishes, then version_compatibility.
        StringBuilder components = new StringBuilder();
        components.append("start_time,end_time,start_day,end_day,minimum_order,");
        components.append("{dishes:[");
        components.append(ZaltadorDish.getFields());
        components.append("]},");
        components.append("version_compatibility");
        return components.toString();
    }

    public void createDishes(JSONObject data) {
        // Each call builds a fresh ZaltadorMenuDishesData from the given JSON and replaces any
        // earlier dish data.
        mDishes = new ZaltadorMenuDishesData(data);
    }

    public ZaltadorMenuDishesData getDishes() {
        return mDishes;
    }

    public boolean is3dsEnabled() {
        // Reads the venue's flag directly; with no venue, 3DS counts as disabled.
        if(venue != null) {
            return venue.is3dsEnabled;
        }
        return false;
    }
}
