/*
 * Runs the checkout screen. It fills the delivery fields from the selected address, lets the user
 * pick floor, indication, phone, delivery type, payment method and timeslot, and then sends the
 * order through the hosting activity. The activity is reached only by casting getBaseActivity() to
 * several callback interfaces (CheckoutActions, Home.DishListActions,
 * ReceiptInvoicePicker.ReceiptInvoiceActions, PaymentActions and others), so the host must
 * implement each one it is cast to. onStart builds the widgets and adapters, onResume recomputes
 * totals through applyCreditsAndPromo, onPause copies field text into temp strings that onStart
 * restores, and onDestroy resets credits and the promo total on the activity. The inner
 * TimeslotSlider maps SeekBar progress, measured in seconds from the first slot's start, to the
 * asap window or to a slot index, and reports focus and selection back through
 * TimeslotSelectListener.
 */
package fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import api.ZaltadorApiResponseHandler;
import api.models.ZaltadorAddress;
import api.models.ZaltadorModelInterface;
import api.models.ZaltadorOffer;
import api.models.ZaltadorOrder;
import api.models.ZaltadorPaymentCreditCard;
import api.models.ZaltadorPaymentCreditCardsResponse;
import api.models.ZaltadorPromoValidationResponse;
import api.models.ZaltadorTimeslot;
import api.models.ZaltadorTimeslotResponse;
import api.models.ZaltadorUser;
import api.models.YellowsResponse;

import com.squareup.picasso.Picasso;

import dialogues.ChooseAddress;
import dialogues.ChoosePaymentMethod;
import dialogues.OrderView;

import fragments.orderutils.YellowsManager;
import fragments.orderutils.YellowsOrderData;
import fragments.orderutils.YellowsResponseListener;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;
import global.Utils;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.ZaltadorDishMap;
import gr.zaltador.library.R;
import gr.zaltador.library.actionsinterface.PhoneAndVerificationActions;
import gr.zaltador.library.actionsinterface.PhoneAndVerificationListener;
import gr.zaltador.library.actionsinterface.PromoListener;
import gr.zaltador.library.actionsinterface.TimeslotSelectListener;
import gr.zaltador.library.ui.ZaltadorCustomTypefaceGetter;
import gr.zaltador.library.ui.ZaltadorTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class Checkout extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener, ChooseAddress.ChooseAddressListener,
        OrderView.OrderViewActions, ChoosePaymentMethod.ChoosePaymentMethodFieldListener, PhoneAndVerificationListener, PromoListener, TimeslotSelectListener, YellowsResponseListener {

    /**
     * Text line for credits, coupon or offer details; applyCreditsAndPromo hides it when no
     * credits are used and no promo applies, or when offers are ignored.
     */
    TextView mOfferInfo = null;
    LayoutInflater layoutInflater;
    Button mContinue;
    View mPaymentField;
    EditText mCommentsField;
    EditText mBellField;
    TextView mAddressView;
    TextView mCompanyView;
    TextView mPhoneField;
    CheckBox mCutleryToggle;
    ImageView mInvoiceIcon;
    View mInvoicePick;
    TextView mInvoiceText;
    LinearLayout mTimeslotBackground;
    RelativeLayout mTimeslotHours;
    TextView mNoTouchText;
    View mTimeslotContainer;
    /**
     * Floor choices built in onStart: three labelled entries (basement, ground, half) followed by
     * "1" to "30", so 33 items at positions 0 to 32.
     */
    ListAdapter<String> mFloorsAdapter;
    ListView mFloorListView;
    private TextView mSpecIndicView;
    private ListAdapter<String> mIndicationsAdapter;
    SeekBar mTimeslotSlider;
    View mTimeslotNib;

    /**
     * Created in onStart only when almost-on-demand or preorder mode is on; otherwise it stays
     * null, which onOrderFailed checks before reloading slots.
     */
    TimeslotSlider timeslotSlider;
    RelativeLayout mCharityLayout;
    RelativeLayout mHaveCouponLayout;
    private RelativeLayout mYellowsLayout;
    TextView mFlatField;
    TextView mRemoveCouponText;
    /**
     * Marks the floor and phone views as required; set up once per created view in onCreateView.
     */
    RequiredFieldHandler mRequiredFieldHandler;
    private static final String TAG = "ZALTADOR_Checkout";
    OrderView mOrderView;
    LinearLayout mOrderViewLayout;
    /**
     * These four temp strings keep the bell, comment, company and floor text across onPause and
     * the next onStart, so user edits outlive a pause; onStart fills them from the address only
     * while they are empty.
     */
    String tempBell;
    String tempComment;
    String tempCompany;
    String tempFloor;
    /**
     * Final payable amount after promo and credits, read by getTotalWithPromo; -1 means not yet
     * computed or no promo total, and onDestroy resets it to -1.
     */
    float totalWithPromoAndCredits = -1;
    /**
     * Promo-adjusted total taken from the activity in onResume, updateOrderSummary and
     * onPromoApplied; -1 means the activity has no promo total, which applyCreditsAndPromo treats
     * as a separate case.
     */
    float totalWithPromo = -1;
    /**
     * Null stands for the asap choice, since onAsapSelected stores null here; sendOrder receives
     * this value as chosen.
     */
    ZaltadorTimeslot selectedTimeslot = null;
    /**
     * Picker dialog currently on screen; item and chooser callbacks cancel it and set it back to
     * null so a later callback does not cancel it twice.
     */
    AlertDialog mDialogue;
    ListView mDeliveryTypeListView;
    TextView mTimeslotText;
    TextView mTimeslotTime;
    /**
     * Bundle key under which onSaveInstanceState stores the order token and onCreateView reads it
     * back.
     */
    private static final String ORDER_TEMP_TOKEN = "ORDER_TEMP_TOKEN";
    private String orderToken;
    /**
     * Set on the first onPause and not cleared in this class, so afterwards refreshInvoicePicker
     * keeps whatever invoice the activity holds instead of re-deriving it from the address.
     */
    boolean paused = false;
    private CheckBox mYellowsCheck;
    private TextView mYellowsText;
    /**
     * Latest payment info reported by the payment view through paymentInfoChanged; its payment
     * token goes to sendOrder and its default method decides whether the delivery-type picker
     * opens.
     */
    private ZaltadorPaymentCreditCardsResponse mLastPaymentInfos;
    private ListAdapter<String> mDeliveryTypeAdapter;
    /**
     * 0 is normal delivery and 1 is no-touch; onClick passes mDeliveryType == 0 as the boolean
     * argument of sendOrder.
     */
    private int mDeliveryType = 0;
    private LinearLayout mPromoLayout;
    /**
     * Balance data from onCardHasYellows; getYellowsOrderData builds redemption data only while
     * this is set and redeemable.
     */
    private YellowsResponse mYellowsResponse;
    TextView mCharityText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        // Inflates without a parent, so layout params come from the layout's own root.
        View v = inflater.inflate(R.layout.checkout, null);
        mBellField = (EditText) v.findViewById(R.id.checkout_bell);
        mFlatField = (TextView) v.findViewById(R.id.checkout_floor);
        mCommentsField = (EditText) v.findViewById(R.id.checkout_comments);
        mPhoneField = (TextView) v.findViewById(R.id.checkout_phone);
        mAddressView = (TextView) v.findViewById(R.id.checkout_address);
        mCutleryToggle = (CheckBox) v.findViewById(R.id.checkout_cutleryToggle_checkbox);
        mOrderViewLayout = (LinearLayout) v.findViewById(R.id.checkout_order);
        mContinue = (Button) v.findViewById(R.id.checkout_button);
        mInvoicePick = v.findViewById(R.id.checkout_invoice);
        mInvoiceIcon = (ImageView) v.findViewById(R.id.checkout_invoice_icon);
        mInvoiceText = (TextView) v.findViewById(R.id.checkout_invoice_text);
        mOfferInfo = (TextView) v.findViewById(R.id.checkout_promoInfo);
        mPaymentField = v.findViewById(R.id.checkout_defaultpayment);
        mTimeslotSlider = (SeekBar) v.findViewById(R.id.checkout_timeslotSelector);
        mTimeslotBackground = (LinearLayout) v.findViewById(R.id.checkout_timeslotBackground);
        mTimeslotText = (TextView) v.findViewById(R.id.checkout_timeslotTitle);
        mTimeslotTime = (TextView) v.findViewById(R.id.checkout_timeslotTitle_time);
        mTimeslotHours = (RelativeLayout) v.findViewById(R.id.checkout_timeslotHours);
        mTimeslotContainer = v.findViewById(R.id.checkout_timeslotSelectorContainer);
        mTimeslotNib = v.findViewById(R.id.checkout_timeslot_nib);
        mNoTouchText = (TextView) v.findViewById(R.id.checkout_noTouch_text);
        mSpecIndicView = (TextView) v.findViewById(R.id.checkout_specIndic);
        mCompanyView = (TextView) v.findViewById(R.id.checkout_company);
        mPromoLayout = (LinearLayout) v.findViewById(R.id.checkout_promoLayout);
        mHaveCouponLayout = (RelativeLayout) v.findViewById(R.id.checkout_havecoupon_layout);
        mRemoveCouponText = (TextView) v.findViewById(R.id.checkout_remove_promo);
        mYellowsLayout = (RelativeLayout) v.findViewById(R.id.checkout_yellows_layout);
        mYellowsText = (TextView) v.findViewById(R.id.checkout_yellows_text);
        mYellowsCheck = (CheckBox) v.findViewById(R.id.checkout_yellows_check);
        mCharityLayout = (RelativeLayout) v.findViewById(R.id.checkout_charity_layout);
        mCharityText = (TextView) v.findViewById(R.id.checkout_charity_text);

        // A saved token wins so that payment and order keep the same token across recreation; if
        // none was saved, an existing field value is kept and only a missing one gets a fresh
        // random UUID.
        if (savedInstanceState != null && savedInstanceState.getString(ORDER_TEMP_TOKEN, null) != null) {
            orderToken = savedInstanceState.getString(ORDER_TEMP_TOKEN);
        } else if (orderToken == null) {
            orderToken = UUID.randomUUID().toString();
        }

        mRequiredFieldHandler = new RequiredFieldHandler(v.getContext());
        mRequiredFieldHandler.setRequiredFields(mFlatField, mPhoneField);
        return v;
    }

    /**
     * Reloads timeslots for the current address and hands the activity's remembered timeslot to
     * the slider so it can reselect it; it dereferences timeslotSlider, so it may only run after
     * onStart created one.
     */
    private void updateTimeslots() {
        Data.getApi().getTimeslots(address, new ZaltadorApiResponseHandler(true) {
            @Override
            public void onSuccess(ZaltadorModelInterface model) {
                super.onSuccess(model);
                ZaltadorTimeslotResponse response = (ZaltadorTimeslotResponse) model;
                ZaltadorTimeslot asap = response.getAsap();
                ZaltadorTimeslot[] timeslots = response.getTimeslots();
                // setData rebuilds the whole slider and picks a slot, which in turn calls this
                // fragment's TimeslotSelectListener methods.
                timeslotSlider.setData(asap, timeslots, ((CheckoutActions) getBaseActivity()).getSelectedTimeslot());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        ZaltadorLog.d(TAG, "onStart");
        Analytics.trackIntercom("app entered checkout screen");
        // Takes the address fresh on every start, since it can change while the fragment is
        // stopped.
        address = ((Home.DishListActions) getBaseActivity()).getSelectedAddress();
        // A new TimeslotSlider is made on each start, set as the SeekBar's listener and given this
        // fragment as its only listener before the first load of slots.
        if (Data.isAlmostOnDemandEnabled() || Data.isPreorderMode()) {
            mTimeslotContainer.setVisibility(View.VISIBLE);
            timeslotSlider = new TimeslotSlider(getContext(), mTimeslotSlider, mTimeslotBackground, mTimeslotHours, mTimeslotNib);
            mTimeslotSlider.setOnSeekBarChangeListener(timeslotSlider);
            timeslotSlider.addListener(this);
            updateTimeslots();
        } else {
            mTimeslotContainer.setVisibility(View.GONE);
        }
        mContinue.setOnClickListener(this);

        mAddressView.setOnClickListener(this);
        mPhoneField.setOnClickListener(this);

        // Each temp string is taken from the address only when empty, so text saved in onPause is
        // restored instead of the stored address value.
        if (TextUtils.isEmpty(tempBell) && address != null) {
            tempBell = address.getBell();
        }
        mBellField.setText(tempBell);
        mBellField.setOnEditorActionListener(this);
        if (TextUtils.isEmpty(tempFloor) && address != null) {
            tempFloor = address.getFlat();
        }
        // The floor field is written only for a non-empty value, leaving its current text
        // otherwise.
        if (!TextUtils.isEmpty(tempFloor)) {
            mFlatField.setText(tempFloor);
        }
        mFlatField.setOnClickListener(this);
        if (TextUtils.isEmpty(tempComment) && address != null) {
            tempComment = address.getComments();
        }
        mCommentsField.setText(tempComment);

        // The phone always comes from the current user, not from the temp strings.
        mPhoneField.setText(Data.getUser().getPhone());

        mHaveCouponLayout.setOnClickListener(this);
        mRemoveCouponText.setOnClickListener(this);

        if (TextUtils.isEmpty(tempCompany) && address != null) {
            tempCompany = address.getCompany();
        }
        mCompanyView.setText(tempCompany);
        // The cutlery box follows the address's couvert flag and is unchecked when there is no
        // address.
        mCutleryToggle.setChecked(address != null && address.getWithCouvert());
        mInvoicePick.setOnClickListener(this);
        mSpecIndicView.setOnClickListener(this);

        mNoTouchText.setOnClickListener(this);
        // The placeholder payment view is swapped for a ChoosePaymentMethod view at the same child
        // index, so its position in the layout is kept; the order token links card actions to this
        // checkout.
        ViewGroup parent = (ViewGroup) mPaymentField.getParent();
        int position = parent.indexOfChild(mPaymentField);
        parent.removeView(mPaymentField);
        ChoosePaymentMethod paymentContainer = new ChoosePaymentMethod();
        paymentContainer.setTempToken(orderToken);
        mPaymentField = paymentContainer.createView(getBaseActivity().getLayoutInflater(), getBaseActivity());
        parent.addView(mPaymentField, position);
        paymentContainer.setListener(this);

        mAddressAdapter = new ListAdapter<>();
        mAddressAdapter.setLayoutInflater(layoutInflater);
        mFloorsAdapter = new ListAdapter<>();
        mFloorsAdapter.setLayoutInflater(layoutInflater);
        // The three labelled floors come first, so a picked position maps straight to the
        // displayed string via getItem.
        mFloorsAdapter.addItem(getContext().getString(R.string.floor_basement));
        mFloorsAdapter.addItem(getContext().getString(R.string.floor_0));
        mFloorsAdapter.addItem(getContext().getString(R.string.floor_half));
        for (int i = 1; i <= 30; i++) {
            mFloorsAdapter.addItem(String.valueOf(i));
        }
        mFloorsAdapter.notifyDataSetChanged();

        mDeliveryTypeAdapter = new ListAdapter<>();
        mDeliveryTypeAdapter.setLayoutInflater(layoutInflater);
        mDeliveryTypeAdapter.addItem(getContext().getString(R.string.deliverytype_normal));
        mDeliveryTypeAdapter.addItem(getContext().getString(R.string.deliverytype_notouch));
        mDeliveryTypeAdapter.notifyDataSetChanged();
        // Each start resets the delivery type to normal, both in the field and on screen.
        setDeliveryType(0);

        // updateAddress runs after the temp strings were written, so non-empty address values for
        // floor, bell and comments replace them; invoice state, order table, range test and
        // charity line then follow.
        updateAddress();
        refreshInvoicePicker();
        showOrderTable();
        testInRange(((Home.DishListActions) getBaseActivity()).getSelectedAddress());
        updateCharityUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        ZaltadorLog.d(TAG, "onResume");
        // The promo total is read before applyCreditsAndPromo, which needs it to choose its
        // branch.
        totalWithPromo = ((CheckoutActions) getBaseActivity()).getTotalWithPromo();
        applyCreditsAndPromo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Field text is copied out here because onStart writes the fields again from the temp
        // strings.
        paused = true;
        tempBell = mBellField.getText().toString();
        tempFloor = mFlatField.getText().toString();
        tempComment = mCommentsField.getText().toString();
        tempCompany = mCompanyView.getText().toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity may already be detached here; when present it gets zero credits used and a
        // -1 promo total so the next checkout starts without leftovers.
        if (getBaseActivity() != null) {
            ((CheckoutActions) getBaseActivity()).setCreditsUsed(0);
            ((PromoInput.PromoActions) getBaseActivity()).setTotalWithPromo(-1.0f);
        }
        totalWithPromo = -1;
        totalWithPromoAndCredits = -1;
    }

    private void refreshInvoicePicker() {
        // Unless the activity says to ignore the address's document type or the fragment has
        // paused, an invoice is chosen only for an invoice-type address when the user's latest
        // invoice exists and is complete; every other case sets none.
        if (!((ReceiptInvoicePicker.ReceiptInvoiceActions) getBaseActivity()).ignoreAddressDocumentType() && !paused) {
            if (address != null && address.isInvoice() && Data.getUser().getLatestInvoice() != null && Data.getUser().getLatestInvoice().isComplete()) {
                ((ReceiptInvoicePicker.ReceiptInvoiceActions) getBaseActivity()).setInvoice(Data.getUser().getLatestInvoice());
                ZaltadorLog.d(TAG, "setting invoice from user");
            } else {
                ZaltadorLog.d(TAG, "setting invoice null");
                ((ReceiptInvoicePicker.ReceiptInvoiceActions) getBaseActivity()).setInvoice(null);
            }
        }
        // Icon and label always reflect the activity's current invoice, receipt when it is null
        // and invoice otherwise.
        if (((ReceiptInvoicePicker.ReceiptInvoiceActions) getBaseActivity()).getInvoice() == null) {
            Picasso.with(getContext()).load(R.drawable.receipt).into(mInvoiceIcon);
            mInvoiceText.setText(getContext().getString(R.string.checkout_invoice_apodeiksi));
        } else {
            Picasso.with(getContext()).load(R.drawable.invoice).into(mInvoiceIcon);
            mInvoiceText.setText(getContext().getString(R.string.checkout_invoice_timologio));
        }
    }

    private void updateAddress() {
        // Without a selected address nothing is changed, so the fields keep what onStart put
        // there.
        if (((Home.DishListActions) getBaseActivity()).getSelectedAddress() == null) {
            return;
        }
        address = ((Home.DishListActions) getBaseActivity()).getSelectedAddress();
        mAddressView.setText(address.toString());
        mSpecIndicView.setText(address.getSpecificIndication());
        testInRange(address);

        if (((ReceiptInvoicePicker.ReceiptInvoiceActions) getBaseActivity()).getInvoice() == null) {
            Picasso.with(getContext()).load(R.drawable.receipt).into(mInvoiceIcon);
            mInvoiceText.setText(getContext().getString(R.string.checkout_invoice_apodeiksi));
        } else {
            Picasso.with(getContext()).load(R.drawable.invoice).into(mInvoiceIcon);
            mInvoiceText.setText(getContext().getString(R.string.checkout_invoice_timologio));
        }

        // Address values replace field text only when non-empty, so an empty stored flat, bell or
        // comment never clears what the user typed.
        if (!TextUtils.isEmpty(address.getFlat())) {
            mFlatField.setText(address.getFlat());
        }
        if (!TextUtils.isEmpty(address.getBell())) {
            mBellField.setText(address.getBell());
        }
        if (!TextUtils.isEmpty(address.getComments())) {
            mCommentsField.setText(address.getComments());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId,
                                  KeyEvent event) {
        // The "next" action on the bell field opens the floor picker by passing onClick a
        // throwaway view that carries the floor id, then hides the keyboard; returning true
        // consumes the action, and any other action falls through.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            View tempView = new View(getBaseActivity());
            tempView.setId(R.id.checkout_floor);
            onClick(tempView);
            ((BaseActivity) getBaseActivity()).hideSoftKeyboard();
            return true;
        }
        return false;
    }

    public void onPhoneInputCompleted() {
        // Shows the user's phone only when both user and phone exist, leaving the field as it was
        // otherwise.
        if (Data.getUser() != null && Data.getUser().getPhone() != null) {
            mPhoneField.setText(Data.getUser().getPhone());
        }
    }

    public void onPromoFailed() {

    }

    /**
     * Once verification succeeds, the promo flow is opened again through the activity.
     */
    public void onVerificationCompleted() {
        ((CheckoutActions) getBaseActivity()).onClickPromo();
    }

    public void onVerificationCancelled() {

    }

    public void onPhoneInputCancelled() {
    }

    @Override
    public void onClick(final View v) {
        // Order flow: missing address asks the activity to add one, then floor and phone are
        // checked, then the address is patched if needed, and sendOrder runs last.
        if (v.getId() == R.id.checkout_button) {
            final ZaltadorAddress address = ((Home.DishListActions) getBaseActivity()).getSelectedAddress();
            // The "checkout" argument tells the activity where the add-address request came from.
            if (address == null) {
                ((CheckoutActions) getBaseActivity()).addAddress("checkout");
                return;
            }
            Analytics.trackFirebaseTransactionClicked(address, ZaltadorOrder.getPaymentMethod(mLastPaymentInfos.getPaymentToken()));
            final String bell = mBellField.getText().toString();
            final String flat = mFlatField.getText().toString();
            final String specificIndication = mSpecIndicView.getText().toString();
            final String comments = mCommentsField.getText().toString();
            final String company = mCompanyView.getText().toString();
            final String phone = mPhoneField.getText().toString();
            // True means normal delivery, false means no-touch.
            final boolean deliveryType = mDeliveryType == 0;

            // Validation stops at the first failure: an empty floor shows a toast, then an empty
            // or invalid phone shows an alert.
            if (TextUtils.isEmpty(flat)) {
                showToastMsg(R.string.checkout_floorEmptyError);
                return;
            }

            if (TextUtils.isEmpty(phone) || !Utils.isValidPhone(phone)) {
                showAlert(R.string.signup_phoneError);
                return;
            }

            // The address is patched when a field differs from the stored value, with a null
            // stored value treated as "". Bell counts even when empty, while flat, comments and
            // indication count only when non-empty; for example a stored null flat and a typed "3"
            // compare "3" with "" and trigger the patch.
            if ((bell != null && !bell.contentEquals(address.getBell() == null ? "" : address.getBell())) ||
                    (!TextUtils.isEmpty(flat) && !flat.contentEquals(address.getFlat() == null ? "" : address.getFlat())) ||
                    (!TextUtils.isEmpty(comments) && !comments.contentEquals(address.getComments() == null ? "" : address.getComments())) ||
                    (!TextUtils.isEmpty(specificIndication) && !specificIndication.contentEquals(address.getSpecificIndication() == null ? "" : address.getSpecificIndication()))) {
                // sendOrder is called from this handler's onSuccess, after the selected address is
                // replaced by the server's copy, so the order carries the patched address id.
                Data.getApi().patchAddress(address.getId(), address.getStreet(), address.getStreetNumber(),
                        address.getCity(), address.getPostcode(),
                        bell, flat, specificIndication, comments, company,
                        address.getPoint().getLatitude(), address.getPoint().getLongitude(),
                        new ZaltadorApiResponseHandler() {
                            @Override
                            public void onSuccess(ZaltadorModelInterface model) {
                                super.onSuccess(model);
                                ((Home.DishListActions) getBaseActivity()).setSelectedAddress((ZaltadorAddress) model);
                                Checkout.this.address = ((Home.DishListActions) getBaseActivity()).getSelectedAddress();

                                // The phone patch is started but not awaited; sendOrder receives
                                // the typed phone directly, so the order does not depend on the
                                // user update finishing.
                                if (!phone.contentEquals(Data.getUser().getPhone())) {
                                    ZaltadorUser user = Data.getUser();
                                    Data.getApi().patchUser(user.getName(), user.getEmail(),
                                            phone, user.getReceiveMenuEmail(),
                                            user.getReceiveMenuEmailFrequency(), user.getReceiveNewsEmail(),
                                            user.getReceiveOffersEmail(), new ZaltadorApiResponseHandler() {
                                                @Override
                                                public void onSuccess(ZaltadorModelInterface model) {
                                                    super.onSuccess();
                                                    Data.setUser((ZaltadorUser) model);
                                                }
                                            });
                                }
                                ((CheckoutActions) getBaseActivity()).sendOrder(selectedTimeslot, deliveryType,
                                        mLastPaymentInfos.getPaymentToken(), ((Home.DishListActions) getBaseActivity()).getSelectedAddress().getId(),
                                        orderToken, phone, getYellowsOrderData());
                            }
                        });
            } else {
                // Same tail as the patch callback without the address update: optional phone
                // patch, then the order with the current selected address id.
                if (!phone.contentEquals(Data.getUser().getPhone())) {
                    ZaltadorUser user = Data.getUser();
                    Data.getApi().patchUser(user.getName(), user.getEmail(),
                            phone, user.getReceiveMenuEmail(),
                            user.getReceiveMenuEmailFrequency(), user.getReceiveNewsEmail(),
                            user.getReceiveOffersEmail(), new ZaltadorApiResponseHandler() {
                                @Override
                                public void onSuccess(ZaltadorModelInterface model) {
                                    super.onSuccess();
                                    Data.setUser((ZaltadorUser) model);
                                }
                            });
                }
                ((CheckoutActions) getBaseActivity()).sendOrder(selectedTimeslot, deliveryType,
                        mLastPaymentInfos.getPaymentToken(), ((Home.DishListActions) getBaseActivity()).getSelectedAddress().getId(),
                        orderToken, phone, getYellowsOrderData());
            }
        } else if (v.getId() == R.id.checkout_address) {
            // The address chooser is shown inside a dialog; its picks come back through
            // onAddressChosen, onNewAddressChosen or onDialogueFailed, which close mDialogue.
            Analytics.trackFirebaseAddressUpdateInit(getScreenName());
            AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
            ChooseAddress addressChooser = ChooseAddress.getInstance();
            addressChooser.setDialogueListener(Checkout.this);
            mDialogue = builder
                    .setView(addressChooser.createView(getBaseActivity().getLayoutInflater(), getBaseActivity()))
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                    mDialogue = null;
                                }
                            }).show();
        } else if (v.getId() == R.id.checkout_phone) {
            // Phone dialog pre-filled with the current phone; a valid new value patches the user
            // only when it differs, and on success the main phone field is refreshed through
            // onPhoneInputCompleted.
            AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
            final View phoneView = getBaseActivity().getLayoutInflater().inflate(R.layout.checkout_changephone, null);
            final EditText newPhoneField = ((EditText) phoneView.findViewById(R.id.checkout_changephone));
            newPhoneField.setText(Data.getUser().getPhone());
            builder.setView(phoneView)
                    .setPositiveButton(R.string.checkout_phone_change, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            String newPhone = newPhoneField.getText().toString();
                            // An empty or invalid number shows the phone error alert instead of
                            // patching.
                            if (!TextUtils.isEmpty(newPhone) && Utils.isValidPhone(newPhone)) {
                                if (!newPhone.equals(Data.getUser().getPhone())) {
                                    final ZaltadorUser user = Data.getUser();
                                    Data.getApi().patchUser(user.getName(), user.getEmail(),
                                            newPhone, user.getReceiveMenuEmail(),
                                            user.getReceiveMenuEmailFrequency(), user.getReceiveNewsEmail(),
                                            user.getReceiveOffersEmail(), new ZaltadorApiResponseHandler() {
                                                @Override
                                                public void onSuccess(ZaltadorModelInterface model) {
                                                    super.onSuccess();
                                                    Data.setUser((ZaltadorUser) model);
                                                    onPhoneInputCompleted();
                                                }
                                            });
                                }
                                di.cancel();
                            } else {
                                showAlert(R.string.signup_phoneError);
                            }
                        }
                    })
                    .setNegativeButton(R.string.checkout_phone_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onPhoneInputCancelled();
                        }
                    });
            builder.create().show();
        } else if (v.getId() == R.id.checkout_havecoupon_layout) {
            // The promo flow is opened only when the activity also implements
            // PhoneAndVerificationActions.
            Analytics.trackFirebaseCouponInit();
            if (getBaseActivity() instanceof PhoneAndVerificationActions) {
                ((CheckoutActions) getBaseActivity()).onClickPromo();
            }
        } else if (v.getId() == R.id.checkout_remove_promo) {
            ((CheckoutActions) getBaseActivity()).setPromo(null);
            ((CheckoutActions) getBaseActivity()).deleteUserPromo();
            // Totals are recomputed after the activity's promo and user promo are cleared, and the
            // activity is then told not to show offers again for this checkout.
            applyCreditsAndPromo();
            ((CheckoutActions) getBaseActivity()).setAllowShowOfferForThisCheckoutSession(false);
        } else if (v.getId() == R.id.checkout_floor) {
            // Floor picker dialog; a pick lands in onItemClick, which matches the list by identity
            // with mFloorListView.
            AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
            final View floorPickerView = getBaseActivity().getLayoutInflater().inflate(R.layout.checkout_floorpicker_modal, null);
            mFloorListView = (ListView) floorPickerView.findViewById(R.id.checkout_floorPicker_list);
            mFloorListView.setAdapter(mFloorsAdapter);
            mFloorListView.setOnItemClickListener(this);

            mDialogue = builder
                    .setView(floorPickerView)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                    mDialogue = null;
                                }
                            }).show();
            mFloorsAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.checkout_noTouch_text) {
            // The delivery-type picker opens only for online payments; nothing happens when
            // payment info or its default method is missing, or when the default is CASH or MPOS.
            if (mLastPaymentInfos == null || mLastPaymentInfos.defaultPaymentMethod == null ||
                    mLastPaymentInfos.defaultPaymentMethod.equals("CASH") || mLastPaymentInfos.defaultPaymentMethod.equals("MPOS")) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
            final View deliveryTypePickerView = getBaseActivity().getLayoutInflater().inflate(R.layout.checkout_deliverytype_picker_modal, null);
            mDeliveryTypeListView = (ListView) deliveryTypePickerView.findViewById(R.id.checkout_deliveryTypePicker_list);
            mDeliveryTypeListView.setAdapter(mDeliveryTypeAdapter);
            mDeliveryTypeListView.setOnItemClickListener(this);

            mDialogue = builder
                    .setView(deliveryTypePickerView)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                    mDialogue = null;
                                }
                            }).show();
            mDeliveryTypeAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.phoneverification_resend) {
            // Asks the API to resend the phone verification code and shows a toast once it is
            // sent.
            Data.getApi().sendPhoneVerification(new ZaltadorApiResponseHandler() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    showToastMsg(R.string.phoneverification_codesent);
                }
            });
        } else if (v.getId() == R.id.checkout_invoice) {
            ((CheckoutActions) getBaseActivity()).onClickInvoice();
        } else if (v.getId() == R.id.checkout_specIndic) {
            chooseSpecificIndication();
        }
    }

    /**
     * Builds redemption data only when yellows can be redeemed and the box is checked, otherwise
     * returns null, which sendOrder receives as is.
     */
    private YellowsOrderData getYellowsOrderData() {
        YellowsOrderData yellowsOrderData = null;
        if (mYellowsResponse != null && mYellowsResponse.canRedeem && mYellowsCheck.isChecked()) {
            // Order total is rounded to two decimals with half-even rounding before any comparison
            // or division.
            final BigDecimal orderTotal = new BigDecimal(getTotalCost()).setScale(2, RoundingMode.HALF_EVEN);

            final int pointsBurned;
            // When the total reaches the available monetary amount the whole balance is burned;
            // for example a total of 30 with 20 available and a balance of 2000 burns 2000.
            if (orderTotal.compareTo(new BigDecimal(mYellowsResponse.availableAmount)) >= 0) {
                pointsBurned = mYellowsResponse.availableBalance;
            } else {
                // Otherwise points are total divided by the exchange rate, cut to an int; for
                // example 12.55 at rate 0.5 gives 25.10, so 25 points.
                pointsBurned = orderTotal.divide(new BigDecimal(mYellowsResponse.partnerExchangeRate), 2, RoundingMode.HALF_EVEN).intValue();
            }
            // The redeemed value is recomputed from the whole points, so 25 points at 0.5 redeem
            // 12.50 and leave 0.05 to be paid by card.
            final BigDecimal redeemedValue = new BigDecimal(pointsBurned).multiply(new BigDecimal(mYellowsResponse.partnerExchangeRate)).setScale(2, RoundingMode.HALF_EVEN);
            final BigDecimal notRedeemedValue = orderTotal.subtract(redeemedValue);
            // Formats the card remainder with at most two decimals, no trailing zeros and no
            // grouping, in the default locale, so 10.00 becomes "10" and 7.50 becomes "7.5".
            final DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(2);
            decimalFormat.setMinimumFractionDigits(0);
            decimalFormat.setGroupingUsed(false);
            yellowsOrderData = new YellowsOrderData();
            yellowsOrderData.setRedeemYellows("true");
            yellowsOrderData.setClearCardAmount(decimalFormat.format(notRedeemedValue));
            yellowsOrderData.setPointsBurned(String.valueOf(pointsBurned));
            yellowsOrderData.setRate(this.mYellowsResponse.partnerExchangeRate);
            yellowsOrderData.setRedemptionAmount(redeemedValue.toString());
        }
        return yellowsOrderData;
    }

    ListAdapter<ZaltadorAddress> mAddressAdapter;

    private void chooseSpecificIndication() {
        // Reuses the floor picker layout with a fresh adapter each time it opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
        final View floorPickerView = getBaseActivity().getLayoutInflater().inflate(R.layout.checkout_floorpicker_modal, null);
        ListView listView = (ListView) floorPickerView.findViewById(R.id.checkout_floorPicker_list);
        mIndicationsAdapter = new ListAdapter<>();
        mIndicationsAdapter.setLayoutInflater(layoutInflater);
        // "-" is the first entry and stands for no indication; the four entries after it are fixed
        // values.
        mIndicationsAdapter.addItem("-");
        mIndicationsAdapter.addItem("\u0391");
        mIndicationsAdapter.addItem("\u0392");
        mIndicationsAdapter.addItem("\u0393");
        mIndicationsAdapter.addItem("\u0394");

        listView.setAdapter(mIndicationsAdapter);

        mDialogue = builder
                .setView(floorPickerView)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        }).show();
        mIndicationsAdapter.notifyDataSetChanged();

        // The listener is set after the dialog is shown; "-" clears the indication field and any
        // other pick is copied into it before the dialog closes.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String indic = mIndicationsAdapter.getItem(i);
                if (indic == null) return;
                if (!indic.equals("-")) {
                    mSpecIndicView.setText(indic);
                } else {
                    mSpecIndicView.setText("");
                }
                if (mDialogue != null) {
                    mDialogue.cancel();
                    mDialogue = null;
                }
            }
        });
    }

    /**
     * Base order cost before promo and credits; with no order it navigates back and returns 0.
     */
    private double getTotalCost() {
        ZaltadorDishMap order = ((Home.DishListActions) getBaseActivity()).getOrder();
        if (order == null) {
            goBack();
            return 0;
        }

        // With preorder discounts on, the sum depends on the count of mains; otherwise it is the
        // plain cost sum.
        if (Data.preorderDiscountsEnabled()) {
            return order.getPreorderSum(order.getMainsCount());
        } else {
            return order.getCostSum();
        }
    }

    public void updateOrderSummary() {
        // Pulls the activity's promo total and recomputes everything that depends on it.
        totalWithPromo = ((CheckoutActions) getBaseActivity()).getTotalWithPromo();
        applyCreditsAndPromo();
    }

    private void showOrderTable() {
        // The OrderView is kept across calls and only its view is rebuilt into the layout each
        // time.
        if (mOrderView == null) {
            mOrderView = new OrderView();
        }

        mOrderView.setInterface(this);
        mOrderView.createView(layoutInflater, getContext(), mOrderViewLayout, ((Home.DishListActions) getBaseActivity()).getOrder(), Data.preorderDiscountsEnabled());

        // An "Offer"-type user promo hides both coupon controls unless offers are ignored; an
        // entered promo shows only the remove link; otherwise only the have-coupon entry shows.
        if (userHasOffer() && !((CheckoutActions) getBaseActivity()).shouldIgnoreOffers()) {
            mHaveCouponLayout.setVisibility(View.GONE);
            mRemoveCouponText.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(((CheckoutActions) getBaseActivity()).getPromo())) {
            mHaveCouponLayout.setVisibility(View.GONE);
            mRemoveCouponText.setVisibility(View.VISIBLE);
        } else {
            mHaveCouponLayout.setVisibility(View.VISIBLE);
            mRemoveCouponText.setVisibility(View.GONE);
        }
    }

    public void applyCreditsAndPromo() {
        // Credits cap at the amount due, for example cost 15 with credits 20 gives a total of 0
        // and uses 15, while cost 15 with credits 5 gives 10 and uses 5.
        float credits = ((CheckoutActions) getBaseActivity()).getUserCredits();
        if (((CheckoutActions) getBaseActivity()).getPromo() == null) {
            if (getTotalCost() <= credits) {
                totalWithPromoAndCredits = 0;
                credits = (float) getTotalCost();
            } else {
                totalWithPromoAndCredits = (float) (getTotalCost() - credits);
                ((CheckoutActions) getBaseActivity()).setCreditsUsed(credits);
            }
        } else if (totalWithPromo == -1) {
            // A promo without a computed promo total leaves the final total at -1 and uses no
            // credits.
            totalWithPromoAndCredits = -1;
            credits = 0;
        } else {
            // With a promo total, credits are applied to it the same way, so a promo total of 8
            // with credits 10 gives 0 and uses 8.
            if (totalWithPromo <= credits) {
                totalWithPromoAndCredits = 0;
                credits = totalWithPromo;
            } else {
                totalWithPromoAndCredits = totalWithPromo - credits;
            }
        }

        ((CheckoutActions) getBaseActivity()).setCreditsUsed(credits);
        showOrderTable();

        // With no credits used and neither a user promo nor a coupon, or when offers are ignored,
        // the final total falls back to the full cost and the info line is hidden.
        if (credits <= 0 && ((((CheckoutActions) getBaseActivity()).getUserPromo() == null && ((CheckoutActions) getBaseActivity()).getCouponPromo() == null)
                || ((CheckoutActions) getBaseActivity()).shouldIgnoreOffers())) {
            totalWithPromoAndCredits = (float) getTotalCost();
            mOfferInfo.setVisibility(View.GONE);
        } else {
            // Later setText calls replace earlier ones, so offer text wins over coupon text, which
            // wins over the credits text.
            mOfferInfo.setText("");
            if (credits > 0) {
                mOfferInfo.setText(getStringResource(R.string.checkout_YouHavePromoInfo).replace("$1",
                        getStringResource(R.string.currency) + Utils.prettyPrintPrice(credits)));
            }
            if (((CheckoutActions) getBaseActivity()).getCouponPromo() != null) {
                mOfferInfo.setText(getCouponText());
                mOfferInfo.setVisibility(View.VISIBLE);
            }
            if (((CheckoutActions) getBaseActivity()).getUserPromo() != null) {
                mOfferInfo.setText(getOfferText());
            }
            // Besides the coupon case, the session flag from the activity decides whether the info
            // line becomes visible.
            if (((CheckoutActions)getBaseActivity()).getAllowShowOfferForThisCheckoutSession()) {
                mOfferInfo.setVisibility(View.VISIBLE);
            }

            // Unlike showOrderTable, an "Offer"-type promo here shows the remove link, so the last
            // of the two calls decides the coupon controls.
            if(userHasOffer()){
                mHaveCouponLayout.setVisibility(View.GONE);
                mRemoveCouponText.setVisibility(View.VISIBLE);
            }else if(((CheckoutActions) getBaseActivity()).getPromo() != null){
                mHaveCouponLayout.setVisibility(View.GONE);
                mRemoveCouponText.setVisibility(View.VISIBLE);
            } else {
                mHaveCouponLayout.setVisibility(View.VISIBLE);
                mRemoveCouponText.setVisibility(View.GONE);
            }
        }

        // Reports the base cost, the final total and the selected address each time totals are
        // recomputed.
        Analytics.trackFirebaseCheckoutOpened(getTotalCost(), totalWithPromoAndCredits, ((Home.DishListActions) getBaseActivity()).getSelectedAddress());
    }

    private String getOfferText(){
        try{
            ZaltadorOffer offer = ((CheckoutActions) getBaseActivity()).getUserPromo();
            // The promo percent is multiplied by 100 and cut to an int, so 0.25 becomes "-25%";
            // any exception, such as a missing promo, yields null text.
            String off = "-"+(int)(offer.getPromo().getPromoPercent()*100)+"%";
            return getResources().getString(R.string.offer_in_checkout, offer.getPromo().getName(), off);
        } catch (Exception e) {
            return null;
        }
    }

    private String getCouponText(){
        try{
            ZaltadorPromoValidationResponse offer = ((CheckoutActions) getBaseActivity()).getCouponPromo();
            // Uses the same format string as offers, filled with the coupon's promo and coupon
            // value; any exception yields null.
            return getResources().getString(R.string.offer_in_checkout, offer.getPromo(), offer.getCouponValue());
        } catch (Exception e) {
            return null;
        }
    }

    private boolean userHasOffer(){
        try {
            ZaltadorOffer offer = ((CheckoutActions) getBaseActivity()).getUserPromo();
            if (offer != null) {
                // True only for a user promo whose type is exactly "Offer"; a null offer or any
                // exception gives false.
                return offer.getPromo().getType().equals("Offer");
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public void onPromoApplied(float totalWithPromo) {
        // Stores the promo total before updateOrderSummary, which then reads it again from the
        // activity and recomputes the final total.
        this.totalWithPromo = totalWithPromo;
        updateOrderSummary();

        String couponCode = "";
        String discount = "";
        ZaltadorOffer offer = ((CheckoutActions) getBaseActivity()).getUserPromo();

        // A user offer reports its own name and value text; otherwise the discount is order sum
        // minus promo total, for example 20 minus 15 gives "5.0".
        if(offer != null){
            couponCode = offer.getName();
            discount = offer.getPromoValueText();
        } else {
            couponCode = ((CheckoutActions) getBaseActivity()).getPromo();
            discount = String.valueOf(((CheckoutActions) getBaseActivity()).getOrderSum() - this.totalWithPromo);
        }

        // getTotalWithPromo returns the credits-adjusted total just recomputed by
        // updateOrderSummary.
        Analytics.trackFirebaseCouponSubmit(((Home.DishListActions) getBaseActivity()).getSelectedAddress(), ((CheckoutActions) getBaseActivity()).getOrderSum(), getTotalWithPromo(), couponCode, discount);
    }

    @Override
    public String getScreenName() {
        return "checkout";
    }

    @Override
    public void onTimeslotSelected(ZaltadorTimeslot timeslot) {
        // The selection is stored on the activity too, so updateTimeslots can hand it back to the
        // slider after a reload.
        selectedTimeslot = timeslot;
        ((CheckoutActions) getBaseActivity()).setSelectedTimeslot(selectedTimeslot);
        onTimeslotFocused(timeslot);
    }

    @Override
    public void onTimeslotFocused(ZaltadorTimeslot timeslot) {
        if (timeslot != null) {
            mTimeslotText.setText(getStringResource(R.string.checkout_timeslotTitle));
            mTimeslotTime.setText(timeslot.toString());
        }
    }

    @Override
    public void onAsapSelected() {
        // Null on the activity means asap, matching how sendOrder reads selectedTimeslot.
        selectedTimeslot = null;
        ((CheckoutActions) getBaseActivity()).setSelectedTimeslot(selectedTimeslot);
        onAsapFocused();
    }

    @Override
    public void onAsapFocused() {
        mTimeslotText.setText(getStringResource(R.string.checkout_timeslotTitle));
        mTimeslotTime.setText(getStringResource(R.string.checkout_timeslotTitle_asap));
    }

    @Override
    public void onUnavailableFocused() {
        // The time line is cleared so no earlier time stays visible under the unavailable title.
        mTimeslotText.setText(getString(R.string.checkout_timeslotTitle_unavailable));
        mTimeslotTime.setText("");
    }

    public void onOrderFailed() {
        // After a failed order the slots are refetched, as long as a slider was created in
        // onStart.
        if (timeslotSlider != null) updateTimeslots();
    }

    @Override
    public void onOffersUpdated() {

    }

    /**
     * Draws the timeslot bar and converts SeekBar progress into asap or slot choices. setData must
     * run first, since it sets the slider max, the asap window and the slot array that every other
     * method reads, and it needs the slider laid out for its pixel widths.
     */
    class TimeslotSlider implements SeekBar.OnSeekBarChangeListener {
        private static final String TAG = "TimeslotSlider";
        Context context;
        SeekBar slider;
        LinearLayout background;
        RelativeLayout hours;
        View pointer;

        private ZaltadorTimeslot asap;
        private ZaltadorTimeslot[] timeslots;
        /**
         * Index of the first active slot, or -1 when none is active; onStopTrackingTouch stops
         * when it is -1.
         */
        int firstAvailable = -1;
        /**
         * Bounds of the asap window in progress units, -1 until setData computes them.
         */
        int asapStart = -1;
        int asapEnd = -1;
        // All of these in seconds
        int fullTimeLine = 5 * 60 * 60;
        int asapLength = 35 * 60;
        int timeslotLength = 20 * 60;
        int thumbMargin = 2 * 60;
        /**
         * These widths are in pixels, derived in setData from the second-based lengths, the
         * timeline and the slider's measured width.
         */
        int asapWidth = 0;
        int timeslotWidth = 0;
        int marginWidth = 0;

        ArrayList<TimeslotSelectListener> listeners = new ArrayList<>();
        /**
         * Last progress value seen; selectTimeslot and selectAsap compare against it to decide
         * whether the thumb must move.
         */
        int progressChanged = 0;

        /**
         * No window counts when the start is unset or 0, or when the end does not lie after the
         * start; otherwise both ends are inclusive.
         */
        public boolean isInAsapBasedOnProgress(int seekBarProgress) {
            if (asapStart <= 0 || asapEnd <= asapStart) return false;
            return (seekBarProgress >= asapStart && seekBarProgress <= asapEnd);
        }

        public int getTimeslotIndexBasedOnProgress(int seekBarProgress) {
            // Progress is turned into a fraction of the whole bar and scaled to the slot count.
            if (timeslots.length <= 0) return -1;
            double tempPercentage = ((double) seekBarProgress) / slider.getMax();
            // Keep full progress inside the last timeslot
            tempPercentage = tempPercentage >= 1 ? 0.999 : tempPercentage;
            // For example max 18000 with 15 slots: progress 9000 gives 0.5 * 15 = 7.5, floored to
            // slot 7, and progress 18000 gives 0.999 * 15 = 14.985, slot 14.
            return (int) Math.floor(tempPercentage * timeslots.length);
        }

        public ZaltadorTimeslot getTimeslotBasedOnProgress(int currentProgress) {
            int index = getTimeslotIndexBasedOnProgress(currentProgress);
            // A missing index yields null instead of indexing the array.
            if (index < 0) return null;
            return timeslots[index];
        }

        public ZaltadorTimeslot getTimeslot(int index) {
            if (index >= 0 && index < timeslots.length) {
                return timeslots[index];
            }
            return null;
        }

        /**
         * Matching uses equals, so a slot kept from an earlier response is found again only if
         * ZaltadorTimeslot's equals matches it.
         */
        public int getIndex(ZaltadorTimeslot t) {
            // Returns -1 for no slots or a null argument, the same value as for no match.
            if (timeslots == null || timeslots.length <= 0 || t == null) {
                return -1;
            }
            for (int i = 0; i < timeslots.length; i++) {
                if (t.equals(timeslots[i])) {
                    return i;
                }
            }
            return -1;
        }

        public TimeslotSlider(Context c, SeekBar s, LinearLayout b, RelativeLayout h, View p) {
            context = c;
            slider = s;
            background = b;
            hours = h;
            pointer = p;
        }

        /**
         * Rebuilds the bar from a fresh response. The timeline runs from the first slot's start to
         * the last slot's end, so progress is seconds after the first start; for example slots
         * from 12:00 to 17:00 give max 18000, and an asap window from 12:10 to 12:45 gives
         * asapStart 600 and asapEnd 2700.
         */
        public void setData(ZaltadorTimeslot asap, ZaltadorTimeslot[] timeslots, ZaltadorTimeslot selectedTimeslot) {
            this.asap = asap;
            this.timeslots = timeslots;
            // Reset so an active slot from an earlier response is not reused.
            firstAvailable = -1;
            Date first, last;
            // An empty slot array logs an error and returns without touching the bar or making a
            // selection.
            if (timeslots.length > 0) {
                first = timeslots[0].getStartTime();
                last = timeslots[timeslots.length - 1].getEndTime();

                // The slot length is taken from the first slot only, for example 1200 seconds for
                // 20-minute slots.
                timeslotLength = (int) (timeslots[0].getEndTime().getTime() / 1000 - timeslots[0].getStartTime().getTime() / 1000);
                // Max, asap bounds and asap length are updated only when both timeline ends exist.
                if (first != null && last != null) {
                    long f = first.getTime() / 1000;
                    long l = last.getTime() / 1000;
                    fullTimeLine = (int) (l - f);
                    if (fullTimeLine < Integer.MAX_VALUE) {
                        slider.setMax(fullTimeLine);
                    }

                    // The asap slot is read without a null check, so a response with slots must
                    // also carry asap.
                    long start = asap.getStartTime().getTime() / 1000;
                    long end = asap.getEndTime().getTime() / 1000;
                    // The asap bounds are scaled from seconds into progress units, which are the
                    // same numbers once max equals the timeline.
                    double startPercentage = (double) (start - f) / fullTimeLine;
                    double endPercentage = (double) (end - f) / fullTimeLine;
                    asapStart = (int) (startPercentage * slider.getMax());
                    asapEnd = (int) (endPercentage * slider.getMax());
                    asapLength = asapEnd - asapStart;
                }

            } else {
                ZaltadorLog.e(TAG, "No timeslots received!");
                return;
            }

            // Pixel widths scale with the measured width; with a 1200-second slot, an 18000-second
            // timeline and a 900 px bar each slot is 60 px.
            asapWidth = (int) (((float) asapLength) / fullTimeLine * slider.getMeasuredWidth());
            timeslotWidth = (int) (((float) timeslotLength) / fullTimeLine * slider.getMeasuredWidth());
            marginWidth = (int) context.getResources().getDimension(R.dimen.slider_margin);
            // thumbMargin is converted in place from seconds to pixels.
            thumbMargin = (int) (((float) thumbMargin) / fullTimeLine * slider.getMeasuredWidth());

            // Existing blocks and hour labels are removed so repeated loads do not stack.
            background.removeAllViews();
            hours.removeAllViews();

            LinearLayout ll = null;
            // Slots are grouped into one block per hour; a block starts only on a slot that begins
            // on the hour, so the first slot is expected to start on the hour for the block to
            // exist.
            for (int i = 0; i < timeslots.length; i++) {
                ZaltadorTimeslot t = timeslots[i];
                Calendar c = Calendar.getInstance();
                c.setTime(t.getStartTime());
                int minutes = c.get(Calendar.MINUTE);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                minutes = minutes % 60;

                if (minutes == 0) {
                    if (ll != null) {
                        background.addView(ll);
                    }
                    ll = new LinearLayout(context);
                    // A block is three slots wide, reduced to two or one near the end; with 15
                    // slots an hour starting at index 13 has i + 2 = 15, past the end, so it gets
                    // two widths.
                    int width = timeslotWidth * 3;
                    if (i + 2 >= timeslots.length) {
                        width = timeslotWidth * ((i + 1 >= timeslots.length) ? 1 : 2);
                    }
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width,
                            (int) context.getResources().getDimension(R.dimen.textfield_height));
                    llp.setMargins(0, 0, 0, 0);
                    ll.setLayoutParams(llp);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    // Blocks carry a delimiter background; the last one is switched to the plain
                    // active background when it is added.
                    ll.setBackgroundResource(R.drawable.timeslot_active_withdelimiter);

                    // The first block pads only on the right, a block starting at the last slot
                    // only on the left, and others on both sides.
                    if (i == 0) {
                        ll.setPadding(0, 0, marginWidth, 0);
                    } else if (i == timeslots.length - 1) {
                        ll.setPadding(marginWidth, 0, 0, 0);
                    } else {
                        ll.setPadding(marginWidth, 0, marginWidth, 0);
                    }
                }

                View v = new View(context);
                // Active slots keep the block's background, inactive ones get their own overlay,
                // and the first active index is recorded.
                if (t.isActive()) {
                    if (firstAvailable < 0) {
                        firstAvailable = i;
                    }
                } else {
                    v.setBackgroundResource(R.drawable.timeslot_inactive);
                }
                v.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(timeslotWidth,
                        (int) context.getResources().getDimension(R.dimen.textfield_height));
                layoutParams.setMargins(0, 0, 0, 0);
                v.setLayoutParams(layoutParams);
                ll.addView(v);

                // Hour labels go on every hour for up to 20 slots and only on even hours above
                // that, so 24 slots starting at 12:00 label 12, 14, 16 and so on.
                if (minutes == 0 && (timeslots.length <= 20 || hour % 2 == 0)) {
                    TextView time = new ZaltadorTextView(context);
                    time.setTypeface(ZaltadorCustomTypefaceGetter.getTypeface("medium", context));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        time.setTextColor(getContext().getColor(R.color.off_black));
                    }else{
                        time.setTextColor(getContext().getResources().getColor(R.color.off_black));
                    }
                    time.setText(t.getStartTimeDisplay());
                    if (i == 0) {
                        time.setGravity(2);
                    } else if (i >= timeslots.length - 2) {
                        time.setGravity(3);
                    } else {
                        time.setGravity(4);
                    }
                    RelativeLayout.LayoutParams rlh = new RelativeLayout.LayoutParams(
                            (int) context.getResources().getDimension(R.dimen.timeslotslider_hour_width),
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    rlh.setMargins(0, 0, 0, 0);
                    if (i == 0) {
                        rlh.leftMargin = 0;
                    } else {
                        // A label's left edge is the slot offset plus the grey padding, minus half
                        // the label width, which centres it on the hour boundary.
                        rlh.leftMargin = (int) (timeslotWidth * i + context.getResources().getDimension(R.dimen.timeslotslider_grey_padding));
                        rlh.leftMargin -= context.getResources().getDimension(R.dimen.timeslotslider_hour_width) / 2;
                    }
                    time.setLayoutParams(rlh);
                    this.hours.addView(time);
                }

                // The last block is added here because the loop otherwise adds a block only when
                // the next hour begins.
                if (i >= timeslots.length - 1) {
                    ll.setBackgroundResource(R.drawable.timeslot_active);
                    background.addView(ll);
                }
            }
            // A previous choice is kept only if it is found again in the new slots and is still
            // active.
            if (selectedTimeslot != null) {
                int index = getIndex(selectedTimeslot);
                ZaltadorTimeslot newThumb = getTimeslot(index);
                if (newThumb != null && newThumb.isActive()) {
                    selectTimeslot(index);
                    return;
                }
            }

            // Fallback order: asap when active, then the first active slot, else the unavailable
            // state with the pointer placed at progress 0.
            if (asap.isActive()) {
                selectAsap();
            } else if (firstAvailable >= 0) {
                selectTimeslot(firstAvailable);
            } else {
                onUnavailableFocused();
                onProgressChanged(slider, 0, false);
            }
        }

        /**
         * Gives the progress at a slot's middle; index 7 of 15 with max 18000 gives floor(7/15 *
         * 18000) = 8400 plus 600, so 9000, which maps back to slot 7.
         */
        private int getProgressForTimeslot(int index) {
            if (timeslots == null || timeslots.length <= 0) return 0;
            int newProgress = (int) Math.floor(((double) index / timeslots.length) * slider.getMax());
            newProgress += timeslotLength / 2;
            return newProgress;
        }

        private void selectTimeslot(int index) {
            int newProgress = getProgressForTimeslot(index);
            // When the thumb must move, setProgress triggers onProgressChanged and
            // onStopTrackingTouch commits the choice; since onStopTrackingTouch calls back here
            // with the same progress, the equality branch only refreshes the display and stops the
            // recursion.
            if (newProgress != progressChanged) {
                progressChanged = newProgress;
                slider.setProgress(progressChanged);
                onStopTrackingTouch(slider);
            } else {
                onProgressChanged(slider, newProgress, false);
            }
        }

        private void selectAsap() {
            // Aims at the middle of the asap window, for example 600 + 2100 / 2 = 1650; the
            // equality check stops the loop with onStopTrackingTouch, which calls back here.
            int newProgress = asapStart + (asapLength / 2);
            if (progressChanged != newProgress) {
                progressChanged = newProgress;
                slider.setProgress(progressChanged);
                onStopTrackingTouch(slider);

            }
        }

        public void addListener(TimeslotSelectListener l) {
            listeners.add(l);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only updates focus and the drawn position; committing a choice happens in
            // onStopTrackingTouch.
            progressChanged = progress;
            ZaltadorLog.d(TAG, "Changing seekbar's progress to " + progressChanged + " of " + seekBar.getMax());
            Drawable d;
            // Before Jelly Bean the thumb cannot be read from the SeekBar, so its drawable is
            // loaded from resources and set back after its bounds change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                d = slider.getThumb();
            } else {
                d = getResources().getDrawable(R.drawable.timeslot_slider_thumb);
            }
            ZaltadorLog.d(TAG, "Seekbar bounds " + d.getBounds().left + ", " + d.getBounds().right);

            // Without asap data no focus can be decided, so the slots are fetched again and
            // nothing more is drawn.
            if (asap == null) {
                updateTimeslots();
                return;
            }

            // Inside an active asap window listeners get asap focus; otherwise the slot under the
            // progress decides between slot focus and unavailable.
            if (asap.isActive() && isInAsapBasedOnProgress(progressChanged)) {
                seekBar.setHovered(true);
                d.setBounds(d.getBounds().left + thumbMargin, d.getBounds().top, d.getBounds().left + thumbMargin + 48, d.getBounds().bottom);
                for (TimeslotSelectListener l : listeners) {
                    l.onAsapFocused();
                }
            } else {
                // The thumb drawable is moved by thumbMargin and given a width of 48 px in both
                // branches.
                d.setBounds(d.getBounds().left + thumbMargin, d.getBounds().top, d.getBounds().left + thumbMargin + 48, d.getBounds().bottom);
                ZaltadorTimeslot timeslot = getTimeslotBasedOnProgress(progressChanged);
                if (timeslot != null && timeslot.isActive()) {
                    for (TimeslotSelectListener l : listeners) {
                        l.onTimeslotFocused(timeslot);
                    }
                    seekBar.setHovered(true);
                } else {
                    for (TimeslotSelectListener l : listeners) {
                        l.onUnavailableFocused();
                    }
                    seekBar.setHovered(false);
                }
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                seekBar.setThumb(d);

            // Use RelativeLayout so that we can use absolute positioning
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pointer.getLayoutParams();
            // The pointer's left margin is the same fraction of the measured width, for example
            // 9000 of 18000 on a 900 px bar gives 450 px.
            lp.setMargins((int) (((float) progressChanged / seekBar.getMax()) * seekBar.getMeasuredWidth()), 0, 0, 0);
            pointer.setLayoutParams(lp);

            ZaltadorLog.d(TAG, "New seekbar bounds " + d.getBounds().left + ", " + d.getBounds().right);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            ZaltadorLog.d(TAG, "Started tracking seekbar");
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ZaltadorLog.d(TAG, "seek bar progress:" + progressChanged);
            if (asap == null) {
                ZaltadorLog.e(TAG, "In onStopTrackingTouch with asap null");
                return;
            }
            // Dropping inside an active asap window notifies asap first, then snaps the thumb to
            // the window's middle.
            if (asap.isActive() && isInAsapBasedOnProgress(progressChanged)) {
                for (TimeslotSelectListener l : listeners) {
                    l.onAsapSelected();
                }
                selectAsap();
            } else {
                // With no active slot at all nothing is selected and listeners hear nothing.
                if (firstAvailable < 0) {
                    ZaltadorLog.e(TAG, "Can't select timeslot, they're all unavailable");
                    return;
                }
                // The thumb is snapped to the slot's middle before listeners are told.
                int index = getTimeslotIndexBasedOnProgress(progressChanged);
                selectTimeslot(index);
                ZaltadorTimeslot timeslot = getTimeslot(index);
                // Listeners get onTimeslotSelected only for an active slot; for an inactive one
                // the thumb jumps elsewhere and the repeated onStopTrackingTouch reports the new
                // slot.
                if (timeslot.isActive()) {
                    for (TimeslotSelectListener l : listeners) {
                        l.onTimeslotSelected(timeslot);
                    }
                } else {
                    // From an inactive slot at or after the first active one, the next active slot
                    // ahead is chosen, else the nearest one behind; for example dropping on
                    // inactive 5 with 6 active picks 6.
                    if (firstAvailable <= index) {
                        for (int i = index; i < timeslots.length - 1; i++) {
                            if (timeslots[i + 1].isActive()) {
                                selectTimeslot(i + 1);
                                return;
                            }
                        }
                        // Searches back only after no active slot was found ahead.
                        for (int i = index; i > 0; i--) {
                            if (timeslots[i - 1].isActive()) {
                                selectTimeslot(i - 1);
                                return;
                            }
                        }
                    } else {
                        // Choose first available
                        selectTimeslot(firstAvailable);
                    }
                }
            }
        }
    }

    @Override
    public int getActionBarTitle() {
        return R.string.checkout_title;
    }

    @Override
    public int getActionBarLeftTextResource() {
        return R.string.back;
    }

    @Override
    public void onActionBarLeftClick() {
        goBack();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The two picker lists share this listener and are told apart by identity, so a picker
        // made with another ListView reference is ignored.
        if (adapterView.equals(mFloorListView)) {
            String floor = mFloorsAdapter.getItem(i);
            if (floor != null) {
                mFlatField.setText(floor);
                if (mDialogue != null) {
                    mDialogue.cancel();
                    mDialogue = null;
                }
            }
        } else if (adapterView.equals(mDeliveryTypeListView)) {
            setDeliveryType(i);
            if (mDialogue != null) {
                mDialogue.cancel();
                mDialogue = null;
            }
        }
    }

    private void setDeliveryType(int i) {
        // Only 0 and 1 are handled; any other value leaves type and label unchanged.
        if (i == 0) {
            mDeliveryType = 0;
            mNoTouchText.setText(R.string.deliverytype_normal);
        } else if (i == 1) {
            mDeliveryType = 1;
            mNoTouchText.setText(R.string.deliverytype_notouch);
        }
    }

    public void onAddressChanged() {
        ZaltadorLog.d(TAG, "onAddressChanged");
        // For an invoice-type address the user's latest invoice is taken without the completeness
        // check refreshInvoicePicker makes; any other address clears the invoice.
        if (((Home.DishListActions) getBaseActivity()).getSelectedAddress() != null && ((Home.DishListActions) getBaseActivity()).getSelectedAddress().isInvoice()
                ) {
            ((ReceiptInvoicePicker.ReceiptInvoiceActions) getBaseActivity()).setInvoice(Data.getUser().getLatestInvoice());
        } else {
            ((ReceiptInvoicePicker.ReceiptInvoiceActions) getBaseActivity()).setInvoice(null);
        }
        updateAddress();
    }

    @Override
    public void onAddressChosen(final ZaltadorAddress address) {
        if (mDialogue != null) {
            mDialogue.cancel();
            mDialogue = null;
        }

        if (address == null) {
            ZaltadorLog.e(TAG, "onAddressChosen called with null address");
            return;
        }

        // Picking the address already selected, compared by id ignoring case, only closes the
        // chooser.
        if (((Home.DishListActions) getBaseActivity()).getSelectedAddress() != null && address.getId().equalsIgnoreCase(((Home.DishListActions) getBaseActivity()).getSelectedAddress().getId())) {
            // No need to do anything else, since we selected same address
            return;
        }

        // A different address needs confirmation; on yes it becomes the default and selected
        // address, the dish envelope is cleared and the app returns home before the range test
        // runs.
        ChooseAddress.showConfirmationDialogue(
                new AlertDialog.Builder(getBaseActivity()),
                -1,
                R.string.addresschangeconfirm_checkout_content,
                R.string.addresschangeconfirm_checkout_yes,
                R.string.addresschangeconfirm_checkout_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((CheckoutActions) getBaseActivity()).setDefaultAddress(address.getId());
                        ((Home.DishListActions) getBaseActivity()).setSelectedAddress(address);
                        ((Home.DishListActions) getBaseActivity()).setDishEnvelope(null);
                        ((LoginSignup.LoginSignupActions) getBaseActivity()).goToHome(false, false);
                        testInRange();
                    }
                },
                null
        );
    }

    @Override
    public void onDialogueFailed() {
        // Closes the chooser dialog when it reports failure, so no stale reference to it stays.
        if (mDialogue != null) {
            mDialogue.cancel();
            mDialogue = null;
        }
    }

    public void onNewAddressChosen() {
        // Closes the chooser, then asks the activity to add an address with a null origin, unlike
        // the "checkout" origin used from onClick.
        if (mDialogue != null) {
            mDialogue.cancel();
            mDialogue = null;
        }
        ((CheckoutActions) getBaseActivity()).addAddress(null);
    }

    /**
     * Actions the hosting activity provides for checkout; the fragment casts getBaseActivity() to
     * this interface, so the host must implement it.
     */
    public interface CheckoutActions {
        void addAddress(String from);

        /**
         * The boolean named curlery receives true for normal delivery and false for no-touch, as
         * computed in onClick.
         */
        void sendOrder(ZaltadorTimeslot timeslot, boolean curlery, String paymentmethod, String addressId, String token, String phone, YellowsOrderData yellowsOrderData);

        void checkPromo(String promo, String promoType);

        void checkPromo(String promo, String promoType, boolean isNew);

        String getPromo();

        ZaltadorPromoValidationResponse getCouponPromo();

        ZaltadorOffer getUserPromo();

        float getTotalWithPromo();

        void setPromo(ZaltadorPromoValidationResponse promoInfo);

        void onClickPromo();

        void deleteUserPromo();

        float getUserCredits();

        float getCredits();

        void setCreditsUsed(float creditsUsed);

        float getOrderSum();

        void setSelectedTimeslot(ZaltadorTimeslot timeslot);

        ZaltadorTimeslot getSelectedTimeslot();

        void goToUrl(int titleRes, String url);

        void setDefaultAddress(String id);

        void onClickInvoice();

        void setAllowShowOfferForThisCheckoutSession(boolean allowShowOfferForThisCheckoutSession);

        boolean getAllowShowOfferForThisCheckoutSession();

        boolean shouldIgnoreOffers();
    }

    /**
     * Minimal list adapter over an ArrayList; callers add items and then call notifyDataSetChanged
     * themselves, and item ids are simply positions.
     */
    public static class ListAdapter<T> extends BaseAdapter {
        private List<T> listItems = new ArrayList<T>();

        private LayoutInflater mInflater;

        public void setLayoutInflater(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public T getItem(int position) {
            // Positions at or past the end yield null, which the click handlers check for.
            if (position < getCount()) {
                return listItems.get(position);
            }
            return null;
        }

        public void addItem(final T item) {
            listItems.add(item);
        }

        public void removeItem(int i) {
            listItems.remove(i);
        }

        public void clearAll() {
            listItems.clear();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View rowView = convertView;
            // A new row is inflated for each call instead of reusing convertView; without an
            // inflater or for a null item the given convertView is returned as is.
            if (mInflater != null && getItem(position) != null) {
                rowView = mInflater.inflate(R.layout.checkout_changeaddress_modalrow, null);
                ((TextView) rowView).setText(getItem(position).toString());
            }
            return rowView;

        }
    }

    /**
     * Address shared by onStart, updateAddress, updateTimeslots and the patch callback; the order
     * itself uses the activity's selected address id.
     */
    ZaltadorAddress address;

    @Override
    public void paymentInfoChanged(ZaltadorPaymentCreditCardsResponse response) {
        // Stored only; the token and default method are read later by onClick,
        // getYellowsOrderData's caller and onOnlinePaymentDefault.
        mLastPaymentInfos = response;
    }

    @Override
    public void onCardHasYellows(@NotNull final YellowsResponse yellowsResponse) {
        mYellowsResponse = yellowsResponse;
        mYellowsLayout.setVisibility(View.VISIBLE);
        // Both substrings are built first so they can be found again in the formatted text and
        // coloured, for example a balance of 1500 gives "1500 yellows".
        String yellowsString = yellowsResponse.availableBalance + " yellows";
        String monetaryString = yellowsResponse.availableAmount + "\u20ac";
        String yellowsText = getString(R.string.card_yellows_text, yellowsString, monetaryString);

        final Spannable spannable = new SpannableString(yellowsText);
        final int yellowsColor = Color.rgb(238, 177, 0);
        // indexOf finds the first occurrence of each substring, so each span covers that
        // occurrence only.
        spannable.setSpan(new ForegroundColorSpan(yellowsColor), yellowsText.indexOf(yellowsString), yellowsText.indexOf(yellowsString) + yellowsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(yellowsColor), yellowsText.indexOf(monetaryString), yellowsText.indexOf(monetaryString) + monetaryString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mYellowsText.setText(spannable);
    }

    @Override
    public void onNoYellows() {
        mYellowsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPaymentMethodFieldClicked() {
        ((PaymentActions) getBaseActivity()).goToPaymentSelect(orderToken);
    }

    @Override
    public void onCashDefault() {
        ZaltadorLog.d(TAG, "onCashDefault");
    }

    @Override
    public void onOnlinePaymentDefault() {
        ZaltadorLog.d(TAG, "onOnlinePaymentDefault");
        // A new manager is made on each call; its answer arrives through onCardHasYellows or
        // onNoYellows on this fragment.
        YellowsManager yellowsManager = new YellowsManager();
        yellowsManager.setYellowsListener(this);
        yellowsManager.checkForYellows(mLastPaymentInfos);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreateView can restore the same token after recreation.
        outState.putString(ORDER_TEMP_TOKEN, orderToken);
    }

    @Override
    public float getTotalWithPromo() {
        // Returns the total after promo and credits, not totalWithPromo; it is -1 until
        // applyCreditsAndPromo computes it.
        return totalWithPromoAndCredits;
    }

    private void updateCharityUI() {
        int charityCents = Home.charityCents;
        // Reads the shared charity amount from Home; 0 hides the line and any other value is shown
        // in cents through the format string.
        if (charityCents == 0) {
            mCharityLayout.setVisibility(View.GONE);
        } else {
            mCharityLayout.setVisibility(View.VISIBLE);
            mCharityText.setText(getString(R.string.charity, charityCents));
        }
    }

    /**
     * Payment navigation the hosting activity provides; this fragment uses goToPaymentSelect with
     * its order token.
     */
    public interface PaymentActions {
        void returnToOrder();
        void returnToProfile();
        void goToAddCard(String orderToken);
        void goTo3DS(String redirectUrl);
        void on3DSFailure();
        void on3DSSuccess(String s);
        void onCreditCardEditClicked(ZaltadorPaymentCreditCard ccard);
        void returnToPaymentInitiator();
        void goToPaymentSelect(String orderToken);
        ZaltadorPaymentCreditCard getSelectedCreditCard();
    }
}
