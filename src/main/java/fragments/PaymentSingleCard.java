/*
 * Shows one saved credit card chosen during checkout and lets the user delete it. onCreateView
 * only binds the views. onStart takes the selected card from the host activity when that host
 * implements Checkout.PaymentActions, then fills in the number, expiry and icon, and only after
 * that arms the delete button. A click sends the card's token to the API, and the screen goes back
 * once the call reports success.
 */
package fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import api.ZaltadorApiResponseHandler;
import api.models.ZaltadorModelInterface;
import api.models.ZaltadorPaymentCreditCard;

import com.squareup.picasso.Picasso;

import global.Data;

import gr.zaltador.library.R;

public class PaymentSingleCard extends BaseFragment implements View.OnClickListener{

    TextView mCardNumber;
    TextView mCardExpirationDate;
    ImageView mCardIcon;
    Button mDeleteButton;

    /**
     * Set in onStart from the host activity; stays null when the host lacks the payment actions or
     * has no selected card.
     */
    ZaltadorPaymentCreditCard card = null;

    @Override
    public int getActionBarTitle() {
        return R.string.paymentsinglecard_title;
    }

    @Override
    public int getActionBarLeftTextResource() {
        return R.string.back;
    }

    @Override
    public void onActionBarLeftClick(){
        goBack();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.payment_singlecard,null);

        mCardNumber = (TextView) v.findViewById(R.id.singlecard_number);
        mCardExpirationDate = (TextView) v.findViewById(R.id.singlecard_expirationdate);
        mCardIcon = (ImageView) v.findViewById(R.id.singlecard_cardicon);
        mDeleteButton = (Button) v.findViewById(R.id.singlecard_delete);

        return v;
    }

    @Override
    public void onStart(){
        super.onStart();


        //get the selected credit card
        if(getBaseActivity() != null && getBaseActivity() instanceof Checkout.PaymentActions){

            card = ((Checkout.PaymentActions)getBaseActivity()).getSelectedCreditCard();
            if(card != null){
                mCardNumber.setText(card.getDisplayNumber());
                // The localized template's "$1" and "$2" are replaced by the month and the short
                // year, e.g. a template "Exp $1/$2" with month "04" and short year "27" becomes
                // "Exp 04/27".
                mCardExpirationDate.setText(getContext().getString(R.string.paymentsinglecard_expiration)
                        .replace("$1",card.getExpirationMonth())
                        .replace("$2",card.getShortExpirationYear())
                );

                // Icon precedence: a bundled drawable id above zero wins; otherwise a non-empty
                // image URL is loaded with the generic card drawable as placeholder; otherwise the
                // generic drawable itself is shown.
                if(card.getImageDrawable() > 0){
                    Picasso.with(getContext()).load(card.getImageDrawable()).into(mCardIcon);
                }else if(card.getImageUrl() != null && !TextUtils.isEmpty(card.getImageUrl())){
                    Picasso.with(getContext()).load(card.getImageUrl()).placeholder(R.drawable.payment_card).into(mCardIcon);
                }else {
                    Picasso.with(getContext()).load(R.drawable.payment_card).into(mCardIcon);
                }

                // The listener is attached only after a card was found, so onClick never runs with
                // card null.
                mDeleteButton.setOnClickListener(this);

            }

        }


    }

    @Override
    public String getScreenName() {
        return "edit card";
    }


    @Override
    public void onClick(View v) {
        // Only success is acted on here; on any other outcome the screen stays open with whatever
        // the base handler does.
        if(v.getId() == R.id.singlecard_delete){
            //delete the credit card
            Data.getApi().deleteCreditCard(card.getToken(), new ZaltadorApiResponseHandler(){
                @Override
                public void onSuccess(ZaltadorModelInterface itemObject) {
                    super.onSuccess(itemObject);

                    PaymentSingleCard.this.goBack();
                }
            });
        }
    }
}
