/*
 * Holds one order as read from the API, with its dishes, customer, delivery address, payment and
 * promo prices, timestamps and status, and derives flags from those raw fields. Status checks
 * compare the status string against the STATUS_ constants, the payment method is reduced to CASH
 * or CREDITCARD, and a present timeslot marks a preorder. equals and hashCode use only id, so two
 * copies of the same order with different statuses are equal. getFields and getFieldsForFeedback
 * build the field-selection strings that list which fields to request, nesting the user, address
 * and dish selections.
 */
package api.models;

import android.text.TextUtils;

import java.util.Date;

public class ZaltadorOrder extends ZaltadorBaseModel {

  public static final String STATUS_QUEUED = "QUEUED";
  public static final String STATUS_PENDING = "PENDING";
  public static final String STATUS_ASSIGNED = "ASSIGNED";
  public static final String STATUS_STARTED = "STARTED";
  public static final String STATUS_ARRIVED = "ARRIVED";
  public static final String STATUS_DELIVERED = "DELIVERED";


  public static final String PROMOTYPE_ASSIGNED = "Offer";
  public static final String PROMOTYPE_PROMO = "Voucher";

  String id;
  String status;
  ZaltadorOrderDish[] dishes;
  ZaltadorUser user;
  ZaltadorAddress delivery_address;
  String payment_method;
  float transaction_money_with_promo; // price with promo
  float transaction_money;            // price without promo
  /**
   * Starts true, so hasCouvert reports true unless the value is set to false.
   */
  boolean with_couvert = true;
  int bags_used;
  int couverts_used;
  Date created_at;
  Date arrived_at;
  Date delivered_at;
  Date cancelled_at;
  String cancel_reason;
  Date assigned_at;
  Date started_at;
  ZaltadorPoint assigned_point;
  float assigned_point_accuracy;
  float amount_payable;
  String update_channel;
  String time_of_day;
  int days_since_last_order;
  long eta;
  ZaltadorTimeslot timeslot;

  public String getId() {
    return id;
  }

  public ZaltadorAddress getDeliveryAddress() {
    return delivery_address;
  }

  public ZaltadorPoint getDeliveryAddressPoint() {
    if (delivery_address != null) return delivery_address.getPoint();
    else return null;
  }

  /**
   * ZaltadorPoint's getters substitute "0.0" for a null or empty coordinate, so the two coordinate
   * checks pass whenever the point exists; isValid on the point tests the raw strings instead.
   */
  public boolean hasDeliveryAddressPoint() {
    return delivery_address != null && delivery_address.getPoint() != null && delivery_address.getPoint()
            .getLatitude() != null && delivery_address.getPoint().getLongitude() != null;
  }

  public float getAssignedPointAccuracy() {
    return assigned_point_accuracy;
  }

  public String getUpdateChannel() {
    return update_channel;
  }

  public String getStatus() {
    return status;
  }

  public ZaltadorOrderDish[] getDishes() {
    return dishes;
  }

  public ZaltadorUser getUser() {
    return user;
  }

  public boolean hasCouvert() {
    return with_couvert;
  }

  /**
   * Reads amount_payable; transaction_money is read only by isPromoApplied.
   */
  public float getTransactionMoney() {
    return amount_payable;
  }

  public float getTransactionMoneyWithPromo() {
    return transaction_money_with_promo;
  }

  /**
   * True when the promo lowered the price. For example, 10.0 without promo and 8.5 with it gives
   * 1.5 > 0, while an equal or higher promo price gives false.
   */
  public boolean isPromoApplied() {
    return transaction_money - transaction_money_with_promo > 0;
  }

  public boolean isFullPricePromo() {
    // This is an exact float comparison with zero, and a field that is never set also stays 0 and
    // counts as full price.
    return transaction_money_with_promo == 0;
  }

  public Date getOrderCreateTime() {
    // Falls back to assigned_at when created_at is missing, and returns null if both are missing.
    if (created_at == null) return assigned_at;
    else return created_at;
  }

  public ZaltadorPoint getAssignedPoint() {
    return assigned_point;
  }

  public void setStatusDelivered() {
    status = STATUS_DELIVERED;
  }

  public boolean isPending() {
    return !TextUtils.isEmpty(status) && status.contentEquals(STATUS_PENDING);
  }

  public boolean isAssigned() {
    // STARTED counts as assigned too, so isAssigned stays true while the order is in progress.
    return !TextUtils.isEmpty(status) &&
           (status.contentEquals(STATUS_ASSIGNED) || status.contentEquals(STATUS_STARTED));
  }

  public boolean isArrived() {
    return !TextUtils.isEmpty(status) && status.contentEquals(STATUS_ARRIVED);
  }

  public boolean isDelivered() {
    return !TextUtils.isEmpty(status) && status.contentEquals(STATUS_DELIVERED);
  }

  public boolean isQueued() {
    return !TextUtils.isEmpty(status) && status.contentEquals(STATUS_QUEUED);
  }

  public int getNrOfBags() {
    return bags_used;
  }

  public int getNrOfCouvert() {
    return couverts_used;
  }

  private static final String PAYMENT_METHOD_CASH = "CASH";
  private static final String PAYMENT_METHOD_CREDITCARD = "CREDITCARD";

  public String getPaymentMethod() {
    return getPaymentMethod(payment_method);
  }

  /**
   * Only null or an exact "CASH" maps to CASH; any other value, including an empty string or a
   * different method name, maps to CREDITCARD.
   */
  public static String getPaymentMethod(String paymentMethod) {
    if (paymentMethod == null) return PAYMENT_METHOD_CASH;
    else if (paymentMethod.contentEquals(PAYMENT_METHOD_CASH)) return PAYMENT_METHOD_CASH;
    else return PAYMENT_METHOD_CREDITCARD;
  }

  public boolean isOnlinePayment() {
    return PAYMENT_METHOD_CREDITCARD.contentEquals(getPaymentMethod());
  }

  public String getTimeOfDay() {
    return time_of_day;
  }

  public String getShift() {
    return getTimeOfDay();
  }

  public int getDaysSinceLastOrder() {
    return days_since_last_order;
  }

  public long getEta() {
    return eta;
  }

  public ZaltadorTimeslot getTimeslot() {
    return timeslot;
  }

  public boolean isPreorder() {
    // An order is a preorder exactly when a timeslot is present.
    return getTimeslot() != null;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only id feeds the hash, matching equals, which also compares only id; a null id hashes to
    // 31.
    result = prime * result + ( ( id == null ) ? 0 : id.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if ( this == obj ) return true;
    if ( obj == null ) return false;
    if ( getClass() != obj.getClass() ) return false;
    ZaltadorOrder other = (ZaltadorOrder) obj;
    if ( id == null ) {
      if ( other.id != null ) return false;
    } else if ( !id.equals( other.id ) ) return false;
    return true;
  }

  public static String getFields() {
    // Nested selections use the form {name:[fields]}, built from each nested model's own
    // getFields.
    return "id," +
            "{user:[" + ZaltadorUser.getFields() + "]}," +
            "{delivery_address:[" + ZaltadorAddress.getFields() + "]}," +
            "created_at," +
            "delivered_at," +
            "arrived_at," +
            "cancelled_at," +
            "assigned_at," +
            "started_at," +
            "cancel_reason," +
            "{dishes:[" + ZaltadorOrderDish.getFields() + "]}," +
            "transaction_money_with_promo," +
            "transaction_money," +
            "amount_payable," +
            "with_couvert";
  }

  public static String getFieldsForFeedback() {
    // Lists only id and the lifecycle timestamps, without user, address, dishes or prices.
    return "id," +
            "created_at," +
            "delivered_at," +
            "arrived_at," +
            "cancelled_at," +
            "assigned_at," +
            "started_at";
  }
}
