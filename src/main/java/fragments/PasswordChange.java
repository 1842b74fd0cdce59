package fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import gr.zaltador.library.R;
import gr.zaltador.library.ui.CustomFieldWatcher;

/**
 * A password-change form with current, new and repeat fields. A FieldWatcher on each field keeps
 * the save button enabled only while the required fields are non-empty. Clicking save checks that
 * new and repeat match. It then hands the values to the host activity through
 * PasswordChangeActions, sending null as the current password when that field is not visible. The
 * host calls onPasswordChangeCompleted to leave the screen.
 */
public class PasswordChange extends BaseFragment implements View.OnClickListener{

	EditText mCurrentPassword;
	EditText mNewPassword;
	EditText mRepeatPassword;
	Button mSaveButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.password_change,null);
		
		mSaveButton = (Button)view.findViewById(R.id.passwordChange_button);
		mCurrentPassword =(EditText) view.findViewById(R.id.passwordChange_current);
		mNewPassword =(EditText) view.findViewById(R.id.passwordChange_new);
		mRepeatPassword =(EditText) view.findViewById(R.id.passwordChange_repeat);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listeners are attached in onStart, after onCreateView has found the views they use.
		mSaveButton.setOnClickListener(this);
		
		mCurrentPassword.addTextChangedListener(new FieldWatcher(mCurrentPassword));
		mNewPassword.addTextChangedListener(new FieldWatcher(mCurrentPassword));
		mRepeatPassword.addTextChangedListener(new FieldWatcher(mCurrentPassword));
		
		// This field's visibility decides two things: the enable rule in FieldWatcher, and whether
		// onClick sends the current password or null.
		mCurrentPassword.setVisibility(View.VISIBLE);
		
		// The Handler is created on the thread running onStart, so the soft-input change runs
		// there about 100 ms later and makes the window resize for the keyboard.
		new Handler().postDelayed(new Runnable() {
		    public void run() {
		    	getActivity().getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		    }
		}, 100);
		
	}
	
	
	

	@Override
	public void onClick(View v) {
		// Stops when the fragment is detached, so the cast to PasswordChangeActions below always
		// has an activity.
		if (getBaseActivity() == null) return;
		
		
		if (v.getId() == R.id.passwordChange_button) {
				
				// The strings must match exactly, so "abc" and "abc " count as different: the
				// toast is shown and nothing is sent.
				if (!mNewPassword.getText().toString().equals(mRepeatPassword.getText().toString())){
					showToastMsg(R.string.passwordChange_notmatching);
					return;
				}
				
				// Only here is matching checked, since the watcher tests only for non-empty
				// fields.
				if (mCurrentPassword.getVisibility() == View.VISIBLE){
					((PasswordChangeActions)getBaseActivity()).changePassword(mCurrentPassword.getText().toString(), mNewPassword.getText().toString());
				}
				else{
					((PasswordChangeActions)getBaseActivity()).changePassword(null, mNewPassword.getText().toString());
				}
		}
	}
	
	/**
	 * Navigates back once the host reports that the change succeeded.
	 */
	public void onPasswordChangeCompleted(){
		goBack();
	}
	
	@Override
	public int getActionBarTitle() {
		return R.string.passwordChange_title;
	}

	@Override
	public int getActionBarLeftTextResource() {
		return R.string.back;
	}

	@Override
	public void onActionBarLeftClick() {
		goBack();
	}
	
	/**
	 * Each instance re-evaluates all three fields on every edit, whichever EditText it was
	 * attached to. For example, current "a", new "b" and repeat "" leave save disabled. Once
	 * repeat has any text, save is enabled, even if it differs from new.
	 */
	public class FieldWatcher extends CustomFieldWatcher {
		public FieldWatcher(EditText et) {
			super(et);
		}

		@Override
		public void afterTextChanged(Editable editable) {
			if ((!TextUtils.isEmpty(mCurrentPassword.getText().toString()) || (mCurrentPassword.getVisibility() != View.VISIBLE)) &&
					!TextUtils.isEmpty(mNewPassword.getText().toString()) && 
					!TextUtils.isEmpty(mRepeatPassword.getText().toString())){
				mSaveButton.setEnabled(true);
			}
			else{
				mSaveButton.setEnabled(false);
			}
		
		}
	}

	/**
	 * The host activity must implement this, because onClick casts getBaseActivity() to it.
	 */
	public interface PasswordChangeActions{
		public void changePassword(String currentPassword, String newPassword);
	}

	@Override
	public String getScreenName() {
		return "change password";
	}
}
