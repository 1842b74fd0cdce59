/*
 * Holds a promo's percent or absolute discount, its cap and its texts, and formats the discount
 * for display.
 */
package api.models;

import global.Utils;

public class ZaltadorPromo extends ZaltadorBaseModel {

  String id;
  float promo_percent;
  float promo_absolute;
  float promo_cap;
  String name;
  String description;
  String type;
  boolean requires_sms_verification;
  boolean treat;

  public String getId() {
    return id;
  }

  public float getPromoPercent() {
    return promo_percent;
  }

  public float getPromoAbsolute() {
    return promo_absolute;
  }

  public float getPromoCap() {
    return promo_cap;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getType() {
    return type;
  }

  public CharSequence getPromoText( String absolutePromoText, String percentPromoText ) {
    // promo_percent is a fraction and is checked before promo_absolute, so when both are positive
    // only the percent is shown. $1 in the template takes the value, and if neither is positive
    // the result is null.
    if ( promo_percent > 0f ) {
      return percentPromoText.replace( "$1", Utils.prettyPrintPrice( promo_percent * 100 ) );
    } else if ( promo_absolute > 0f ) {
      return absolutePromoText.replace( "$1", Utils.prettyPrintPrice( promo_absolute ) );
    } else return null;
  }

  public String getPromoValueText() {
    if ( promo_percent > 0f ) {
      // For example, 0.25 gives 25.0f, printed as "25.0%", because float concatenation keeps the
      // ".0".
      return promo_percent * 100 + "%";
    } else if ( promo_absolute > 0f ) return "" + promo_absolute;
    else return "0";
  }

  public boolean requiresSmsVerification() {
    return requires_sms_verification;
  }
}
