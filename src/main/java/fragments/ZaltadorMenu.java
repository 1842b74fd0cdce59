/*
 * Side menu whose items report the user's choice to an OnSlideMenuSelection listener, taken from
 * setListener or, if that was never called, from the host activity on first click. A refresh sets
 * the current-order entry from the order cached in the host activity, then updates it when the
 * API's current-order request answers; the sign-in entry versus the profile and logout entries
 * follow whether Data holds a user. The refresh on start goes through onOpenMenu, which skips it
 * while the current fragment is Intro, while login and logout notices refresh directly.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import api.ZaltadorApiResponseHandler;
import api.ZaltadorApiUnauthorizedException;
import api.models.ZaltadorModelInterface;
import api.models.ZaltadorOrder;

import global.Data;
import global.ZaltadorLog;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.R;

public class ZaltadorMenu extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "ZALTADOR_ZaltadorMenu";

	View mMenuContainer;

	View mCurrentOrder;
	View mHome;
	View mMyZaltador;
	View mProfile;
	View mSignIn;
	View mContact;
	View mLogout;
	View mTomorrow;

	/**
	 * Receives menu choices; it may be null until setListener is called or onClick fetches it from
	 * the activity.
	 */
	OnSlideMenuSelection mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.menu, null);

		mCurrentOrder = v.findViewById(R.id.menu_order);
		mHome = v.findViewById(R.id.menu_home);
		mTomorrow = v.findViewById(R.id.menu_tomorrow);
		mMyZaltador = v.findViewById(R.id.menu_myforky);
		mProfile = v.findViewById(R.id.menu_profile);
		mSignIn = v.findViewById(R.id.menu_signin);
		mContact = v.findViewById(R.id.menu_contact);
		mLogout = v.findViewById(R.id.menu_logout);
		mMenuContainer = v.findViewById(R.id.menu_container);

		mCurrentOrder.setOnClickListener(this);
		mHome.setOnClickListener(this);
		mTomorrow.setOnClickListener(this);
		mMyZaltador.setOnClickListener(this);
		mProfile.setOnClickListener(this);
		mSignIn.setOnClickListener(this);
		mContact.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		mMenuContainer.setOnClickListener(this);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		onOpenMenu();

	}

	/**
	 * Will refresh menu only if menu is opened OUTSIDE of Intro
	 */
	public void onOpenMenu() {

		ZaltadorLog.d(TAG, "onOpenMenu");

		// Only a BaseActivity host can report its current fragment; any other host always
		// refreshes.
		if (getBaseActivity() instanceof BaseActivity
				&& ((BaseActivity) getBaseActivity()).getCurrentFragment() instanceof Intro) {
			// Dont refresh menu inside Intro
		} else {
			// Do refresh menu outside of Intro
			refreshMenu();
		}
	}

	public void refreshMenu() {

		// Without an activity the menu can only hide the current-order entry, because the rest of
		// the refresh needs the host.
		if (getBaseActivity() == null) {
			disableCurrentOrderLink();
			return;
		}

		((BaseActivity) getBaseActivity()).hideSoftKeyboard();

		// Hiding the keyboard and moving focus to the container takes focus away from other views.
		mMenuContainer.requestFocus();

		// Shows the entry at once from the order the host activity already holds, before the
		// network reply arrives; the host must implement CurrentOrder.CongratsActions.
		if (((CurrentOrder.CongratsActions) getBaseActivity()).getCurrentOrder() == null) {
			disableCurrentOrderLink();
		} else {
			enableCurrentOrderLink();
		}

		Data.getApi().getCurrentOrder(
				new ZaltadorApiResponseHandler(false) {

					@Override
					public void onSuccess(ZaltadorModelInterface response) {
						super.onSuccess(response);
						ZaltadorOrder order = (ZaltadorOrder) response;

						ZaltadorLog.d(TAG, "order " + order.getId());

						((CurrentOrder.CongratsActions) getBaseActivity())
								.setCurrentOrder(order);

						enableCurrentOrderLink();

						// If the user is on the current-order screen, that screen is told to
						// refresh so it shows the order just received.
						if (getBaseActivity() instanceof BaseActivity
								&& ((BaseActivity) getBaseActivity())
										.getCurrentFragment() instanceof CurrentOrder) {
							((CurrentOrder) ((BaseActivity) getBaseActivity())
									.getCurrentFragment()).refreshOrder();
						}
					}

					@Override
					public void onFailure(Throwable e, String errorResponse) {
						// An unauthorized reply ends the request quietly; after any failure the
						// cached order is cleared and the entry hidden.
						if (e instanceof ZaltadorApiUnauthorizedException) {
							super.onCompleted(); // unauthorized: no error shown
						} else
							super.onFailure(e, errorResponse);

						((CurrentOrder.CongratsActions) getBaseActivity())
								.setCurrentOrder(null);

						// Not logged in or some other error, disable the
						// currentorder link
						disableCurrentOrderLink();

					}
				});

		// Runs right after the request starts, not after its reply. MyZaltador stays hidden in both
		// states.
		if (Data.getUser() != null) {
			mSignIn.setVisibility(View.GONE);
			mMyZaltador.setVisibility(View.GONE);
			mProfile.setVisibility(View.VISIBLE);
			mLogout.setVisibility(View.VISIBLE);
		} else {
			mSignIn.setVisibility(View.VISIBLE);
			mMyZaltador.setVisibility(View.GONE);
			mProfile.setVisibility(View.GONE);
			mLogout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {

		ZaltadorLog.d(TAG, "onClick in menu");

		// Recovers the listener from the host activity, which must implement OnSlideMenuSelection;
		// if it still cannot be found, the click is ignored.
		if (mListener == null) {
			ZaltadorLog.d(TAG, "mListener is null");
			if (getBaseActivity() != null) {
				mListener = ((OnSlideMenuSelection) getBaseActivity()).getListener();
			} 
		}

		if (mListener == null) {
			ZaltadorLog.d(TAG, "Failed to reset mListener via MainActivity");
			return;
		}
		
		if (v.getId() == R.id.menu_home) {
			ZaltadorLog.d(TAG, "click menu_home");
			mListener.onHome(false);
		} else if(v.getId() == R.id.menu_tomorrow) {
			ZaltadorLog.d(TAG, "click menu_tomorrow");
			mListener.onHome(true);
		} else if (v.getId() == R.id.menu_myforky) {
			ZaltadorLog.d(TAG, "click menu_myforky");
			mListener.onMyZaltador();
		} else if (v.getId() == R.id.menu_order) {
			ZaltadorLog.d(TAG, "click menu_order");
			mListener.onOrder();
		} else if (v.getId() == R.id.menu_profile) {
			ZaltadorLog.d(TAG, "click menu_profile");
			mListener.onProfile();
		} else if (v.getId() == R.id.menu_signin) {
			// Sign-in uses the same onProfile callback as the profile item.
			ZaltadorLog.d(TAG, "click menu_signin");
			mListener.onProfile();
		} else if (v.getId() == R.id.menu_contact) {
			ZaltadorLog.d(TAG, "click menu_contact");
			mListener.onContact();
		} else if (v.getId() == R.id.menu_logout) {
			ZaltadorLog.d(TAG, "click menu_logout");
			mListener.onLogout();
		} else if (v.getId() == R.id.menu_container) {
			ZaltadorLog.d(TAG, "click menu_container");
			// Click on menu container, to stop propagation to main container
		}

	}

	public static ZaltadorMenu getInstance() {
		return new ZaltadorMenu();
	}

	public void setListener(OnSlideMenuSelection listener) {
		mListener = listener;
	}

	/**
	 * Both link helpers do nothing while mCurrentOrder is null, as before onCreateView has found
	 * the views.
	 */
	private void disableCurrentOrderLink() {
		if (mCurrentOrder != null) {
			ZaltadorLog.d(TAG, "disabled current order link");
			mCurrentOrder.setEnabled(false);
			mCurrentOrder.setVisibility(View.GONE);
		}
	}

	private void enableCurrentOrderLink() {
		if (mCurrentOrder != null) {
			ZaltadorLog.d(TAG, "enabled current order link");
			mCurrentOrder.setEnabled(true);
			mCurrentOrder.setVisibility(View.VISIBLE);
		}
	}

	public static interface OnSlideMenuSelection {

		public void onHome(boolean tomorrow);

		public void onMyZaltador();

		public void onOrder();

		/**
		 * No item in onClick calls onReferral.
		 */
		public void onReferral();

		public void onContact();

		public void onProfile();

		public void onLogout();

		public OnSlideMenuSelection getListener();

	}
	
	/**
	 * Login and logout refresh directly, without the Intro check in onOpenMenu.
	 */
	public void onUserLogout() {
		refreshMenu();
	}

	public void onUserLogin() {
		refreshMenu();
	}

	@Override
	public String getScreenName() {
		return "menu";
	}

}
