/*
 * Shows a three-page swipeable introduction with progress dots, left and right arrows, and buttons
 * for sign-in, sign-up, skip and terms of use. onCreateView reads the page texts from string
 * arrays, binds every button to this fragment's onClick, and hands parallel per-page arrays of
 * backgrounds, headers, icons, titles and messages to IntroAdapter, which builds each page view.
 * Page changes, whether from swiping or from the arrows, come back through onPageSelected, which
 * keeps mCurrentPage, the dots and the arrow visibility in step. Account actions go to the host
 * activity, which must implement LoginSignup.LoginSignupActions and be a MainActivity for the skip
 * buttons to work.
 */
package fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import global.Analytics;

import gr.zaltador.library.MainActivity;
import gr.zaltador.library.R;
import gr.zaltador.library.ui.DotsProgressView;

import java.util.Arrays;

public class Intro extends BaseFragment implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	private static final String TAG = "ZALTADOR_intro";

	DotsProgressView progressView;

	View fbButton;
	View registerButton;
	View loginButton;
	View arrowLeft;
	View arrowRight;
	View skipButton;
	View skipButtonTomorrow;
	View mTermsOfUseLink;
	View mConnectButton;

	ViewPager mPager;

	/**
	 * Index of the page last reported to onPageSelected; the arrow handlers step from it.
	 */
	int mCurrentPage = 0;
	/**
	 * One entry per page, and 0 means the page shows no icon, so IntroAdapter hides the icon view.
	 * Its length, 3, sets the page count and the last-page index used for the right arrow.
	 */
	int[] icons = { 0, R.drawable.intro_2_icon,
			R.drawable.intro_3_icon };

	/**
	 * Only the first page has a header image; entries of 0 hide the header view.
	 */
	int[] headers = { R.drawable.intro_hello, 0, 0 };

	int[] backgrounds = { R.drawable.intro_1_bg, R.drawable.intro_2_bg,
			R.drawable.intro_3_bg };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.intro, null);

		// These string arrays must hold exactly as many entries as icons, or IntroAdapter's
		// constructor throws.
		String[] _titles = getResources().getStringArray(R.array.intro_titles);
		String[] _messages = getResources().getStringArray(
				R.array.intro_messages);

		// copyOfRange over the full range returns a new array of the same length, so the adapter
		// receives separate arrays rather than the resource results or the field's previous array.
		String[] titles = Arrays.copyOfRange(_titles, 0, _titles.length);
		String[] messages = Arrays.copyOfRange(_messages, 0, _messages.length);
		icons = Arrays.copyOfRange(icons, 0, icons.length);
		backgrounds = Arrays.copyOfRange(backgrounds, 0, backgrounds.length);

		arrowLeft = v.findViewById(R.id.intro_arrow_left);
		arrowRight = v.findViewById(R.id.intro_arrow_right);
		skipButton = v.findViewById(R.id.intro_skip);
		skipButtonTomorrow = v.findViewById(R.id.intro_skip_tomorrow);
		loginButton = v.findViewById(R.id.intro_login);
		fbButton = v.findViewById(R.id.intro_fbLogin);
		registerButton = v.findViewById(R.id.intro_gotoemail);
		mTermsOfUseLink = v.findViewById(R.id.intro_termsOfUseLink);
		mConnectButton = v.findViewById(R.id.intro_connect);

		mConnectButton.setOnClickListener(this);
		arrowLeft.setOnClickListener(this);
		arrowRight.setOnClickListener(this);
		skipButton.setOnClickListener(this);
		skipButtonTomorrow.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		fbButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		mTermsOfUseLink.setOnClickListener(this);

		progressView = (DotsProgressView) v.findViewById(R.id.intro_progress);

		// Runs before the pager exists, to set the dots and arrows for the starting page. It only
		// touches progressView and the arrows, so those must be found above first. With
		// mCurrentPage at 0, the left arrow is hidden and the right one is shown.
		onPageSelected(mCurrentPage);

		mPager = (ViewPager) v.findViewById(R.id.intro_pager);
		mPager.setAdapter(new IntroAdapter(getActivity(), mPager, backgrounds,
				headers, icons, titles, messages));

		// Registered after the adapter, so later page changes reach onPageSelected, including
		// those caused by the arrows' setCurrentItem calls.
		mPager.addOnPageChangeListener(this);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		Analytics.trackIntercom("app entered intro screen");

		// Resizes the window when the soft keyboard appears.
		getBaseActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean hasNavigationBar() {
		return false;
	}

	@Override
	public void onClick(View v) {

		// Moves one page back; on page 0 nothing happens, and onPageSelected has hidden this arrow
		// there.
		if (v.getId() == R.id.intro_arrow_left) {
			if (mCurrentPage > 0)
				mPager.setCurrentItem(mCurrentPage - 1);
		} else if (v.getId() == R.id.intro_arrow_right) {
			// Moves one page forward; onPageSelected hides this arrow on the last page, index 2.
			if (mCurrentPage < icons.length)
				mPager.setCurrentItem(mCurrentPage + 1);
		} else if (v.getId() == R.id.intro_fbLogin) {
			// The host activity must implement LoginSignup.LoginSignupActions, otherwise the cast
			// below throws ClassCastException.
			Analytics.trackIntercom("app pressed facebook login button");
			((LoginSignup.LoginSignupActions) getBaseActivity()).loginViaFB();
		} else if (v.getId() == R.id.intro_gotoemail) {
			((LoginSignup.LoginSignupActions) getBaseActivity()).goToSignup(false);
		} else if (v.getId() == R.id.intro_login) {
			((LoginSignup.LoginSignupActions) getBaseActivity()).goToLogin(false);
		} else if (v.getId() == R.id.intro_skip) {
			// Both skip buttons log the same events and differ only in the second goToHome
			// argument: false here, true for the tomorrow button.
			Analytics.trackIntercom("app pressed skip intro");
			Analytics.trackFirebaseIntroSkipped();
			((MainActivity) getActivity()).goToHome(true, false);
		} else if (v.getId() == R.id.intro_skip_tomorrow) {
			Analytics.trackIntercom("app pressed skip intro");
			Analytics.trackFirebaseIntroSkipped();
			((MainActivity) getActivity()).goToHome(true, true);
		} else if (v.getId() == R.id.intro_termsOfUseLink) {
			// Opens the terms-of-use address from string resources in whichever app handles a view
			// intent for it.
			Uri webpage = Uri.parse(getStringResource(R.string.termsofuse_url));
			Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
			startActivity(myIntent);
		} else if (v.getId() == R.id.intro_connect) {
			((LoginSignup.LoginSignupActions) getBaseActivity()).goToLogin(false);
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {

		// The dots show the new position. For example, position 1 makes both arrows visible, and
		// position 2 hides the right one.
		progressView.setValue(position);
		mCurrentPage = position;

		if (mCurrentPage <= 0) {
			arrowLeft.setVisibility(View.INVISIBLE);
		} else {
			arrowLeft.setVisibility(View.VISIBLE);
		}

		if (mCurrentPage >= (icons.length - 1)) {
			arrowRight.setVisibility(View.INVISIBLE);
		} else {
			arrowRight.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds one page view per index from parallel arrays; the page count is icons.length, and the
	 * constructor requires every array to have that length.
	 */
	static class IntroAdapter extends PagerAdapter {

		Context ctxt;
		LayoutInflater inflater;
		ViewPager pager;

		int[] icons;
		int[] headers;
		String[] titles;

		String[] messages;

		int[] backgroundIds;

		public IntroAdapter(Context context, ViewPager pager,
				int[] backgroundIds, int[] headers, int[] icons,
				String[] titles, String[] messages) {
			super();

			this.inflater = LayoutInflater.from(context);
			ctxt = context;
			this.pager = pager;

			// Rejects null arrays or mismatched lengths up front, so instantiateItem can index all
			// five arrays by position; for example, 3 icons with 4 titles throws.
			if (headers == null || icons == null || titles == null
					|| messages == null || backgroundIds == null
					|| icons.length != titles.length
					|| icons.length != messages.length
					|| icons.length != backgroundIds.length
					|| icons.length != headers.length)
				throw new RuntimeException(
						"Use the same number of backgounds, icons, titles & message in pager");

			this.backgroundIds = backgroundIds;
			this.headers = headers;
			this.icons = icons;
			this.titles = titles;
			this.messages = messages;
		}

		@Override
		public int getCount() {
			return icons.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View layout = inflater.inflate(R.layout.intro_pager, null);

			ImageView background = (ImageView) layout
					.findViewById(R.id.intro_pager_background);
			ImageView icon = (ImageView) layout
					.findViewById(R.id.intro_pager_icon);
			ImageView headerView = (ImageView) layout
					.findViewById(R.id.intro_pager_header);
			TextView title = (TextView) layout
					.findViewById(R.id.intro_pager_title);
			TextView message = (TextView) layout
					.findViewById(R.id.intro_pager_message);

			// The background is always loaded, and every image here is loaded from a resource id
			// through Picasso.
			Picasso.with(ctxt).load(backgroundIds[position]).into(background);

			// An id of 0 marks an absent image, and GONE removes the view from the layout instead
			// of leaving blank space.
			if (icons[position] != 0) {
				Picasso.with(ctxt).load(icons[position]).into(icon);
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}

			if (headers[position] != 0) {
				Picasso.with(ctxt).load(headers[position]).into(headerView);
				headerView.setVisibility(View.VISIBLE);
			} else {
				headerView.setVisibility(View.GONE);
			}

			// isEmpty treats null and empty strings alike, so a blank array entry drops the title
			// from that page.
			if (TextUtils.isEmpty(titles[position])) {
				title.setVisibility(View.GONE);
			} else {
				title.setText(titles[position]);
				title.setVisibility(View.VISIBLE);
			}

			if (TextUtils.isEmpty(messages[position])) {
				message.setVisibility(View.GONE);
			} else {
				message.setText(messages[position]);
				message.setVisibility(View.VISIBLE);
			}

			// The page adds itself to the container and is also the key object returned to the
			// pager. That is why isViewFromObject compares by identity and destroyItem casts the
			// object back to a View.
			container.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	@Override
	public String getScreenName() {
		return "intro";
	}

	@Override
	public boolean isFinalBack() {
		return true;
	}
}
