/*
 * Colors a divider for one fixed step, read from the layout attribute, by comparing that step with
 * the order's status each time one is pushed in.
 */
package orderui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import gr.zaltador.library.R;

public class OrderStatusSeparatorView extends View implements OrderStatusAware{

    private OrderStatus mOrderStatus;

    public OrderStatusSeparatorView(Context context) {
        super(context);
    }

    public OrderStatusSeparatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OrderStatusView, 0,0);
        try {
            // Without the attribute the rank defaults to 0, so the step is PLACED.
            int rawOrderStatus = a.getInt(R.styleable.OrderStatusView_orderStatus, 0);
            mOrderStatus = OrderStatus.getFromInt(rawOrderStatus);

        } finally {
            a.recycle();
        }
    }

    @Override
    public void setOrderStatus(OrderStatus orderStatus) {

        String colorRaw = OrderStatusUIFactory.getSeparatorColor(mOrderStatus, orderStatus);
        // parseColor takes the hex string returned by the factory and throws
        // IllegalArgumentException on a malformed one.
        int color = Color.parseColor(colorRaw);
        this.setBackgroundColor(color);
    }
}
