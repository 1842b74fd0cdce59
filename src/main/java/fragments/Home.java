/*
 * Runs the home screen: it fetches the current or next-day menu from the API, lists the dishes in
 * a ListView through the inner DishesAdapter, and keeps the chosen quantity per dish in a dish map
 * that is shared with the host activity. onStart first shows any envelope and dish data the
 * activity already holds, then calls getDishes. On success, getDishes stores the envelope, copies
 * its settings into fields and Data, and hands the dishes to showDishes. showDishes reconciles the
 * quantity map with the new menu and redraws the basket total. Row buttons, reload and basket
 * clicks all go through one onClick, while PreorderPriceDisplay draws tiered main-dish prices from
 * the shared mainsChosen count. The host activity is cast to DishListActions, MainActivity,
 * BaseActivity and the checkout and verification interfaces, so it must implement all of them.
 */
package fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ZaltadorApiResponseHandler;
import api.models.DishCategory;
import api.models.ZaltadorAddress;
import api.models.ZaltadorDish;
import api.models.ZaltadorDishEnvelope;
import api.models.ZaltadorMenuDishesData;
import api.models.ZaltadorModelInterface;
import api.models.ZaltadorOffer;
import api.models.ZaltadorTag;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.picasso.Picasso;

import dialogues.ChooseAddress;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;
import global.Utils;
import global.UtilsKt;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.ZaltadorDishMap;
import gr.zaltador.library.MainActivity;
import gr.zaltador.library.R;
import gr.zaltador.library.actionsinterface.PhoneAndVerificationActions;
import gr.zaltador.library.actionsinterface.PhoneAndVerificationListener;
import gr.zaltador.library.ui.ZaltadorCustomTypefaceGetter;
import gr.zaltador.library.ui.ZaltadorTextView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Controller of the 'Home' screen, including the view of the daily menu.
 *
 * <p>Upon start, it shows the menu already held by the activity, if there is one, and then
 * contacts the API to fetch the current published menu.</p>
 *
 * <p>The chosen portions per dish are kept in {@link ZaltadorDishMap} {@link Home#portions}.
 * The displayed dishes are held by {@link DishesAdapter} {@link #mDishesAdapter}.</p>
 *
 * <p>If the basket is clicked, {@link #portions} is handed to the activity to proceed to checkout.</p>
 */
public class Home extends BaseFragment implements
        View.OnClickListener,
        PhoneAndVerificationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ChooseAddress.ChooseAddressListener,
        SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Contract the host activity must fulfil, cast to on nearly every path. The activity owns the
	 * order map, the selected address and the last menu envelope, so they survive this fragment
	 * being stopped or recreated.
	 */
	public interface DishListActions {
		public void setOrder(ZaltadorDishMap o);
		public ZaltadorDishMap getOrder();
		public void clearOrderedPortions();
		public void checkoutViaLoginSignup();
		public void checkoutViaAddAddress();
		public void checkout();
        public ZaltadorAddress getSelectedAddress();
        public void setSelectedAddress(ZaltadorAddress a);
        public void onNewAddressSelected();
		public void goToLoginOrSignup();
		public void goToAccount();
        public ZaltadorDishEnvelope getDishEnvelope();
        public void setDishEnvelope(ZaltadorDishEnvelope d);
        public ZaltadorMenuDishesData getDishData();
	}

	@Override
	public String getScreenName() {
		return "home";
	}

	/**
	 * Fixed answers to the base fragment's queries: this screen has a menu and is treated as the
	 * final back step.
	 */
	@Override
	public boolean hasMenu() { return true; }
	@Override
	public boolean isFinalBack() { return true; }

    private static final String TAG = "ZALTADOR_Home";

    // Until this date, an empty menu doesn't show the "no dishes" message.
    private static final String DISPUBLISH_DATE   = "31/12/2017";

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to route
     * the location answer.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION_HOME = 1;

    // Number of main dishes chosen, used for the preorder price tiers.
    int mainsChosen = 0;
	/**
	 * One slot per row position of the whole list, created in showDishes when a category keyed
	 * "mains" is met and filled lazily by getView. Only main rows get an entry, and add/remove
	 * clicks skip the null slots.
	 */
	PreorderPriceDisplay[] mainDishPreorderDisplays;
	
	/** List of the dishes and their order quantities. */
	ZaltadorDishMap portions;

	/**
	 * Bottom bar showing the running total; clicking it starts the checkout chain in onClick. It
	 * is hidden by refreshBasketDisplay when the map is empty.
	 */
	View basketContainer;
	TextView basketTotal;
	/**
	 * Struck-through plain total, shown only when preorder discounts make the discounted sum
	 * differ from the plain cost sum.
	 */
	TextView oldBasketTotal;
	
	/** Threshold to proceed to checkout */
	float minimumOrderAmount = 5;

	/** Initially true, so visible buttons appear active in case of network failure. Updated from API response. */
	boolean hasAvailableTimeslots = true;
	
	String startTime, endTime, startDay, endDay; // Order taking hours and days, from the menu envelope
	/**
	 * Area name from the envelope, used as the action bar title when neither a selected nor a
	 * default address exists.
	 */
	String areaName;
	/**
	 * Text from the envelope shown in the no-dishes container; literal backslash-n sequences in it
	 * are turned into line breaks before display.
	 */
	String closedMessage;
	TextView kitchenMessage;
    TextView mOfferMessage;
    /**
     * Last schedule text built by setKitchenMessage, kept so that a recreated view shows it in
     * onCreateView before the API answers.
     */
    private String mTopMessage;
	
	/**
	 * Inflater from onCreateView, reused by the adapter to inflate each dish row.
	 */
	LayoutInflater layoutInflater;

    /**
     * Pull-to-refresh wrapper; its spinner is switched on in getDishes and off in the response's
     * onCompleted.
     */
    SwipeRefreshLayout swipeRefresh;

	/** Adapter of the displayed dish list. */
	DishesAdapter mDishesAdapter;
	ListView mDishList;
	
	/**
	 * Reload container, shown by getDishes' failure handler and hidden again on success; its
	 * button calls getDishes through onClick.
	 */
	View reloadContainer;
	Button reloadButton;
	View noDishesContainer;

    /**
     * Coordinates of the selected address, or null. onStart fetches dishes when both are set,
     * onConnected only acts while one is missing, and a denied permission resets both.
     */
    private String currentLatitude = null;
    private String currentLongitude = null;

    private static final String SHOW_TOMORROW_PARAM = "SHOW_TOMORROW_PARAM";
    /**
     * True when the next-day menu is shown. It is passed to the API as the tomorrow flag and also
     * suppresses the "dish no longer available" toast.
     */
    private boolean mShowTomorrowMenu;

    TextView mChangeMenuText;
    /**
     * Address chooser dialog opened from the action bar title. Every chooser callback cancels and
     * nulls it first, so at most one is kept.
     */
    private AlertDialog mDialogue;

    /** Preloaded request for the vegan badge animation */
    private RequestBuilder<Drawable> veganDrawable;
    private RequestManager mGlide;

    /**
     * Static, so the value from the last successful menu load is visible to other classes and
     * outlives this fragment instance.
     */
    public static int charityCents;

    /**
     * Stores the menu-day flag in the fragment arguments rather than a field, so it survives the
     * system recreating the fragment; onCreateView reads it back.
     */
    public static Home getInstance(boolean showTomorrowMenu) {
        Home home = new Home();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_TOMORROW_PARAM, showTomorrowMenu);
        home.setArguments(args);
        return home;
    }

	/**
	 * Only binds views and restores cached text here. Click and refresh listeners are set in
	 * onStart, and onStart also needs these views to exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so the root's layout parameters come from the
		// container the fragment manager attaches it to.
		View view = inflater.inflate(R.layout.home, null);
        // Missing arguments or a missing key leave the flag false, which means today's menu.
        if (getArguments()!=null) mShowTomorrowMenu = getArguments().getBoolean(SHOW_TOMORROW_PARAM, false);
		layoutInflater = inflater;
		
		mDishList = (ListView)view.findViewById(R.id.list);

        reloadButton      = (Button)view.findViewById(R.id.home_reload);
        reloadContainer   = view.findViewById(R.id.home_reloadContainer);
        noDishesContainer = view.findViewById(R.id.home_noDishesContainer);
        
        basketContainer = view.findViewById(R.id.home_basket);
        basketTotal     = (TextView)view.findViewById(R.id.home_basket_total);
        oldBasketTotal  = (TextView)view.findViewById(R.id.home_basket_total_old);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

        kitchenMessage = (TextView)view.findViewById(R.id.kitchen_message);
        // Restores the schedule text from an earlier load when the view is recreated, for example
        // after coming back from another screen.
        if (mTopMessage != null) kitchenMessage.setText(mTopMessage);

        mOfferMessage = (TextView)view.findViewById(R.id.home_offer_message);

        mChangeMenuText = (TextView)view.findViewById(R.id.home_change_menu_day);
        // Tapping the day switch flips between today's and tomorrow's menu and fetches it again.
        mChangeMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenuDate();
            }
        });
        // Sets the switch label to the day not currently shown, so it reads as the action the tap
        // performs.
        updateChangeMenuText();

		return view;
	}

    /**
     * Toggles the shown day, refetches through getDishes and relabels the switch. The list is
     * refilled only when the API answers.
     */
    private void changeMenuDate() {
        mShowTomorrowMenu = !mShowTomorrowMenu;
        getDishes();
        updateChangeMenuText();
    }

    private void updateChangeMenuText() {
        if (mShowTomorrowMenu) {
            mChangeMenuText.setText(R.string.home_show_today_menu);
        } else {
            mChangeMenuText.setText(R.string.home_show_tomorrow_menu);
        }
    }

    /**
     * Public way for the activity to force a day: unlike changeMenuDate it sets an explicit value,
     * then refetches and relabels in the same way.
     */
    public void updateMenu(boolean showTomorrow) {
        mShowTomorrowMenu = showTomorrow;
        getDishes();
        updateChangeMenuText();
    }

    /**
     * Rebuilds screen state on every start. It reuses the activity's order map, shows cached menu
     * data at once when present, and decides whether to call the API now.
     */
    @Override
	public void onStart() {
		super.onStart();

		ZaltadorLog.d(TAG, "onStart");
        ZaltadorLog.d("today_test", "onStart");
		
		reloadButton.setOnClickListener(this);
        basketContainer.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.grey_stroke);
		
		// The local map is kept across stop/start; only when it is null is the activity's order
		// taken, with a new empty map as the last fallback.
		if (portions == null) {
			portions = ((DishListActions)getBaseActivity()).getOrder();
            if (portions == null) {
                portions = new ZaltadorDishMap();
            } else {
                ZaltadorLog.d(TAG, "got portions data from activity");
            }
		}

        // The adapter survives stop/start, but its rows are cleared so stale dishes never show
        // before fresh data arrives.
        if (mDishesAdapter == null) mDishesAdapter = new DishesAdapter();
		mDishList.setAdapter(mDishesAdapter);
        mDishesAdapter.clear();

        // A selected address supplies the coordinates and updates the in-range feedback before any
        // dishes are drawn.
        if (((DishListActions)getBaseActivity()).getSelectedAddress() != null) {
            currentLatitude = ((DishListActions)getBaseActivity()).getSelectedAddress().getLatitude();
            currentLongitude = ((DishListActions)getBaseActivity()).getSelectedAddress().getLongitude();
            testInRange(((DishListActions)getBaseActivity()).getSelectedAddress());
        }
		
		// Cached-data branch: it runs only when the activity holds both an envelope and non-empty
		// dish data.
		if (getBaseActivity() != null && getBaseActivity() instanceof DishListActions &&
				((DishListActions)getBaseActivity()).getDishEnvelope() != null &&
				((DishListActions)getBaseActivity()).getDishData() != null &&
				!((DishListActions)getBaseActivity()).getDishData().isEmpty()) {
            // The envelope is applied before showDishes so that minimumOrderAmount,
            // hasAvailableTimeslots and the preorder flags are current when allowDishOrder runs
            // for each dish.
            getDataFromEnvelope(((DishListActions)getBaseActivity()).getDishEnvelope());
        	showDishes(((DishListActions)getBaseActivity()).getDishData());

            // Refresh the menu from the API
        	getDishes();
            // Reads back the envelope that getDataFromEnvelope just stored through
            // Data.setFullMenuData.
            setKitchenMessage(Data.getFullMenuData());
        } else if ((currentLatitude != null && currentLongitude != null) ||
                !hasLocationPermission() ||
                Data.getUser() == null) getDishes();   // No preloaded data: load if location is known, location permission is missing or not logged in
		
		Analytics.trackIntercom("visited home screen");

        ZaltadorLog.d(TAG, portions.toString());

        // Tied to the activity's lifecycle; the vegan drawable request is prepared once here for
        // all rows.
        mGlide = Glide.with(getActivity());
        veganDrawable = mGlide.load(R.drawable.vegan);
	}

    /**
     * Replaces the local map with the activity's order on every resume, so quantities changed on
     * other screens, such as checkout, are reflected in the basket.
     */
    @Override
    public void onResume() {
        super.onResume();
        ZaltadorLog.d(TAG, "onResume");
        ZaltadorLog.d("today_test", "onResume");
        portions = ((DishListActions)getBaseActivity()).getOrder();
        if (portions == null) portions = new ZaltadorDishMap();
        refreshBasketDisplay();
        ((MainActivity)getBaseActivity()).setAllowShowOfferForThisCheckoutSession(true);
    }

    /**
     * Hands the right-hand action bar control back in an enabled state when leaving this screen.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	((BaseActivity)getBaseActivity()).enableActionBarRight();
    }

	/**
	 * Continuation of the basket click: when the verification flow started there finishes,
	 * checkout proceeds with the current map.
	 */
	@Override
	public void onVerificationCompleted() {
		proceedToCheckout();
	}
    /**
     * Cancelling verification leaves the order untouched and stays on this screen.
     */
    @Override
    public void onVerificationCancelled() {
    }

    @Override
    public void onPhoneInputCancelled() {}
    @Override
    public void onPhoneInputCompleted() {}

    /**
     * Shows the offer line only for a promo whose type equals "Offer", with its description
     * inserted into the string resource. A missing promo, another type or any exception while
     * reading it hides the line.
     */
    @Override
    public void onOffersUpdated() {
        try {
            ZaltadorOffer offer = ((MainActivity)getBaseActivity()).getUserPromo();
            if (offer != null && offer.getPromo().getType().equals("Offer")) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
                String formattedDate = sdf.format(offer.getActiveUntil());
                String displayText = getResources().getString(R.string.offer_in_home, offer.getDescription());
                mOfferMessage.setText(displayText);
                mOfferMessage.setVisibility(View.VISIBLE);
            } else {
                mOfferMessage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            mOfferMessage.setVisibility(View.GONE);
        }
    }

    /**
     * True if either fine or coarse location is granted; either one is enough for the checks here.
     */
    private boolean hasLocationPermission() {
        return (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Location client callback; it does nothing while coordinates are already known from a
     * selected address.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        ZaltadorLog.d(TAG, "location connection connected");
        // We only care about the connection if there's no other location determination pegged
        if (currentLatitude == null || currentLongitude == null) {

            if (!hasLocationPermission()) {
                ZaltadorLog.d(TAG, "permission rationale shown " + Data.getShownLocationPermissionRationale() + " times, shoud show " + String.valueOf(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)));
                // Give a reason and ask for permission
                if (Data.getShownLocationPermissionRationale() == 0 || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The rationale dialog appears on the first time (stored counter 0) or when
                    // the platform says a rationale should be shown. Accepting requests only the
                    // fine location permission under this screen's request code.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.locationpermission_title)
                            .setMessage(R.string.locationpermission_content)
                            .setPositiveButton(R.string.locationpermission_yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Analytics.trackFirebaseCustomLocationPermissionsAccepted();
                                            ActivityCompat.requestPermissions(getActivity(),
                                                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                                                    PERMISSION_REQUEST_CODE_LOCATION_HOME);
                                            Analytics.trackFirebaseNativeLocationPermissionsInitiated();
                                            // The counter grows only on accept, so a user who
                                            // declines keeps a count of 0 and sees the rationale
                                            // again on the next connection.
                                            Data.setShownLocationPermissionRationale(Data.getShownLocationPermissionRationale() + 1);
                                        }
                                    })
                            .setNegativeButton(R.string.locationpermission_no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Analytics.trackFirebaseCustomLocationPermissionsRejected();
                                        }
                                    })
                            .show();
                    // Logged when the rationale dialog is shown, separately from the accept and
                    // reject events logged by its buttons.
                    Analytics.trackFirebaseCustomLocationPermissionsInitiated();
                }
            } else getLocation();
        }
    }
    /**
     * Results for this screen's request code are handled here; an empty result array, as on a
     * cancelled request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_LOCATION_HOME:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    getLocation();
                } else {
                    // A denial clears both coordinates, so the next onStart fetches dishes only if
                    // the permission check or the login state allows it.
                    currentLatitude = null;
                    currentLongitude = null;
                }
                break;
            // Any other request code also clears the coordinates.
            default:
                currentLatitude = null;
                currentLongitude = null;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        ZaltadorLog.d(TAG, "location connection suspended");
    }

    /**
     * Without a location connection, dishes are fetched anyway; the request then uses the selected
     * address id, or none.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        ZaltadorLog.e(TAG, "location connection failed");
        getDishes();
    }

    /**
     * Chooser callback. The dialog is closed first on every path, including the null-address early
     * return.
     */
    @Override
    public void onAddressChosen(final ZaltadorAddress address) {
        if (mDialogue != null) {
            mDialogue.cancel();
            mDialogue = null;
        }
        if (address == null) {
            ZaltadorLog.e(TAG, "onAddressChosen called with null addressId");
            return;
        }

        // Check address isn't already selected
        if (((DishListActions)getBaseActivity()).getSelectedAddress() == null || !address.getId().equalsIgnoreCase(((DishListActions)getBaseActivity()).getSelectedAddress().getId())) {
            // A confirmation is asked only when the address differs from the selected one,
            // compared by id ignoring case. Confirming sets it as selected, notifies the activity
            // and saves it as the default; the cancel button has no listener.
            ChooseAddress.showConfirmationDialogue(new AlertDialog.Builder(getBaseActivity()),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((DishListActions) getBaseActivity()).setSelectedAddress(address);
                            ((DishListActions) getBaseActivity()).onNewAddressSelected();
                            ((Checkout.CheckoutActions) getBaseActivity()).setDefaultAddress(address.getId());
                        }
                    },
                    null
            );
        }
    }

    @Override
    public void onDialogueFailed() {
        if (mDialogue != null) {
            mDialogue.cancel();
            mDialogue = null;
        }
    }

    /**
     * "Add new" from the chooser closes the dialog and opens the activity's add-address flow with
     * no prefilled address.
     */
    @Override
    public void onNewAddressChosen() {
        if (mDialogue != null) {
            mDialogue.cancel();
            mDialogue = null;
        }
        ((Checkout.CheckoutActions)getBaseActivity()).addAddress(null);
    }

    /**
     * Called after the selected address changes. It needs a non-null selected address, refetches
     * the menu for it and updates the in-range feedback.
     */
    public void onAddressChanged() {
        currentLongitude = ((DishListActions)getBaseActivity()).getSelectedAddress().getLongitude();
        currentLatitude = ((DishListActions)getBaseActivity()).getSelectedAddress().getLatitude();
        getDishes();
        testInRange(((DishListActions) getBaseActivity()).getSelectedAddress());
    }


    /**
     * Pull-to-refresh reloads the menu and, when hosted by MainActivity, the offers as well, which
     * in turn drives onOffersUpdated.
     */
    @Override
    public void onRefresh() {
        getDishes();
        if (getBaseActivity() instanceof MainActivity) {
            ((MainActivity)getBaseActivity()).callGetOffers();
        }
    }

    /**
     * Decides whether a dish may be ordered now. The checks run in order: timeslots (in on-demand
     * or preorder mode), delivery range, then the dish's own flag for the active mode. For
     * example, in preorder mode with no free timeslots every dish is refused, and with neither
     * preorder mode nor Data.canOrder() every dish is refused too.
     */
    private boolean allowDishOrder(ZaltadorDish dish) {
		if ((Data.isAlmostOnDemandEnabled() || Data.isPreorderMode()) && !hasAvailableTimeslots) return false;
	    
	    if (!testInRange(((DishListActions)getBaseActivity()).getSelectedAddress())) return false;

		if (Data.isPreorderMode()) return dish.isPreorderable();
		else if (Data.canOrder()) return dish.isOrderable();
	    else return false; 
	}
	
	/**
	 * Copies the envelope's settings into fields and global Data. Day names are resolved through
	 * string resources, so the fragment must still have a context.
	 */
	private void getDataFromEnvelope(ZaltadorDishEnvelope envelope) {
        closedMessage = envelope.getClosedMessage();
        startTime     = envelope.getStartTimeHours();
        endTime       = envelope.getEndTimeHours();
        startDay      = getContext().getResources().getString(Utils.getDayStringResource(envelope.getStartDay()));
        endDay        = getContext().getResources().getString(Utils.getDayStringResource(envelope.getEndDay()));
        minimumOrderAmount = envelope.getMinimumOrderAmount();
        hasAvailableTimeslots = envelope.hasAvailableTimeslots();
        areaName = envelope.getAreaName();

        // Update range feedback
        testInRange(((DishListActions) getBaseActivity()).getSelectedAddress());

        // Stored globally because allowDishOrder reads it through Data for every dish.
        Data.setAlmostOnDemandEnabled(envelope.isAlmostOnDemandEnabled());

        // Update stored menu data
        Data.setFullMenuData(envelope);

        // Preorder discounts can only be on in preorder mode. Forcing them off otherwise makes
        // basket totals, the minimum check and row prices use the plain cost.
        if (envelope.isPreorderMode()) {
            Data.setIsPreorderMode(true);
            Data.setPreorderDiscountsEnabled(envelope.preorderDiscountsAreEnabled());
        } else {
            Data.setIsPreorderMode(false);
            Data.setPreorderDiscountsEnabled(false);
        }
    }

	/**
	 * Requests the menu for the selected address id (null when none) and the current day flag. The
	 * handler stores the envelope, applies its settings, sets the title and update state, then
	 * shows the dishes.
	 */
	public void getDishes() {
		String addressId = ((DishListActions)getBaseActivity()).getSelectedAddress() != null ? ((DishListActions)getBaseActivity()).getSelectedAddress().getId() : null;

		swipeRefresh.setRefreshing(true);
		// The first two request arguments are passed as null, so only the address id and the
		// tomorrow flag select the menu.
		Data.getApi().getTodaysDishes(null, null, addressId, mShowTomorrowMenu, new ZaltadorApiResponseHandler(false) {
			
            @Override
			public void onSuccess(ZaltadorModelInterface response) {
				super.onSuccess(response);
				
				// The response is cast without a type check, so this handler relies on the API
				// returning a dish envelope for this call.
				final ZaltadorDishEnvelope envelope = (ZaltadorDishEnvelope)response;
				ZaltadorMenuDishesData dishes = envelope.getDishes();

                // The delivery estimate and online payment fee are stored globally for later
                // screens.
                Data.setEta(envelope.getEta());
                Data.setOnlinePaymentFee(envelope.getOnlinePaymentFee());

				// Keeps the envelope in the activity so the next onStart can draw it at once
				// instead of waiting for the API.
				if (getBaseActivity() != null && getBaseActivity() instanceof DishListActions) ((DishListActions)getBaseActivity()).setDishEnvelope(envelope);
		        getDataFromEnvelope(envelope);
		        
		        reloadContainer.setVisibility(View.GONE);

                // Store the charity amount per order
                updateCharityCents(envelope);
		        
		        setKitchenMessage(envelope);
		        
		        // Title choice: with no selected address and no default address, the area name is
		        // shown. With no selected address but a default one, the default is shown and also
		        // adopted as selected. Otherwise the selected address's short form is shown.
		        if (((DishListActions)getBaseActivity()).getSelectedAddress() == null && (Data.getUser() == null || Data.getUser().getDefaultAddress() == null)) ((BaseActivity) getBaseActivity()).setTitleCustomContent(areaName);
                else if (((DishListActions)getBaseActivity()).getSelectedAddress() == null && Data.getUser() != null && Data.getUser().getDefaultAddress() != null) {
                    ((BaseActivity) getBaseActivity()).setTitleCustomContent(Data.getUser().getDefaultAddress().toShortString());
                    ((DishListActions) getBaseActivity()).setSelectedAddress(Data.getUser().getDefaultAddress());
                }
		        else ((BaseActivity) getBaseActivity()).setTitleCustomContent(((DishListActions) getBaseActivity()).getSelectedAddress().toShortString());
		        
		        // The update warning is passed to MainActivity, where onNotificationBarClick reads
		        // it to open the store; in the forced-update branch the warning flag is cleared.
		        if (envelope.showUpdateWarning()) {
		        	// Pass the flag up to the MainActivity
		        	if (getBaseActivity() != null && getBaseActivity() instanceof MainActivity) ((MainActivity)getBaseActivity()).setShowUpdateWarning(true);
		        	testCompatibility();
		        } else {
		        	if (envelope.forceUpdate()) {
			        	// A forced update shows a dialog whose only button opens the store. The
			        	// cached envelope is dropped so the next onStart fetches again instead of
			        	// reusing it.
			        	new AlertDialog.Builder(getActivity())
				        	.setMessage(R.string.home_forceUpdate)
				        	.setPositiveButton(R.string.home_forceUpdate_button, new DialogInterface.OnClickListener() {
				        		@Override
				        		public void onClick(DialogInterface dialog, int which) {
				        			goToUpdateApp();
							    }
					        })
				        	.show();
			        	
				        if (getBaseActivity() != null && getBaseActivity() instanceof DishListActions) ((DishListActions)getBaseActivity()).setDishEnvelope(null);
				        
				        return; // Skip any further UI changes before force update
		        	} else if (getBaseActivity() != null && getBaseActivity() instanceof MainActivity) ((MainActivity)getBaseActivity()).setShowUpdateWarning(false);
		        }

				showDishes(dishes);

                // Logged after the list is filled, with every dish of the menu.
                Analytics.trackFirebaseDishListOpened(dishes.getAllDishes());
			}
            // On failure the current rows are left as they are; only the reload prompt is shown
            // and the no-dishes message hidden.
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Analytics.trackIntercom("app failed to load dishes");

                reloadContainer.setVisibility(View.VISIBLE);
                noDishesContainer.setVisibility(View.GONE);
            }
            // Ends the refresh spinner that getDishes switched on before the request.
            @Override
            public void onCompleted() {
            	super.onCompleted();

                swipeRefresh.setRefreshing(false);
            }
		});
	}

    /** Updates the static charity amount per order, in cents */
    private void updateCharityCents(ZaltadorDishEnvelope envelope) {
        try {
            float charityPerOrder = envelope.getCharityPerOrder();
            // Euros are converted to cents, rounded to the nearest cent. For example, 0.5 gives
            // 50. Any failure reading the value leaves 0.
            charityCents = Math.round(charityPerOrder *100);
        } catch (Exception e) {
            // Also reached when reading the envelope throws, so the shared value is reset rather
            // than left from an earlier menu.
            charityCents = 0;
        }
    }

    /**
     * Builds a two-line notice from the envelope: opening hours formatted as HH:mm and the minimum
     * order with at most two decimals. For example, 5.0 prints as 5 and 7.5 as 7.5. On success the
     * text is cached in mTopMessage.
     */
    private void setKitchenMessage(ZaltadorDishEnvelope envelope) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            // Only the two times come from the envelope; the Greek prefix and the delivery-time
            // suffix on the next line are fixed literals.
            String topMsg = "Ωράριο Δευτέρα έως Σάββατο "
                    + sdf.format(envelope.getStartTime())
                    + " - "
                    + sdf.format(envelope.getEndTime());
            DecimalFormat df = new DecimalFormat("#.##");
		String bottomMsg = ("Ελάχιστη Παραγγελία " + df.format(envelope.getMinimumOrderAmount()) + "€ • Χρόνος παράδοσης 30'");
            kitchenMessage.setText(topMsg + "\n" + bottomMsg);
            mTopMessage = topMsg + "\n" + bottomMsg;
        } catch (Exception e) {
            // Fall back to the default schedule text
		String fallbackMessage = "Ωράριο Δευτέρα έως Σάββατο 12:00 - 18:30\nΕλάχιστη Παραγγελία 5€ • Χρόνος παράδοσης 30'";
		kitchenMessage.setText(fallbackMessage);
        }
    }
	
	/**
	 * Redraws the list from menu data and reconciles the order map with it. Every shown dish gets
	 * a key, unorderable dishes are dropped, and keys missing from the menu are removed. The
	 * basket total is then redrawn.
	 */
	private void showDishes(ZaltadorMenuDishesData data) {
		mDishesAdapter.clear();

		boolean available = false;

		ZaltadorDish firstNotAvailableDish = null;
		
		noDishesContainer.setVisibility(View.GONE);

		// Empty menu: the schedule notice is hidden, and whether the no-dishes message appears
		// depends on the date check below.
		if (data == null || data.isEmpty()) {
			kitchenMessage.setVisibility(View.GONE);
			Date dateAfterWhichInAppOrderingStops = null;
            try {
                SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
                dateAfterWhichInAppOrderingStops = f.parse(DISPUBLISH_DATE);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (new Date().before(dateAfterWhichInAppOrderingStops)) {
                noDishesContainer.setVisibility(View.GONE);

            } else {
                noDishesContainer.setVisibility(View.VISIBLE);
                TextView noDishesText = (TextView)noDishesContainer.findViewById(R.id.home_noDishesText);

                // The closed message takes priority over the generic string; for example, a server
                // value with a literal "\n" between two sentences shows them on two lines.
                if (!TextUtils.isEmpty(closedMessage)) noDishesText.setText(closedMessage.replace("\\n", "\n"));
                else noDishesText.setText(getContext().getText(R.string.home_noDishes));
            }
		// If there are dishes:
		} else {
			// For a non-empty menu, categories are walked in the order getDishCategories returns,
			// and rows are appended in that order.
			kitchenMessage.setVisibility(View.VISIBLE);
			for (DishCategory category : data.getDishCategories()) {
				// mContext belongs to the base fragment and supplies the category's display title.
				String heading = category.getTitleForUI(mContext);
				
				List<ZaltadorDish> dishes = data.getDishesOfCategory(category);
				
				// Slots are indexed by row position, so there is one per dish of the whole list.
				if (category.getKey().equals("mains")) mainDishPreorderDisplays = new PreorderPriceDisplay[data.getAllDishes().size()];
				
				if (dishes.size() > 0) for (int i=0; i < dishes.size(); i++) {
					// Only the first dish of each category carries the heading, and the rest have
					// it cleared, so getView draws one header per category.
					if (i==0) dishes.get(i).setHeading(heading);
					else dishes.get(i).setHeading(null);
					
					// When getSimilarDish matches an existing key to this dish, its quantity is
					// copied onto this dish's key. The old key stays until the cleanup loop below
					// removes it for not being in the menu.
					ZaltadorDish mapDish = portions.getSimilarDish(dishes.get(i));
					if (mapDish != null) portions.put(dishes.get(i), portions.get(mapDish));
					// Add new dishes to order map with zero selected
					if (!portions.containsKey(dishes.get(i))) portions.put(dishes.get(i), 0);
					
					// One orderable dish is enough for the availability analytics event at the
					// end.
					if (allowDishOrder(dishes.get(i))) available = true;
			        else {
			        	// Remove dishes that can't be ordered from the basket
				        if (portions.containsKey(dishes.get(i)))
				        	portions.remove(dishes.get(i));
			        }

					mDishesAdapter.addItem(dishes.get(i));
				}
			}
			
			// Stale keys are first collected and then removed, because removing from keySet while
			// iterating over it would throw a ConcurrentModificationException.
			ArrayList<ZaltadorDish> removedDishes = new ArrayList<ZaltadorDish>();
			List<ZaltadorDish> allDishes = data.getAllDishes();
	        for (ZaltadorDish item : portions.keySet()) if (!allDishes.contains(item)) {
	        	// Only keys that still had a positive quantity count for the toast; when there are
	        	// several, the last one found in iteration order is named.
	        	if (portions.get(item) > 0) firstNotAvailableDish = item;
	        	removedDishes.add(item);
	        }
	        for (ZaltadorDish item : removedDishes) portions.remove(item);
	        
	        mDishesAdapter.notifyDataSetChanged();
	        
	        // The toast is for today's menu only, and only while the fragment is attached, since
	        // it needs resources; "$1" in the string is replaced by the dish's recipe name.
	        if (!mShowTomorrowMenu && firstNotAvailableDish != null && isAdded()) showToastMsgLong(getStringResource(R.string.home_dishNotAvailable).replace("$1", firstNotAvailableDish.getRecipe().getName()));
	        
	        ZaltadorLog.d(TAG, "show " + portions.toString());
		}

        // The action bar depends on the row count (title layout and logo), so it is refreshed
        // after the list changes.
        refreshActionBar();

		if (available) Analytics.trackIntercom("app has available dishes");
		else Analytics.trackIntercom("app has no available dishes");
		
		refreshBasketDisplay();
	}
	
	/**
	 * Single click handler for the portion buttons, the info and image views, the reload button
	 * and the basket bar, told apart by view id.
	 */
	@Override public void onClick(View v) {
		// Portion buttons: an anonymous user's current map is handed to the activity and the user
		// is sent to login before any quantity changes.
		if (v.getId() == R.id.dish_portions_remove || v.getId() == R.id.dish_portions_add) {
			// Keep the order so it can be continued after login
			if (!Data.isLoggedIn()) {
				((DishListActions)getBaseActivity()).setOrder(portions);
				((MainActivity)getBaseActivity()).goToLoginOrSignup();
				return;
			}
			
			// Buttons inside a row carry no tag, so the code climbs the parents until it reaches
			// the row view whose tag is the ViewHolder set in getView.
			ViewHolder holder = (ViewHolder)v.getTag();
			View caller = v;
			while (holder == null && caller != null) {
				caller = (View)caller.getParent();
				holder = (ViewHolder)caller.getTag();
			}
			if (holder == null) ZaltadorLog.e(TAG, "Tried to add/remove dish portion, but can't find tag from ViewParent to get ViewHolder from!");
			
			// The row position stored in the holder maps back to the dish; getItem returns null
			// for a position past the end.
			ZaltadorDish dish = mDishesAdapter.getItem(holder.position);
			
			int quantity = 0;
			if (portions.containsKey(dish)) quantity = portions.get(dish);
			
			// Only an orderable dish changes. Remove lowers by one but not below 0; add raises by
			// one up to dish.getPortions(). For example, with 3 portions available and 3 chosen,
			// add keeps 3 and logs that the maximum was reached. An unorderable dish is reset to
			// 0.
			if (allowDishOrder(dish)) {
				if (v.getId() == R.id.dish_portions_remove) {
					if (quantity > 0) {
				        quantity--;

                        Analytics.trackFirebaseRemoveCart(dish, ((DishListActions)getBaseActivity()).getSelectedAddress());

                        // Main dishes move the shared main count only while preorder discounts are
                        // on, and every existing price display re-highlights its tier. Removing
                        // passes false, so no pulse plays.
                        if (dish.isMain() && mainsChosen > 0 && Data.preorderDiscountsEnabled()) {
                            mainsChosen--;
                            for (int i = 0; i < mainDishPreorderDisplays.length; i++) {
                                if (mainDishPreorderDisplays[i] != null) mainDishPreorderDisplays[i].updateSelection(false);
                            }
                        }
					}
				} else {
					if (quantity < dish.getPortions()) {
						quantity++;

                        Analytics.trackFirebaseAddCart(dish, ((DishListActions)getBaseActivity()).getSelectedAddress());

                        // Adding passes true, so the first-tier pulse plays when this is the first
                        // main chosen.
                        if (dish.isMain() && Data.preorderDiscountsEnabled()) {
                            mainsChosen++;
                            for (int i = 0; i < mainDishPreorderDisplays.length; i++) {
                                if (mainDishPreorderDisplays[i] != null) mainDishPreorderDisplays[i].updateSelection(true);
                            }
                        }
					} else Analytics.trackFirebaseMaxPortionsReached(dish, quantity);
				}

			} else quantity = 0;
			
			// The new quantity is stored even when the address check below returns early, so the
			// map already holds it when the activity takes over the order.
			portions.put(dish, quantity);

			if (quantity > 0) holder.minus.setVisibility(View.VISIBLE);
			else holder.minus.setVisibility(View.GONE);
			
			// Adding a portion needs a logged-in user with a delivery address
			if (v.getId() == R.id.dish_portions_add) {
				if (!Data.isLoggedIn()) {
					((DishListActions)getBaseActivity()).setOrder(portions);
					((MainActivity)getBaseActivity()).goToLoginOrSignup();
					return;
				}
				// A logged-in user without a default address has the order saved and is sent to
				// add one. Returning here skips the row and basket redraw.
				if (Data.getUser() != null && Data.getUser().getDefaultAddress() == null) {
					((DishListActions)getBaseActivity()).setOrder(portions);
					((MainActivity)getBaseActivity()).addAddress(null);
					return;
				}
			}

            // The quantity and the portions label are styled separately and joined with a line
            // break.
            holder.portions.setText(Utils.applyStylesInStrings(
                    getContext(),
                    new String[]{String.valueOf(quantity), getStringResource(R.string.dish_portions)},
                    new int[]{R.style.Zaltador_DishPortions_Count, R.style.Zaltador_DishPortions_Text},
                    "\n"));

            // A positive quantity shows the quantity overlay; if the description is open, a
            // simulated info click toggles the highlight off so the two overlays don't compete.
            if (quantity > 0) {
                holder.portionsContainer.setVisibility(View.VISIBLE);
                if (holder.descriptionContainer.getVisibility() == View.VISIBLE) holder.info.callOnClick();
            } else holder.portionsContainer.setVisibility(View.GONE);

            refreshBasketDisplay();
		} 
		else if (v.getId() == R.id.home_reload) getDishes();
        else if (v.getId() == R.id.dish_info || v.getId() == R.id.dish_image) {
            ViewHolder holder = (ViewHolder)v.getTag();
            View caller = v;
            while (holder == null && caller != null) {
                caller = (View)caller.getParent();
                holder = (ViewHolder)caller.getTag();
            }

            if (holder == null) ZaltadorLog.e(TAG, "Tried to show dish info, but can't find tag from ViewParent to get ViewHolder from!");
            else {
                ZaltadorLog.d(TAG, "clicked item " + holder.position);

                ZaltadorDish dish = mDishesAdapter.getItem(holder.position);

                // Dishes with no key in the map count as 0.
                int portionCount = (portions.containsKey(dish) ? portions.get(dish) : 0);

                dish.setHighlighted(!dish.isHighlighted());

                if (dish.isSoldOut() && !dish.isHighlighted()) holder.soldOutDisplay.setVisibility(View.VISIBLE);
                else holder.soldOutDisplay.setVisibility(View.INVISIBLE);

                if (!dish.isSoldOut() && dish.isTemporarilyUnavailable() && !dish.isHighlighted()) holder.unavailableDisplay.setVisibility(View.VISIBLE);
                else holder.unavailableDisplay.setVisibility(View.INVISIBLE);

                if (portionCount > 0 && !dish.isHighlighted()) holder.portionsContainer.setVisibility(View.VISIBLE);
                else holder.portionsContainer.setVisibility(View.INVISIBLE);

                if (dish.isHighlighted()) holder.descriptionContainer.setVisibility(View.VISIBLE);
                else holder.descriptionContainer.setVisibility(View.INVISIBLE);
            }
        } else if (v.getId() == R.id.home_basket) {
        	if (minimumAmountReached()) {
                ((DishListActions)getBaseActivity()).setOrder(portions);
            
	        	if (!Data.isLoggedIn()) ((DishListActions)getBaseActivity()).checkoutViaLoginSignup();
	            else if (!Data.userHasAddress()) ((DishListActions)getBaseActivity()).checkoutViaAddAddress();
	            else if (!((PhoneAndVerificationActions) getBaseActivity()).showVerificationFlowIfNeeded()) proceedToCheckout();
	        } else showToastMsg(getContext().getResources().getString(R.string.home_minimumOrderWarning).replace("$1", Utils.getPriceFormatted(minimumOrderAmount)));
        }
	}

    /**
     * Title tap does nothing while the list is empty. Users with a default address get the address
     * chooser dialog; logged-in users without one go to add an address; anyone else goes to login.
     */
    @Override
    public void onActionBarTitleClick() {
        if (mDishesAdapter == null || mDishesAdapter.getCount() <= 0) return;

        if (Data.getUser() != null && Data.getUser().getDefaultAddress() != null) {
            Analytics.trackFirebaseAddressUpdateInit("menu");
            AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());

            ChooseAddress ca = ChooseAddress.getInstance(); // Create a new instance to clear previous state
            ca.setDialogueListener(this);
            View dialogueView = ca.createView(getBaseActivity().getLayoutInflater(), getBaseActivity());

            // The dialog is kept in mDialogue so the chooser callbacks can close it; its cancel
            // button clears the field too.
            mDialogue = builder.setView(dialogueView)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            mDialogue = null;
                        }
                    })
                    .show();
        } else if (Data.isLoggedIn()) ((MainActivity)getBaseActivity()).addAddress(null);
        else ((MainActivity)getBaseActivity()).goToLoginOrSignup();
    }

    /**
     * The custom centre title layout is used only while there are rows, matching when the title
     * tap does anything.
     */
    @Override
    public boolean enableActionBarCenterCustomLayout() {
        return (mDishesAdapter != null && mDishesAdapter.getCount() > 0);
    }

    /**
     * The fork logo is returned only for an empty list; otherwise -1 is returned.
     */
    @Override
    public int getActionBarTitleImageResource() {
        return (mDishesAdapter == null || mDishesAdapter.getCount() <= 0 ? R.drawable.logo_fork : -1);
    }

	@Override public void onActionBarRightClick() {}

    @Override
    public int getActionBarRightImageResource() {
        return -1;
    }

	/**
	 * Always pushes the latest map to the activity before asking it to check out, so the activity
	 * never checks out a stale order.
	 */
	private void proceedToCheckout() {
        ((DishListActions)getBaseActivity()).setOrder(portions);
        ((DishListActions)getBaseActivity()).checkout();
    }
	
	/**
	 * Compares the basket total with the envelope's minimum, using the preorder sum at the current
	 * main count when preorder discounts are on. For example, a minimum of 5 with a plain sum of
	 * 4.5 gives false. A null map also gives false.
	 */
	private boolean minimumAmountReached() {
		if (portions == null) return false;
		else return (Data.preorderDiscountsEnabled() ? portions.getPreorderSum(mainsChosen) >= minimumOrderAmount : portions.getCostSum() >= minimumOrderAmount);
	}

    /**
     * When MainActivity has flagged an update warning, a tap on the notification bar opens the
     * store; otherwise the base fragment's behaviour runs.
     */
    @Override
    public void onNotificationBarClick() {
    	ZaltadorLog.d(TAG, "onNotificationBarClick");

    	if (getBaseActivity() != null && getBaseActivity() instanceof MainActivity && ((MainActivity)getBaseActivity()).getShowUpdateWarning()) goToUpdateApp();
    	else super.onNotificationBarClick();
    }

	/**
	 * Opens this app's store page. It returns early when the fragment is detached, because
	 * getContext and startActivity need an attached activity.
	 */
	private void goToUpdateApp() {
		// Needs an attached context
		if (!isAdded()) {
			ZaltadorLog.d(TAG, "goToUpdateApp not added");
			return;
		}
		
		// Fallback id, used if reading the package name throws.
		String zaltadorPackage = "gr.zaltador.android";
        try {
            zaltadorPackage = getContext().getPackageName();
        } catch (Exception e) {}
		// The market scheme is tried first; if no activity handles it, the web store URL is opened
		// instead.
		try {
	    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + zaltadorPackage)));
		} catch (ActivityNotFoundException anfe) {
	    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + zaltadorPackage)));
		}
	}

	/**
	 * Hides the bar only when the map has no keys at all. After showDishes every orderable shown
	 * dish has a key, even with 0, so the bar stays visible with the total computed from the map's
	 * sums.
	 */
	private void refreshBasketDisplay() {
		if (portions.isEmpty()) basketContainer.setVisibility(View.GONE);
    	else {
    		basketContainer.setVisibility(View.VISIBLE);
			
            // With preorder discounts on and a discounted sum that differs from the plain sum, the
            // plain sum is shown struck through next to the discounted total; otherwise only the
            // plain sum is shown.
            if (Data.preorderDiscountsEnabled() && portions.getCostSum() != portions.getPreorderSum(mainsChosen)) {
                oldBasketTotal.setText((" " + getStringResource(R.string.dish_price) + " ").replace("$1", Utils.getPriceFormatted(portions.getCostSum())));
                oldBasketTotal.setPaintFlags(oldBasketTotal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                oldBasketTotal.setVisibility(View.VISIBLE);

                basketTotal.setText(getStringResource(R.string.basket_total).replace("$1", Utils.getPriceFormatted(portions.getPreorderSum(mainsChosen))));
            } else {
                oldBasketTotal.setVisibility(View.GONE);
                basketTotal.setText(getStringResource(R.string.basket_total).replace("$1", Utils.getPriceFormatted(portions.getCostSum())));
            }
        }
	}

    private void getLocation() {}

    /**
     * Row view cache stored as the row view's tag. Its position field is rewritten on every bind,
     * so click handlers that climb to the row resolve the dish currently shown in it.
     */
    class ViewHolder {
        ImageView dishImg;
        ImageView gifImage;
        ImageView info;
        ImageView plus;
        ImageView minus;
        TextView name;
	    TextView description;
        TextView price;
	    TextView portions;
        TextView calories;
        TextView tags;
	    View descriptionContainer;
	    View soldOutDisplay;
	    View unavailableDisplay;
        View portionsContainer;
	    View heading;
	    ImageView label;
        TextView oldPrice;
	    View oldPriceContainer;
        View preorderPriceContainer;
        HorizontalScrollView preorderPriceScrollview;
        View preorderPriceMask;
	    int position;
    }

    /**
     * List adapter over dish objects. addItem does not notify observers, so callers that add items
     * must call notifyDataSetChanged afterwards, as showDishes does.
     */
    protected class DishesAdapter extends BaseAdapter {
        private List<ZaltadorDish> listItems = new ArrayList<ZaltadorDish>();

        public DishesAdapter() {}
        /**
         * Replaces the backing list with the given list object itself, so later changes to that
         * list show up here.
         */
        public void setListItem(ArrayList<ZaltadorDish> listItems) { this.listItems = listItems; }
	    /**
	     * Wraps the array in a new ArrayList, because the fixed-size list from Arrays.asList would
	     * make addItem and clear throw.
	     */
	    public void setListItem(ZaltadorDish[] listItemArray) { this.listItems = new ArrayList<ZaltadorDish>(Arrays.asList(listItemArray)); }
	    public void addItem(ZaltadorDish listItem) { listItems.add(listItem); }
	    public void removeItem(int position) {
	    	listItems.remove(position);
	        notifyDataSetChanged();
	    }
	    public void clear() {
			if (listItems != null) listItems.clear();
			notifyDataSetChanged();
		}

        @Override public int getCount() { return listItems.size(); }
        /**
         * Returns null for a position at or past the end instead of throwing; a negative position
         * still reaches the list and throws.
         */
        @Override public ZaltadorDish getItem(int position) { return (position < getCount() ? listItems.get(position) : null); }
        @Override public long getItemId(int position) { return position; }

        /**
         * Inflates a row and fills the holder when there is no recycled view, or reuses the
         * recycled view's holder. It then rebinds every field for the dish at this position. It
         * also changes the order map: quantities over the current limit are reset to 0, and
         * unorderable dishes are removed.
         */
        @Override public View getView(int position, View view, ViewGroup parent) {
	        ViewHolder holder;
	        View rowView;
	        if (view == null) {
		    	holder = new ViewHolder();
		    	rowView = layoutInflater.inflate(R.layout.dish, null);

		    	holder.dishImg = (ImageView)rowView.findViewById(R.id.dish_image);
                holder.gifImage = (ImageView)rowView.findViewById(R.id.dish_gif);
				holder.price = (TextView)rowView.findViewById(R.id.dish_price);
				holder.portions = (TextView)rowView.findViewById(R.id.dish_portions);
				holder.minus = (ImageView)rowView.findViewById(R.id.dish_portions_remove);
				holder.plus = (ImageView)rowView.findViewById(R.id.dish_portions_add);
				holder.info = (ImageView)rowView.findViewById(R.id.dish_info);
		    	holder.name = (TextView)rowView.findViewById(R.id.dish_name);
		    	holder.description = (TextView)rowView.findViewById(R.id.dish_description);
                holder.calories = (TextView)rowView.findViewById(R.id.dish_calories);
                holder.tags = (TextView)rowView.findViewById(R.id.dish_tags);
		    	holder.descriptionContainer = rowView.findViewById(R.id.dish_descriptionContainer);
		    	holder.soldOutDisplay = rowView.findViewById(R.id.dish_soldout_overlay);
		    	holder.unavailableDisplay = rowView.findViewById(R.id.dish_unavailable_overlay);
		    	
		    	holder.portionsContainer = rowView.findViewById(R.id.dish_portionsContainer);
		    	holder.heading = rowView.findViewById(R.id.dish_heading);
		    	holder.label = (ImageView)rowView.findViewById(R.id.dish_label);
		    	holder.oldPrice = (TextView)rowView.findViewById(R.id.dish_originalprice);
		    	holder.oldPriceContainer = rowView.findViewById(R.id.dish_originalprice_container);
		    	holder.preorderPriceContainer = rowView.findViewById(R.id.dish_preorderprice_container);
                holder.preorderPriceScrollview = (HorizontalScrollView) rowView.findViewById(R.id.dish_preorderprice_scrollview);
                holder.preorderPriceMask = rowView.findViewById(R.id.dish_preorderprice_scrollviewmask);
		    	
		    	holder.position = position;
		    	rowView.setTag(holder);
	        } else {
                ZaltadorLog.d(TAG, "dish view already initialised, position " + position);
	        	holder = (ViewHolder)view.getTag();
		    	holder.position = position;
	        	rowView = view;
	        }
	        
	        ZaltadorDish dish = listItems.get(position);

            // Wide items use a divisor of 3, so the ratio passed is 4/3; other items pass 4/4,
            // which is 1.
            double ratioDivisor = (UtilsKt.useWideImageForItem(dish)? 3d : 4d);
            // Image width is the screen width minus both horizontal margins, truncated to an int.
            // For example, 1080 − 2×48 gives 984.
            int imageWidth = Float.valueOf(Data.getWidth() - (getResources().getDimension(R.dimen.activity_horizontal_margin)*2)).intValue();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth, Utils.getRatioHeight(imageWidth, 4d/ratioDivisor));

            // Picasso loads the photo resized to the same box as the layout, centre-cropped, with
            // only the top corners rounded, and shows the placeholder while loading.
            Picasso.with(getContext())
                    .load(dish.getPhotoPath())
                    .placeholder(R.drawable.no_photo)
                    .resize(imageWidth, Utils.getRatioHeight(imageWidth, 4d/ratioDivisor))
                    .centerCrop()
                    .transform(new RoundedCornersTransformation((int)getResources().getDimension(R.dimen.dishimage_rounded_corner_radius), 0, RoundedCornersTransformation.CornerType.TOP))
                    .into(holder.dishImg);

            // The image, the sold-out overlay, the quantity overlay and the description all share
            // one layout-params object, so the overlays cover the image exactly.
            holder.dishImg.setLayoutParams(layoutParams);

	        holder.soldOutDisplay.setLayoutParams(layoutParams);
	        holder.portionsContainer.setLayoutParams(layoutParams);

            View dishImageContainer = rowView.findViewById(R.id.dish_imageContainer);
            LinearLayout.LayoutParams containerlayout = new LinearLayout.LayoutParams(imageWidth, Utils.getRatioHeight(imageWidth, 4d/ratioDivisor));
            dishImageContainer.setLayoutParams(containerlayout);

	        // Overlays hide while the dish is highlighted. The unavailable overlay also needs the
	        // dish not to be sold out, so at most one of the two shows.
	        if (dish.isSoldOut() && !dish.isHighlighted()) holder.soldOutDisplay.setVisibility(View.VISIBLE);
	        else holder.soldOutDisplay.setVisibility(View.INVISIBLE);
	        
	        if (dish.isTemporarilyUnavailable() && !dish.isSoldOut() && !dish.isHighlighted()) holder.unavailableDisplay.setVisibility(View.VISIBLE);
	        else holder.unavailableDisplay.setVisibility(View.INVISIBLE);
	        
	        holder.descriptionContainer.setLayoutParams(layoutParams);
	        if (dish.isHighlighted()) holder.descriptionContainer.setVisibility(View.VISIBLE);
	        else holder.descriptionContainer.setVisibility(View.INVISIBLE);
	        
	        holder.dishImg.setOnClickListener(Home.this);

            // With preorder discounts on, the plain price is shown struck through. Mains show the
            // scrolling tier prices; other dishes show their first tier price in the normal price
            // field.
            if (Data.preorderDiscountsEnabled()) {
                holder.oldPrice.setText((" " + getStringResource(R.string.dish_price) + " ").replace("$1", Utils.getPriceFormatted(dish.getCost())));
                holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.oldPriceContainer.setVisibility(View.VISIBLE);

                // Main dishes show the tiered preorder prices
                if (dish.isMain()) {
                    holder.preorderPriceContainer.setVisibility(View.VISIBLE);
                    holder.preorderPriceMask.setVisibility(View.VISIBLE);
                    holder.price.setVisibility(View.GONE);
                    // If display hasn't been set up yet, set it up now
                    if (mainDishPreorderDisplays[holder.position] == null) {
                        // Four tiers, built from preorder prices 1, 2, 3 and 5, each formatted
                        // through the dish price string.
                        String[] pricesText = {
                                getStringResource(R.string.dish_price).replace("$1", Utils.getPriceFormatted(dish.getPreorderPrice1())),
                                getStringResource(R.string.dish_price).replace("$1", Utils.getPriceFormatted(dish.getPreorderPrice2())),
                                getStringResource(R.string.dish_price).replace("$1", Utils.getPriceFormatted(dish.getPreorderPrice3())),
                                getStringResource(R.string.dish_price).replace("$1", Utils.getPriceFormatted(dish.getPreorderPrice5())),
                        };

                        mainDishPreorderDisplays[holder.position] = new PreorderPriceDisplay(getContext(), pricesText, holder.preorderPriceScrollview);

                        // Refresh the display once it has been rendered
                        final Handler handleViewResize = new Handler();
                        // Copied into a final local because the holder's position can change if
                        // the row is recycled before the delayed task runs.
                        final int displayPosition = holder.position;
                        handleViewResize.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainDishPreorderDisplays[displayPosition].refreshDisplay();
                            }
                        }, 250);
                    // Otherwise, just refresh the display
                    } else {
                        // A recycled row brings a different scroll view, so the existing display
                        // is pointed at it before redrawing.
                        mainDishPreorderDisplays[holder.position].setViews(holder.preorderPriceScrollview);
                        mainDishPreorderDisplays[holder.position].refreshDisplay();
                    }
                } else {
                    holder.price.setText(getStringResource(R.string.dish_price).replace("$1", Utils.getPriceFormatted(dish.getPreorderPrice1())));
                    holder.preorderPriceContainer.setVisibility(View.GONE);
                    holder.preorderPriceMask.setVisibility(View.GONE);
                    holder.price.setVisibility(View.VISIBLE);
                }
            } else {
                holder.price.setText(getStringResource(R.string.dish_price).replace("$1", Utils.getPriceFormatted(dish.getCost())));
                holder.oldPriceContainer.setVisibility(View.GONE);
                holder.preorderPriceContainer.setVisibility(View.GONE);
                holder.preorderPriceMask.setVisibility(View.GONE);
                holder.price.setVisibility(View.VISIBLE);
            }

            // The row buttons all report to the fragment's onClick, which finds the dish through
            // the holder's position.
            holder.minus.setOnClickListener(Home.this);
			holder.plus.setOnClickListener(Home.this);
			holder.info.setOnClickListener(Home.this);
	        
	        holder.name.setText(dish.getName());
	        // The heading was set by showDishes only on the first dish of each category.
	        if (dish.getHeading() != null) {
	        	holder.heading.setVisibility(View.VISIBLE);
	        	TextView headingText = (TextView)holder.heading.findViewById(R.id.dish_heading_text);
	        	headingText.setText(dish.getHeading());
	        } else holder.heading.setVisibility(View.GONE);

            // When several labels apply, only one is shown, checked in this order: popular,
            // classic, light, fresh.
            if (dish.isLabeledPopular()) {
                Picasso.with(getContext()).load(R.drawable.dish_label_popular).into(holder.label);
                holder.label.setVisibility(View.VISIBLE);
            } else if (dish.isLabeledClassic()) {
                Picasso.with(getContext()).load(R.drawable.dish_label_classic).into(holder.label);
                holder.label.setVisibility(View.VISIBLE);
            } else if (dish.isLabeledLight()) {
                Picasso.with(getContext()).load(R.drawable.dish_label_light).into(holder.label);
                holder.label.setVisibility(View.VISIBLE);
            } else if (dish.isLabeledFresh()) {
                Picasso.with(getContext()).load(R.drawable.dish_label_fresh).into(holder.label);
                holder.label.setVisibility(View.VISIBLE);
            } else holder.label.setVisibility(View.GONE);

            holder.description.setText(dish.getDescription());
            // Calories show only when positive, with "$1" replaced by the number.
            if (dish.getCalories() > 0) {
            	String caloriesString = getStringResource(R.string.home_dishCalories).replace("$1", String.valueOf(dish.getCalories()));
	            holder.calories.setText(caloriesString);
	            holder.calories.setVisibility(View.VISIBLE);
            } else holder.calories.setVisibility(View.GONE);

            // Tag names are joined with " - "; for example, tags named Vegan and Spicy give "Vegan
            // - Spicy".
            ZaltadorTag[] tags = dish.getRecipe().getTags();
            String tagsString = "";
            for (ZaltadorTag t : tags) {
            	if (!TextUtils.isEmpty(tagsString)) tagsString += " - ";
                tagsString += t.getName();
            }
            holder.tags.setText(tagsString);

            // The animated vegan badge shows only when the joined text is exactly "vegan" ignoring
            // case, which means the dish has that single tag.
            if(tagsString.toLowerCase().equals("vegan")){

                try {
                    holder.gifImage.setVisibility(View.VISIBLE);
                    if (veganDrawable != null) veganDrawable.into(holder.gifImage);
                    else Glide.with(getActivity()).load(R.drawable.vegan).into(holder.gifImage);
                } catch(Exception ex) {
                    holder.gifImage.setVisibility(View.GONE);
                }

            } else holder.gifImage.setVisibility(View.GONE);
	
			int quantity = 0;
			// A stored quantity is shown only while it does not exceed the dish's current limit.
			// For example, 4 stored with 3 now available shows 0 and resets the map entry to 0.
			if (portions.containsKey(dish) && portions.get(dish) <= dish.getPortions()) {
				quantity = portions.get(dish);

                holder.portions.setText(Utils.applyStylesInStrings(
                        getContext(),
                        new String[]{String.valueOf(portions.get(dish)), getStringResource(R.string.dish_portions)},
                        new int[]{R.style.Zaltador_DishPortions_Count, R.style.Zaltador_DishPortions_Text},
                        "\n"));
			} else {
                holder.portions.setText(Utils.applyStylesInStrings(
                        getContext(),
                        new String[]{"0", getStringResource(R.string.dish_portions)},
                        new int[]{R.style.Zaltador_DishPortions_Count, R.style.Zaltador_DishPortions_Text},
                        "\n"));

                if (portions.containsKey(dish)) {
	        		portions.put(dish, 0);
        		}
                holder.minus.setVisibility(View.INVISIBLE);
            }

			// The quantity overlay needs a positive quantity and no highlight, matching the rule
			// in onClick's info branch.
			if (quantity > 0 && !dish.isHighlighted()) holder.portionsContainer.setVisibility(View.VISIBLE);
            else holder.portionsContainer.setVisibility(View.GONE);

            // Minus visibility is finally set from the quantity alone, overriding the INVISIBLE
            // set in the branch above.
            holder.minus.setVisibility(quantity > 0 ? View.VISIBLE : View.INVISIBLE);
	        
	        // The plus icon is active only for an orderable dish while a user is known; otherwise
	        // the dish's key is removed from the order map during binding.
	        if (allowDishOrder(dish) && Data.getUser() != null) Picasso.with(getContext()).load(R.drawable.picker_plus).into(holder.plus);
	        else {
		        // Remove dishes that can't be ordered from the basket
		        if (portions.containsKey(dish)) portions.remove(dish);
		        Picasso.with(getContext()).load(R.drawable.picker_plus_disabled).into(holder.plus);
	        }
	        
	        return rowView;
        }
    }

    /**
     * Shows the tiered preorder prices of a main dish and highlights the tier of the current main count
     */
    class PreorderPriceDisplay implements View.OnTouchListener {
        /**
         * Separate log tag for this helper, hiding the fragment's TAG inside this inner class.
         */
        private static final String TAG = "PreorderPriceDisplay";

        Context context;
        /**
         * One text view per tier, in tier order; setViews and populate fill it by child index.
         */
        ZaltadorTextView[] textViews;
        String[] items;

        HorizontalScrollView pricesScroller;
        LinearLayout pricesContainer;

        /**
         * Copies the price texts, sizes the view array to them, then binds the views before
         * populate. populate needs the container found by setViews.
         */
        public PreorderPriceDisplay(Context context, String[] items, HorizontalScrollView pricesRootView) {
            this.context = context;
            this.items = Arrays.copyOf(items, items.length);

            this.textViews = new ZaltadorTextView[this.items.length];

            setViews(pricesRootView);
            populate();
        }

        /**
         * Rebuilds the tier views. It returns early, with an error log, when there are no items or
         * no bound views. Otherwise it clears the container, adds one centred text view per price
         * plus an end spacer, and applies the selection styling.
         */
        private void populate() {
            if (items == null || items.length <= 0) {
                ZaltadorLog.e(TAG, "Called populate with null or no prices data");
                return;
            }
            if (pricesContainer == null || pricesScroller == null) {
                ZaltadorLog.e(TAG, "Called populate before views initialised");
                return;
            }

            // Clear old views
            pricesContainer.removeAllViews();

            // Add field for each preorder price item
            for (int i = 0; i < items.length; i++) {
                textViews[i] = new ZaltadorTextView(context);
                textViews[i].setText(items[i]);
                textViews[i].setGravity(Gravity.CENTER);
                pricesContainer.addView(textViews[i]);
            }

            // Add extra padding at the end of the scroll view to prevent the final item from hitting the edge
            View endPaddingView = new View(context);
            LinearLayout.LayoutParams paddingViewLayoutParams = new LinearLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(R.dimen.padding_preorderprice_scrollend),
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            paddingViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            endPaddingView.setLayoutParams(paddingViewLayoutParams);
            pricesContainer.addView(endPaddingView);

            refreshDisplay();
        }

        /**
         * Binds to a row's scroll view, registers the touch snap-back and collects the existing
         * tier text views by child index. Non-text children such as the end spacer are skipped;
         * the array must be at least as long as the number of text children.
         */
        public void setViews(HorizontalScrollView pricesRootView) {
            pricesScroller = pricesRootView;
            pricesScroller.setOnTouchListener(this);

            pricesContainer = (LinearLayout) pricesScroller.findViewById(R.id.dish_preorderprice_container);

            // Populate array with views
            for (int i = 0; i < pricesContainer.getChildCount(); i++) {
                View view = pricesContainer.getChildAt(i);
                if (view instanceof ZaltadorTextView) textViews[i] = (ZaltadorTextView)view;
            }
        }

        /**
         * Rewrites each tier's text and restyles without the pulse; every tier slot must already
         * hold a view, from populate or setViews.
         */
        public void refreshDisplay() {
            for (int i = 0; i < items.length; i++) {
                textViews[i].setText(items[i]);
            }
            updateSelection(false);
        }
        /**
         * Highlights the tier for the current main count, through
         * getPriceTierIndexAccordingToPortionsCount, and scrolls to it. The pulse plays only when
         * the caller asks for it, the first tier is selected and exactly one main is chosen.
         */
        public void updateSelection(boolean animateIfZeroEntry) {
            // Update visuals and scroll
            int selectedIndex = ZaltadorDish.getPriceTierIndexAccordingToPortionsCount(mainsChosen);
            for (int i = 0; i < textViews.length; i++) {
                textViews[i].setBackgroundResource(R.drawable.dish_preorderprice_background);
                // getColor on the context needs API 23; older versions use the resources variant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) textViews[i].setTextColor(getContext().getColor(R.color.off_black));
                else textViews[i].setTextColor(getContext().getResources().getColor(R.color.off_black));
                if (i != selectedIndex) styleAsUnselected(textViews[i]);
                else styleAsSelected(textViews[i]);
            }
            if (selectedIndex == 0 && mainsChosen == 1 && animateIfZeroEntry)
                pulse(textViews[selectedIndex]);
            scrollToSelected();
        }

        /**
         * Scrolls so the selected tier starts at the left edge: tier index times the unselected
         * width. For example, tier 2 with an 80 px width gives 160, animated over 300 ms.
         */
        private void scrollToSelected() {
            // Scroll to selected position
            int scrollToX = ZaltadorDish.getPriceTierIndexAccordingToPortionsCount(mainsChosen) * context.getResources().getDimensionPixelSize(R.dimen.width_preorderprice_unselected);
            ObjectAnimator.ofInt(pricesScroller, "scrollX", scrollToX).setDuration(300).start();
        }
        /**
         * Selected tier: wrap-content width, medium typeface at 28sp, wider horizontal padding,
         * and enabled.
         */
        private void styleAsSelected(ZaltadorTextView view) {
            LinearLayout.LayoutParams largeTextLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            largeTextLayoutParams.gravity = Gravity.CENTER;
            view.setLayoutParams(largeTextLayoutParams);
            view.setTypeface(ZaltadorCustomTypefaceGetter.getTypefaceMedium(getContext()));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);


            int horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.padding_preorderprice_selected);
            int verticalPadding = context.getResources().getDimensionPixelSize(R.dimen.padding_preorderprice_unselected);
            view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            view.setEnabled(true);
        }
        /**
         * Unselected tiers share one fixed width, which scrollToSelected relies on to compute
         * offsets; they use a light typeface at 20sp and are disabled.
         */
        private void styleAsUnselected(ZaltadorTextView view) {
            LinearLayout.LayoutParams smallTextLayoutParams = new LinearLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(R.dimen.width_preorderprice_unselected),
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            smallTextLayoutParams.gravity = Gravity.CENTER;
            view.setLayoutParams(smallTextLayoutParams);
            view.setTypeface(ZaltadorCustomTypefaceGetter.getTypefaceLight(getContext()));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_preorderprice_unselected);
            view.setPadding(padding, padding, padding, padding);
            view.setEnabled(false);
        }


        /**
         * Scales the view up linearly to 1.175 at the halfway point, then back down to 1, relaying
         * out on every frame. The duration is 1000 ms divided by screen density, for example 500
         * ms at density 2.
         */
        private void pulse(final TextView v) {
            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    if (interpolatedTime < .5) {
                        v.setScaleX(1+(.35f*interpolatedTime));
                        v.setScaleY(1+(.35f*interpolatedTime));
                    } else {
                        v.setScaleX(1+(.35f*(1-interpolatedTime)));
                        v.setScaleY(1+(.35f*(1-interpolatedTime)));
                    }

                    v.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            a.setDuration( (int) (1000.0f / v.getContext().getResources().getDisplayMetrics().density) );
            v.startAnimation(a);
        }

        /**
         * When the finger lifts after scrolling the tiers, the scroll snaps back to the selected
         * tier and the up event is consumed. Other events return false so normal scrolling still
         * works.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // If user releases from preorder prices
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // scroll back to selection
                scrollToSelected();
                return true;
            }
            return false;
        }
    }

}
