/*
 * Shows the signed-in user's profile and lets them edit it. onCreateView binds the views. onStart
 * wires the listeners, swaps the payment placeholder for a ChoosePaymentMethod view, and fills the
 * fields and checkboxes from Data.getUser(). Text watchers, checkbox changes and the frequency
 * picker compare each value with the stored user and call showSaveOption, which sets allowSave and
 * refreshes the action bar so the right button changes from log out to save. The host activity is
 * cast to EditProfileActions, Home.DishListActions and the Checkout action interfaces, so it must
 * implement each one that is reached.
 */
package fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.models.ZaltadorAddress;
import api.models.ZaltadorPaymentCreditCardsResponse;
import api.models.ZaltadorUser;

import dialogues.ChooseAddress;
import dialogues.ChoosePaymentMethod;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;
import global.Utils;

import gr.zaltador.library.R;
import gr.zaltador.library.ui.CustomFieldWatcher;

public class EditProfile extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ChooseAddress.ChooseAddressListener, ChoosePaymentMethod.ChoosePaymentMethodFieldListener {

	/**
	 * Implemented by the host activity. Every call goes through a cast of getBaseActivity(), so a
	 * host without this interface throws ClassCastException on save, log out, password change or
	 * delete.
	 */
	public static interface EditProfileActions {
		/**
		 * A null name, email or phone means that field is unchanged. menuFrequency is the value of
		 * the chosen frequency option, which can be null.
		 */
		void saveProfile(String name, String email, String phone, boolean menuEmail, String menuFrequency, boolean newsEmail, boolean offersEmail);
		void goToChangePassword();
		void deleteAccount();
		void onLogOut();
	}
	private static final String TAG = "ZALTADOR_EditProfile";

	TextView mAddressView;
	EditText mNameField;
	EditText mEmailField;
	EditText mPhoneField;

	CheckBox mMenuPref;
	CheckBox mNewsPref;
	CheckBox mOffersPref;
	TextView mPasswordChange;
	TextView mDeleteAccount;
	View mPaymentField;

    //to set the available options
    private Checkout.ListAdapter<Signup.FreqOption> mFreqAdapter;
    /**
     * Its value is sent as menuFrequency. setDefaultEmailFreq sets it first, and a choice in the
     * picker replaces it.
     */
    private Signup.FreqOption mCurrentEmailFreqOption;

	/**
	 * Address chooser dialogue, kept so the ChooseAddress callbacks can close it. It is null when
	 * no chooser is open.
	 */
	AlertDialog mDialogue;
    private AlertDialog mFreqDialogue;

    //email frequency views
    private RelativeLayout mEmailFreqLayout;
	private TextView mEmailFreqCombo;

    //terms text view
	TextView mTermsText;

	/**
	 * Becomes true once any field or checkbox differs from the stored user. It decides both the
	 * action bar label and what onActionBarRightClick does.
	 */
	boolean allowSave = false;

	@Override
	public String getScreenName() {
		return "profile";
	}

	@Override
	public int getActionBarTitle() {
		return R.string.editprofile_title;
	}

	@Override
	public boolean hasMenu() {
		return true;
	}

    //////////////// onCashDefault, onOnlinePaymentDefault, paymentInfoChanged => here for polymorphic reasons, not used ///////////
    @Override
    public void onCashDefault()
    {

    }

    @Override
    public void onOnlinePaymentDefault()
    {

    }

    @Override
    public void paymentInfoChanged(ZaltadorPaymentCreditCardsResponse cards)
    {

    }

	@Override
	public int getActionBarRightTextResource() {
		return allowSave ? R.string.editprofile_button : R.string.editprofile_logout;
	}

	@Override
	public void onActionBarRightClick() {
		if (allowSave) {
			// Save Profile
			String name = mNameField.getText().toString();
			String email = mEmailField.getText().toString();
			String phone = mPhoneField.getText().toString();

			// All three text fields are required before any format check runs.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(phone)) {
				showToastMsg(R.string.input_required_error);
				return;
			}
			Boolean receiveMenuEmail = mMenuPref.isChecked();
			Boolean receiveNewsEmail = mNewsPref.isChecked();
            Boolean receiveOffersEmail = mOffersPref.isChecked();


			// Checks run in this order: a name shorter than three characters, then an invalid
			// email, then an invalid phone. Only the phone error uses an alert instead of a toast.
			if (!TextUtils.isEmpty(name) && name.length() < 3) {
				showToastMsg(R.string.signup_smallName);
				return;
			} else if (!TextUtils.isEmpty(email) && !Utils.isValidEmail(email)) {
				showToastMsg(R.string.signup_mailError);
				return;
			} else if (!TextUtils.isEmpty(phone) && !Utils.isValidPhone(phone)) {
				showAlert(R.string.signup_phoneError);
				return;
			}

			// A field equal to the stored value becomes null so the host sends only changes. For
			// example, editing only the phone gives saveProfile(null, null, newPhone, ...). The
			// checkboxes and frequency are always sent as currently shown.
			if (name.equals(Data.getUser().getName())) {
				name = null;
			}
			if (email.equals(Data.getUser().getEmail())) {
				email = null;
			}
			if (phone.equals(Data.getUser().getPhone())) {
				phone = null;
			}

			((EditProfileActions)getBaseActivity()).saveProfile(name, email, phone, receiveMenuEmail, mCurrentEmailFreqOption.value, receiveNewsEmail, receiveOffersEmail);

		} else {
			// Log Out
			((EditProfileActions)getBaseActivity()).onLogOut();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
	{
		// Inflated with no parent, so the layout root's own layout params are not applied.
		View view = inflater.inflate(R.layout.edit_profile, null);
		mAddressView = (TextView) view.findViewById(R.id.editprofile_address);
		mNameField = (EditText) view.findViewById(R.id.editprofile_name);
		mEmailField = (EditText) view.findViewById(R.id.editprofile_email);
		mPhoneField = (EditText) view.findViewById(R.id.editprofile_phone);
		mMenuPref = (CheckBox) view.findViewById(R.id.editprofile_menupref);
		mNewsPref = (CheckBox) view.findViewById(R.id.editprofile_newspref);
		mPasswordChange = (TextView) view.findViewById(R.id.editprofile_changePassword);
		mDeleteAccount = (TextView) view.findViewById(R.id.editprofile_delete);
		mPaymentField = view.findViewById(R.id.editprofile_defaultpayment);
		mOffersPref = (CheckBox) view.findViewById(R.id.editprofile_offerspref);
		mTermsText = (TextView) view.findViewById(R.id.editprofile_terms_text);
        mEmailFreqLayout = (RelativeLayout) view.findViewById(R.id.editprofile_email_freq_layout);
		mEmailFreqCombo = (TextView) view.findViewById(R.id.editprofile_email_freq_combo);
        mEmailFreqCombo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseEmailFrequency();
            }
        });
		return view;
	}

	/**
	 * Builds a fresh adapter on every call and shows it in a dialogue. Tapping an entry stores it
	 * as the current option, shows its label and enables saving.
	 */
	private void chooseEmailFrequency() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getBaseActivity());
        LayoutInflater inflater = getBaseActivity().getLayoutInflater();
        View dialogueView = inflater.inflate(R.layout.signup_freqpicker_modal, null);
        ListView freqList = (ListView) dialogueView.findViewById(R.id.signup_freqpicker_list);

        mFreqAdapter = new Checkout.ListAdapter<Signup.FreqOption>();
        mFreqAdapter.setLayoutInflater(inflater);
        // The first entry is a prompt with a null value. Picking it still enables saving and sends
        // a null frequency.
        mFreqAdapter.addItem(new Signup.FreqOption("Πόσο συχνά επιθυμείς να λαμβάνεις το μενού;", null));
        mFreqAdapter.addItem(new Signup.FreqOption("Κάθε μέρα", "daily"));
        mFreqAdapter.addItem(new Signup.FreqOption("Μια φορά την εβδομάδα", "1time_per_week"));
        mFreqAdapter.addItem(new Signup.FreqOption("Δυο φορές την εβδομάδα", "2times_per_week"));
        mFreqAdapter.addItem(new Signup.FreqOption("Εβδομαδιαίο μενού", "week_menu"));
        freqList.setAdapter(mFreqAdapter);

        mFreqDialogue = alert.setView(dialogueView).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();

        mFreqAdapter.notifyDataSetChanged();

        // The dialogue is cancelled and the field cleared after a pick, so the next call builds
        // its own dialogue.
        freqList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Signup.FreqOption chosen = mFreqAdapter.getItem(position);
                if (chosen != null) {
                    mEmailFreqCombo.setText(chosen.toString());
                    mCurrentEmailFreqOption = chosen;
                    showSaveOption();
                    if (mFreqDialogue != null) {
                        mFreqDialogue.cancel();
                        mFreqDialogue = null;
                    }
                }
            }
        });
    }

	@Override
	public void onStart() {
		super.onStart();
		mAddressView.setOnClickListener(this);
		updateAddress();
		// Watchers and checkbox listeners are attached before setDefaultOptions fills the views.
		// The filled values equal the stored ones, so the callbacks find no difference and save
		// stays hidden.
		mNameField.addTextChangedListener(new FieldWatcher(mNameField));
		mEmailField.addTextChangedListener(new FieldWatcher(mEmailField));
		mPhoneField.addTextChangedListener(new FieldWatcher(mPhoneField));
		mPasswordChange.setOnClickListener(this);
		mDeleteAccount.setOnClickListener(this);
		mMenuPref.setOnCheckedChangeListener(this);
		mNewsPref.setOnCheckedChangeListener(this);
		mOffersPref.setOnCheckedChangeListener(this);

		// Puts the ChoosePaymentMethod view at the placeholder's index in the same parent, so the
		// layout order is kept. mPaymentField then refers to the new view.
		ViewGroup parentView = (ViewGroup) mPaymentField.getParent();
		int viewIndex = parentView.indexOfChild(mPaymentField);
		parentView.removeView(mPaymentField);
		ChoosePaymentMethod payment = new ChoosePaymentMethod();
		mPaymentField = payment.createView(getBaseActivity().getLayoutInflater(), getBaseActivity());
		parentView.addView(mPaymentField, viewIndex);
        payment.setListener(this);

		setDefaultOptions();
		Utils.spanTermsText(this, mTermsText, getString(R.string.signup_terms_read));
		Analytics.trackIntercom("visited profile screen");
	}

	/**
	 * With no user, nothing is filled, and mCurrentEmailFreqOption keeps whatever value it had
	 * before.
	 */
	private void setDefaultOptions() {
		ZaltadorUser user = Data.getUser();
		if (user == null) {
			return;
		}
		if (!TextUtils.isEmpty(user.getName())) {
			mNameField.setText(user.getName());
		}
		if (!TextUtils.isEmpty(user.getEmail())) {
			mEmailField.setText(user.getEmail());
		}
		if (!TextUtils.isEmpty(user.getPhone())) {
			mPhoneField.setText(user.getPhone());
		}

		// Visibility is set directly as well, because setChecked only calls onCheckedChanged when
		// the state actually changes.
		mMenuPref.setChecked(user.getReceiveMenuEmail());
        if (user.getReceiveMenuEmail()) {
            mEmailFreqLayout.setVisibility(View.VISIBLE);
        } else {
            mEmailFreqLayout.setVisibility(View.GONE);
        }
        setDefaultEmailFreq();
		mNewsPref.setChecked(user.getReceiveNewsEmail());
		mOffersPref.setChecked(user.getReceiveOffersEmail());

		if (user.hasTemporaryPassword()) {
			mPasswordChange.setText(R.string.editprofile_password);
		} else {
			mPasswordChange.setText(R.string.editprofile_password);
		}
	}

    /**
     * Maps the stored frequency value to its label. An unknown value is kept as the option's value
     * but shows the prompt label. A null value gives the prompt option with a null value.
     */
    private void setDefaultEmailFreq() {
        // Only called from setDefaultOptions after its null check, so the user here is non-null.
        String frequency = Data.getUser().getReceiveMenuEmailFrequency();
        if (frequency != null) {
            String stringVal;
            if (frequency.equals("daily")) {
                stringVal = "Κάθε μέρα";
            } else if (frequency.equals("1time_per_week")) {
                stringVal = "Μια φορά την εβδομάδα";
            } else if (frequency.equals("2times_per_week")) {
                stringVal = "Δύο φορές την εβδομάδα";
            } else if (frequency.equals("week_menu")) {
                stringVal = "Εβδομαδιαίο μενού";
            } else {
                stringVal = "Πόσο συχνά επιθυμείς να λαμβάνεις το μενού;";
            }
            mCurrentEmailFreqOption = new Signup.FreqOption(stringVal, frequency);
            mEmailFreqCombo.setText(stringVal);
        } else {
            mCurrentEmailFreqOption = new Signup.FreqOption("Πόσο συχνά επιθυμείς να λαμβάνεις το μενού;", frequency);
            mEmailFreqCombo.setText("Πόσο συχνά επιθυμείς να λαμβάνεις το μενού;");
        }
    }

	/**
	 * Shows the default address text, or the new-address prompt when there is no user or default
	 * address, then rechecks the range.
	 */
	private void updateAddress() {

		if (Data.getUser() != null && Data.getUser().getDefaultAddress() != null) {
			mAddressView.setText(Data.getUser().getDefaultAddress().toString());
		} else {
			mAddressView.setText(getContext().getString(R.string.checkout_changeAddress_newAddress));
		}

		testInRange();
	}

	public void onAddressChanged() {
		ZaltadorLog.d(TAG, "onAddressChanged");
		// Refreshes the shown address after the host reports a change.
		updateAddress();
		// Make sure the menu refreshes
		((Home.DishListActions)getBaseActivity()).setDishEnvelope(null);
	}

	private void showSaveOption() {
		allowSave = true;
		refreshActionBar();
	}

	private void hideSaveOption() {
		allowSave = false;
		refreshActionBar();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the view id, because one listener serves the password, delete and address
		// views.
		if (v.getId() == R.id.editprofile_changePassword) {
			((EditProfileActions)getBaseActivity()).goToChangePassword();
		} else if (v.getId() == R.id.editprofile_delete) {
			((EditProfileActions)getBaseActivity()).deleteAccount();
		} else if (v.getId() == R.id.editprofile_address) {
			Analytics.trackFirebaseAddressUpdateInit("profile");
			AlertDialog.Builder alert = new AlertDialog.Builder(getBaseActivity());
			// The chooser's view is placed inside an AlertDialog, and this fragment receives its
			// callbacks. mDialogue is cleared on cancel so the callbacks do not close a dismissed
			// dialogue.
			ChooseAddress addressChooser = ChooseAddress.getInstance();
			addressChooser.setDialogueListener(this);
			mDialogue = alert.setView(addressChooser.createView(getBaseActivity().getLayoutInflater(), getBaseActivity())).
			setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					mDialogue = null;
				}
			}).
			show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Saving is offered only when the new state differs from the stored user. Switching back
		// to the stored state does not hide the save button.
		if (buttonView.getId() == R.id.editprofile_menupref) {
            if (isChecked) {
                mEmailFreqLayout.setVisibility(View.VISIBLE);
            } else {
                mEmailFreqLayout.setVisibility(View.GONE);
            }
			if (Data.getUser().getReceiveMenuEmail() != isChecked) showSaveOption();
		} else if (buttonView.getId() == R.id.editprofile_newspref) {
			if (Data.getUser().getReceiveNewsEmail() != isChecked) showSaveOption();
		} else if (buttonView.getId() == R.id.editprofile_offerspref) {
			if (Data.getUser().getReceiveOffersEmail() != isChecked) showSaveOption();
		}
	}

	@Override
	public void onAddressChosen(final ZaltadorAddress address) {
		// The chooser is closed first, even when the address turns out to be null or already the
		// default.
		if (mDialogue != null) {
			mDialogue.cancel();
			mDialogue = null;
		}
		if (address == null) {
			ZaltadorLog.e(TAG, "onAddressChosen called with null address");
			return;
		}
		// Already the default address, nothing to change
		if (Data.getUser().getDefaultAddress() != null
				&& address.getId().equalsIgnoreCase(Data.getUser().getDefaultAddress().getId())) {
			return;
		}
		// The default address changes only after the user confirms. testInRange then runs against
		// the new address.
		AlertDialog.Builder alert = new AlertDialog.Builder(getBaseActivity());
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				((Checkout.CheckoutActions)getBaseActivity()).setDefaultAddress(address.getId());
				testInRange();
			}
		};
		ChooseAddress.showConfirmationDialogue(alert, listener, null);
	}

	@Override
	public void onDialogueFailed() {
		// Same close-and-clear step as in onAddressChosen, so a later callback finds no open
		// dialogue.
		if( mDialogue != null) {
			mDialogue.cancel();
			mDialogue = null;
		}
	}

	@Override
	public void onNewAddressChosen() {
		// Closes the chooser before the host opens the add-address flow. The "editprofile" tag
		// tells the host which screen started it.
		if( mDialogue != null) {
			mDialogue.cancel();
			mDialogue = null;
		}
		((Checkout.CheckoutActions)getBaseActivity()).addAddress("editprofile");
	}

	@Override
	public void onPaymentMethodFieldClicked() {
		((Checkout.PaymentActions)getBaseActivity()).goToPaymentSelect(null);
	}

	/**
	 * Watches one of the three text fields; field is inherited from CustomFieldWatcher. Any edit
	 * that differs from the stored value enables saving.
	 */
	public class FieldWatcher extends CustomFieldWatcher {

		public FieldWatcher(EditText view) {
			super(view);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// With no user there is nothing to compare against, so edits never enable saving.
			if (Data.getUser() == null) return;
			// Stays empty for any field other than name, email or phone.
			String original = "";
			if (field.getId() == R.id.editprofile_name) {
				original = Data.getUser().getName();
			} else if (field.getId() == R.id.editprofile_email) {
				original = Data.getUser().getEmail();
			} else if (field.getId() == R.id.editprofile_phone) {
				original = Data.getUser().getPhone();
			}

			// If the stored value is null, any text counts as a change, even empty text, because
			// "".equals(null) is false.
			if (!field.getText().toString().equals(original)) {
				showSaveOption();
			}
		}

	}
}
