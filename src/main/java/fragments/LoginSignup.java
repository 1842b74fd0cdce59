/*
 * Offers email sign-up, Facebook login, login for existing accounts and a terms-of-use link,
 * forwarding each choice to the host activity through LoginSignupActions. Click listeners are
 * attached in onStart, each time the fragment starts, after onCreateView has found the views.
 */
package fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import global.Analytics;

import gr.zaltador.library.R;

public class LoginSignup extends BaseFragment implements View.OnClickListener {

	View authButton;

	Button mGoToSignup;
	View mTermsOfUseLink;
	View mConnect;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.login_signup, null);

		mGoToSignup = (Button) v.findViewById(R.id.loginsignup_gotoemail);
		authButton = v.findViewById(R.id.loginsignup_fbLogin);
		mTermsOfUseLink = v.findViewById(R.id.loginsignup_termsOfUseLink);
		mConnect = v.findViewById(R.id.loginsignup_connect);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		mGoToSignup.setOnClickListener(this);
		authButton.setOnClickListener(this);
		mTermsOfUseLink.setOnClickListener(this);
		mConnect.setOnClickListener(this);

		Analytics.trackIntercom("app entered login/signup screen");
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.loginsignup_gotoemail) {
			((LoginSignupActions) getBaseActivity()).goToSignup(false);
		} else if (v.getId() == R.id.loginsignup_fbLogin) {
			Analytics.trackIntercom("app pressed facebook login button");
			((LoginSignupActions) getBaseActivity()).loginViaFB();

		} else if (v.getId() == R.id.loginsignup_termsOfUseLink) {
			// Opens the terms-of-use address with a view intent, the same way Intro does.
			Uri webpage = Uri.parse(getStringResource(R.string.termsofuse_url));
			Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
			startActivity(myIntent);
		} else if (v.getId() == R.id.loginsignup_connect) {
			((LoginSignupActions) getBaseActivity()).goToLogin(false);
		}
	}

	/**
	 * The action bar's right button leads to login, the same target as the connect view.
	 */
	@Override
	public void onActionBarRightClick() {
		((LoginSignupActions) getBaseActivity()).goToLogin(false);
	}

	@Override
	public int getActionBarLeftTextResource() {
		return R.string.cancel;
	}

	@Override
	public void onActionBarLeftClick() {
		goBack();
	}

	@Override
	public int getActionBarRightTextResource() {
		return -1;
	}
	
	@Override
	public String getScreenName() {
		return "login_signup";
	}

	/**
	 * Navigation callbacks the host activity must implement. Both this fragment and Intro cast the
	 * activity to this interface, so a host without it fails with ClassCastException on click.
	 */
	public static interface LoginSignupActions {

		public void goToSignup(boolean finishAllFlow);

		public void goToLogin(boolean finishAllFlow);

		public void goToHome(boolean animate, boolean tomorrow);

		public void loginViaFB();
	}

}
