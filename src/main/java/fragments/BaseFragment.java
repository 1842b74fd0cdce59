/*
 * Base class for the app's screen fragments: it supplies default action bar settings for
 * subclasses to override, analytics calls on start and resume, and helpers for the notification
 * bar, toasts, alerts and back navigation. On each start it counts itself in a static counter
 * shared by all instances, identifies the logged-in user, and checks the host's selected address
 * against the delivery range. That check puts either an out-of-range message or the update warning
 * on the host's notification bar. The notification helpers act only when the host is a
 * MainActivity and do nothing otherwise.
 */
package fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import api.models.ZaltadorAddress;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.MainActivity;
import gr.zaltador.library.R;

public abstract class BaseFragment extends Fragment{

    private static final String TAG = "ZALTADOR_BaseFragment";
    Context mContext;
    Activity mActivity;

    /**
     * Shared by every instance: each onStart adds one and each onStop takes one away, so it counts
     * fragments that are currently started.
     */
    public static int fragments_num = 0;

    public abstract String getScreenName();

    public boolean hasNavigationBar() { return true; }

    /**
     * These defaults return -1 rather than a resource id, and the title string defaults to empty;
     * subclasses override only the ones they use.
     */
    public int getActionBarTitle() { return -1; }

    public int getActionBarRightImageResource() { return -1; }

    public boolean isFinalBack() { return false; }

    public boolean enableActionBarCenterCustomLayout(){ return false; }

    public int getActionBarTitleImageResource() { return -1; }

    public int getActionBarLeftImageResource() { return -1; }

    public void onActionBarLeftClick() { }

    public void onActionBarRightClick() { }

    public void onActionBarTitleClick() { }

    public int getActionBarLeftTextResource(){
        return -1;
    }

    public int getActionBarRightTextResource(){
        return -1;
    }

    public String getActionBarTitleString() { return ""; }

    public boolean hasMenu(){ return false; }

    @Deprecated
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context is kept rather than the activity, and the activity is also
        // stored so getBaseActivity and getContext still have a value when getActivity returns
        // null.
        mContext = context.getApplicationContext();
        mActivity = getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        ZaltadorLog.d(TAG, "BaseFragment.onStart");
        fragments_num++;

        // The user is identified only when one is stored and its id is non-empty.
        if (Data.getUser() != null && !TextUtils.isEmpty(Data.getUser().getId()))
            Analytics.identify(Data.getUser().getId());


        // A false result means an out-of-range message is already on the bar, so the update
        // warning is refreshed only when the address is in range or there is nothing to check.
        if (testInRange()) {
            testCompatibility();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any exception from setting the current screen is ignored, so the screen view tracking
        // below still runs.
        try{
            Analytics.setCurrentScreen(mActivity, getScreenName());
        }
        catch (Exception e){}

        // The menu fragment is left out of screen view tracking.
        if (!(this instanceof ZaltadorMenu))
            Analytics.trackFireBaseScreenView(getScreenName());
    }


    /*
        Checks the address selected in the host activity (if it offers one) and shows
        the out of range warning when needed. Returns true when there is nothing to check.
     */
    public boolean testInRange(){
        // getBaseActivity falls back to the activity stored at attach, so the check still works
        // while getActivity is null.
        if (getBaseActivity() != null &&
                Home.DishListActions.class.isAssignableFrom(getBaseActivity().getClass()) &&
                ((Home.DishListActions)getBaseActivity()).getSelectedAddress() != null){
            return testInRange(((Home.DishListActions)getBaseActivity()).getSelectedAddress());
        } else {
            return true;
        }
    }

    public boolean testInRange(ZaltadorAddress addr){
        // With no address there is no range to warn about, so the bar shows only the update
        // warning, if one is flagged.
        if (addr == null){
            testCompatibility();
            return true;
        }

        // For example, an address in range for lunch but not for dinner shows the dinner message.
        // One in range for dinner only shows the lunch message. One in range for neither keeps the
        // general message.
        if (!addr.isWithinRange()){
            String otherBannerString = mContext.getString(R.string.out_of_range);

            if (addr.isWithinRangeLunch() && !addr.isWithinRangeDinner())
                otherBannerString = mContext.getString(R.string.out_of_range_dinner);
            else if (!addr.isWithinRangeLunch() && addr.isWithinRangeDinner())
                otherBannerString = mContext.getString(R.string.out_of_range_lunch);

            showNotification(otherBannerString);
            Analytics.addUserPropertyOnIntercom("in range", "out of range");
            return false;
        }
        else {
            testCompatibility();
            Analytics.addUserPropertyOnIntercom("in range", "in range");
            return true;
        }
    }

    public void testCompatibility(){
        if (mActivity != null &&
                mActivity instanceof MainActivity){
            // The host's update flag decides between showing the warning and hiding the bar.
            if (((MainActivity)mActivity).getShowUpdateWarning())
                ((MainActivity)mActivity).showNotification(mContext.getString(R.string.home_updateWarning));
            else
                ((MainActivity)mActivity).hideNotification();
        }
    }

    public void showNotification(int resId){
        showNotification(mContext.getString(resId));
    }

    public void showNotification(String txt){
        if (mActivity != null &&
            mActivity instanceof MainActivity){
            ((MainActivity)mActivity).showNotification(txt);
        }
    }

    public void hideNotification(){
        if (mActivity != null &&
                mActivity instanceof MainActivity){
            ((MainActivity)mActivity).hideNotification();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The guard keeps the counter from going below zero when a stop has no counted start.
        if(fragments_num > 0)  {
            fragments_num--;
        }
    }

    public void onNotificationBarClick(){
        ZaltadorLog.d(TAG, "onNotificationBarClick");
    }

    public void goBack(){
        // Back handling goes to the host activity when it is a BaseActivity; otherwise the
        // fragment back stack is popped.
        if (getActivity() != null && getActivity() instanceof BaseActivity)
            ((BaseActivity)getActivity()).onBackPressed();
        else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    protected void refreshActionBar(){
        if (getActivity() != null && getActivity() instanceof BaseActivity){
            ((BaseActivity)getActivity()).refreshActionBar();
        }
    }

    protected void showToastMsg(int resId){
        // The toast and alert helpers call getActivity directly, so they need the fragment to be
        // attached.
        showToastMsg(getActivity().getString(resId));
    }

    protected void showToastMsg(String txt){
        Toast.makeText(getActivity(), txt, Toast.LENGTH_SHORT).show();
    }

    protected void showToastMsgLong(int resId){
        showToastMsgLong(getActivity().getString(resId));
    }

    protected void showToastMsgLong(String txt){
        Toast.makeText(getActivity(), txt, Toast.LENGTH_LONG).show();
    }

    protected void showAlert(int resId){
        showAlert(getActivity().getString(resId));
    }

    protected void showAlert(String txt){
        new AlertDialog.Builder(getActivity())
                .setMessage(txt)
                .setPositiveButton("OK", null)
                .create().show();
    }

    public Activity getBaseActivity(){
        if (getActivity() == null)
            return mActivity;
        return getActivity();
    }

    @Override
    public Context getContext() {
        // mContext is filled in lazily from the stored activity; the result is null if neither was
        // ever set.
        if (mContext == null && mActivity != null)
            mContext = mActivity.getApplicationContext();
        return mContext;
    }

    public String getStringResource(int resId){
        // Fragment.getString needs the fragment to be attached, so a detached fragment reads the
        // string through the stored application context.
        if (!isAdded())
            return getContext().getResources().getString(resId);
        else
            return getString(resId);
    }
}
