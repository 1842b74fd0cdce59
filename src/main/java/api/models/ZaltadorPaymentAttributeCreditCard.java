/*
 * Wraps a credit card held under an _attributes field.
 */
package api.models;

public class ZaltadorPaymentAttributeCreditCard {

  ZaltadorPaymentCreditCard _attributes;

  public ZaltadorPaymentCreditCard getCreditCard() {
    return _attributes;
  }
}
