/*
 * Asks the API whether the default credit card can redeem yellows, and tells one registered
 * listener the answer. checkForYellows picks the card and passes this object as the handler, so
 * the reply arrives in onSuccess or onFailure. Set the listener first, or replies are dropped.
 */
package fragments.orderutils

import api.ZaltadorApiResponseHandler
import api.models.ZaltadorModelInterface
import api.models.ZaltadorPaymentCreditCard
import api.models.ZaltadorPaymentCreditCardsResponse
import api.models.YellowsResponse
import global.Data

class YellowsManager: ZaltadorApiResponseHandler(){

    private var orderTempToken:String? = null
    private var mListener:YellowsResponseListener? = null

    fun checkForYellows(paymentInfos:ZaltadorPaymentCreditCardsResponse){
        // A cash or MPOS default means there is no card to check, and the listener gets no
        // callback at all.
        if (paymentInfos.hasDefaultPaymentCash() || paymentInfos.hasDefaultPaymentMPOS())
            return

        var creditCard: ZaltadorPaymentCreditCard? = null
        for (card in paymentInfos.creditCards){

            if (card.token == paymentInfos.defaultPaymentMethod){
                creditCard = card
                break
            }

        }

        // With no card token matching the default method, no request is made and the listener is
        // never called.
        creditCard?.token?.let { Data.getApi().getCreditCardYellows(it, orderTempToken, this) }

    }


    override fun onSuccess(model: ZaltadorModelInterface?) {
        super.onSuccess(model)

        // A null model, another model type, or canRedeem false all count as no yellows.
        if (model !is YellowsResponse || !model.canRedeem){
            mListener?.onNoYellows()
        }

        if (model is YellowsResponse && model.canRedeem)
            mListener?.onCardHasYellows(model)

    }

    override fun onFailure(error: Throwable?, response: String?) {
        super.onFailure(error, response)
        mListener?.onNoYellows()
    }

    fun setYellowsListener(listener:YellowsResponseListener){
        mListener = listener
    }

}
