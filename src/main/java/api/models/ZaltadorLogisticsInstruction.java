/*
 * Represents one step a driver is told to carry out, classified by a type and an optional subtype
 * string. The many is… predicates compare those strings case-insensitively against the constants.
 * Several predicates also require give_portions or receive_portions to be non-empty, so one
 * instance can change classification after setReceivedDishes clears the receive list. getColor and
 * getPoolingPartner are built on top of these predicates. updatePoolDishArrays renames the
 * portions from a stock list.
 */
package api.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

public class ZaltadorLogisticsInstruction extends ZaltadorLogisticsBaseModel {
	/**
	 * REFILL is used both as a type and as a subtype value. Every comparison against these
	 * constants ignores letter case.
	 */
	private static final String TYPE_QUESTION = "QUESTION";
private static final String TYPE_MESSAGE = "MESSAGE";
	private static final String TYPE_WAIT = "WAIT";
	private static final String TYPE_REFILL_STATION = "STATION_REFILL";
    private static final String TYPE_DELIVERY = "DELIVERY";
    private static final String TYPE_REFILL = "REFILL";
    private static final String TYPE_POOL = "POOL";
	private static final String TYPE_GOTOBASE = "RETURN_BASE";
    private static final String TYPE_GOTO = "GOTO";

    private static final String SUBTYPE_ENDOFSHIFT = "END_OF_SHIFT";
	private static final String SUBTYPE_REFILL = "REFILL";
	private static final String SUBTYPE_REHEAT = "REHEAT";
	private static final String SUBTYPE_OTHER = "OTHER";
    private static final String SUBTYPE_STICKERS = "STICKERS";
	private static final String SUBTYPE_REFILL_STATION = "REFILL_STATION";
	
	
    /**
     * Defaults to WAIT, so an instruction whose type is never assigned counts as a wait.
     */
    String type = TYPE_WAIT;
    String subtype;
    boolean is_renew;
    String give_money;
    String external_key;
	String point_name;
    
    ZaltadorPoint point;
    ZaltadorOrder order;
    ZaltadorLogisticsPoolDish[] give_portions;
    ZaltadorLogisticsPoolDish[] receive_portions;
    ZaltadorUser ordering_user;
    ZaltadorLogisticsMessage message;

    public String getType() {
        return type;
    }
    
    public String getSubType() {
        return subtype;
    }

    public ZaltadorPoint getPoint() {
        return point;
    }
    
    public void setPoint(ZaltadorPoint point) {
    		this.point = point;
    }
    
    /**
     * Returns null unless a point with both coordinates is present. The coordinates are strings,
     * and Double.parseDouble throws NumberFormatException on text that is not a number.
     */
    public LatLng getLatLng() {
      if (getPoint() != null && getPoint().getLatitude() != null && getPoint().getLongitude() != null)
          return new LatLng(Double.parseDouble(getPoint().getLatitude()), Double.parseDouble(getPoint().getLongitude()));
      return null;
    }
    
    public ZaltadorOrder getOrder() {
        return order;
    }

    public boolean isDelivery() {
        return TYPE_DELIVERY.equalsIgnoreCase(type);
    }
    
    public boolean isDeliveryWithPoolReceive() {
        return isDelivery() && shouldReceiveDishes();
    }
    
    /**
     * True for type REFILL, or for RETURN_BASE with subtype REFILL. isRefill and
     * isReturnPortionsToHub split this by whether there are portions to receive or to give, and
     * both can hold at once.
     */
    private boolean isRefillType() {
    		return TYPE_REFILL.equalsIgnoreCase(type) || (TYPE_GOTOBASE.equalsIgnoreCase(type) && SUBTYPE_REFILL.equalsIgnoreCase(subtype));
    }
    
    public boolean isRefill() {
        return isRefillType() && shouldReceiveDishes();
    }

	public boolean isReturnPortionsToHub() {
		return isRefillType() && shouldGiveDishes();
	}
	
    public boolean isGoTo() {
        return TYPE_GOTO.equalsIgnoreCase(type);
    }
    
    public boolean isWait() {
    		return TYPE_WAIT.equalsIgnoreCase(type);
    }
    
    public boolean isPool() {
        return TYPE_POOL.equalsIgnoreCase(type);
    }
    
    public boolean isPoolForOrder() {
        // && binds tighter than ||, so this reads as (POOL with an order) or (DELIVERY with
        // portions to receive).
        return TYPE_POOL.equalsIgnoreCase(type) && order!=null || isDeliveryWithPoolReceive();
    }
    
	public boolean isReturnToBase() {
		return TYPE_GOTOBASE.equalsIgnoreCase(type);
	}

	public boolean isGoToAndBecomeRefillStation() {
		return TYPE_GOTO.equalsIgnoreCase(type) && SUBTYPE_REFILL_STATION.equalsIgnoreCase(subtype);
	}
	
	public boolean isWaitAsRefillStation() {
		return TYPE_WAIT.equalsIgnoreCase(type) && SUBTYPE_REFILL_STATION.equalsIgnoreCase(subtype);
	}
	
	public boolean isRefillStationGive() {
		return TYPE_REFILL_STATION.equalsIgnoreCase(type);
	}
	
	public boolean isReturnToBaseForStickers() {
		return TYPE_GOTOBASE.equalsIgnoreCase(type) && SUBTYPE_STICKERS.equalsIgnoreCase(subtype);
	}
	
	public boolean isReturnToBaseForReheat() {
		return TYPE_GOTOBASE.equalsIgnoreCase(type) && SUBTYPE_REHEAT.equalsIgnoreCase(subtype);
	}
	
	public boolean isMessage() {
		return TYPE_MESSAGE.equalsIgnoreCase(type);
	}
	
	public boolean isQuestion() {
		return TYPE_QUESTION.equalsIgnoreCase(type);
	}
	
	public boolean isReturnToBaseForOther() {
		// Catch-all for return-to-base: true for subtype OTHER or a null subtype, and for any
		// subtype none of the other checks match. A RETURN_BASE with subtype REFILL but an empty
		// receive list fails isRefill, so it also lands here.
		return isReturnToBase() && (SUBTYPE_OTHER.equalsIgnoreCase(subtype) ||
				(!isReturnToBaseForStickers() && !isReturnToBaseForReheat() && !isRefill() && !isReturnToBaseForEndOfShift()));
	}

	public boolean isReturnToBaseForEndOfShift() {
		return TYPE_GOTOBASE.equalsIgnoreCase(type) && SUBTYPE_ENDOFSHIFT.equalsIgnoreCase(subtype);
	}
	
    public ZaltadorUser getUser() {
        return ordering_user;
    }

    public String getUserPhone() {
        return ordering_user == null ? null : ordering_user.getPhone();
    }
    
    public ZaltadorLogisticsPoolDish[] getDishesToGive() {
        return give_portions;
    }
    
    public ZaltadorLogisticsPoolDish[] getDishesToReceive() {
        return receive_portions;
    }
    
    public boolean shouldGiveDishes() {
        return give_portions!=null && give_portions.length>0;
    }
    
    public boolean shouldReceiveDishes() {
        return receive_portions!=null && receive_portions.length>0;
    }
    
    /**
     * Nulling the list turns off shouldReceiveDishes, and with it isRefill, isRenew, isPoolReceive
     * and isDeliveryWithPoolReceive. It also changes equals and hashCode, since both read
     * receive_portions.
     */
    public void setReceivedDishes() {
        receive_portions = null;
    }
    
    public boolean isRenew() {
        // The renew flag only counts on a refill that still has portions to receive.
        return isRefill() && is_renew;
    }
    
    public String getMoneyToGive() {
        return give_money;
    }
    
    public boolean isPoolReceive() {
    		// Unlike isPoolForOrder, a POOL needs no order here, only portions to receive. A
    		// DELIVERY qualifies the same way.
    		return isPool() && shouldReceiveDishes() || isDelivery() && shouldReceiveDishes();
    }

    public boolean isPoolGive() {
    		return isPool() && shouldGiveDishes();
    }

    public ZaltadorLogisticsPoolingPartner getPoolingPartner() {
    		// Receiving is checked before giving, so a POOL with both lists filled returns the
    		// receive side's partner. Only the first dish of the chosen list is read. Types other
    		// than pool or a delivery with portions to receive get null.
    		if (isPoolReceive() && getDishesToReceive().length>0)
    			return getDishesToReceive()[0].getPoolingPartner();
    		else if (isPoolGive() && getDishesToGive().length>0)
    			return getDishesToGive()[0].getPoolingPartner();
    		return null;
    }
    
    public boolean isUnavailable() {
    		// True for every return-to-base except a refill with portions to receive. This
    		// includes RETURN_BASE/REFILL once its receive list is empty.
    		return isReturnToBase() && !isRefill();
    }
    
    public ZaltadorLogisticsMessage getMessage() {
    		return message;
    }
    
    public String getPointName() {
        return point_name;
    }
    
    public String getColor() {
        // Checks run in order and the first match decides. For example, a POOL with both lists
        // filled gets #FFCC00, and a DELIVERY with portions to receive gets #FF6600 before the
        // plain delivery green. The nested if under isRefill has its own else, so the next else
        // attaches to the isRefill check. Unmatched types such as WAIT or MESSAGE fall back to the
        // delivery green.
        if (isPool() && shouldGiveDishes()) return "#FFCC00";
        else if (isDelivery() && shouldReceiveDishes() || isPool() && shouldReceiveDishes()) return "#FF6600";
        else if (isDelivery()) return "#348b11";
        else if (isGoTo()) return "#FF0066";
        else if (isRefill()) 
        		if (isRenew()) return "#330033";
        		else return "#0000FF";
        else if (isReturnToBase()) return "#0489B1";
        return "#348b11";
    }
    
    public String getExternalKey() {
  	  return external_key;
  }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only fields that equals also compares, so equal instances always get equal
        // hashes. message, subtype and point_name are compared by equals but left out of the hash.
        result = prime * result + Arrays.hashCode(give_portions);
        result = prime * result + ((order == null) ? 0 : order.hashCode());
        result = prime * result + ((ordering_user == null) ? 0 : ordering_user.hashCode());
        result = prime * result + Arrays.hashCode(receive_portions);
        result = prime * result + ((type != null) ? type.hashCode() : 0);
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
    	// type and subtype are compared case-sensitively, unlike the predicates. Instructions that
    	// differ only in letter case are therefore unequal yet classify the same. point, is_renew,
    	// give_money and external_key take no part.
    	if (this == obj) return true;
    		if (obj == null) return false;
    		if (getClass() != obj.getClass()) return false;
    		ZaltadorLogisticsInstruction other = (ZaltadorLogisticsInstruction) obj;
    		if (!Arrays.equals(give_portions, other.give_portions)) return false;
    		if (order == null) {
    			if (other.order != null) return false;
    		} else if (!order.equals(other.order)) return false;
    		if (getMessage() == null) {
    			if (other.getMessage() != null) return false;
    		} else if (!getMessage().equals(other.getMessage())) return false;
    		if (ordering_user == null) {
    			if (other.ordering_user != null) return false;
    		} else if (!ordering_user.equals(other.ordering_user)) return false;
    		if (!Arrays.equals(receive_portions, other.receive_portions)) return false;
    		if (type == null) {
    			if (other.type != null) return false;
    		} else if (!type.equals(other.type)) return false;
    		if (subtype == null) {
    			if (other.subtype != null) return false;
    		} else if (!subtype.equals(other.subtype)) return false;
    		if (point_name == null) {
    			if (other.point_name != null) return false;
    		} else if (!point_name.equals(other.point_name)) return false;
    		return true;
    }
    
    public static String getFields() {
        // message, point_name and external_key are not named in this request string.
        return "type,{point:[" + ZaltadorPoint.getFields() + "]}," + 
        			"{order:[" + ZaltadorOrder.getFields() + "]},{ordering_user:[" + ZaltadorUser.getFields() + "]}," +
        			"{give_portions:[" + ZaltadorLogisticsPoolDish.getFields() + "]}," +
        			"{receive_portions:[" + ZaltadorLogisticsPoolDish.getFields() + "]}" +
        			",is_renew,subtype,give_money";
    }

	/**
	 * Gives each portion the short name of a stock entry with the same dish id, which getDishName
	 * and getShortName then return. Every stock is scanned, so with duplicate dish ids the last
	 * match wins: stocks d1 "Pasta" then d1 "Penne" leave a d1 portion named Penne. A null or
	 * empty stock array changes nothing.
	 */
	public void updatePoolDishArrays(ZaltadorLogisticsStockDish[] stocks) {
		if (stocks == null || stocks.length <= 0)
			return;
		if (give_portions!=null) {
			for (int i = 0; i < give_portions.length; i++)
				for (int j = 0; j < stocks.length; j++)
					if (give_portions[i].getDishId().contentEquals(stocks[j].getDishId()))
						give_portions[i].setCustomName(stocks[j].getShortName());
		}
		if (receive_portions!=null) {
			for (int i = 0; i < receive_portions.length; i++)
				for (int j = 0; j < stocks.length; j++)
					if (receive_portions[i].getDishId().contentEquals(stocks[j].getDishId()))
						receive_portions[i].setCustomName(stocks[j].getShortName());
		}
	}
}
