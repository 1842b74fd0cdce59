package gr.zaltador.library.actionsinterface;

/************************************************************
 *
 *   INTERFACE FOR CALLBACK WHEN A PROMO HAS BEEN APPLIED
 *
 ************************************************************/

public interface PromoListener {

    /**
     * The discount arrives as a float; its unit and range are set by the caller.
     */
    void onPromoApplied(float discount);

    /**
     * Failure carries no reason or value.
     */
    void onPromoFailed();
}
