// Part of the stand-in for the app's backend, which can't be had here: a placed order.
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The status follows the clock: PENDING until assignAt, ASSIGNED until deliverAt, then DELIVERED.
 */
public class Order {
    public static class Item {
        public final Dish dish;
        public final LocalDate day;
        public final int portions;
        /** the unit price charged */
        public final double unit;

        Item(Dish dish, LocalDate day, int portions, double unit) {
            this.dish = dish;
            this.day = day;
            this.portions = portions;
            this.unit = unit;
        }
    }

    public final String id, userId, tmpToken;
    public final List<Item> items = new ArrayList<>();
    /** epoch ms */
    public long createdAt, assignAt, deliverAt;
    public Map<String, Object> deliveryAddress, timeslot, invoice;
    /** "CASH", "MPOS" or the card token */
    public String paymentMethod, promo, tel, documentType, timeOfDay, response3ds;
    public double transactionMoney, withPromo, creditsUsed, yellowsAmount, amountPayable;
    public int yellowsPoints, daysSinceLastOrder;
    public boolean withCouvert;

    public Order(String id, String userId, String tmpToken) {
        this.id = id;
        this.userId = userId;
        this.tmpToken = tmpToken;
    }

    public String status(long now) {
        return now < assignAt ? "PENDING" : now < deliverAt ? "ASSIGNED" : "DELIVERED";
    }

    Map<String, Object> json(BackendServer s, String base) {
        long now = s.now();
        List<Object> dishes = new ArrayList<>();
        for (Item i : items) {
            dishes.add(Json.obj("dish", i.dish.json(s, i.day, base, 320), "portions", i.portions, "preorder_cost", i.unit));
        }
        return Json.obj("id", id, "status", status(now), "dishes", dishes, "user", s.users.get(userId).json(s),
                "delivery_address", deliveryAddress, "payment_method", paymentMethod,
                "transaction_money", transactionMoney, "transaction_money_with_promo", withPromo,
                "amount_payable", amountPayable, "with_couvert", withCouvert, "created_at", s.date(createdAt),
                "assigned_at", now < assignAt ? null : s.date(assignAt),
                "delivered_at", now < deliverAt ? null : s.date(deliverAt), "time_of_day", timeOfDay,
                "update_channel", "order-" + id, "days_since_last_order", daysSinceLastOrder,
                "eta", Math.max(0, (deliverAt - now) / 1000), "timeslot", timeslot);
    }
}
