package gr.zaltador.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import gr.zaltador.library.R;

/************************************************************
 *
 *          VIEW OF THREE DOTS THAT REPRESENT
 *                 A SPECIFIC VALUE
 *
 *      A CLICKED DOT SETS THE VALUE TO ITS TAG
 *
 ************************************************************/

public class DotsProgressView extends LinearLayout implements View.OnClickListener {

    /**
     * Method onValueChanged need to be
     * implemented by the class using
     * the DotsProgressView
     */
    public interface LikeOmeterRateChanged {
        /**
         * Called with this view as caller and the tag of the clicked dot as newRate.
         */
        void onValueChanged(View caller, int newRate);
    }

    private LikeOmeterRateChanged mListener;
    private int mCurrentValue;
    /**
     * Number of dots built in init; their tags run from 0 to dotsCount - 1.
     */
    private int dotsCount = 3;

    public DotsProgressView(Context context) {
        this(context, null);
    }

    public DotsProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotsProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init();
    }

    private void init() {
        // horizontal
        this.setOrientation(HORIZONTAL);
        mCurrentValue = 0;

        // size of dots
        int size = getResources().getDimensionPixelSize(R.dimen.indicator_dot_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.indicator_dot_margin);

        // One LayoutParams instance is shared by every dot, so all dots get the same size and
        // margins.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(size, size);
        ll.bottomMargin = margin;
        ll.topMargin = margin;
        ll.rightMargin = margin;
        ll.leftMargin = margin;
        for (int i = 0; i < dotsCount; i++) {
            // vars
            View v = new View(getContext());
            v.setLayoutParams(ll);
            // setup view
            v.setPadding(1, 1, 1, 1);
            v.setBackgroundResource(R.drawable.dotsprogress_dot);
            v.setSelected(false);
            // Tags are the dots' indexes: with three dots they are 0, 1 and 2. onClick reads them
            // back as the value, which updateUI compares with the index.
            v.setTag(i);
            // attach view
            addView(v);
        }
    }

    @Override
    public void onClick(View v) {
        // convert the tag into an int, set it in current value
        Object tag = v.getTag();

        // Views without an Integer tag are ignored, and the value and listener are left untouched.
        if (tag instanceof Integer) {
            mCurrentValue = (Integer) tag;

            // callback!
            if (mListener != null) {
                // The listener runs before the dots are redrawn: getValue already returns the new
                // value, but the selection state is still the old one.
                mListener.onValueChanged(this, mCurrentValue);
            }

            // and refresh UI
            updateUI();
        }
    }

    /**
     * Selects the child whose index equals mCurrentValue and unselects all others. A value outside
     * 0 to childCount - 1 leaves every dot unselected.
     */
    private void updateUI() {
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = this.getChildAt(i);
            v.setSelected(i == mCurrentValue);
        }
    }

    /**
     * Does not notify the listener; only onClick does.
     */
    public void setValue(int value) {
        mCurrentValue = value;
        updateUI();
    }

    public int getValue() {
        return mCurrentValue;
    }

    public void setOnChangedListener(LikeOmeterRateChanged listener) {
        mListener = listener;
    }
}
