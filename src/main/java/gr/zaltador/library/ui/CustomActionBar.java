/*
 * Turns the custom_action_bar layout into the bar's children and gives screens setters that decide
 * what the centre, left and right slots show. The centre shows one of three things: the logo, a
 * plain title text, or a custom text with a clickable container. Each side slot holds an image or
 * a text, each with its own click listener, and the clear methods reset both. The empty-state
 * arrow is wired once in init to open login or signup, but only when the bar was built with a
 * MainActivity context.
 */
package gr.zaltador.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.zaltador.library.MainActivity;
import gr.zaltador.library.R;

/************************************************************
 *
 *                  CUSTOM ACTION BAR
 *
 *           HANDLES THE UIs OF THE ACTIONBAR
 *
 ************************************************************/

public class CustomActionBar extends LinearLayout {
    /**
     * Child views found once in init. Only the two setTitleText overloads check for null, so every
     * other method relies on the inflated layout containing all of these ids.
     */
    TextView mLeftText;
    TextView mRightText;
    TextView mText;
    TextView mCustomText;
    ImageView mLogo;
    ImageView mLeft;
    ImageView mRightImage;
    RelativeLayout mCustom;
    ImageView mEmptyArrow;

    public CustomActionBar(Context context) {
        this(context, null);
    }

    public CustomActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so init runs once per instance. defStyle is accepted but
     * not passed to super.
     */
    public CustomActionBar(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        init(context);
    }

    private void init(final Context context) {
        // Inflating with this as root attaches the layout's children to the bar, which is why the
        // findViewById calls below can find them.
        LayoutInflater
                .from(context)
                .inflate(R.layout.custom_action_bar, this);

        mText = (TextView) findViewById(R.id.custom_action_bar_center_text);
        mLogo = (ImageView) findViewById(R.id.custom_action_bar_image);
        mLeft = (ImageView) findViewById(R.id.custom_action_bar_left);
        mRightImage = (ImageView) findViewById(R.id.custom_action_bar_right_image);
        mRightText = (TextView) findViewById(R.id.custom_action_bar_right_text);
        mLeftText = (TextView) findViewById(R.id.custom_action_bar_left_text);
        mCustom = (RelativeLayout) findViewById(R.id.custom_action_bar_center_custom_layout);
        mCustomText = (TextView) findViewById(R.id.custom_action_bar_home_address_text);
        mEmptyArrow=(ImageView) findViewById(R.id.custom_action_bar_home_address_dropdown2);

        mEmptyArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The check uses the context given to the constructor. In any other context,
                // tapping the arrow does nothing.
                if (context instanceof MainActivity){
                    ((MainActivity)context).goToLoginOrSignup();
                }

            }
        });
    }

    /**
     * A null or empty title shows the logo and hides the text with INVISIBLE, so it keeps its
     * space. That branch leaves mCustomText as it was. For example, "" gives the logo, and "Menu"
     * gives the text with the logo and custom text hidden.
     */
    public void setTitleText(String text) {
        if (null != mText) {
            // display logo in center
            if (TextUtils.isEmpty(text)) {
                mLogo.setVisibility(View.VISIBLE);
                mText.setVisibility(View.INVISIBLE);
                mText.setText("");
            }
            // display text in center of action bar
            else {
                mLogo.setVisibility(View.INVISIBLE);
                mCustomText.setVisibility(View.GONE);
                mText.setVisibility(View.VISIBLE);
                mText.setText(text);
            }
        }
    }

    /**
     * Any negative resId, such as -1, picks the logo branch, and zero or above is treated as a
     * string resource. The listener is attached only in the text branch, so a negative id leaves
     * any earlier listener on mText in place.
     */
    public void setTitleText(int resId, OnClickListener listener) {
        if (null != mText) {
            // display logo in center
            if (resId < 0) {
                mLogo.setVisibility(View.VISIBLE);
                mText.setVisibility(View.INVISIBLE);
                mText.setText("");
            }
            // display text in center of action bar
            else {
                mLogo.setVisibility(View.INVISIBLE);
                mCustomText.setVisibility(View.GONE);
                mText.setVisibility(View.VISIBLE);
                mText.setText(resId);
                mText.setOnClickListener(listener);
            }
        }
    }

    /**
     * A negative resId only hides the logo, leaving the text views as they were. Otherwise the
     * logo gets the image and the listener, and both title texts are hidden.
     */
    public void setTitleImageView(int resId, OnClickListener listener) {
        // hide logo
        if (resId < 0) {
            mLogo.setVisibility(View.GONE);
        }
        // display logo in center
        else {
            mText.setVisibility(View.GONE);
            mCustomText.setVisibility(View.GONE);
            mLogo.setVisibility(View.VISIBLE);
            mLogo.setImageResource(resId);
            mLogo.setOnClickListener(listener);
        }
    }

    /**
     * Clicks go to the mCustom container, while visibility is switched on mCustomText inside it.
     */
    public void setTitleCustom(OnClickListener listener) {
        mCustomText.setVisibility(View.VISIBLE);
        mCustom.setOnClickListener(listener);
        mText.setVisibility(View.GONE);
        mLogo.setVisibility(View.GONE);
    }

    public void hideTitleCustom(){
        mCustomText.setVisibility(View.GONE);
    }

    /**
     * Content is dropped unless the custom text is visible, so call setTitleCustom first. Text
     * sent while it is hidden is not kept for later.
     */
    public void setTitleCustomContent(String content) {
        if (mCustomText.getVisibility() == VISIBLE) {
            mCustomText.setText(content);
        }
    }

    /**
     * Showing the image hides the right text, and setRightTextView does the reverse, so the right
     * slot shows one of the two.
     */
    public void setRightImageView(int resId, OnClickListener listener) {
        mRightText.setVisibility(View.GONE);
        mRightImage.setVisibility(View.VISIBLE);
        mRightImage.setImageResource(resId);
        mRightImage.setOnClickListener(listener);
    }

    /**
     * Unlike the other slot setters, this does not hide mLeftText. After setLeftTextView, both
     * left views stay visible until clearLeftView runs.
     */
    public void setLeftImageView(int resId, OnClickListener listener) {
        mLeft.setVisibility(View.VISIBLE);
        mLeft.setImageResource(resId);
        mLeft.setOnClickListener(listener);
    }

    public void setLeftTextView(int resId, OnClickListener listener) {
        mLeft.setVisibility(View.GONE);
        mLeftText.setVisibility(View.VISIBLE);
        mLeftText.setText(resId);
        mLeftText.setOnClickListener(listener);
    }

    public void setRightTextView(int resId, OnClickListener listener) {
        mRightImage.setVisibility(View.GONE);
        mRightText.setVisibility(View.VISIBLE);
        mRightText.setText(resId);
        mRightText.setOnClickListener(listener);
    }

    /**
     * The image, text and listener are cleared as well as hidden, so a view shown again does not
     * keep an old image or click handler.
     */
    public void clearRightView() {
        mRightText.setVisibility(View.GONE);
        mRightText.setText("");
        mRightText.setOnClickListener(null);

        mRightImage.setVisibility(View.GONE);
        mRightImage.setImageResource(android.R.color.transparent);
        mRightImage.setOnClickListener(null);
    }

    public void clearLeftView() {
        mLeft.setVisibility(View.GONE);
        mLeft.setImageResource(android.R.color.transparent);
        mLeft.setOnClickListener(null);
        mLeftText.setVisibility(View.GONE);
        mLeftText.setText("");
        mLeftText.setOnClickListener(null);
    }

    public View getLeftView() {
        return mLeft;
    }

    public View getRightTextView() {
        return mRightText;
    }

    /**
     * Only the colour changes here. Any listener set by setRightTextView stays attached, and
     * clicks are still delivered.
     */
    public void setRightTextStyleDisabled() {
        mRightText.setTextColor(getResources().getColor(R.color.actionbar_textColor_disabled));
    }

    public void setRightTextStyleEnabled() {
        mRightText.setTextColor(getResources().getColor(R.color.actionbar_textColor));
    }

    /**
     * Color.parseColor takes strings such as "#FF0000" and throws IllegalArgumentException for any
     * string it cannot parse.
     */
    public void setRightTextColor(String color) {
        mRightText.setTextColor(Color.parseColor(color));
    }

    /**
     * GONE rather than INVISIBLE, so a hidden arrow takes no space in the bar.
     */
    public void toggleEmptyArror(boolean isShown){
        if (isShown){
            mEmptyArrow.setVisibility(View.VISIBLE);
        }else{
            mEmptyArrow.setVisibility(View.GONE);
        }
    }
}
