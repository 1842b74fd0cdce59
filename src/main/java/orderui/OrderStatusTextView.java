/*
 * Labels one fixed order step: the constructor reads the step from the layout attribute and sets
 * its text once, and each status pushed in later only changes the text color.
 */
package orderui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import gr.zaltador.library.R;

public class OrderStatusTextView extends AppCompatTextView implements OrderStatusAware {

    private OrderStatus mOrderStatus;

    public OrderStatusTextView(Context context) {
        super(context);
    }

    public OrderStatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OrderStatusView, 0,0);

        try {
            // Read the status this view stands for
            int rawOrderStatus = a.getInt(R.styleable.OrderStatusView_orderStatus, 0);
            mOrderStatus = OrderStatus.getFromInt(rawOrderStatus);

            // Setup texts

            int stringResourceId = OrderStatusUIFactory.getStringResource(mOrderStatus);
            // setText with an int treats it as a string resource id, not as text to show.
            this.setText(stringResourceId);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void setOrderStatus(OrderStatus orderStatus) {

        // Only an exact match is highlighted; steps already done and steps still ahead get the
        // same second color.
        if (mOrderStatus == orderStatus) {
            this.setTextColor(Color.parseColor("#3d3d3d"));
        } else {
            this.setTextColor(Color.parseColor("#9d9d9d"));
        }

    }
}
