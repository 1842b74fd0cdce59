/*
 * Hosts the app's screens as fragments in one container and serves as the callback target for
 * them: fragments call the interface methods here, and the activity swaps fragments, keeps the
 * action bar and side drawer in step with the current fragment, and passes results back to it. It
 * also holds order state that several screens share: the dish map, a dish envelope cached for 30
 * seconds, the validated promo, credits and first offer, invoice data, and the pending next screen
 * to open after login or address entry. Orders go through sendOrder, which blocks repeat submits
 * with static flags, may detour through a 3DS page, and resumes from on3DSSuccess with the saved
 * parameters. Login by email or Facebook, and signup, load the user and then route by whether the
 * user has an address and by the pending next screen. Phone-entry and SMS-verification dialogs
 * gate credits and offers before checkout, and each start checks a remote flag that can lock the
 * UI behind a forced-update dialog.
 */
package gr.zaltador.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ZaltadorApiResponseHandler;
import api.models.ZaltadorAccessToken;
import api.models.ZaltadorAddress;
import api.models.ZaltadorDish;
import api.models.ZaltadorDishEnvelope;
import api.models.ZaltadorInvoiceData;
import api.models.ZaltadorMenuDishesData;
import api.models.ZaltadorModelInterface;
import api.models.ZaltadorOffer;
import api.models.ZaltadorOfferResponse;
import api.models.ZaltadorOrder;
import api.models.ZaltadorOrderInputDish;
import api.models.ZaltadorPaymentCreditCard;
import api.models.ZaltadorPoint;
import api.models.ZaltadorPromoValidationResponse;
import api.models.ZaltadorReferralData;
import api.models.ZaltadorTimeslot;
import api.models.ZaltadorUser;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.JsonSyntaxException;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import fragments.AddressInput;
import fragments.BaseFragment;
import fragments.Checkout;
import fragments.CurrentOrder;
import fragments.EditProfile;
import fragments.ZaltadorMenu;
import fragments.Home;
import fragments.Intro;
import fragments.Login;
import fragments.LoginSignup;
import fragments.MapInput;
import fragments.Order3DSFragment;
import fragments.PasswordChange;
import fragments.PaymentAddCard;
import fragments.PaymentSelect;
import fragments.PaymentSingleCard;
import fragments.PromoInput;
import fragments.ReceiptInvoicePicker;
import fragments.Referral;
import fragments.ReferralTerms;
import fragments.ShowUrlFragment;
import fragments.Signup;
import fragments.invoice.InvoiceData;
import fragments.invoice.InvoiceInput;
import fragments.myforky.MyZaltadorFragment;
import fragments.orderutils.YellowsOrderData;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;
import global.OrderParams;
import global.Utils;

import gr.zaltador.library.actionsinterface.PhoneAndVerificationActions;
import gr.zaltador.library.actionsinterface.PhoneAndVerificationListener;
import gr.zaltador.library.actionsinterface.PromoListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements many fragment callback interfaces at once, so fragments reach this activity through
 * their own interface types and call the methods grouped below. The current fragment is held in
 * the inherited currentFragment field, which most delegating methods read before acting.
 */
public class MainActivity extends BaseActivity implements DrawerLayout.DrawerListener, Home.DishListActions, Signup.UserFieldsInputActions, Login.LoginInputActions, AddressInput.AddressInputActions, Checkout.CheckoutActions, LoginSignup.LoginSignupActions, EditProfile.EditProfileActions, PasswordChange.PasswordChangeActions, CurrentOrder.CongratsActions, MapInput.MapInputActions,
        ZaltadorMenu.OnSlideMenuSelection, ReceiptInvoicePicker.ReceiptInvoiceActions, Checkout.PaymentActions, PromoInput.PromoActions, PhoneAndVerificationActions, Referral.ReferralActions{

    /**
     * Log tag used by every ZaltadorLog call in this activity.
     */
    protected static final String TAG = "ZALTADOR_MainActivity";
    /**
     * The four SCREEN_ values are compared case-insensitively against the "goToScreen" extra or
     * the first path part of the launch URI in onCreate to choose a deep-link target.
     */
    private static final String SCREEN_HOME = "home";
    private static final String SCREEN_PROFILE = "profile";
    private static final String SCREEN_REFERRAL = "referral";
    private static final String SCREEN_CURRENTORDER = "current_order";
    /**
     * Static, so it is shared by every instance of the activity. activateOrderProcess sets it to
     * false when an order is submitted, and deactivateOrderProcess or on3DSSuccess set it back to
     * true. While it is false, sendOrder returns at once, which keeps a double tap from posting
     * the same order twice.
     */
    private static boolean allowSendOrder = true;
    /**
     * Public and static guard for onAddressInputCompleted. It is false while an address POST is in
     * flight and is reset to true in both the success and the failure handlers.
     */
    public static boolean allowAddressCall = true;
    /**
     * Parameters of the order being submitted, kept so that on3DSSuccess can send the same order
     * again with the 3DS token. deactivateOrderProcess clears them once the order response
     * arrives.
     */
    private static OrderParams currentOrderParams;
    /**
     * A value of -1 means no promo price applies. checkPromo sets the validated new price here,
     * and a successful order resets it to -1.
     */
    float orderTotalWithPromo = -1f;
    /**
     * Credits the user chose to apply. sendOrder passes this value to OrderParams and to every
     * order or 3DS URL request.
     */
    float creditsUsed = 0f;
    ZaltadorAddress selectedAddress = null;
    ZaltadorTimeslot selectedTimeslot = null;
    /**
     * Credits reported by the offers endpoint. callGetOffers resets it to 0 when none are
     * reported, but checkoutViaVerifyPhone only writes it when the value is positive.
     */
    private float userCredits = 0f;
    /**
     * The first entry of the offers array from the last offers response, or null. Its presence
     * makes goToCheckout validate it with promo type "Offer".
     */
    private ZaltadorOffer userPromo = null;
    /**
     * Set to true when the user dismisses the phone or SMS dialog for an offer, and reset to false
     * after a successful verification. While true, checkPromo skips validation unless it is called
     * for a voucher.
     */
    private boolean ignoreAllOffers = false;
    /**
     * Becomes false once any promo of a type other than "Offer" validates successfully. Fragments
     * read and write it through the getter and setter at the end of the class.
     */
    private boolean allowShowOfferForThisCheckoutSession = true;
    /**
     * The dialog currently shown by showPhoneInput or showSMSVerification, so that
     * dismissAlertDialogue can close it from button handlers and network callbacks.
     */
    AlertDialog mDialogue = null;

    //fragment navigation
    FrameLayout menu;
    /**
     * Custom toolbar installed as the action bar. onTransition hides or shows it according to the
     * target fragment.
     */
    Toolbar navigationBar;
    /**
     * View under the toolbar. Its top padding is set to the action bar height when the toolbar is
     * visible and to 0 when it is hidden.
     */
    View sub_navbar_view;
    DrawerLayout mDrawerLayout;
    /**
     * Menu fragment placed in the sliding panel. It is replaced in onDrawerStateChanged when the
     * panel no longer holds one.
     */
    ZaltadorMenu mMenuFragment;
    /**
     * Tracks the drawer position from onDrawerOpened and onDrawerClosed, so onDrawerStateChanged
     * can tell when a drag starts from the closed state.
     */
    boolean closed = true;

    //order data
    ZaltadorDishMap order;
    /**
     * Cached menu envelope. Read it only through getDishEnvelope, which enforces the 30-second
     * lifetime; onStop and order results also set it to null directly.
     */
    ZaltadorDishEnvelope dishenvelope;

    /**
     * Address under edit, shared between the address and map input fragments through setAddress
     * and getAddress. It is set to null after a successful POST.
     */
    ZaltadorAddress temp_address;
    /**
     * Values passed to setNextScreen to record where login, signup or address entry should
     * continue. onTransition clears each one once its fragment is reached.
     */
    public static final String CHECKOUT = "checkout";
    public static final String EDITPROFILE = "editprofile";
    public static final String REFERRAL = "referral";
    TextView notification;
    /**
     * Flag exposed to other code through getShowUpdateWarning and setShowUpdateWarning. This class
     * does not read it otherwise.
     */
    boolean showUpdateWarning = false;
    /**
     * Invoice details for the pending order. A non-null value switches sendOrder to the invoice
     * variants of the order and 3DS calls, and the order handler's onCompleted clears it.
     */
    ZaltadorInvoiceData invoicedata;
    /**
     * Last successful promo validation result. getPromo returns its code, which goToCheckout
     * revalidates as a "Voucher" when there is no user offer.
     */
    ZaltadorPromoValidationResponse promo;

    /**
     * Order shown by the CurrentOrder screen. It is set from the order response or the
     * current-order deep link and cleared on logout.
     */
    ZaltadorOrder currentOrder;
    /**
     * Time in milliseconds of the last setDishEnvelope call. A value of 0 makes any later
     * getDishEnvelope call treat the envelope as expired.
     */
    long dishEnvelopeUpdatedAt = 0;

    /**
     * Flag that fragments set and read through setIgnoreAddressDocumentType and
     * ignoreAddressDocumentType. This activity only stores it.
     */
    boolean ignoreAddressDocumentType = false;

    /**
     * Back-stack id returned when Checkout was pushed, or -1. returnToOrder pops back to this
     * entry instead of creating a new Checkout.
     */
    int checkoutFragmentId = -1;
    /**
     * Simple class name of the screen that opened payment selection. returnToPaymentInitiator
     * reads it to go back to checkout or to the profile.
     */
    String cameFrom = null;
    /**
     * Card chosen for editing in onCreditCardEditClicked, read back by the single-card screen
     * through getSelectedCreditCard.
     */
    ZaltadorPaymentCreditCard tempCreditCard = null;
    /**
     * Back-stack id of the EditProfile entry, or -1. returnToProfile pops back to this entry when
     * it is set.
     */
    int profileFragmentId = -1;

    /**
     * FACEBOOK INTEGRATION
     **/
    String fbAccessToken;
    /**
     * Facebook identity data filled in by fbCallback. postUser sends it with a signup so the
     * account can be linked, and logout clears it; when the signup did not come through Facebook
     * the values are null.
     */
    String fbEmail;
    String fbId;
    String fbName;
    /**
     * Receives Facebook login results. onActivityResult must forward every result to it, or
     * fbCallback is never called.
     */
    CallbackManager callbackManager;

    /**
     * CALLBACK METHODS
     **/
    private ZaltadorApiResponseHandler orderResponseHandler;
    /**
     * Handles the result of LoginManager.logInWithReadPermissions. On success it takes the token,
     * then makes a Graph "me" request for id, name and email, and then authenticates with the
     * backend using the Facebook token.
     */
    private FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            ZaltadorLog.d(TAG, "fbCallback onSuccess");
            fbAccessToken = loginResult.getAccessToken().getToken();
            fbId = loginResult.getAccessToken().getUserId();

            // The request runs asynchronously. Its callback overwrites fbId with the id in the
            // Graph response and needs "email" to be present; getString throws JSONException when
            // a field is missing, which shows a connection error.
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse res) {
                    if (object != null) {

                        try {
                            fbId = object.getString("id");
                            fbName = object.getString("name");
                            fbEmail = object.getString("email");
                            ZaltadorLog.d(TAG, "fb name " + fbName + " fbmail " + fbEmail);

                            Data.getApi().authenticateWithFB(fbAccessToken, new ZaltadorApiResponseHandler() {
                                @Override
                                public void onSuccess(ZaltadorModelInterface response) {
                                    super.onSuccess(response);
                                    runOnAuthenticateSuccess((ZaltadorAccessToken) response);
                                }

                                @Override
                                public void onFailure(Throwable error, String content) {
                                    // A 400 status from the Facebook authentication is treated as
                                    // "no account yet". The handler completes without the default
                                    // error display and opens Signup without back navigation, and
                                    // Signup can then use the stored Facebook fields.
                                    if (getStatusCode() == 400) {
                                        super.onCompleted();
                                        transitionToFragmentWithoutBack(new Signup(), true);
                                    } else {
                                        super.onFailure(error, content);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            showError(R.string.connection_error);
                            ZaltadorLog.e(TAG, "JSON error when parsing FB response: " + (e.getMessage() == null ? "" : e.getMessage()));
                            e.printStackTrace();
                        }
                    } else {
                        showError(R.string.connection_error);
                    }
                }

            });
            // The Graph request returns only the fields listed here, so the callback above can
            // read exactly id, name and email.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {
            ZaltadorLog.d(TAG, "fbCallback onCancel");
        }

        @Override
        public void onError(FacebookException error) {
            ZaltadorLog.d(TAG, "fbCallback onError " + error.getMessage());
        }
    };

    /**
     * BASE ACTIVITY OVERRIDES
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Facebook is initialised and the callback manager is registered before any fragment can
        // call loginViaFB.
        super.onCreate(savedInstanceState);

        FacebookSdk.fullyInitialize();
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, fbCallback);

        // Analytics is bound to the stored user id when a user with a non-empty id exists, and
        // otherwise to an anonymous identity.
        if (Data.getUser() != null && !TextUtils.isEmpty(Data.getUser().getId())) {
            Analytics.identify(Data.getUser().getId());
        } else {
            Analytics.identifyAnonymous();
        }

        setContentView(R.layout.activity_main);

        //set toolbar as action bar
        navigationBar = (Toolbar) findViewById(R.id.actionbar_custom);
        // setActionBar takes a Toolbar, so the toolbar from the layout becomes the action bar.
        // Title and buttons are then driven by the getActionBar overrides below.
        setActionBar(navigationBar);

        //sub navigation bar
        sub_navbar_view = findViewById(R.id.content_sub_actionbar);

        //initialize menu
        menu = (FrameLayout) findViewById(R.id.slide_screen_sliding_panel);

        // initialize drawer menu
        mDrawerLayout = (DrawerLayout) findViewById(R.id.slide_screen_drawer_layout);
        // The activity listens to its own drawer so it can track open and closed state and refresh
        // the menu fragment when a drag begins.
        mDrawerLayout.setDrawerListener(this);

        //initialize menu helper
        mMenuFragment = ZaltadorMenu.getInstance();
        // Menu selections are delivered to this activity through the OnSlideMenuSelection
        // interface.
        mMenuFragment.setListener(this);

        //initialize notification texet
        notification = (TextView) findViewById(R.id.notification);
        // Hidden until showNotification is called.
        notification.setVisibility(View.GONE);

        //report adwords conversion
        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_ADWORDS_CONVERSION_ID_1", "YOUR_ADWORDS_CONVERSION_LABEL_1", "1.00", false);


        // Works out a deep-link target. The "goToScreen" extra takes priority; without it, the
        // screen name comes from the intent's data URI. For a URI whose part after "://" is
        // "current_order/7?x=1", the first split keeps "current_order/7?x=1", the "/" split keeps
        // "current_order", and the "?" split leaves "current_order".
        Intent startIntent = getIntent();
        String notificationScreen = null;
        if (startIntent != null) {
            notificationScreen = startIntent.getStringExtra("goToScreen");
            ZaltadorLog.d(TAG, "notificationScreen = " + notificationScreen);
            if (notificationScreen == null) {
                Uri data = getIntent().getData();
                if (data != null) {
                    String screenPart = data.toString();
                    ZaltadorLog.d(TAG, "notificationScreen uri " + screenPart);
                    // When the URI has no "://", parts holds the whole string and only the query
                    // is cut off. String.split can return an empty array, for example for a
                    // remainder made only of slashes, and the length checks below guard against
                    // that.
                    String[] parts = screenPart.split("://");
                    if (parts.length > 1) {
                        parts = parts[1].split("/");
                        ZaltadorLog.d(TAG, "notificationScreen parts " + parts[0]);
                    }

                    if (parts.length > 0) {
                        parts = parts[0].split("\\?");
                        ZaltadorLog.d(TAG, "notificationScreen parts " + parts[0]);
                    }
                    if (parts.length > 0) {
                        notificationScreen = parts[0];
                        ZaltadorLog.d(TAG, "notificationScreen = " + notificationScreen);
                    }
                }
            }
        }

        //decide which screen to display
        if (currentFragment == null) {
            // With no restored fragment, a logged-in user starts at Home and anyone else starts at
            // Intro.
            if (Data.isLoggedIn()) {
                currentFragment = new Home();
            } else {
                currentFragment = new Intro();
            }
        }

        //load menu
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.slide_screen_sliding_panel);

        // The menu panel and the starting fragment are attached on a fresh start or when the
        // restored panel holds no ZaltadorMenu. Otherwise the restored menu is kept.
        if (savedInstanceState == null || f == null || f instanceof ZaltadorMenu == false) {
            getSupportFragmentManager().beginTransaction().replace(R.id.slide_screen_sliding_panel, mMenuFragment, mMenuFragment.getClass().getSimpleName()).add(R.id.container, currentFragment).commit();
        }

        //load fragment
        if (currentFragment != null) {
            // Puts currentFragment into the container under its class simple name as the tag,
            // replacing whatever the container already holds.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment, currentFragment.getClass().getSimpleName()).commit();
        }

        // After every back-stack change, currentFragment is re-read from the container and the
        // action bar is refreshed, so the delegating getters below always describe the visible
        // fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                currentFragment = (BaseFragment) MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.container);
                refreshActionBar();
            }
        });
        if (currentFragment != null) {
            // Runs the same drawer-lock, toolbar and offers setup that a normal transition would
            // run, because the first fragment was added directly.
            onTransition(currentFragment);
        }

        if (notificationScreen != null) {
            //track notification
            Analytics.trackFirebasePushOpened();

            if (SCREEN_HOME.equalsIgnoreCase(notificationScreen)) {
                if (currentFragment != null && currentFragment instanceof Home == false) {
                    transitionToFragment(new Home());
                }
            } else if (SCREEN_PROFILE.equalsIgnoreCase(notificationScreen)) {
                if (currentFragment != null && currentFragment instanceof EditProfile == false) {
                    transitionToFragment(new EditProfile());
                }
            } else if (SCREEN_REFERRAL.equalsIgnoreCase(notificationScreen)) {
                if (currentFragment != null && currentFragment instanceof Referral == false) {
                    onReferral();
                }
            } else if (SCREEN_CURRENTORDER.equalsIgnoreCase(notificationScreen)) {
                if (currentFragment != null && currentFragment instanceof CurrentOrder == false) {
                    // The handler is built with false, the same argument the silent user fetches
                    // use. On success the fetched order is stored before CurrentOrder opens, so
                    // that screen can read it through getCurrentOrder.
                    Data.getApi().getCurrentOrder(new ZaltadorApiResponseHandler(false) {
                        @Override
                        public void onSuccess(ZaltadorModelInterface response) {
                            super.onSuccess(response);

                            ZaltadorOrder tempOrder = (ZaltadorOrder) response;
                            ZaltadorLog.d(TAG, "order " + tempOrder.getId());
                            setCurrentOrder(tempOrder);
                            transitionToFragment(new CurrentOrder());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onLogOut() {
        // Logout returns to Intro with no back stack and clears the Facebook identity, the current
        // order, the selected address and the cached menu. The menu fragment is also told, so it
        // can update its items.
        super.onLogOut();
        transitionToFragmentReverseWithoutBack(new Intro(), true);

        this.fbAccessToken = null;
        this.fbEmail = null;
        this.fbId = null;
        this.fbName = null;

        this.currentOrder = null;
        // Called while the user is still logged in, so it also clears the default address on the
        // user object.
        setSelectedAddress(null);
        setDishEnvelope(null);

        if (mMenuFragment != null) {
            mMenuFragment.onUserLogout();
        }
        Analytics.trackFirebaseLogout();
    }

    @Override
    protected int getActionBarTitle() {
        // Each action bar getter below asks the current fragment, falling back to a fixed value
        // when there is none: the app name for the title, an empty string for the title text, and
        // -1 for resources.
        return currentFragment == null ? R.string.app_name : currentFragment.getActionBarTitle();
    }

    @Override
    protected String getActionBarTitleString() {
        return currentFragment == null ? "" : currentFragment.getActionBarTitleString();
    }

    @Override
    public int getActionBarTitleImageResource() {
        return currentFragment == null ? -1 : currentFragment.getActionBarTitleImageResource();
    }

    @Override
    protected int getActionBarRightTextResource() {
        return currentFragment == null ? -1 : currentFragment.getActionBarRightTextResource();
    }

    @Override
    protected int getActionBarRightImageResource() {
        return currentFragment == null ? -1 : currentFragment.getActionBarRightImageResource();
    }

    @Override
    protected void onActionBarRightClick() {
        if (currentFragment != null) {
            currentFragment.onActionBarRightClick();
        }
    }

    @Override
    protected int getActionBarLeftImageResource() {
        // Fragments that report hasMenu get the drawer icon on the left, whatever their own left
        // image is. onActionBarLeftClick uses the same rule to decide whether a tap toggles the
        // drawer.
        if (currentFragment == null) {
            return -1;
        } else if (currentFragment.hasMenu()) {
            return R.drawable.menu_icon;
        } else {
            return currentFragment.getActionBarLeftImageResource();
        }
    }

    @Override
    protected int getActionBarLeftTextResource() {
        return currentFragment == null ? -1 : currentFragment.getActionBarLeftTextResource();
    }

    @Override
    protected void onActionBarLeftClick() {
        if (currentFragment != null) {
            if (currentFragment.hasMenu()) {
                if (mDrawerLayout != null) {
                    // When the drawer is closed, a tap opens it and tells the menu fragment, so it
                    // can refresh before it is shown.
                    if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        mDrawerLayout.closeDrawers();
                    } else {
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                        mMenuFragment.onOpenMenu();
                    }
                }
            } else {
                currentFragment.onActionBarLeftClick();
            }
        }
    }

    @Override
    protected boolean enableActionBarCenterCustomLayout() {
        return currentFragment == null ? false : currentFragment.enableActionBarCenterCustomLayout();
    }

    @Override
    protected void onActionBarTitleClick() {
        if (currentFragment != null) {
            currentFragment.onActionBarTitleClick();
        }
    }

    /**
     * ORDER-RELATED METHODS
     **/
    @Override
    public void setOrder(ZaltadorDishMap order) {
        this.order = order;
    }

    @Override
    public void checkout() {
        // Chooses the checkout path. A logged-in user with an address goes straight to Checkout, a
        // logged-in user without one goes to the map first, and anyone else goes to login or
        // signup first. The last two set CHECKOUT as the next screen.
        if (Data.isLoggedIn()) {
            if (Data.userHasAddress()) {
                ZaltadorLog.d(TAG, "Logged in, proceeding to checkout");
                goToCheckout(false);
            } else {
                checkoutViaAddAddress();
            }
        } else {
            checkoutViaLoginSignup();
        }
    }

    @Override
    public void checkoutViaLoginSignup() {
        ZaltadorLog.d(TAG, "No user logged in, proceeding to signup");
        setNextScreen(CHECKOUT);
        transitionToFragment(new LoginSignup());
    }

    @Override
    public void checkoutViaAddAddress() {
        ZaltadorLog.d(TAG, "Logged in but no address");
        setNextScreen(CHECKOUT);
        transitionToFragment(new MapInput());
    }

    /**
     * Used when checkout resumes after login or address entry. It fetches offers first, and if
     * credits or an offer exist and a phone or SMS dialog had to be shown, it stops here and lets
     * the dialog buttons continue. Unlike callGetOffers, earlier credit and offer values are kept
     * when this response has none.
     */
    public void checkoutViaVerifyPhone(final boolean withoutBack) {
        //we always call to take the offers
        Data.getApi().getOffers(new ZaltadorApiResponseHandler() {
            @Override
            public void onSuccess(ZaltadorModelInterface response) {
                super.onSuccess(response);

                ZaltadorOfferResponse offerResponse = (ZaltadorOfferResponse) response;
                //check if there are credits or offers available
                if (offerResponse.getCredits() > 0.0f) {
                    userCredits = offerResponse.getCredits();
                }

                if (offerResponse.getOffers() != null && offerResponse.getOffers().length > 0) {
                    userPromo = offerResponse.getOffers()[0];
                }

                if ((userCredits > 0 || (userPromo != null)) && showVerificationFlowIfNeeded()) {
                    //if there were offers available and the user had to provide his phone or verify it, dont proceed
                } else {
                    goToCheckout(withoutBack);
                }
            }
        });
    }

    /**
     * Opens Checkout and remembers its back-stack id for returnToOrder. It then validates the
     * user's offer, or failing that a voucher already accepted earlier, against the current order
     * and address.
     */
    public void goToCheckout(boolean withoutBack) {
        if (withoutBack) {
            checkoutFragmentId = transitionToFragmentWithoutBack(new Checkout(), true);
        } else {
            checkoutFragmentId = transitionToFragment(new Checkout(), true);
        }

        //validate the user's offer, or else a previously entered voucher
        if (getUserPromo() != null) {
            checkPromo(getUserPromo().getId(), "Offer");
        } else if (getPromo() != null) {
            checkPromo(getPromo(), "Voucher");
        }
        Analytics.trackFirebaseCheckoutInit(getSelectedAddress());
    }

    @Override
    public ZaltadorDishMap getOrder() {
        return order;
    }

    @Override
    public void goToAccount() {
        profileFragmentId = transitionToFragment(new EditProfile());
    }

    /**
     * DishContainer METHODS (USED FROM HOME)
     **/
    @Override
    public ZaltadorMenuDishesData getDishData() {
        // Returns null both when no envelope is cached and when the cached one has expired in
        // getDishEnvelope.
        return (getDishEnvelope() != null) ? getDishEnvelope().getDishes() : null;
    }

    @Override
    public void setDishEnvelope(ZaltadorDishEnvelope dishEnvelope) {
        this.dishenvelope = dishEnvelope;
        // Starts the 30-second lifetime. Passing null also resets the timestamp, but
        // getDishEnvelope returns null either way.
        this.dishEnvelopeUpdatedAt = System.currentTimeMillis();
    }

    @Override
    public ZaltadorDishEnvelope getDishEnvelope() {
        final long now = System.currentTimeMillis();
        ZaltadorLog.d(TAG, "now " + now + " lastupdate " + dishEnvelopeUpdatedAt + "  diff " + (now - dishEnvelopeUpdatedAt));
        // Expires the cache. With an update at 1,000,000 ms, a read at 1,025,000 ms returns the
        // envelope, while a read at 1,031,000 ms (difference 31,000, over 30,000) clears it and
        // returns null. Because the timestamp is then 0, later reads keep returning null until
        // setDishEnvelope is called again.
        if (now - dishEnvelopeUpdatedAt > 30000)//30 seconds
        {
            dishenvelope = null;
            dishEnvelopeUpdatedAt = 0;
        }
        return dishenvelope;
    }

    @Override
    public void clearOrderedPortions() {
        // Also clears the shared invoice instance, so a new order starts without earlier invoice
        // input.
        order = null;
        InvoiceData.Companion.clearInstance();
    }

    @Override
    public ZaltadorAddress getSelectedAddress() {
        // Reads the logged-in user's default address rather than a local selection, and returns
        // null when no user is logged in.
        if (Data.isLoggedIn()) {
            return Data.getUser().getDefaultAddress();
        } else {
            return null;
        }
    }

    @Override
    public void setSelectedAddress(ZaltadorAddress selectedAddress) {
        this.selectedAddress = selectedAddress;
        if (Data.isLoggedIn()) {
            // Writes the address into the user's default address only when logged in; the
            // server-side default is set separately through setDefaultAddress.
            Data.getUser().setDefaultAddress(selectedAddress);
        }
    }

    /**
     * LOGIN/SIGNUP METHODS
     **/
    @Override
    public void onLoginFieldsCompleted(final String email, final String password) {
        // Email login. On success it continues in runOnAuthenticateSuccess; on failure it
        // completes the handler without the default error, shows a login error instead, and logs
        // the failure content.
        Data.getApi().authenticate(email, password, new ZaltadorApiResponseHandler() {
            @Override
            public void onSuccess(ZaltadorModelInterface response) {
                super.onSuccess(response);
                runOnAuthenticateSuccess((ZaltadorAccessToken) response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onCompleted();
                MainActivity.this.showError(R.string.login_error);
                Analytics.trackFirebaseLoginFailed(content);
            }
        });
    }

    @Override
    public void goToSignup(boolean withUp) {

        // The registration event records where the user came from: "intro", "signup_login", or
        // null for any other screen.
        Analytics.trackFirebaseRegistrationInit((currentFragment instanceof Intro) ? "intro" : (currentFragment instanceof LoginSignup ? "signup_login" : null));
        if (withUp) {
            transitionToFragment(new Signup());
        } else {
            transitionToFragmentWithoutBack(new Signup());
        }
    }

    @Override
    public void goToLoginOrSignup() {
        transitionToFragmentReverse(new Intro());
    }

    /**
     * Shared ending of email and Facebook login. It stores both tokens, drops the cached menu,
     * then loads the user and routes: users without an address go to a first-address map screen
     * with no back arrow; otherwise a pending CHECKOUT resumes through checkoutViaVerifyPhone, a
     * pending REFERRAL opens Referral, and any other case goes to Home unless Home is already
     * showing.
     */
    private void runOnAuthenticateSuccess(ZaltadorAccessToken response) {
        Data.setAccessToken(response.getAccessToken());
        Data.setRefreshToken(response.getRefreshToken());
        setDishEnvelope(null);

        Data.getApi().getUser(new ZaltadorApiResponseHandler(false) {

            @Override
            public void onSuccess(ZaltadorModelInterface response) {
                super.onSuccess(response);

                ZaltadorUser newUser = (ZaltadorUser) response;
                Data.setUser(newUser);
                Analytics.identify(newUser.getId());
                Analytics.trackIntercom("app signed in");
                Analytics.trackFirebaseLogin();

                if (newUser.getDefaultAddress() != null) {
                    // When the user has a default address, it is reported to Intercom as a user
                    // property with the value "in range" or "out of range".
                    if (newUser.getDefaultAddress().isWithinRange()) {
                        Analytics.addUserPropertyOnIntercom("in range", "in range");
                    } else {
                        Analytics.addUserPropertyOnIntercom("in range", "out of range");
                    }
                }

                if (!Data.userHasAddress()) {
                    ZaltadorLog.d(TAG, "Logged in but no address");
                    MapInput mi = new MapInput();
                    // The map fragment is configured after the transition call, so these setters
                    // act on an instance that has already been handed to the fragment manager.
                    transitionToFragment(mi);
                    mi.setShouldShowBack(false);
                    mi.setFirstAddressMode(true);
                } else {
                    if (getNextScreen() != null && getNextScreen().equals(MainActivity.CHECKOUT)) {
                        checkoutViaVerifyPhone(true);
                    } else if (getNextScreen() != null && getNextScreen().equals(REFERRAL)) {
                        transitionToFragmentWithoutBack(new Referral());
                    } else if (!(currentFragment instanceof Home)) {
                        transitionToFragmentWithoutBack(Home.getInstance(false), true);
                    }
                }
                if (mMenuFragment != null) {
                    mMenuFragment.onUserLogin();
                }
            }
        });
    }

    @Override
    public void onUserInputCompleted(final String username, final String email, final String password, final boolean receive_menu, final String receive_frequency, final boolean receive_promo_news, final boolean receive_promo_offers) {
        // Kept in a one-element array so the nested handlers can read the same user and set it to
        // null after the chain ends. Signup runs in order: create the user, authenticate with the
        // same email and password, store the tokens, open MapInput, and finally patch the mail
        // preferences that were not part of the create call.
        final ZaltadorUser[] tempUser = {new ZaltadorUser(username, email)};

        Data.getApi().postUser(tempUser[0], password, fbId, fbEmail, fbAccessToken, new ZaltadorApiResponseHandler() {
            @Override
            public void onSuccess(ZaltadorModelInterface response) {
                super.onSuccess(response);
                ZaltadorUser newUser = (ZaltadorUser) response;
                Data.setUser(newUser);

                Data.getApi().authenticate(tempUser[0].getEmail(), password, new ZaltadorApiResponseHandler() {
                    @Override
                    public void onSuccess(ZaltadorModelInterface response) {
                        super.onSuccess(response);

                        ZaltadorAccessToken accessToken = (ZaltadorAccessToken) response;
                        Data.setAccessToken(accessToken.getAccessToken());
                        Data.setRefreshToken(accessToken.getRefreshToken());

                        // After signup the user always lands on address entry without a back path,
                        // and the back arrow is hidden on that screen.
                        transitionToFragmentWithoutBack(new MapInput(), true);
                        ((MapInput) currentFragment).setShouldShowBack(false);
                        Analytics.trackFirebaseRegisterCompleted();

                        // The signup conversion is reported only when the new user already has a
                        // default address, with a different event and label depending on whether
                        // it is within range.
                        if (newUser.getDefaultAddress() != null) {
                            if (newUser.getDefaultAddress().isWithinRange()) {
                                Analytics.trackFB("Signed up in range");
                                AdWordsConversionReporter.reportWithConversionId(MainActivity.this.getApplicationContext(), "YOUR_ADWORDS_CONVERSION_ID_2", "YOUR_ADWORDS_CONVERSION_LABEL_2", "0.00", true);
                            } else {
                                Analytics.trackFB("Signed up out of range");
                                AdWordsConversionReporter.reportWithConversionId(MainActivity.this.getApplicationContext(), "YOUR_ADWORDS_CONVERSION_ID_2", "YOUR_ADWORDS_CONVERSION_LABEL_3", "0.00", true);
                            }
                        }

                        // The preferences patch runs independently of navigation; on success it
                        // replaces the stored user with the server's copy.
                        Data.getApi().patchUser(username, email, null, receive_menu, receive_frequency, receive_promo_news, receive_promo_offers, new ZaltadorApiResponseHandler() {
                            public void onSuccess(ZaltadorModelInterface response) {
                                super.onSuccess();
                                Data.setUser((ZaltadorUser) response);
                            }
                        });

                        tempUser[0] = null;
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Analytics.trackFirebaseRegistrationFailed(content);
            }
        });
    }

    @Override
    public void goToLogin(boolean withBack) {

        Analytics.trackFirebaseLoginInit((currentFragment instanceof Intro) ? "intro" : (currentFragment instanceof LoginSignup ? "signup_login" : null));
        if (withBack) {
            transitionToFragment(new Login());
        } else {
            transitionToFragmentWithoutBack(new Login());
        }
    }

    @Override
    public void loginViaFB() {
        Analytics.trackFirebaseFBLoginInit((currentFragment instanceof Intro) ? "intro" : (currentFragment instanceof LoginSignup ? "signup_login" : null));
        // Starts Facebook login asking only for the email permission. The result arrives through
        // onActivityResult, then callbackManager, then fbCallback.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }

    @Override
    public void goToHome(boolean withUp, boolean updateMenu) {
        // withUp pushes Home forward onto the back stack, while false uses the reverse transition.
        if (withUp) {
            transitionToFragment(Home.getInstance(updateMenu));
        } else {
            transitionToFragmentReverse(Home.getInstance(updateMenu));
        }
    }

    /**
     * ADDRESS INPUT METHODS
     **/
    @Override
    public void onAddressEdited() {
        // Geocodes the edited address text, built as "street number, city postcode", and asks for
        // at most 1 result. The point is cleared first so that a failed or empty lookup submits
        // the address with no coordinates rather than with stale ones.
        final Geocoder geocoder = new Geocoder(this);// transform this to Address
        List<Address> addresslist;
        try {
            temp_address.setPoint(null);
            addresslist = geocoder.getFromLocationName(temp_address.getStreet() + " " + temp_address.getStreetNumber() + ", " + temp_address.getCity() + " " + temp_address.getPostcode(), 1);
            if (addresslist.size() > 0) {
                Address tempAddress = addresslist.get(0);
                ZaltadorPoint point = new ZaltadorPoint(String.valueOf(tempAddress.getLatitude()), String.valueOf(tempAddress.getLongitude()));
                temp_address.setPoint(point);
            }
            onAddressInputCompleted(temp_address);
        } catch (IOException e) {
            // A geocoder I/O failure still submits the address, only without a point.
            onAddressInputCompleted(temp_address);
            e.printStackTrace();
        }

    }

    @Override
    public void setAddress(ZaltadorAddress temp_address) {
        this.temp_address = temp_address;
    }

    @Override
    public void goToEditAddress() {
        transitionToFragment(new AddressInput());
    }

    @Override
    public ZaltadorAddress getAddress() {
        return temp_address;
    }

    @Override
    public void onAddressInputCompleted(ZaltadorAddress address) {

        // Stored even when the POST below is skipped, so a submit during an in-flight request
        // still updates the address being edited.
        temp_address = address;

        Analytics.trackIntercom("clicked submit address");

        // Drops the submit when an address POST is already running, and otherwise claims the guard
        // until this request finishes.
        if (!allowAddressCall) {
            return;
        } else {
            allowAddressCall = false;
        }

        Data.getApi().postAddress(temp_address, new ZaltadorApiResponseHandler() {
            @Override
            public void onSuccess(ZaltadorModelInterface response) {
                super.onSuccess(response);
                allowAddressCall = true;
                temp_address = null;
                ZaltadorUser user = Data.getUser();
                ZaltadorAddress addressFromResponse = (ZaltadorAddress) response;
                Analytics.trackFirebaseAddressAdded(addressFromResponse);
                // The new address becomes the local default at once. The server default is then
                // set with a handler whose result is not used, so a failure there does not stop
                // the routing below.
                user.setDefaultAddress(addressFromResponse);
                Data.setUser(user);

                Analytics.trackIntercom("app added address");

                Data.getApi().setDefaultAddress(addressFromResponse.getId(), new ZaltadorApiResponseHandler());//fire and forget


                // Drops the cached menu so the next read does not reuse the envelope cached before
                // the address changed.
                setDishEnvelope(null);

                // Routing after an address is saved follows the pending next screen: checkout
                // resumes through the offers check, EDITPROFILE and REFERRAL open their screens
                // with no back path, and otherwise the address is set as selected and Home opens.
                if (getNextScreen() != null && getNextScreen().equals(MainActivity.CHECKOUT)) {
                    checkoutViaVerifyPhone(true);
                } else if (getNextScreen() != null && getNextScreen().equals(MainActivity.EDITPROFILE)) {
                    profileFragmentId = transitionToFragmentWithoutBack(new EditProfile(), true);
                } else if (getNextScreen() != null && getNextScreen().equals(MainActivity.REFERRAL)) {
                    transitionToFragmentWithoutBack(new Referral());
                } else {
                    setSelectedAddress(addressFromResponse);
                    transitionToFragmentWithoutBack(new Home(), true);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                allowAddressCall = true;
                Analytics.trackFirebaseAddressFailed(content);
            }
        });

    }

    /**
     * CHECKOUT/CONGRATS METHODS
     **/
    @Override
    public void checkPromo(String promo, final String promoType) {
        // Validates a code as a non-voucher call, which is skipped while offers are ignored.
        checkPromo(promo, promoType, false);
    }

    @Override
    public void checkPromo(String promo, final String promoType, boolean isVauchersPromo) {
        // Validation runs for voucher-screen calls always, and for other calls only while offers
        // are not ignored. It sends the selected address id and the current order lines, so both
        // must be set before this is called.
        if (isVauchersPromo || !shouldIgnoreOffers()) {
            Data.getApi().postPromoValidate(getSelectedAddress().getId(), orderToArray(), promo, promoType, new ZaltadorApiResponseHandler() {

                @Override
                public void onSuccess(ZaltadorModelInterface r) {
                    super.onSuccess(r);

                    // Any accepted or rejected non-"Offer" code turns off offer display for this
                    // checkout session.
                    if (!promoType.equals("Offer")) {
                        allowShowOfferForThisCheckoutSession = false;
                    }

                    ZaltadorPromoValidationResponse response = (ZaltadorPromoValidationResponse) r;
                    // Only a valid result replaces the stored promo and the promo total. An
                    // invalid result leaves the previous ones in place and only tells the current
                    // fragment.
                    if (response.isValid()) {
                        setTotalWithPromo(response.getNewPrice());
                        setPromo(response);
                    }
                    if (currentFragment instanceof PromoListener) {
                        if (response.isValid()) {
                            ((PromoListener) currentFragment).onPromoApplied(response.getNewPrice());
                        } else {
                            ((PromoListener) currentFragment).onPromoFailed();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    try {
                        // The failure body is parsed as a promo validation response. If it asks
                        // for SMS verification, the verification dialog opens as a "Voucher" flow
                        // instead of an error; other failures, and bodies that are not valid JSON,
                        // drop the stored promo and log the coupon failure.
                        ZaltadorPromoValidationResponse validationResponse = Data.getGson().fromJson(content.toString(), ZaltadorPromoValidationResponse.class);
                        if (validationResponse != null && validationResponse.requiresSmsVerification()) {
                            super.onCompleted();
                            showSMSVerification("Voucher");
                        } else {
                            super.onFailure(error, content);
                            setPromo(null);

                            Analytics.trackFirebaseCouponFailed(getSelectedAddress(), content);
                        }
                    } catch (JsonSyntaxException ex) {
                        super.onFailure(ex, content);
                        setPromo(null);
                        Analytics.trackFirebaseCouponFailed(getSelectedAddress(), content);
                    }
                }
            });
        }
    }

    /**
     * Converts the dish map to API order lines, keeping only dishes with a positive portion count.
     * A map of {A:2, B:0} gives one line for A with count 2.
     */
    private ZaltadorOrderInputDish[] orderToArray() {
        ArrayList<ZaltadorOrderInputDish> orderList = new ArrayList<>();
        for (ZaltadorDish d : order.keySet())
            if (order.get(d) > 0) {
                orderList.add(new ZaltadorOrderInputDish(d.getId(), order.get(d)));
            }
        return orderList.toArray(new ZaltadorOrderInputDish[orderList.size()]);
    }

    @Override
    public void sendOrder(ZaltadorTimeslot timeslot, boolean withCouvert, String paymentMethod, String address_id, final String orderToken, String phone, YellowsOrderData yellowsData) {
        // The promo type is "Offer" when a user offer exists and "Voucher" otherwise, and the
        // promo code is whatever getPromo holds.
        sendOrder(orderToArray(), timeslot, withCouvert, getPromo(), getUserPromo() == null ? "Voucher" : "Offer", paymentMethod, address_id, orderToken, phone, yellowsData, null);
    }

    /**
     * Full order submission. It refuses to run while another order is active, saves the parameters
     * for a 3DS retry, builds one response handler shared by the direct post, the 3DS page and
     * on3DSFailure, and then either opens 3DS or posts the order, with or without invoice data.
     */
    public void sendOrder(ZaltadorOrderInputDish[] orderlist, ZaltadorTimeslot timeslot, boolean withCouvert, String promo, final String promoType, String paymentMethod, String address_id, final String orderToken, final String phone, final YellowsOrderData yellowsData, String threeDSToken) {
        Analytics.trackIntercom("clicked send order");

        if (!allowSendOrder) {
            return;
        } else {
            // Reads the invoice at submit time, so the saved parameters carry the same invoice as
            // the request.
            activateOrderProcess(new OrderParams(address_id, orderlist, timeslot, promo, this.creditsUsed, promoType, withCouvert, paymentMethod, orderToken, phone, yellowsData, getInvoice()));
        }

        // Kept in a field so on3DSFailure can report into the same handler that the 3DS flow was
        // given.
        orderResponseHandler = new ZaltadorApiResponseHandler() {

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Every outcome releases the order guard, so each path lets the next submit
                // through.
                deactivateOrderProcess();
                invoicedata = null;
            }

            @Override
            public void onSuccess(ZaltadorModelInterface response) {
                super.onSuccess(response);
                deactivateOrderProcess();

                currentOrder = (ZaltadorOrder) response;

                //update app order counts
                Data.incrementAppOrdersCount();

                Analytics.runOnOrderSent(getBaseContext(), currentOrder);
                // The first-order event depends on the stored user's hasOrderedBefore value, which
                // has not been refreshed since the order was posted.
                if (!Data.getUser().hasOrderedBefore()) {
                    Analytics.runOnOrderFirstTime(getApplicationContext());
                }
                clearOrderedPortions();
                dishenvelope = null;
                setPromo(null);
                setTotalWithPromo(-1);
                transitionToFragmentWithoutBack(new CurrentOrder());
                checkoutFragmentId = -1;
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onCompleted();
                deactivateOrderProcess();
                if (currentFragment instanceof Checkout) {
                    ((Checkout) currentFragment).onOrderFailed();
                }
                // Status 410 and 411 each drop the cached menu, show their own long error and
                // return to Home. Every other failure uses the handler's default error.
                if (getStatusCode() == 410) {
                    dishenvelope = null;
                    showErrorLong(R.string.checkout_noPortionsError);
                    transitionToFragmentReverseWithoutBack(new Home());
                } else if (getStatusCode() == 411) {
                    dishenvelope = null;
                    showErrorLong(R.string.checkout_tooLateError);
                    transitionToFragmentReverseWithoutBack(new Home());
                } else {
                    super.onFailure(error, content);
                }

            }
        };

        // Holding a card payment, a cached envelope with 3DS enabled and no token sends the user
        // to the 3DS page. After on3DSSuccess calls back with a token, the same order takes the
        // direct-post branch.
        final boolean is3dsOn = dishenvelope != null && dishenvelope.is3dsEnabled();
        // The 3DS check reads the current dish envelope. Without one (it is dropped when the
        // activity stops) 3DS counts as off, as it does for an envelope without a venue.
        if (Data.isPayingWithCard(paymentMethod) && is3dsOn && threeDSToken == null) {
            if (getInvoice() == null) {
                goTo3DS(Data.getApi().getOrder3DSURL(address_id, orderlist, timeslot, promo, this.creditsUsed, promoType, withCouvert, paymentMethod, orderToken, phone, orderResponseHandler, yellowsData));
            } else {
                goTo3DS(Data.getApi().getOrder3DSWithInvoiceURL(address_id, orderlist, timeslot, promo, this.creditsUsed, promoType, withCouvert, paymentMethod, getInvoice(), orderToken, phone, orderResponseHandler, yellowsData));
            }
        } else {

            if (getInvoice() == null) {
                Data.getApi().postOrder(address_id, orderlist, timeslot, promo, this.creditsUsed, promoType, withCouvert, paymentMethod, orderToken, phone, orderResponseHandler, yellowsData, threeDSToken);
            } else {
                Data.getApi().postOrderWithInvoice(address_id, orderlist, timeslot, promo, this.creditsUsed, promoType, withCouvert, paymentMethod, getInvoice(), orderToken, phone, orderResponseHandler, yellowsData, threeDSToken);
            }
        }
    }



    @Override
    public void setDefaultAddress(String id) {
        // On success the user's default address is replaced with the response. Checkout and
        // EditProfile are told and the ordered portions are cleared, while Home is only told, so
        // its order is kept.
        Data.getApi().setDefaultAddress(id, new ZaltadorApiResponseHandler() {

            @Override
            public void onSuccess(ZaltadorModelInterface response) {
                super.onSuccess(response);
                ZaltadorUser u = Data.getUser();
                if (u == null) {
                    return;
                }
                u.setDefaultAddress((ZaltadorAddress) response);
                Data.setUser(u);
                if (currentFragment instanceof Checkout) {
                    ((Checkout) currentFragment).onAddressChanged();
                    clearOrderedPortions();
                } else if (currentFragment instanceof EditProfile) {
                    ((EditProfile) currentFragment).onAddressChanged();
                    clearOrderedPortions();
                } else if (currentFragment instanceof Home) {
                    ((Home) currentFragment).onAddressChanged();
                }
            }
        });
    }

    @Override
    public void onNewAddressSelected() {
        // Same screen-specific reaction as after setDefaultAddress, for an address chosen locally
        // without a server call here.
        if (currentFragment instanceof Checkout) {
            ((Checkout) currentFragment).onAddressChanged();
            clearOrderedPortions();
        } else if (currentFragment instanceof EditProfile) {
            ((EditProfile) currentFragment).onAddressChanged();
            clearOrderedPortions();
        } else if (currentFragment instanceof Home) {
            ((Home) currentFragment).onAddressChanged();
        }
    }

    @Override
    public void addAddress(String toScreen) {
        // Records where to go after the address is saved, which onAddressInputCompleted reads, and
        // then opens the map input.
        setNextScreen(toScreen);
        transitionToFragment(new MapInput());
    }

    @Override
    public String getPromo() {
        // Returns the promo code from the last valid validation, or null when none has been
        // accepted.
        return promo != null ? promo.getPromo() : null;
    }

    @Override
    public ZaltadorPromoValidationResponse getCouponPromo() {
        return promo;
    }

    @Override
    public void setPromo(ZaltadorPromoValidationResponse promo) {
        this.promo = promo;
    }

    @Override
    public void setCreditsUsed(float credits) {
        ZaltadorLog.d(TAG, "Credits set " + credits);
        creditsUsed = credits;
    }

    @Override
    public float getCredits() {
        return creditsUsed;
    }

    @Override
    public float getUserCredits() {
        return userCredits;
    }

    @Override
    public ZaltadorOffer getUserPromo() {
        return userPromo;
    }

    @Override
    public void deleteUserPromo() {
        this.userPromo = null;
    }

    @Override
    public void onClickInvoice() {
        transitionToFragment(new ReceiptInvoicePicker());
    }

    @Override
    public float getTotalWithPromo() {
        return orderTotalWithPromo;
    }

    @Override
    public void onClickPromo() {
        transitionToFragment(new PromoInput());
    }

    @Override
    public float getOrderSum() {
        // Needs order to be set; the sum comes from the dish map itself.
        return order.getCostSum();
    }

    @Override
    public boolean shouldIgnoreOffers() {
        return ignoreAllOffers;
    }

    @Override
    public ZaltadorTimeslot getSelectedTimeslot() {
        return selectedTimeslot;
    }

    @Override
    public void setSelectedTimeslot(ZaltadorTimeslot timeslot) {
        this.selectedTimeslot = timeslot;
    }

    @Override
    public void proceed() {
        transitionToFragmentWithoutBack(new Home());
    }

    @Override
    public void sendEmail() {
        // Builds a contact email. The subject gets the user id through "$1" when a user exists,
        // and the body template has "$1" to "$4" replaced by the OS release, manufacturer and
        // model, app version, and either the user id or a no-user text.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_email_to)});
        if (Data.getUser() != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.contact_email_subject) + " " + getString(R.string.contact_email_subject_postfix).replace("$1", Data.getUser().getId()));
        } else {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.contact_email_subject));
        }

        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.contact_email_text).replace("$1", Build.VERSION.RELEASE).replace("$2",
                Build.MANUFACTURER + " " + Build.MODEL).replace("$3", Data.getVersion()).replace("$4", Data.getUser() == null ?
                getString(R.string.contact_email_text_nouser) : Data.getUser().getId()));
        startActivity(Intent.createChooser(emailIntent, null));
    }

    @Override
    public ZaltadorOrder getCurrentOrder() {
        return currentOrder;
    }

    @Override
    public void setCurrentOrder(ZaltadorOrder order) {
        this.currentOrder = order;
    }

    @Override
    public void startChat() {
        this.startActivity(new Intent(this, ZopimChatActivity.class));
    }

    @Override
    public void saveProfile(final String name, final String email, String phone, boolean menu_enabled, String menu_freq, boolean news_enabled, boolean offers_enabled) {
        // After the profile patch succeeds, the stored user is replaced with the server's copy and
        // Home is pushed onto the back stack.
        Data.getApi().patchUser(name, email, phone, menu_enabled, menu_freq, news_enabled, offers_enabled, new ZaltadorApiResponseHandler() {
            public void onSuccess(ZaltadorModelInterface response) {
                super.onSuccess(response);
                Data.setUser((ZaltadorUser) response);
                transitionToFragment(new Home());
            }
        });
    }

    @Override
    public void goToChangePassword() {
        transitionToFragment(new PasswordChange());
    }

    @Override
    public void deleteAccount() {
        // Asks for confirmation first; only the positive button calls the delete endpoint, and
        // success goes to Home through goToHome.
        new AlertDialog.Builder(this)
                .setMessage("Είστε σίγουροι ότι θέλετε να διαγράψετε το λογαριασμό σας;")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Data.getApi().deleteAccount(new ZaltadorApiResponseHandler() {
                            @Override
                            public void onSuccess(ZaltadorModelInterface response) {
                                super.onSuccess(response);
                                MainActivity.this.goToHome(true, false);
                            }
                        });
                    }
                }).create().show();
    }

    @Override
    public void changePassword(String old_password, String new_password) {
        Data.getApi().changePassword(old_password, new_password, new ZaltadorApiResponseHandler() {
            @Override
            public void onSuccess(ZaltadorModelInterface response) {
                super.onSuccess(response);
                // Stores the returned user, and tells the current screen only when it is still
                // PasswordChange.
                Data.setUser((ZaltadorUser) response);
                if (currentFragment instanceof PasswordChange) {
                    ((PasswordChange) currentFragment).onPasswordChangeCompleted();
                }
            }
        });
    }

    /**
     * MENU SELECTION METHODS
     **/
    @Override
    public void onHome(boolean updateMenu) {
        // The drawer handlers share one pattern: when the chosen screen is already showing, they
        // close the drawer (Home also refreshes its menu); otherwise they push the screen, and
        // onTransition closes the drawer.
        if (currentFragment instanceof Home) {
            ((Home) currentFragment).updateMenu(updateMenu);
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
        } else {
            transitionToFragment(Home.getInstance(updateMenu));
        }
    }

    @Override
    public void onOrder() {
        if (currentFragment instanceof CurrentOrder) {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
        } else {
            transitionToFragment(new CurrentOrder());
        }
    }

    @Override
    public void onMyZaltador() {
        if (currentFragment instanceof MyZaltadorFragment) {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
        } else {
            transitionToFragment(new MyZaltadorFragment());
        }
    }

    @Override
    public void onProfile() {
        // Login-or-signup counts as the profile screen for this check. Without a user, EDITPROFILE
        // is recorded as next screen and the flow returns to Intro.
        if (currentFragment instanceof EditProfile || currentFragment instanceof LoginSignup) {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
        } else {
            if (Data.getUser() != null) {
                goToAccount();
            } else {
                setNextScreen(EDITPROFILE);
                goToLoginOrSignup();
            }
        }
    }

    @Override
    public void onReferral() {
        if (currentFragment instanceof Referral) {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
        } else {
            if (Data.getUser() != null) {
                transitionToFragment(new Referral());
            } else {
                // Without a user, login or signup comes first, and runOnAuthenticateSuccess or
                // onAddressInputCompleted open Referral afterwards.
                setNextScreen(REFERRAL);
                goToLoginOrSignup();
            }
        }
    }


    @Override
    public void onContact() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
        this.startChat();
    }

    @Override
    public void onLogout() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
        this.onLogOut();
    }

    @Override
    public void onTransition(BaseFragment toFragment) {
        // Runs for every fragment change made through the base class transitions and once from
        // onCreate. It clears a pending next screen when its target is reached, resets the
        // soft-input mode, closes the drawer, and sets drawer lock, toolbar and offers for the new
        // fragment.
        super.onTransition(toFragment);

        //clear the pending next screen once it has been reached
        if (toFragment instanceof Checkout && getNextScreen() == CHECKOUT) {
            setNextScreen(null);
        }
        if (toFragment instanceof EditProfile && getNextScreen() == EDITPROFILE) {
            setNextScreen(null);
        }
        if (toFragment instanceof Referral && getNextScreen() == REFERRAL) {
            setNextScreen(null);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }

        if (toFragment != null) {
            if (toFragment.hasMenu()) {
                // The drawer can be swiped open only on fragments that report hasMenu; on others
                // it stays locked closed.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            //show hide navigation bar
            if (toFragment.hasNavigationBar()) {
                navigationBar.setVisibility(View.VISIBLE);
                sub_navbar_view.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.custom_action_bar_height), 0, 0);
                refreshActionBar();
            } else {
                navigationBar.setVisibility(View.GONE);
                sub_navbar_view.setPadding(0, 0, 0, 0);
                refreshActionBar();
            }

            //call get offers on particular screens
            if (toFragment instanceof PhoneAndVerificationListener && Data.getUser() != null) {
                // Screens that show offer or verification state get fresh offers each time they
                // are entered, and only while a user is stored.
                callGetOffers();
            }
        }
    }

    /**
     * Refreshes credits and the first offer from the server. Unlike the checkout path, missing
     * values reset them to 0 and null, and the current screen is told if it listens for offers.
     */
    public void callGetOffers() {
        if (Data.getUser() != null) {
            Data.getApi().getOffers(new ZaltadorApiResponseHandler() {
                @Override
                public void onSuccess(ZaltadorModelInterface response) {
                    super.onSuccess(response);

                    ZaltadorOfferResponse offerResponse = (ZaltadorOfferResponse) response;
                    //check if there are credits or offers available
                    if (offerResponse.getCredits() > 0.0f) {
                        //credits are active
                        userCredits = offerResponse.getCredits();
                    } else {
                        userCredits = 0.0f;
                    }

                    if (offerResponse.getOffers() != null && offerResponse.getOffers().length > 0) {
                        userPromo = offerResponse.getOffers()[0];
                    } else {
                        userPromo = null;
                    }

                    if (currentFragment instanceof PhoneAndVerificationListener) {
                        ((PhoneAndVerificationListener) currentFragment).onOffersUpdated();
                    }
                }
            });
        }
    }

    @Override
    public ZaltadorMenu.OnSlideMenuSelection getListener() {
        return this;
    }

    @Override
    public void setInvoice(ZaltadorInvoiceData invoice) {
        this.invoicedata = invoice;
    }

    @Override
    public ZaltadorInvoiceData getInvoice() {
        return this.invoicedata;
    }

    @Override
    public void returnToOrder() {
        // Pops back to the remembered Checkout entry while keeping that entry, because the flag is
        // 0 rather than inclusive. Without a remembered entry a new Checkout is pushed.
        if (checkoutFragmentId >= 0) {
            getSupportFragmentManager().popBackStackImmediate(checkoutFragmentId, 0);
        } else {
            transitionToFragment(new Checkout());
        }
    }

    @Override
    public void goToInvoiceInput() {
        transitionToFragment(new InvoiceInput());
    }

    @Override
    public void setIgnoreAddressDocumentType(boolean flag) {
        this.ignoreAddressDocumentType = flag;
    }

    @Override
    public boolean ignoreAddressDocumentType() {
        return ignoreAddressDocumentType;
    }

    @Override
    public void goToPaymentSelect(String orderToken) {
        if (currentFragment instanceof Checkout) {
            // Any screen other than Checkout is recorded as EditProfile, so
            // returnToPaymentInitiator treats it as the profile path.
            cameFrom = Checkout.class.getSimpleName();
        } else {
            cameFrom = EditProfile.class.getSimpleName();
        }
        PaymentSelect ps = new PaymentSelect();
        // The order token is handed to the payment screens, so a card added from checkout can be
        // tied to the pending order.
        ps.setTempToken(orderToken);
        transitionToFragment(ps);
    }

    @Override
    public void goToUrl(int titleId, String url) {
        ShowUrlFragment sr = new ShowUrlFragment();
        sr.setup(titleId, url);
        transitionToFragment(sr);
    }

    @Override
    public void goToAddCard(String orderToken) {
        PaymentAddCard pac = new PaymentAddCard();
        pac.setTempToken(orderToken);
        transitionToFragment(pac);
    }

    @Override
    public void onCreditCardEditClicked(ZaltadorPaymentCreditCard card) {
        this.tempCreditCard = card;
        transitionToFragment(new PaymentSingleCard());
    }

    @Override
    public ZaltadorPaymentCreditCard getSelectedCreditCard() {
        return tempCreditCard;
    }

    @Override
    public void returnToProfile() {
        if (profileFragmentId >= 0) {
            getSupportFragmentManager().popBackStackImmediate(profileFragmentId, 0);
        } else {
            transitionToFragment(new EditProfile());
        }
    }

    @Override
    public void returnToPaymentInitiator() {
        // Returns to checkout only when payment selection was opened from Checkout; otherwise,
        // including a null cameFrom, it returns to the profile.
        if (cameFrom != null && Checkout.class.getSimpleName().contentEquals(cameFrom)) {
            returnToOrder();
        } else {
            returnToProfile();
        }
    }

    @Override
    public void goTo3DS(String url) {
        transitionToFragment(Order3DSFragment.newInstance(url));
    }

    @Override
    public void on3DSSuccess(String threeDSToken) {
        // Resubmits the saved order with the 3DS token. allowSendOrder is reset first because the
        // first submit left it false, and sendOrder would otherwise return at once. Nothing
        // happens when the saved parameters were already cleared.
        if (currentOrderParams != null) {
            allowSendOrder = true;
            sendOrder(currentOrderParams.getOrderlist(), currentOrderParams.getTimeslot(), currentOrderParams.getWithCouvert(), currentOrderParams.getPromo(), currentOrderParams.getPromoType(), currentOrderParams.getPaymentMethod(), currentOrderParams.getAddressId(), currentOrderParams.getOrderToken(), currentOrderParams.getTelephone(), currentOrderParams.getYellowsOrderData(), threeDSToken);
        }
    }

    @Override
    public void on3DSFailure() {
        // Sends the failure into the shared order handler with the message "3ds failed". The
        // handler releases the guard and tells Checkout, and status-code handling follows what
        // that handler reports.
        orderResponseHandler.onFailure(null, "3ds failed");
    }

    @Override
    public void setTotalWithPromo(float total) {
        this.orderTotalWithPromo = total;
    }

    @Override
    public void goToReferralTermsOfUse() {
        transitionToFragment(new ReferralTerms());
    }

    public String getFbId() {
        return fbId;
    }

    public String getFbAccessToken() {
        return fbAccessToken;
    }

    @Override
    public String getFbEmail() {
        return fbEmail;
    }

    @Override
    public String getFbName() {
        return fbName;
    }

    /**
     * LIFECYCLE METHODS
     **/
    @Override
    public void onStart() {
        // Every start re-checks the forced-update flag, and for a logged-in user silently reloads
        // the stored user.
        super.onStart();

        //check version
        checkForceUpdate();

        if (Data.isLoggedIn()) {
            Data.getApi().getUser(new ZaltadorApiResponseHandler(false) {
                @Override
                public void onSuccess(ZaltadorModelInterface response) {
                    super.onSuccess(response);
                    Data.setUser((ZaltadorUser) response);
                }
            });
        }

        // Logs the first and last stored referral data as JSON for debugging.
        ZaltadorLog.d(TAG, "first Referral: " + Data.getGson().toJson(Data.getFirstReferralData(), ZaltadorReferralData.class));
        ZaltadorLog.d(TAG, "last Referral: " + Data.getGson().toJson(Data.getLastReferralData(), ZaltadorReferralData.class));
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only replaces the stored intent; deep-link parsing runs in onCreate, so a new intent
        // does not navigate here.
        setIntent(intent);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        closed = true;
    }


    @Override
    public void onDrawerOpened(View drawerView) {
        closed = false;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }


    @Override
    public void onDrawerStateChanged(int newState) {
        // When the user starts dragging a closed drawer, the panel is checked. If it lacks a menu
        // fragment, a new one is attached, and the listener is set again in every case so
        // selections reach this activity.
        if (closed && newState == DrawerLayout.STATE_DRAGGING) {
            // refresh menu
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.slide_screen_sliding_panel);
            if (f == null || f instanceof ZaltadorMenu == false) {
                mMenuFragment = ZaltadorMenu.getInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.slide_screen_sliding_panel, mMenuFragment, mMenuFragment.getClass().getSimpleName()).commit();
            }
            if (mMenuFragment != null) {
                mMenuFragment.setListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs an app activation with the Facebook SDK each time the activity resumes.
        AppEventsLogger.activateApp(ZaltadorApplication.application);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the cached menu whenever the activity stops, so it is fetched again after
        // returning and 3DS counts as off until then.
        dishenvelope = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results so Facebook login can finish through fbCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public boolean getShowUpdateWarning() {
        return showUpdateWarning;
    }

    public void setShowUpdateWarning(boolean show) {
        this.showUpdateWarning = show;
    }

    public void showNotification(String text) {
        notification.setText(text);
        notification.setVisibility(View.VISIBLE);
        // A click reaches the current fragment through onNotificationBarClick; the listener is
        // replaced on each call.
        notification.setOnClickListener(new NotificationClickListener());
    }

    public void hideNotification() {
        notification.setVisibility(View.GONE);
    }

    /**
     * notification actions
     **/
    private class NotificationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ZaltadorLog.d(TAG, "in NotificationClickListener");
            int interactiveId = v.getId();
            if (interactiveId == R.id.notification) {
                if (currentFragment != null && currentFragment instanceof BaseFragment) {
                    currentFragment.onNotificationBarClick();
                }
            }
        }
    }


    @Override
    public boolean showVerificationFlowIfNeeded() {
        // True when a user exists and either credits are positive or there is an offer whose promo
        // needs SMS verification, because && binds tighter than ||. In that case it opens the
        // phone or SMS step for "Offer" and returns whether a dialog was shown.
        if (Data.getUser() != null && (userCredits > 0 || (userPromo != null) && userPromo.getPromo().requiresSmsVerification())) {
            return forceShowVerificationFlow("Offer");
        } else {
            return false;
        }
    }

    @Override
    public boolean forceShowVerificationFlow(String verificationType) {
        // Returns true when a dialog was shown. An empty phone opens phone input, an unverified
        // phone opens SMS verification, and a verified phone returns false so the caller can
        // continue.
        if (TextUtils.isEmpty(Data.getUser().getPhone())) {
            showPhoneInput(verificationType);
            return true;
        } else if (!Data.getUser().isPhoneVerified()) {
            showSMSVerification(verificationType);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showPhoneInput(final String promoType) {//promotype can be "Voucher" or "Offer"
        Analytics.trackIntercom("app opened phone input");
        final EditText editTextView;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View checkout_changephone_layout = getLayoutInflater().inflate(R.layout.verify_changephone, null);

        editTextView = (EditText) checkout_changephone_layout.findViewById(R.id.checkout_changephone);
        TextView promoText = (TextView) checkout_changephone_layout.findViewById(R.id.changephone_offer_text);
        if ("Voucher".equalsIgnoreCase(promoType)) {
            promoText.setText(getString(R.string.phoneverification_phoneinput_promotext));
            promoText.setVisibility(View.VISIBLE);
        } else if ("Offer".equalsIgnoreCase(promoType)) {
            promoText.setText(getString(R.string.phoneverification_phoneinput_offertext));
            promoText.setVisibility(View.VISIBLE);
        } else {
            promoText.setVisibility(View.GONE);
        }

        editTextView.setText(Data.getUser().getPhone());

        final View.OnClickListener mListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.change_phone_proceed) {
                    final String tempPhone = editTextView.getText().toString();
                    // A valid phone that differs from the stored one is patched on the server and
                    // SMS verification follows after the patch succeeds. An unchanged phone only
                    // closes the dialog. Either way the dialog closes before the patch returns.
                    if (!TextUtils.isEmpty(tempPhone) && Utils.isValidPhone(tempPhone)) {
                        if (!tempPhone.equals(Data.getUser().getPhone())) {
                            ZaltadorUser tempUser = Data.getUser();

                            Data.getApi().patchUser(tempUser.getName(), tempUser.getEmail(), tempPhone, tempUser.getReceiveMenuEmail(), tempUser.getReceiveMenuEmailFrequency(), tempUser.getReceiveNewsEmail(), tempUser.getReceiveOffersEmail(), new ZaltadorApiResponseHandler() {
                                @Override
                                public void onSuccess(ZaltadorModelInterface response) {
                                    super.onSuccess();
                                    Data.setUser((ZaltadorUser) response);
                                    if (currentFragment instanceof PhoneAndVerificationListener) {
                                        //update ui of the current fragment
                                        ((PhoneAndVerificationListener) currentFragment).onPhoneInputCompleted();
                                    }
                                    // With a null promo type the phone is saved without starting
                                    // SMS verification.
                                    if (promoType != null) {
                                        showSMSVerification(promoType);
                                    }
                                }
                            });
                        }
                        dismissAlertDialogue();
                    } else {
                        showToastMsg(R.string.signup_phoneError);
                    }
                } else if (v.getId() == R.id.change_phone_ignore) {
                    dismissAlertDialogue();
                    // Ignoring an offer flow turns offers off for checkout and goes on to
                    // Checkout. Ignoring any other flow goes back one screen.
                    if ("Offer".equalsIgnoreCase(promoType)) {
                        //user ignored offer
                        MainActivity.this.ignoreAllOffers = true;
                        MainActivity.this.goToCheckout(false);
                    } else {
                        MainActivity.this.goBack();
                    }
                }
            }
        };
        checkout_changephone_layout.findViewById(R.id.change_phone_proceed).setOnClickListener(mListener);
        checkout_changephone_layout.findViewById(R.id.change_phone_ignore).setOnClickListener(mListener);
        builder.setView(checkout_changephone_layout);

        //decide title
        if ("Offer".equalsIgnoreCase(promoType)) {
            String offerText = getString(R.string.phoneverification_offertitle);
            if (userPromo != null) {
                offerText = getString(R.string.phoneverification_offertitle_var).replace("$1", userPromo.getPromoText(getString(R.string.phoneverification_offertitle_absolute), getString(R.string.phoneverification_offertitle_percentagewithcap)));
            } else if (userCredits > 0) {
                offerText = getString(R.string.phoneverification_offertitle_var).replace("$1", getString(R.string.currency) + Utils.prettyPrintPrice(userCredits));
            }
            builder.setTitle(offerText);
        } else if ("Voucher".equalsIgnoreCase(promoType)) {
            builder.setTitle(getString(R.string.phoneverification_offertitle_promo));
        }

        mDialogue = builder.create();
        mDialogue.show();

    }

    @Override
    public void showSMSVerification(final String promoType) {
        Analytics.trackIntercom("opened sms verification modal");
        if ("Offer".equalsIgnoreCase(promoType)) {
            if (userPromo != null) {
                Analytics.trackFirebasePhoneVerificationInit("promo");
            } else if (userCredits > 0) {
                Analytics.trackFirebasePhoneVerificationInit("credits");
            }
        } else if ("Voucher".equalsIgnoreCase(promoType)) {
            Analytics.trackFirebasePhoneVerificationInit("promo");
        }
        Data.getApi().sendPhoneVerification(new ZaltadorApiResponseHandler() {
        });
        Analytics.trackFirebasePhoneVerificationSent();

        View phone_verification_modal = getLayoutInflater().inflate(R.layout.phone_verification_modal, null);
        final EditText phone_verification_field = (EditText) phone_verification_modal.findViewById(R.id.phoneverification_field);
        TextView promoText = (TextView) phone_verification_modal.findViewById(R.id.phoneverification_description);

        String offerText = getString(R.string.phoneverification_offertitle);
        if ("Offer".equalsIgnoreCase(promoType)) {
            if (userPromo != null) {
                offerText = getString(R.string.phoneverification_offertitle_var).replace("$1", userPromo.getPromoText(getString(R.string.phoneverification_offertitle_absolute), getString(R.string.phoneverification_offertitle_percentagewithcap)));
            } else if (userCredits > 0) {
                offerText = getString(R.string.phoneverification_offertitle_var).replace("$1", Utils.prettyPrintPrice(userCredits) + getString(R.string.currency));
            }

            promoText.setText(getString(R.string.phoneverification_text));
        } else if ("Voucher".equalsIgnoreCase(promoType)) {
            offerText = getString(R.string.phoneverification_offertitle_promo);
            promoText.setText(getString(R.string.phoneverification_text_promo));
        }

        View.OnClickListener mListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.verify_phone_proceed) {
                    Data.getApi().verifyPhone(phone_verification_field.getText().toString(), new ZaltadorApiResponseHandler() {
                        @Override
                        public void onSuccess(ZaltadorModelInterface response) {
                            super.onSuccess(response);
                            if (response instanceof ZaltadorUser) {
                                Data.setUser((ZaltadorUser) response);
                            }

                            Analytics.trackFirebasePhoneVerificationCompleted();
                            MainActivity.this.ignoreAllOffers = false;
                            // A verified voucher flow drops the user's offer, so goToCheckout
                            // validates the stored voucher instead of the offer.
                            if ("Voucher".equalsIgnoreCase(promoType)) {
                                MainActivity.this.deleteUserPromo();
                            }
                            // A listening screen is told that verification finished; from any
                            // other screen the flow goes on to Checkout.
                            if (currentFragment instanceof PhoneAndVerificationListener) {
                                ((PhoneAndVerificationListener) currentFragment).onVerificationCompleted();
                            } else {
                                MainActivity.this.goToCheckout(false);
                            }

                            dismissAlertDialogue();
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            // Status 402 is treated as already verified: the stored user is marked
                            // verified and passed to this handler's own onSuccess, so the success
                            // path runs without a new server user.
                            if (getStatusCode() == 402) {
                                //user is already verified
                                ZaltadorUser tempUser = Data.getUser();
                                tempUser.setPhoneVerified(true);
                                onSuccess(tempUser);
                            } else {
                                super.onFailure(error, content);
                                Analytics.trackFirebasePhoneVerificationFailed(content);
                            }
                        }
                    });
                } else if (v.getId() == R.id.phoneverification_resend) {
                    // Resending shows a toast with the stored phone number only when the request
                    // succeeds.
                    Data.getApi().sendPhoneVerification(new ZaltadorApiResponseHandler() {
                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            showToastMsg(getString(R.string.phoneverification_codesenttophone).replace("$1", Data.getUser().getPhone()));
                        }
                    });
                } else if (v.getId() == R.id.verify_phone_ignore) {
                    MainActivity.this.dismissAlertDialogue();
                    if ("Offer".equalsIgnoreCase(promoType)) {
                        //user ignored offer
                        MainActivity.this.ignoreAllOffers = true;
                        MainActivity.this.goToCheckout(false);
                    } else {
                        MainActivity.this.goBack();
                    }
                }
            }
        };
        phone_verification_modal.findViewById(R.id.phoneverification_resend).setOnClickListener(mListener);
        phone_verification_modal.findViewById(R.id.verify_phone_proceed).setOnClickListener(mListener);
        phone_verification_modal.findViewById(R.id.verify_phone_ignore).setOnClickListener(mListener);
        mDialogue = new AlertDialog.Builder(this).setView(phone_verification_modal).setTitle(offerText).show();

        // Focuses the code field and asks for the keyboard, both through the dialog window mode
        // and directly through the input method manager.
        phone_verification_field.requestFocus();
        mDialogue.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(phone_verification_field, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void showToastMsg(int messageResId) {
        showToastMsg(getString(messageResId));
    }

    protected void showToastMsg(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back handling order: fragments with their own back listener use the base behaviour; Home
        // finishes the activity; an empty back stack on a fragment that is not a final back
        // returns to Home or Intro depending on whether a user exists; anything else pops
        // normally.
        if (currentFragment != null && currentFragment instanceof BaseActivity.OnBackPressedListener) {
            super.onBackPressed();
        } else if (currentFragment instanceof Home) {
            finish();
        } else if (getSupportFragmentManager().getBackStackEntryCount() <= 0 && currentFragment != null && currentFragment.isFinalBack() == false) {
            if (Data.getUser() != null) {
                transitionToFragmentReverseWithoutBack(new Home());
            } else {
                transitionToFragmentReverseWithoutBack(new Intro());
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (currentFragment != null) {
            // Permission results go to the current fragment instead of the base implementation.
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void dismissAlertDialogue() {
        if (mDialogue != null) {
            mDialogue.dismiss();
            mDialogue = null;
        }
    }

    @Override
    public boolean getAllowShowOfferForThisCheckoutSession() {
        return allowShowOfferForThisCheckoutSession;
    }

    @Override
    public void setAllowShowOfferForThisCheckoutSession(boolean b) {
        this.allowShowOfferForThisCheckoutSession = b;
    }

    /**
     * Static, so the guard and saved parameters are shared process-wide; a call from anywhere
     * blocks sendOrder until deactivateOrderProcess runs.
     */
    public static void activateOrderProcess(OrderParams params) {
        allowSendOrder = false;
        currentOrderParams = params;
    }

    public static void deactivateOrderProcess() {
        allowSendOrder = true;
        currentOrderParams = null;
    }

    private void checkForceUpdate() {
        // Covers the UI with the overlay until the remote flag is known. The fetch uses a cache
        // expiration of 20 * 60 = 1200 seconds, and a fetched config is activated only on success.
        blockUI();
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().build());
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        Task<Void> result = mFirebaseRemoteConfig.fetch(20 * 60);//20 minutes
        result.addOnCompleteListener(this,new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activateFetched();
                }
                // Read whether or not the fetch worked, so the defaults or the last activated
                // values decide when the network fails. A true flag keeps the overlay and shows
                // the update dialog; false removes it.
                if (mFirebaseRemoteConfig.getBoolean("show_force_update")) {
                    showForceUpdate();
                } else {
                    unblockUI();
                }
            }
        });
    }

    private void showForceUpdate() {
        blockUI();
        // The dialog cannot be cancelled and has only a download button, so the overlay stays
        // until the app is updated. The button tries the store app first, then any handler for the
        // page, and a second failure is ignored.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("New Zaltador app").setMessage("Υπάρχει διαθέσιμη η νέα έκδοση του zaltador. Πρέπει να προχωρήσετε με την ενημέρωση για να μπορέσετε να περιηγηθείτε στο νέο περιεχόμενο και να απολαύσετε τα αγαπημένα σας πιάτα! Η νέα zaltador εμπειρία ξεκινά!").setPositiveButton("Download now", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=gr.zaltador"));
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=gr.zaltador"));
                        startActivity(intent);
                    } catch (Exception e1) {

                    }
                }
            }

        }).setCancelable(false).create();
        dialog.show();
    }

    private void blockUI() {
        // The overlay layout comes from activity_main, so these two helpers work only after
        // setContentView.
        FrameLayout tempLayer = (FrameLayout) findViewById(R.id.forceUpdateLayout);
        tempLayer.setVisibility(View.VISIBLE);
    }

    private void unblockUI() {
        FrameLayout tempLayer = (FrameLayout) findViewById(R.id.forceUpdateLayout);
        tempLayer.setVisibility(View.GONE);
    }
}
