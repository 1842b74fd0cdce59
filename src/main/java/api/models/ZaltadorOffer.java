/*
 * Wraps a promo with an offer id and an expiry date, passing each promo query on to the nested
 * promo. Without a promo, the text getters return null and the numeric ones return 0. Callers can
 * therefore read amounts without checking for a promo first.
 */
package api.models;

import java.util.Date;

public class ZaltadorOffer extends ZaltadorBaseModel {
    String id;
    ZaltadorPromo promo;
    Date active_until;

	public String getId() {
		return id;
	}

	public ZaltadorPromo getPromo() {
		return promo;
	}

	public String getPromoId() {
		return getPromo()==null?null:getPromo().getId();
	}

	/**
	 * A missing promo reads as 0 percent, so a discount computed from it adds nothing.
	 * getPromoAbsolute and getPromoCap behave the same way.
	 */
	public float getPromoPercent() {
		return getPromo()==null?0:getPromo().getPromoPercent();
	}
	
	public float getPromoAbsolute() {
		return getPromo()==null?0:getPromo().getPromoAbsolute();
	}
	
	public float getPromoCap() {
		return getPromo()==null?0:getPromo().getPromoCap();
	}

  public String getName() {
    return getPromo()==null?null:getPromo().getName();
  }

  public String getDescription() {
    return getPromo()==null?null:getPromo().getDescription();
  }
	
	public String getType() {
		return getPromo()==null?null:getPromo().getType();
	}
	
	public String getPromoValueText() {
		return getPromo()==null?null:getPromo().getPromoValueText();
	}
	
	/**
	 * The absolute and percent texts go unchanged to the promo's own formatter.
	 */
	public CharSequence getPromoText(String absolutePromoText, String percentPromoText) {
		return getPromo()==null?null:getPromo().getPromoText(absolutePromoText, percentPromoText);
	}

    public Date getActiveUntil() {
        return active_until;
    }
}
