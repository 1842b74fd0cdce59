/*
 * Holds the saved cards and the default payment method value. The CASH and MPOS checks compare
 * that value to fixed markers, and getPaymentToken hands out any other non-empty value. equals and
 * hashCode compare only the card arrays, element by element, and ignore defaultPaymentMethod.
 */
package api.models;

import android.text.TextUtils;

import java.util.Arrays;

public class ZaltadorPaymentCreditCardsResponse extends ZaltadorBaseModel {

  public static final String PAYMENT_METHOD_CASH = "CASH";
  public static final String PAYMENT_METHOD_MPOS = "MPOS";
  public String defaultPaymentMethod;
  ZaltadorPaymentCreditCard[] creditCards;
  public ZaltadorPaymentCreditCard[] getCreditCards() {
    return creditCards;
  }

  public boolean hasDefaultPaymentCash() {
    return defaultPaymentMethod != null && !TextUtils.isEmpty(defaultPaymentMethod)&& PAYMENT_METHOD_CASH.contentEquals(defaultPaymentMethod);
  }

  public boolean hasDefaultPaymentMPOS() {
    return !TextUtils.isEmpty(defaultPaymentMethod) && PAYMENT_METHOD_MPOS.contentEquals(defaultPaymentMethod);
  }

  public String getPaymentToken() {
    // Null, empty and "CASH" give null; any other value, including "MPOS", is returned as it is.
    if (defaultPaymentMethod != null && !TextUtils.isEmpty(defaultPaymentMethod) && !hasDefaultPaymentCash()) return defaultPaymentMethod;
    return null;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Arrays.hashCode uses each card's hashCode, consistent with the Arrays.equals check in
    // equals.
    result = prime * result + Arrays.hashCode( creditCards );
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if ( this == obj ) return true;
    if ( obj == null ) return false;
    if ( getClass() != obj.getClass() ) return false;
    ZaltadorPaymentCreditCardsResponse other = (ZaltadorPaymentCreditCardsResponse) obj;
    if ( !Arrays.equals( creditCards, other.creditCards ) ) return false;
    return true;
  }
}
