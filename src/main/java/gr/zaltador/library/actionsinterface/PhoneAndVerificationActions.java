package gr.zaltador.library.actionsinterface;

/************************************************************
 *
 *          INTERFACE OF THE METHODS THROUGH WHICH
 *              CAN CONTROL THE FLOW OF THE
 *                PHONE/VERIFICATION PROCESS
 *
 ************************************************************/

public interface PhoneAndVerificationActions {

    /**
     * Each step takes a tag chosen by the caller; this interface gives the tag no meaning of its
     * own.
     */
    void showPhoneInput(String tag);

    void showSMSVerification(String tag);

    /**
     * Both flow entry points return a boolean whose meaning is fixed by the implementing class.
     */
    boolean forceShowVerificationFlow(String tag);

    boolean showVerificationFlowIfNeeded();



}
