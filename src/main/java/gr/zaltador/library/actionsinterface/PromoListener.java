package gr.zaltador.library.actionsinterface;

/************************************************************
 *
 *   INTERFACE FOR CALLBACK WHEN A PROMO HAS BEEN APPLIED
 *
 ************************************************************/

public interface PromoListener {

    /**
     * The order total with the promo applied, as the server prices it.
     */
    void onPromoApplied(float totalWithPromo);

    /**
     * Failure carries no reason or value.
     */
    void onPromoFailed();
}
