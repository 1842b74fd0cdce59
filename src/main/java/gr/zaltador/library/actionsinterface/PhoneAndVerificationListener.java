package gr.zaltador.library.actionsinterface;

/************************************************************
 *
 *       INTERFACE FOR CALLBACKS OF THE STEPS
 *           OF THE PHONE/VERIFICATION PROCESS
 *
 ************************************************************/

public interface PhoneAndVerificationListener {
    /**
     * Completion and cancellation of each step arrive as separate callbacks.
     */
    void onPhoneInputCompleted();

    void onVerificationCompleted();

    void onPhoneInputCancelled();

    void onVerificationCancelled();

    /**
     * Offer updates are reported apart from the step callbacks.
     */
    void onOffersUpdated();
}
