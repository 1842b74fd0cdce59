/*
 * Describes a number of portions of one dish passed between a driver and a pooling partner,
 * together with the partner's id, name and phone and counts of forks and bags. A custom name, once
 * set, overrides the dish name in getDishName and getShortName. getPoolingPartner packs the three
 * partner fields into a partner object. equals and hashCode compare the dish fields, the partner
 * fields and the portion count. They leave out the custom name, forks, bags, refill id and cheese
 * flag.
 */
package api.models;

public class ZaltadorLogisticsPoolDish extends ZaltadorLogisticsBaseModel implements ZaltadorDishPortionsInterface {

    int portions;
    String dish_id;
    String dish_name;
    String dish_color;
    boolean dish_has_cheese;
    String delivery_person_id;
    String delivery_person_name;
    String delivery_person_tel;
    
    /**
     * Not named in getFields. setCustomName fills it, for example with a stock short name from
     * ZaltadorLogisticsInstruction.updatePoolDishArrays.
     */
    String customName;
    int forks;
    int bags;
    String refill_id;

    public String getCustomName() {
  	  return customName;
    }
    public void setCustomName(String customName) {
  	  this.customName = customName;
    }
    
    @Override
    public String getDishId() {
        return dish_id;
    }

    @Override
    public int getPortions() {
        return portions;
    }

    @Override
    public String getDishName() {
    	// A custom name wins over the dish name, so every caller of this interface method sees the
    	// renamed value.
    	if (getCustomName()!=null) return getCustomName();
        return dish_name;
    }

    public String getDishColor() {
        return dish_color;
    }

    @Override
    public String getColour() {
        return getDishColor();
    }
    
    @Override
	public boolean isMain() {
		// Pool portions never report themselves as a main dish.
		return false;
	}
    
    @Override
	public boolean hasCheese() {
		return dish_has_cheese;
	}
    
    public String getDeliveryPersonId() {
        return delivery_person_id;
    }
    
    public String getPersonName() {
        return delivery_person_name;
    }
    
    public String getPhone() {
        return delivery_person_tel;
    }
    
    public int getNrOfForks() {
  	  return forks;
    }
    
    public int getNrOfBags() {
  	  return bags;
    }
    
    public String getRefillId() {
    	  return refill_id;
    }
    
	public ZaltadorLogisticsPoolingPartner getPoolingPartner() {
		// Builds a new object on each call, so two calls give distinct instances holding the same
		// three values.
		return new ZaltadorLogisticsPoolingPartner(getDeliveryPersonId(), getPersonName(), getPhone());
	}
	
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((delivery_person_id == null) ? 0 : delivery_person_id.hashCode());
        result = prime * result + ((delivery_person_name == null) ? 0 : delivery_person_name.hashCode());
        result = prime * result + ((delivery_person_tel == null) ? 0 : delivery_person_tel.hashCode());
        result = prime * result + ((dish_color == null) ? 0 : dish_color.hashCode());
        result = prime * result + ((dish_id == null) ? 0 : dish_id.hashCode());
        // dish_name is hashed directly rather than through getDishName, matching equals, so
        // setting a custom name never changes the hash or equality.
        result = prime * result + ((dish_name != null) ? dish_name.hashCode() : 0);
        result = prime * result + portions;
        return result;
    }

    @Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ZaltadorLogisticsPoolDish other = (ZaltadorLogisticsPoolDish) obj;
		if (delivery_person_id == null) {
			if (other.delivery_person_id != null) return false;
		} else if (!delivery_person_id.equals(other.delivery_person_id)) return false;
		if (delivery_person_name == null) {
			if (other.delivery_person_name != null) return false;
		} else if (!delivery_person_name.equals(other.delivery_person_name)) return false;
		if (delivery_person_tel == null) {
			if (other.delivery_person_tel != null) return false;
		} else if (!delivery_person_tel.equals(other.delivery_person_tel)) return false;
		if (dish_color == null) {
			if (other.dish_color != null) return false;
		} else if (!dish_color.equals(other.dish_color)) return false;
		if (dish_id == null) {
			if (other.dish_id != null) return false;
		} else if (!dish_id.equals(other.dish_id)) return false;
		if (dish_name == null) {
			if (other.dish_name != null) return false;
		} else if (!dish_name.equals(other.dish_name)) return false;
		if (portions != other.portions) return false;
		return true;
	}

    /**
     * Returns the custom name if set, otherwise the first space-separated word of the dish name.
     * "Chicken Curry Rice" splits at most once into "Chicken" and "Curry Rice" and yields
     * "Chicken". A name without spaces comes back whole, and a leading space yields an empty
     * string.
     */
    public String getShortName() {
		if (getCustomName()!=null) return getCustomName();
		if (getDishName() == null) return null;
		String[] splits = getDishName().split(" ", 2);
		if (splits.length <= 0) return null;
		return splits[0];
	}

    /**
     * refill_id, dish_has_cheese and customName are not named in this request string.
     */
    public static String getFields() {
        return "portions,dish_id,dish_name,dish_color," + 
				"delivery_person_id,delivery_person_name,delivery_person_tel" +
				",forks,bags";
    }
}
