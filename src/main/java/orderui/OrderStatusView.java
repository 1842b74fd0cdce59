/*
 * Hosts the full tracker: it inflates the step layout into itself and forwards each status it
 * receives to every status-aware direct child of that layout's root.
 */
package orderui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;

import gr.zaltador.library.R;

public class OrderStatusView extends ConstraintLayout implements OrderStatusAware {

    public OrderStatusView(Context context) {
        super(context);

        initialize();

    }

    public OrderStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        inflate(getContext(), R.layout.view_order_status, this);
        setupViews();
    }

    @Override
    public void setOrderStatus(OrderStatus orderStatus) {
        // Assumes the inflated root is this view's first child and is a ConstraintLayout; anything
        // else throws ClassCastException.
        int childCount = ((ConstraintLayout) getChildAt(0)).getChildCount();

        for(int i=0; i<childCount; i++) {

            View v = ((ConstraintLayout) getChildAt(0)).getChildAt(i);

            // Other children are skipped, and nested children are not searched.
            if (v instanceof OrderStatusAware) {
                ((OrderStatusAware) v).setOrderStatus(orderStatus);
            }
        }
    }

    private void setupViews() {
    }
}
