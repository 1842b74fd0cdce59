/*
 * Lists four order steps with ranks 0 to 3; the views compare these ranks to rate each step as
 * done, current or pending.
 */
package orderui;

public enum OrderStatus {

    PLACED(0),
    PREPARING(1),
    SHIPPED(2),
    DELIVERED(3);

    private int value;

    OrderStatus(int value)
    {
        this.value = value;
    }

    public static OrderStatus getFromInt(int value)
    {
        for (OrderStatus orderStatus: OrderStatus.values()) {
            if (value == orderStatus.value) {
                return orderStatus;
            }
        }

        // Ranks outside 0 to 3 fall back to PLACED.
        return PLACED;
    }

    public int getValue() { return value; }


    public static OrderStatus fromAPIString(String apiString) {
        if (apiString.equals("PENDING")) {
            return OrderStatus.PREPARING;
        } else if (apiString.equals("ASSIGNED")) {
            return OrderStatus.SHIPPED;
        } else if (apiString.equals("DELIVERED")) {
            return OrderStatus.DELIVERED;
        } else {
            // Unknown strings count as PREPARING, so no string yields PLACED.
            return OrderStatus.PREPARING;
        }
    }
}
