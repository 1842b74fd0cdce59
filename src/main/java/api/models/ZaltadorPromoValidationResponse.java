/*
 * Holds the outcome of checking a promo code: validity, prices before and after, coupon value and
 * cap as strings, and any error text.
 */
package api.models;

public class ZaltadorPromoValidationResponse extends ZaltadorBaseModel {

  String promo;
  boolean valid;
  float oldPrice;
  float newPrice;
  boolean requires_verification;
  boolean requiresSmsVerification;
  String couponValue;
  String error;
  String couponCap;

  public String getPromo() {
    return promo;
  }

  public float getOldPrice() {
    return oldPrice;
  }

  public float getNewPrice() {
    return newPrice;
  }

  public String getCouponValue() {
    return couponValue;
  }

  public boolean isValid() {
    return valid;
  }

  public boolean requiresSmsVerification() {
    // Either of the two verification flags being true is enough.
    return requiresSmsVerification || requires_verification;
  }

  public String getError() {
    return error;
  }

  public String getCouponCap() {
    return couponCap;
  }

}
