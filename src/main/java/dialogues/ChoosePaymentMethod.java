/*
 * Builds a clickable field showing the user's default payment method. createView inflates the
 * layout, keeps its icon and text views, starts the credit-card fetch with the temporary token and
 * forwards clicks on the field to the listener. The fetch callback stores the response, reports it
 * through paymentInfoChanged, then shows cash, the matching saved card or MPOS. Cash and MPOS both
 * report onCashDefault. The token is read when the fetch starts, so setTempToken must come before
 * createView.
 */
package dialogues;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import api.ZaltadorApiResponseHandler;
import api.models.ZaltadorModelInterface;
import api.models.ZaltadorPaymentCreditCard;
import api.models.ZaltadorPaymentCreditCardsResponse;

import com.squareup.picasso.Picasso;

import global.Data;

import gr.zaltador.library.R;

public class ChoosePaymentMethod implements View.OnClickListener{

    ImageView icon;
    TextView text;

    Activity activity;
    Context context;
    LayoutInflater inflater;

    /**
     * Replaced with the response on each successful fetch.
     */
    private ZaltadorPaymentCreditCardsResponse mLastPaymentInfos;
    ChoosePaymentMethodFieldListener listener;

    /**
     * Sent with the card request; null unless setTempToken was called before createView.
     */
    private String mTempToken;


    public static interface ChoosePaymentMethodFieldListener{

        void onPaymentMethodFieldClicked();

        void onCashDefault();
        void onOnlinePaymentDefault();

        void paymentInfoChanged(ZaltadorPaymentCreditCardsResponse paymentCreditCardsResponse);
    }

    public ChoosePaymentMethod(){
    }


    public View createView(LayoutInflater inflater, Activity activity){

        this.inflater = inflater;
        this.activity = activity;
        this.context = activity;

        View view = inflater.inflate(R.layout.choose_payment_method_field, null);

        icon = (ImageView) view.findViewById(R.id.choose_payment_method_icon);
        text = (TextView) view.findViewById(R.id.choose_payment_method_text);


        getData();


        view.setOnClickListener(this);

        return view;
    }


    /**
     * Asynchronous: only onSuccess is overridden here, so a failed fetch leaves the field as
     * inflated.
     */
    private void getData(){


        Data.getApi().getCreditCards(new ZaltadorApiResponseHandler() {
            @Override
            public void onSuccess(ZaltadorModelInterface zaltadorModel) {
                super.onSuccess(zaltadorModel);


                ZaltadorPaymentCreditCardsResponse paymentCardsResponse = (ZaltadorPaymentCreditCardsResponse) zaltadorModel;
                mLastPaymentInfos = paymentCardsResponse;


                if (listener != null)
                    listener.paymentInfoChanged(paymentCardsResponse);


                // Cash is checked first, so it wins when the response would also allow MPOS or a
                // card.
                if (paymentCardsResponse.hasDefaultPaymentCash()){

                    Picasso.with(context).load(R.drawable.payment_cash).into(icon);
                    text.setText(context.getString(R.string.payments_cash));

                    if (listener != null)
                        listener.onCashDefault();
                }else if (!paymentCardsResponse.hasDefaultPaymentMPOS()){

                    ZaltadorPaymentCreditCard[] paymentCreditCards = paymentCardsResponse.getCreditCards();


                    // Show the card matching the default payment token
                    for (int i = 0; i < paymentCreditCards.length; i++){

                        // Cards whose token differs from the default payment token are skipped. If
                        // none matches, icon and text keep their layout defaults, yet
                        // onOnlinePaymentDefault still fires.
                        if (!paymentCreditCards[i].getToken().contentEquals(paymentCardsResponse.getPaymentToken()))
                            continue;

                        // Icon source order: a positive drawable id, then a non-empty image URL
                        // shown with the generic card placeholder while loading, then the generic
                        // card drawable.
                        if (paymentCreditCards[i].getImageDrawable() > 0)
                            Picasso.with(context).load(paymentCreditCards[i].getImageDrawable()).into(icon);
                        else if (paymentCreditCards[i].getImageUrl() != null && !TextUtils.isEmpty(paymentCreditCards[i].getImageUrl()))
                            Picasso.with(context).load(paymentCreditCards[i].getImageUrl()).placeholder(R.drawable.payment_card).into(icon);
                        else
                            Picasso.with(context).load(R.drawable.payment_card).into(icon);

                        text.setText(paymentCreditCards[i].getDisplayNumber());

                        // Only the first card with a matching token is shown.
                        break;
                    }


                    if (listener != null)
                        listener.onOnlinePaymentDefault();
                }else{

                    Picasso.with(context).load(R.drawable.payment_mpos).into(icon);
                    text.setText(context.getString(R.string.payments_mpos));


                    // MPOS is reported through onCashDefault, the same as cash.
                    if (listener != null)
                        listener.onCashDefault();
                }

            }


        }, mTempToken);
    }

    /**
     * Read when the fetch returns or the field is clicked, so setting it after createView still
     * takes effect for later events.
     */
    public void setListener(ChoosePaymentMethodFieldListener listener){

        this.listener = listener;
    }


    /**
     * The whole inflated field is the click target, not only the icon or text.
     */
    @Override
    public void onClick(View v){

        if (listener != null)
            listener.onPaymentMethodFieldClicked();
    }

    public void setTempToken(String tempToken){

        this.mTempToken = tempToken;
    }
}
