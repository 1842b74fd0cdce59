/*
 * Hosts fragments in R.id.container, swapping them with slide animations and recording the newest
 * one in currentFragment through onTransition, which then rebuilds the custom action bar from
 * overridable getters and hides the keyboard. Other code drives the activity by posting to the
 * static BaseHandler, which can show or hide the one static loader dialog, log out, or toast a
 * string. The static activities_num counts started activities, so onStart and onStop send app
 * opened and app closed events only at the first start and the last stop. Back presses go to the
 * current fragment when it implements OnBackPressedListener; otherwise the back stack is popped
 * and currentFragment is reset from the container.
 */
package gr.zaltador.library;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import fragments.BaseFragment;
import fragments.Checkout;
import fragments.Home;

import global.Analytics;
import global.Data;
import global.ZaltadorLog;
import global.WeakReferenceHandler;

import gr.zaltador.library.ui.CustomActionBar;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Static, so every instance shares one loader; showLoader dismisses the previous dialog before
     * replacing it, which keeps at most one tracked at a time.
     */
    protected static Dialog loader;
    /**
     * True only between onResume and onPause.
     */
    protected boolean isResumed = false;

    private static final String TAG = "ZALTADOR_BaseActivity";
    /**
     * A pending checkout keeps the ordered portions while Home is left for login or address entry.
     */
    private String nextpage = null;

    public String getNextScreen()
    {
        return nextpage;
    }

    /**
     * The value is compared with MainActivity.CHECKOUT in transitionToFragment; null or any other
     * value lets a move away from Home clear the ordered portions.
     */
    public void setNextScreen(String nextscreen)
    {
        nextpage = nextscreen;
    }

    /**
     * Called by BaseHandler for msg_connectionerror; shows the generic error as a short toast.
     */
    public void onConnectionError()
    {
        showError(R.string.generic_error);
    }

    /**
     * Any exception while dismissing, building or showing is swallowed; nulling the field first
     * means a failing getLoaderDialog leaves loader null, and null is returned.
     */
    public Dialog showLoader()
    {
        try
        {
            if (loader != null) loader.dismiss();

            loader = null;
            loader = getLoaderDialog();
            loader.show();

        } catch (Exception e)
        {
        }

        return loader;
    }

    /**
     * The field is cleared even when dismiss throws, so a later showLoader does not touch the old
     * dialog again.
     */
    public void hideLoader()
    {
        if (loader != null)
        {
            try
            {
                loader.dismiss();
            } catch (Exception e)
            {
            }
            loader = null;
        }
    }

    /**
     * A full-screen translucent dialog holding the loader_dialog layout; subclasses may override
     * it to change the look, since showLoader always builds through this method.
     */
    protected Dialog getLoaderDialog()
    {
        Dialog dlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

        View content = LayoutInflater.from(getBaseContext()).inflate(R.layout.loader_dialog, null);

        dlg.addContentView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Back presses and outside touches cannot close it, so it stays until hideLoader or the
        // next showLoader dismisses it.
        dlg.setCancelable(false); // prevent user to cancel loading

        return dlg;
    }

    /**
     * Clears the stored user, delivery person and both tokens in Data, then resets Analytics; the
     * screen itself is left as it is here.
     */
    public void onLogOut()
    {
        ZaltadorLog.d(TAG, "Logging out");
        Data.setUser(null);
        Data.setDeliveryPerson(null);
        Data.setAccessToken(null);
        Data.setRefreshToken(null);
        Analytics.reset();
    }

    public void onLogIn()
    {
        ZaltadorLog.d(TAG, "Logged in");
    }

    public void goTo(Intent intent)
    {
        startActivity(intent);
    }

    /**
     * Relays messages to the referenced BaseActivity. A message may both name an action in what
     * and carry a non-empty String in obj, in which case the action runs and the text is toasted
     * as well.
     */
    public static class BaseHandler extends WeakReferenceHandler<BaseActivity>
    {
        public BaseHandler(BaseActivity context)
        {
            super(context);
        }

        @Override
        protected void handleMessage(BaseActivity context, Message message)
        {
            if (message.what == R.id.msg_connectionerror)
                context.onConnectionError();
            if (message.what == R.id.msg_logout)
                context.onLogOut();
            if (message.what == R.id.msg_showLoader)
                context.showLoader();
            if (message.what == R.id.msg_hideLoader)
                context.hideLoader();
            // The text length picks the toast duration: a 60-character text goes to showErrorLong,
            // a 50-character one to the short showError.
            if (message.obj != null && message.obj instanceof String && !TextUtils.isEmpty((String) message.obj))
            {
                String msg = (String) message.obj;
                if (msg.length() > 50)
                    context.showErrorLong(msg);
                else
                    context.showError(msg);
            }
        }
    }

    /**
     * Raised in onStart and lowered in onStop across all instances, so it counts the activities
     * currently started.
     */
    public static int activities_num = 0;
    /**
     * Reassigned on every onCreate, so messages reach the most recently created activity; it stays
     * null until the first onCreate.
     */
    public static BaseHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        handler = new BaseHandler(this);

        super.onCreate(savedInstanceState);
    }

    /**
     * Installs the toolbar as the support action bar and builds the custom view at once.
     */
    protected void setActionBar(Toolbar toolbar)
    {
        setSupportActionBar(toolbar);
        refreshActionBar();
    }

    /**
     * Set only by onTransition; read by the action bar, the back handling and the app-open event.
     */
    BaseFragment currentFragment;

    /**
     * Builds a fresh CustomActionBar on each call instead of updating the old one. Every getter
     * that returns -1 leaves its slot empty, and each slot that is set reports clicks to this
     * activity's onClick.
     */
    public void refreshActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        // With no action bar, or a hidden one, nothing is rebuilt; state changed meanwhile takes
        // effect on the next call after it is shown.
        if (actionBar == null || !actionBar.isShowing())
            return;

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setHomeButtonEnabled(false);

        final CustomActionBar customActionBar = new CustomActionBar(this);

        customActionBar.clearRightView();
        // The right style follows actionBarRightEnabled, toggled through disableActionBarRight and
        // enableActionBarRight.
        if (actionBarRightEnabled)
            customActionBar.setRightTextStyleEnabled();
        else
            customActionBar.setRightTextStyleDisabled();
        if (getActionBarRightImageResource() != -1)
            customActionBar.setRightImageView(getActionBarRightImageResource(), this);
        if (getActionBarRightTextResource() != -1)
            customActionBar.setRightTextView(getActionBarRightTextResource(), this);

        customActionBar.clearLeftView();
        if (getActionBarLeftImageResource() != -1)
            customActionBar.setLeftImageView(getActionBarLeftImageResource(), this);
        if (getActionBarLeftTextResource() != -1)
            customActionBar.setLeftTextView(getActionBarLeftTextResource(), this);

        if (getActionBarTitleImageResource() != -1)
            customActionBar.setTitleImageView(getActionBarTitleImageResource(), this);
        // An empty title string falls back to the getActionBarTitle resource; the default string
        // getter returns an empty string, so the resource path is taken unless a subclass
        // overrides it.
        if (TextUtils.isEmpty(getActionBarTitleString()))
            customActionBar.setTitleText(getActionBarTitle(), this);
        else
            customActionBar.setTitleText(getActionBarTitleString());
        // The custom center shows only when it is enabled, customTitle is non-empty and a user is
        // stored; when logged out it is hidden even with a title set.
        if (enableActionBarCenterCustomLayout())
        {
            customActionBar.setTitleCustom(this);
            if (!TextUtils.isEmpty(customTitle) && Data.getUser() != null)
                customActionBar.setTitleCustomContent(customTitle);
            else
                customActionBar.hideTitleCustom();
        } else
            customActionBar.hideTitleCustom();

        actionBar.setCustomView(customActionBar);

        // The empty arrow shows only while Home is current and no user is stored.
        customActionBar.toggleEmptyArror(currentFragment instanceof Home && Data.getUser() == null);
    }

    /**
     * Set by setTitleCustomContent; nothing here resets it to null.
     */
    private String customTitle = null;
    boolean actionBarRightEnabled = true;

    public void disableActionBarRight()
    {
        actionBarRightEnabled = false;
        refreshActionBar();
    }

    public void enableActionBarRight()
    {
        actionBarRightEnabled = true;
        refreshActionBar();
    }

    /**
     * Null or empty content is ignored, so this method cannot blank the current title.
     */
    public void setTitleCustomContent(String customContent)
    {
        if (!TextUtils.isEmpty(customContent))
        {
            customTitle = customContent;
            refreshActionBar();
        }
    }

    @Deprecated
    public void onFragmentAttached(BaseFragment fragment)
    {
    }

    public int transitionToFragment(BaseFragment fragment)
    {
        return transitionToFragment(fragment, false);
    }

    /**
     * When the activity implements DishListActions, leaving Home for anything but Checkout, or the
     * way to a pending checkout, clears the ordered portions. The back stack entry and tag are the fragment's simple class name, so
     * every instance of one class shares them. allowStateLoss selects commitAllowingStateLoss,
     * because commit throws once state is saved.
     */
    public int transitionToFragment(BaseFragment fragment, boolean allowStateLoss)
    {
        // Example: on Home with nextpage null, moving to any fragment other than Checkout clears
        // the portions; with nextpage equal to MainActivity.CHECKOUT, moving to a login fragment
        // keeps them.
        if ((this instanceof Home.DishListActions) && currentFragment instanceof Home && !(fragment instanceof Checkout)
                && !MainActivity.CHECKOUT.equals(nextpage))
            ((Home.DishListActions) this).clearOrderedPortions();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName());
        // Because addToBackStack was called, commit returns the id of the new back stack entry.
        int result = allowStateLoss ? ft.commitAllowingStateLoss() : ft.commit();
        // commit is asynchronous, so currentFragment and the action bar are updated before the new
        // fragment is attached.
        onTransition(fragment);
        return result;
    }

    public int transitionToFragmentWithoutBack(BaseFragment fragment)
    {
        return transitionToFragmentWithoutBack(fragment, false);
    }

    /**
     * Replaces the container without a back stack entry, so back does not return to the replaced
     * fragment, and commit returns a negative value.
     */
    public int transitionToFragmentWithoutBack(BaseFragment fragment, boolean allowStateLoss)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
        int result = allowStateLoss ? ft.commitAllowingStateLoss() : ft.commit();
        if (currentFragment != null)
            getSupportFragmentManager().beginTransaction().remove(currentFragment);
        onTransition(fragment);
        return result;
    }

    public int transitionToFragmentReverse(BaseFragment fragment)
    {
        return transitionToFragmentReverse(fragment, false);
    }

    /**
     * Same as transitionToFragment with the animations mirrored, so the new fragment slides in
     * from the left; Home portions are not cleared on this path.
     */
    public int transitionToFragmentReverse(BaseFragment fragment, boolean allowStateLoss)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        ft.replace(R.id.container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName());
        int result = allowStateLoss ? ft.commitAllowingStateLoss() : ft.commit();
        onTransition(fragment);
        return result;
    }

    public int transitionToFragmentReverseWithoutBack(BaseFragment fragment)
    {
        return transitionToFragmentReverseWithoutBack(fragment, false);
    }

    /**
     * Mirrored animations and no back stack entry, combining the reverse and without-back
     * variants.
     */
    public int transitionToFragmentReverseWithoutBack(BaseFragment fragment, boolean allowStateLoss)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        ft.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
        int result = allowStateLoss ? ft.commitAllowingStateLoss() : ft.commit();
        if (currentFragment != null)
            getSupportFragmentManager().beginTransaction().remove(currentFragment);
        onTransition(fragment);
        return result;
    }

    /**
     * A null fragment is ignored, keeping the previous currentFragment and action bar.
     */
    protected void onTransition(BaseFragment fragment)
    {
        if (fragment == null)
            return;

        currentFragment = fragment;
        refreshActionBar();

        hideSoftKeyboard();
    }

    /**
     * Uses the focused view's window token, or a new unattached View when nothing has focus, and
     * swallows any failure. The window is then set to keep the keyboard hidden.
     */
    public void hideSoftKeyboard()
    {
        try
        {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = this.getCurrentFocus();
            if (currentFocus == null) currentFocus = new View(this);
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

        } catch (Exception e)
        {
        }
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Toasts through the base context for a short duration.
     */
    public void showError(String msg)
    {
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showError(int msgId)
    {
        this.showError(getString(msgId));
    }

    public void showErrorLong(int msgId)
    {
        showErrorLong(getString(msgId));
    }

    public void showErrorLong(String msg)
    {
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Only pops the back stack; currentFragment and the action bar are not updated here.
     */
    public void goBack()
    {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Routes clicks from the custom action bar views, which get this activity as listener in
     * refreshActionBar, to the three hooks; other ids are ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.custom_action_bar_right_image ||
                v.getId() == R.id.custom_action_bar_right_text)
            onActionBarRightClick();

        else if (v.getId() == R.id.custom_action_bar_left ||
                v.getId() == R.id.custom_action_bar_left_text)
            onActionBarLeftClick();

        else if (v.getId() == R.id.custom_action_bar_center_text ||
                v.getId() == R.id.custom_action_bar_image ||
                v.getId() == R.id.custom_action_bar_center_custom_layout)
            onActionBarTitleClick();
    }

    protected boolean enableActionBarCenterCustomLayout()
    {
        return false;
    }

    /**
     * The getters below are subclass hooks; -1 means no resource and leaves that slot empty.
     */
    protected int getActionBarTitleImageResource()
    {
        return -1;
    }

    /**
     * An empty string makes refreshActionBar use the getActionBarTitle resource instead.
     */
    protected String getActionBarTitleString()
    {
        return "";
    }

    @StringRes
    protected int getActionBarTitle()
    {
        return -1;
    }

    @DrawableRes
    protected int getActionBarLeftImageResource()
    {
        return -1;
    }

    @StringRes
    protected int getActionBarLeftTextResource()
    {
        return -1;
    }

    @DrawableRes
    protected int getActionBarRightImageResource()
    {
        return -1;
    }

    @StringRes
    protected int getActionBarRightTextResource()
    {
        return -1;
    }

    /**
     * Click hooks for subclasses; the base versions do nothing.
     */
    protected void onActionBarLeftClick()
    {

    }

    protected void onActionBarRightClick()
    {

    }

    protected void onActionBarTitleClick()
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Analytics is initialized both here and in onStart.
        Analytics.initialize(getApplication());
        isResumed = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isResumed = false;
    }

    /**
     * The count never goes below zero. "app closed" is sent when the last started activity stops,
     * except in the gr.zaltador.logistics package.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (activities_num > 0)
            activities_num--;

        // Example: two started activities give a count of 2; stopping one leaves 1 and sends
        // nothing, stopping the other reaches 0 and sends the event.
        if (activities_num == 0 && !getPackageName().equalsIgnoreCase("gr.zaltador.logistics"))
            Analytics.trackIntercom("app closed");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Counted before the checks below, so the first start sees exactly 1.
        activities_num++;
        Analytics.initialize(getApplication());

        ZaltadorLog.d(TAG, "app " + getPackageName());

        // Sends an empty screen name while no fragment has been shown.
        Analytics.trackFireBaseAppOpen(currentFragment == null ? "" : currentFragment.getScreenName());

        // Example: starting a second activity while one is started makes the count 2, so no app
        // opened event is sent. The first-time hook runs once, guarded by the stored opened-before
        // flag.
        if (activities_num == 1 && Data.isUserApp(this))
        {
            Analytics.trackIntercom("app opened");
            if (!Data.getOpenedBefore())
            {
                Analytics.runOnOpenFirstTime(getApplicationContext());
                Data.setOpenedBefore();
            }
        }

        TextView view;
        // Hides the devel_label view when the current layout contains one.
        if ((view = (TextView) findViewById(R.id.devel_label)) != null)
            view.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A current fragment implementing this takes over back completely; it can call
     * onBackPressedWithoutOverride to get the default behaviour.
     */
    public interface OnBackPressedListener
    {
        public void onBackPressed();
    }

    public void onBackPressed()
    {
        if (currentFragment == null)
        {
            super.onBackPressed();
            return;
        }

        if (currentFragment instanceof OnBackPressedListener)
        {
            ((OnBackPressedListener) currentFragment).onBackPressed();
            return;
        }

        onBackPressedWithoutOverride();
    }

    /**
     * Captures the current fragment before the default back handling pops the back stack or
     * finishes the activity, removes it in a separate transaction, then records whatever fragment
     * the container now holds.
     */
    public void onBackPressedWithoutOverride()
    {
        if (currentFragment == null)
            super.onBackPressed();
        else
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            BaseFragment removeFragment = currentFragment;
            originalOnBackPressed();
            ft.remove(removeFragment).commit();
            // If the container is empty, onTransition ignores the null and currentFragment keeps
            // the removed fragment.
            onTransition((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container));
        }
    }

    /**
     * Reaches AppCompatActivity's back handling, skipping this class's override.
     */
    private void originalOnBackPressed()
    {
        super.onBackPressed();
    }

    public BaseFragment getCurrentFragment()
    {
        return currentFragment;
    }

}
