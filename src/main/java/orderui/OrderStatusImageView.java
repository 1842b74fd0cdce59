/*
 * Shows the icon for one fixed order step, read once from the layout attribute, and swaps it
 * whenever the order's status is pushed in, so the step appears done, current or pending.
 */
package orderui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import gr.zaltador.library.R;

public class OrderStatusImageView extends AppCompatImageView implements OrderStatusAware {

    private OrderStatus mOrderStatus;

    public OrderStatusImageView(Context context) {
        super(context);
    }

    public OrderStatusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OrderStatusView, 0,0);
        try {
            // A missing attribute reads as 0, which is PLACED.
            int orderStatus = a.getInt(R.styleable.OrderStatusView_orderStatus, 0);
            mOrderStatus = OrderStatus.getFromInt(orderStatus);

        } finally {
            a.recycle();
        }
    }

    @Override
    public void setOrderStatus(OrderStatus orderStatus) {

        // Argument order matters: this view's step goes first, the order's status second.
        int resourceImage = OrderStatusUIFactory.getImageResource(mOrderStatus, orderStatus);
        setImageResource(resourceImage);

    }
}
