/*
 * Maps an order step to its icon, label and divider color. Image and color lookups take two steps,
 * the one a view stands for and the order's current status, compare their ranks, and pick a
 * variant for the view's own step. It is package-private, so its callers sit in this package.
 */
package orderui;

import gr.zaltador.library.R;

class OrderStatusUIFactory {
    public static int getImageResource(OrderStatus currentStatus, OrderStatus orderStatus) {
        return getImageResource(currentStatus.getValue(), orderStatus.getValue());
    }

    /**
     * Example: a PREPARING icon (rank 1) with the order SHIPPED (rank 2) gives 1 < 2, so
     * PREPARING's done icon; with the order PLACED (rank 0) it gives PREPARING's pending icon
     * instead.
     */
    private static int getImageResource(int currentStatus, int orderStatus) {

        // The icon always depicts the view's own step, never the order's status.
        OrderStatus orderStatusEnum = OrderStatus.getFromInt(currentStatus);

        if (currentStatus < orderStatus) {
            // Done
            return getDoneImage(orderStatusEnum);
        } else if (currentStatus == orderStatus) {
            // Current
            return getCurrentImage(orderStatusEnum);
        } else {
            // Pending
            return getPendingImage(orderStatusEnum);
        }
    }

    private static int getPendingImage(OrderStatus orderStatus) {
        if (orderStatus == OrderStatus.PLACED) {
            return R.drawable.status_1_pending;
        } else if (orderStatus == OrderStatus.PREPARING) {
            return R.drawable.status_2_pending;
        } else if (orderStatus == OrderStatus.SHIPPED) {
            return R.drawable.status_3_pending;
        } else {
            return R.drawable.status_4_pending;
        }
    }

    private static int getCurrentImage(OrderStatus orderStatus) {
        if (orderStatus == OrderStatus.PLACED) {
            return R.drawable.status_1_current;
        } else if (orderStatus == OrderStatus.PREPARING) {
            return R.drawable.status_2_current;
        } else if (orderStatus == OrderStatus.SHIPPED) {
            return R.drawable.status_3_current;
        } else {
            return R.drawable.status_4_current;
        }

    }

    private static int getDoneImage(OrderStatus orderStatus) {
        if (orderStatus == OrderStatus.PLACED) {
            return R.drawable.status_1_done;
        } else if (orderStatus == OrderStatus.PREPARING) {
            return R.drawable.status_2_done;
        } else if (orderStatus == OrderStatus.SHIPPED) {
            return R.drawable.status_3_done;
        } else {
            return R.drawable.status_4_done;
        }
    }

    public static int getStringResource(OrderStatus orderStatus) {
        if (orderStatus == OrderStatus.PLACED) {
            return R.string.status_1;
        } else if (orderStatus == OrderStatus.PREPARING) {
            return R.string.status_2;
        } else if (orderStatus == OrderStatus.SHIPPED) {
            return R.string.status_3;
        } else {
            return R.string.status_4;
        }
    }

    public static String getSeparatorColor(OrderStatus currentStatus, OrderStatus orderStatus) {
        return getSeparatorColor(currentStatus.getValue(), orderStatus.getValue());
    }

    private static String getSeparatorColor(int currentStatus, int orderStatus) {

        // Only steps ranked strictly below the order's status get the first color; a step equal to
        // it shares the second color with steps ahead, so ranks 2 and 2 give the second.
        if (currentStatus < orderStatus) {
            return "#ef3f49";
        } else {
            return "#c6c6c6";
        }
    }
}
