/*
 * Screen where the user types a promo code for checkout. The action-bar right button, or the
 * keyboard's Done action, logs the attempt and asks the host activity, cast to
 * Checkout.CheckoutActions, to validate the code as a "Voucher". The result returns through the
 * PromoListener callbacks: a valid code hands the discounted total to the host as PromoActions and
 * leaves the screen, while an invalid one shows a message, clears the host's promo and keeps the
 * screen open. Leaving with the back button also clears the promo, so the host must implement both
 * interfaces.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import global.Analytics;

import gr.zaltador.library.R;
import gr.zaltador.library.actionsinterface.PromoListener;

import java.util.HashMap;
import java.util.Map;

public class PromoInput extends BaseFragment implements PromoListener{

    /**
     * Implemented by the host activity to receive the order total after a valid code is applied.
     */
    public interface PromoActions{
        void setTotalWithPromo(float totalWithPromo);
    }

    EditText mPromoInput;

    @Override
    public int getActionBarTitle() {
        return R.string.promoinput_title;
    }

    @Override
    public int getActionBarRightTextResource() {
        return R.string.promoinput_apply;
    }

    @Override
    public int getActionBarLeftTextResource() {
        return R.string.back;
    }

    @Override
    public void onActionBarLeftClick(){
        // isAdded guards the cast so the promo is cleared only while the fragment is attached;
        // goBack runs either way.
        if(isAdded())
            ((Checkout.CheckoutActions)getBaseActivity()).setPromo(null);
        goBack();
    }

    @Override
    public String getScreenName() {
        return "promo input";
    }

    @Override
    public void onActionBarRightClick(){
        String promo = mPromoInput.getText().toString();



        // The raw field text is logged, so an empty entry goes out as an empty string here, unlike
        // the "<BLANK>" marker used in the result callbacks.
        Map<String,String> params = new HashMap<>();
        params.put("promo",promo);
        Analytics.trackIntercom("clicked submit promo",params);

        //check if the promo is currenlty available for entering
        ((Checkout.CheckoutActions)getBaseActivity()).checkPromo(promo,"Voucher",true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.promo_input,null);

        mPromoInput = (EditText) v.findViewById(R.id.promoinput_field);

        return v;
    }

    @Override
    public void onStart(){
        super.onStart();

        // Set in onStart, so Done on the soft keyboard submits exactly like the Apply button;
        // other editor actions return false and keep their default handling.
        mPromoInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    onActionBarRightClick();
                    return true;
                }
                return false;
            }
        });

        //show keyboard


        mPromoInput.requestFocus();
        // Focus is requested first and the window asked for a visible soft input, so the keyboard
        // opens on arrival; showSoftInput with SHOW_IMPLICIT repeats the request for this field.
        getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager)getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPromoInput,InputMethodManager.SHOW_IMPLICIT);

        Analytics.trackIntercom("app entered promo input screen");

    }

    /**
     * called when the promo code is valid
     */
    @Override
    public void onPromoApplied(float totalWithPromo){

        //set the total with the promo
        ((PromoActions)getBaseActivity()).setTotalWithPromo(totalWithPromo);

        //track event in intercom
        String promo = mPromoInput.getText().toString();
        // An empty field is logged as "<BLANK>" so the event never carries an empty value.
        if(TextUtils.isEmpty(promo)){
            promo = "<BLANK>";
        }
        Map<String,String> params = new HashMap<>();
        params.put("promo",promo);
        Analytics.trackIntercom("inserted valid coupon", params);

        //go back to the previous screen
        goBack();
    }

    /**
     * called when the entered promo code is invalid
     */
    @Override
    public void onPromoFailed(){
        //notify the user and clear the entered promo
        showToastMsg(R.string.checkout_promoFail);

        // Same attached check as the back button before clearing the promo on the host.
        if(isAdded()){
            ((Checkout.CheckoutActions)getBaseActivity())
                    .setPromo(null);
        }

        //track event in intercom
        String promo = mPromoInput.getText().toString();
        if(TextUtils.isEmpty(promo)){
            promo = "<BLANK>";
        }
        Map<String,String> params = new HashMap<>();
        params.put("promo",promo);
        Analytics.trackIntercom("inserted invalid coupon", params);

    }
}
