/*
 * Lets a container pass the order's current status to any status view.
 */
package orderui;

public interface OrderStatusAware {
    void setOrderStatus(OrderStatus orderStatus);
}
