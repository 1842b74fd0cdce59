/*
 * Runs a signup form that collects name, email and password, a terms checkbox, and email
 * preferences, then hands the checked values to the hosting activity. onCreateView binds the views
 * and sets up the preference row and the frequency picker. onStart fills name and email from the
 * stored user or from the host's Facebook values, then shows the keyboard. A right action-bar
 * click validates the input and passes everything to UserFieldsInputActions.onUserInputCompleted,
 * including the frequency option the picker dialog stored in mCurrentEmailFreqOption.
 */
package fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.models.ZaltadorUser;

import global.Analytics;
import global.Data;
import global.Utils;

import gr.zaltador.library.R;

public class Signup extends BaseFragment {
    EditText mNameField;
    EditText mEmailField;
    EditText mPasswordField;

    private TextView mTermsText;
    private CheckBox mTermsCheck;
    private CheckBox mMenuPref;
    private CheckBox mNewsPref;
    private CheckBox mOffersPref;
    private RelativeLayout mEmailFreqLayout;
    private TextView mEmailFreqCombo;
    /**
     * Selection shown in the frequency combo. It starts as an option whose value is null, so the
     * frequency sent on submit stays null until the user picks a different item from the dialog.
     */
    private FreqOption mCurrentEmailFreqOption;
    /**
     * Dialog opened by chooseEmailFrequency. It is set to null after an item is picked, so the
     * item listener cancels it only once.
     */
    private AlertDialog mFreqDialogue;
    private Checkout.ListAdapter<FreqOption> mFreqAdapter;

    /**
     * Copies of the field text, captured on each right action-bar click before validation.
     */
    String name;
    String email;
    String password;

    /**
     * Callbacks the hosting activity must implement. getBaseActivity() is cast to this type in
     * onStart and on submit, so a host without it throws ClassCastException there.
     */
    public interface UserFieldsInputActions{
        void onUserInputCompleted(String name, String email, String password, boolean menuPref, String emailFreq, boolean newsPref, boolean offersPref);
        void goToLogin(boolean animate);
        void goToLoginOrSignup();
        String getFbName();
        String getFbEmail();
    }

    /**
     * Pairs the text shown in the list and the combo (toString returns title) with the value sent
     * on submit; value may be null.
     */
    static class FreqOption{
        String title;
        String value;

        FreqOption(String title, String value){
            this.title = title;
            this.value = value;
        }

        @Override
        public String toString(){
            return title;
        }
    }

    @Override
    public View onCreateView (final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate (R.layout.signup, null);

        mNameField = (EditText) v.findViewById(R.id.signup_name);
        mEmailField = (EditText) v.findViewById(R.id.signup_email);
        mPasswordField = (EditText) v.findViewById(R.id.signup_password);

        mTermsText = (TextView) v.findViewById(R.id.signup_terms_text);
        mTermsCheck = (CheckBox) v.findViewById(R.id.signup_terms_check);
        mMenuPref = (CheckBox) v.findViewById(R.id.signup_menupref);
        mNewsPref = (CheckBox) v.findViewById(R.id.signup_newspref);
        mOffersPref = (CheckBox) v.findViewById(R.id.signup_offerspref);
        mEmailFreqLayout = (RelativeLayout) v.findViewById(R.id.signup_email_freq_layout);

        // Keeps the email frequency row visible only while the menu preference is checked. Its
        // visibility before the first toggle comes from the layout.
        mMenuPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    mEmailFreqLayout.setVisibility(View.VISIBLE);
                else
                    mEmailFreqLayout.setVisibility(View.GONE);
            }
        });

        mEmailFreqCombo = (TextView) v.findViewById(R.id.signup_email_freq_combo);

        mEmailFreqCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseEmailFrequency();
            }
        });

        // Starts with the same null-valued option that heads the dialog list, so submitting
        // without picking anything sends emailFreq as null.
        mCurrentEmailFreqOption  = new FreqOption("\u03a0\u03cc\u03c3\u03bf \u03c3\u03c5\u03c7\u03bd\u03ac \u03b5\u03c0\u03b9\u03b8\u03c5\u03bc\u03b5\u03af\u03c2 \u03bd\u03b1 \u03bb\u03b1\u03bc\u03b2\u03ac\u03bd\u03b5\u03b9\u03c2 \u03c4\u03bf \u03bc\u03b5\u03bd\u03bf\u03cd;", null);
        mEmailFreqCombo.setText(mCurrentEmailFreqOption.title);

        return v;
    }

    /**
     * Builds a new adapter and dialog on each call, replacing mFreqAdapter and mFreqDialogue. The
     * list holds five options in a fixed order, at positions 0 to 4.
     */
    private void chooseEmailFrequency(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());

        LayoutInflater inflater = getBaseActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.signup_freqpicker_modal,null);

        ListView listView = (ListView) dialogView.findViewById(R.id.signup_freqpicker_list);
        mFreqAdapter = new Checkout.ListAdapter<FreqOption>();
        mFreqAdapter.setLayoutInflater(inflater);
        mFreqAdapter.addItem(new FreqOption("\u03a0\u03cc\u03c3\u03bf \u03c3\u03c5\u03c7\u03bd\u03ac \u03b5\u03c0\u03b9\u03b8\u03c5\u03bc\u03b5\u03af\u03c2 \u03bd\u03b1 \u03bb\u03b1\u03bc\u03b2\u03ac\u03bd\u03b5\u03b9\u03c2 \u03c4\u03bf \u03bc\u03b5\u03bd\u03bf\u03cd;", null));
        mFreqAdapter.addItem(new FreqOption("\u039a\u03ac\u03b8\u03b5 \u03bc\u03ad\u03c1\u03b1", "daily"));
        mFreqAdapter.addItem(new FreqOption("\u039c\u03b9\u03b1 \u03c6\u03bf\u03c1\u03ac \u03c4\u03b7\u03bd \u03b5\u03b2\u03b4\u03bf\u03bc\u03ac\u03b4\u03b1", "1time_per_week"));
        mFreqAdapter.addItem(new FreqOption("\u0394\u03c5\u03bf \u03c6\u03bf\u03c1\u03ad\u03c2 \u03c4\u03b7\u03bd \u03b5\u03b2\u03b4\u03bf\u03bc\u03ac\u03b4\u03b1", "2times_per_week"));
        mFreqAdapter.addItem(new FreqOption("\u0395\u03b2\u03b4\u03bf\u03bc\u03b1\u03b4\u03b9\u03b1\u03af\u03bf \u03bc\u03b5\u03bd\u03bf\u03cd", "week_menu"));

        listView.setAdapter (mFreqAdapter);

        mFreqDialogue = builder
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();

        mFreqAdapter.notifyDataSetChanged();

        // The item listener is attached after show(). Picking position 1, for example, sets the
        // combo text to that option's title, stores the option as current and closes the dialog.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // The click position indexes straight into the adapter, so the visible list order
                // must match the addItem order above.
                FreqOption listItem = mFreqAdapter.getItem(position);
                if (listItem!=null){
                    mEmailFreqCombo.setText(listItem.toString());
                    mCurrentEmailFreqOption = listItem;
                    if (mFreqDialogue!=null){
                        mFreqDialogue.cancel();
                        mFreqDialogue = null;
                    }
                }
            }
        });
    }

    @Override
    public void onStart () {
        super.onStart ();
        Analytics.trackIntercom("app entered signup screen");

        // Prefill prefers the stored user's name and email. Each field falls back to the host's
        // Facebook value on its own, so a user with a name but no email can still get the Facebook
        // email. This runs on every start and replaces whatever the fields hold.
        ZaltadorUser user = Data.getUser();
        if (user!=null && !TextUtils.isEmpty(user.getName())){
            mNameField.setText(user.getName());
        } else if (!TextUtils.isEmpty(((UserFieldsInputActions)getBaseActivity()).getFbName())) {
            mNameField.setText(((UserFieldsInputActions) getBaseActivity()).getFbName());
        }
        if (user!=null && !TextUtils.isEmpty(user.getEmail())){
            mEmailField.setText(user.getEmail());
        } else if(!TextUtils.isEmpty(((UserFieldsInputActions)getBaseActivity()).getFbEmail())) {
            mEmailField.setText(((UserFieldsInputActions) getBaseActivity()).getFbEmail());
        }

        // Focuses the name field and asks for the keyboard to be shown, so typing can begin at
        // once.
        mNameField.requestFocus ();
        getBaseActivity ().getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ((InputMethodManager) getBaseActivity ().getSystemService (Context.INPUT_METHOD_SERVICE)).showSoftInput (mNameField, InputMethodManager.SHOW_IMPLICIT);

        Utils.spanTermsText(this, mTermsText, getString(R.string.signup_terms));
    }

    @Override
    public int getActionBarLeftTextResource () {
        return R.string.back;
    }

    @Override
    public void onActionBarLeftClick () {
        goBack();
    }

    @Override
    public int getActionBarTitle () {
        return R.string.loginsignup_title;
    }

    @Override
    public int getActionBarRightTextResource () {
        return R.string.next;
    }

    /**
     * Checks run in order and stop at the first failure, showing one toast: any field empty, name
     * under 3 characters, email rejected by Utils.isValidEmail, password rejected by
     * Utils.isValidPassword, terms unchecked. For example, the name "Al" with a valid email and
     * password shows the short-name message.
     */
    @Override
    public void onActionBarRightClick () {
        name = mNameField.getText ().toString ();
        email = mEmailField.getText ().toString ();
        password = mPasswordField.getText ().toString ();

        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)){
            showToastMsg(R.string.input_required_error);
        } else {
            if (!TextUtils.isEmpty(name) && name.length() < 3) {
                showToastMsg(R.string.signup_smallName);
                return;
            }
            if (!TextUtils.isEmpty(email) && !Utils.isValidEmail (email)) {
                showToastMsg(R.string.signup_mailError);
                return;
            }
            if (!TextUtils.isEmpty(password) && !Utils.isValidPassword(password)) {
                showToastMsg(R.string.signup_smallPassword);
                return;
            }
            if (!mTermsCheck.isChecked()){
                showToastMsg(R.string.signup_accept_terms);
                return;
            }

            // The host receives the values only after every check passes. emailFreq is the current
            // option's value, which may be null.
            Analytics.trackIntercom("clicked signup");
            ((UserFieldsInputActions) getBaseActivity ()).onUserInputCompleted(name, email, password, mMenuPref.isChecked(), mCurrentEmailFreqOption.value, mNewsPref.isChecked(), mOffersPref.isChecked());
        }
    }

    @Override
    public String getScreenName() {
        return "signup";
    }
}
