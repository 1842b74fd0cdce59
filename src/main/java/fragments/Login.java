/*
 * Collects an email and password, checks them locally and passes them to the host activity through
 * LoginInputActions; it can also request a password reset for the typed email. onStart wires the
 * two click targets, pre-fills the email from the stored user, focuses that field and asks for the
 * soft keyboard. The reset request goes to the API, and its reply is shown as a toast, with
 * specific messages for status 401 and 404.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import api.ZaltadorApiResponseHandler;
import api.models.ZaltadorUser;

import global.Analytics;
import global.Data;
import global.Utils;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.R;

public class Login extends BaseFragment implements View.OnClickListener {

	EditText mEmailField;
	EditText mPasswordField;
	TextView mForgotPassword;
	TextView mContinue;
	/**
	 * Held in fields so the reset callback can put the address into its success message after the
	 * click has returned.
	 */
	String email;
	String password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.login, null);

		mEmailField = (EditText) v.findViewById(R.id.login_email);
		mPasswordField = (EditText) v.findViewById(R.id.login_password);
		mForgotPassword = (TextView) v.findViewById(R.id.login_forgotPassword);
		mContinue = (TextView) v.findViewById(R.id.login_continue);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		mContinue.setOnClickListener(this);
		mForgotPassword.setOnClickListener(this);

		ZaltadorUser user = Data.getUser();
		// Pre-fills only when a stored user has a non-empty email.
		if (user != null && !TextUtils.isEmpty(user.getEmail())) {
			mEmailField.setText(user.getEmail());
		}

		mEmailField.requestFocus();

		getBaseActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// This later call replaces the mode set just above, keeping resize and also asking for the
		// keyboard to be shown.
		getBaseActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		InputMethodManager imm = (InputMethodManager) getBaseActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// An explicit request so the keyboard opens on the focused email field.
		imm.showSoftInput(mEmailField, InputMethodManager.SHOW_IMPLICIT);

		Analytics.trackIntercom("visited login screen");
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.login_forgotPassword) {

			email = mEmailField.getText().toString();

			// A blank or malformed address stops the reset before any request is sent.
			if (TextUtils.isEmpty(email) || !Utils.isValidEmail(email)) {
				showToastMsg(R.string.signup_mailError);
				return;
			}

			Data.getApi().resetPassword(email, new ZaltadorApiResponseHandler() {

				@Override
				public void onSuccess() {
					super.onSuccess();

					showToastMsg(Login.this.getContext().getString(
							R.string.login_forgotPassword_success).replace(
							"$1", email));
				}

				@Override
				public void onFailure(Throwable e, String errorResponse) {

					// For 401 and 404 this calls onCompleted instead of the base onFailure and
					// shows its own toast; any other status goes to the base failure handling.
					if (getStatusCode() == 401) {
						super.onCompleted();
						showToastMsg(R.string.login_forgotPassword_tooSoon);
					} else if (getStatusCode() == 404) {
						super.onCompleted();
						showToastMsg(R.string.login_forgotPassword_noEmail);
					} else
						super.onFailure(e, errorResponse);
				}
			});

		} else if (v.getId() == R.id.login_continue) {

			((BaseActivity) getBaseActivity()).hideSoftKeyboard();

			email = mEmailField.getText().toString();
			password = mPasswordField.getText().toString();

			// Checks run in order and the first failure returns: both fields are required, then
			// the email format, then Utils.isValidPassword.
			if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
				((BaseActivity) getBaseActivity()).showError(getContext()
						.getString(R.string.input_required_error));

				return;
			}

			if (!TextUtils.isEmpty(email) && !Utils.isValidEmail(email)) {

				showToastMsg(R.string.signup_mailError);
				return;
			}
			if (!TextUtils.isEmpty(password) && !Utils.isValidPassword(password)) {

				showToastMsg(R.string.signup_smallPassword);
				return;
			}

			// Reached only when every check passes; the host activity must implement
			// LoginInputActions.
			Analytics.trackIntercom("clicked login");

			((LoginInputActions) getBaseActivity()).onLoginFieldsCompleted(
					email, password);

		}
	}

	@Override
	public int getActionBarTitle() {
		return R.string.login_title;
	}

	@Override
	public int getActionBarLeftTextResource() {
		return R.string.back;
	}

	@Override
	public void onActionBarLeftClick() {
		goBack();
	}

	@Override
	public String getScreenName() {
		return "login";
	}

	/**
	 * Implemented by the host activity; onClick here only calls onLoginFieldsCompleted.
	 */
	public static interface LoginInputActions {

		public void goToSignup(boolean finishAllFlow);

		public void goToLoginOrSignup();

		public void onLoginFieldsCompleted(String email, String password);

	}
}
