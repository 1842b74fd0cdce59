/*
 * Represents one dish offered on a given date and wraps a ZaltadorRecipe for its name, picture,
 * description and calories. The availability checks combine the expired, premature and
 * temporarily-unavailable flags with the remaining portions and whether the date is today.
 * isOrderable, isPreorderable and isSoldOut each read that same state differently. Pricing maps a
 * portion count to a tier of 1, 2, 3 or 5 and, for main dishes, picks the matching preorder price.
 * Equality and hashing use only the id.
 */
package api.models;

import android.text.format.DateUtils;

import global.Utils;

import java.util.Date;

public class ZaltadorDish extends ZaltadorBaseModel {

    //=======================
    //
    // Label Constances
    //
    //=======================
    private static final String DISH_LABEL_POPULAR="popular";
    private static final String DISH_LABEL_LIGHT="light";
    private static final String DISH_LABEL_CLASSIC="classic";
    private static final String DISH_LABEL_FRESH="fresh";
    private static final String DISH_LABEL_OTHER="other";

    //=======================
    //
    // Constances (localized components)
    //
    //=======================
    @SuppressWarnings("unused")
    public String categoryKey;

    //=======================
    //
    // Object Vars
    //
    //=======================
    String id;
    float cost;
    Date date;
    boolean expired;
    boolean premature;
    boolean temporarily_unavailable;
    boolean is_main;
    ZaltadorRecipe recipe;
    /**
     * highlighted, heading and final_price are changed only through their setters and are not part
     * of the getFields list.
     */
    boolean highlighted = false;
    String heading = null;
    String category;
    String time_of_day;
    boolean has_cheese;
    float preorder_price_1;
    float preorder_price_2;
    float preorder_price_3;
    float preorder_price_5;
    String color_hex;
    int max_portions_available;
    float final_price;

    //=======================
    //
    // Construct
    //
    //=======================
    public ZaltadorDish() {

    }

    //=======================
    //
    // Methods
    //
    //=======================
    public String getId() {
        return id;
    }

    public ZaltadorRecipe getRecipe() {
        return recipe;
    }

    /**
     * This and the other recipe delegates assume recipe is set; with a null recipe they throw
     * NullPointerException.
     */
    public String getPhotoPath() {
        return recipe.getPicture();
    }

    public String getName() {
        return recipe.getName();
    }

    public String getDescription() {
        return recipe.getDescription();
    }

    public int getCalories() {
        return recipe.getCalories();
    }

    public float getCost() {
        return cost;
    }

    public Date getDate() {
        return date;
    }

    public int getPortions() {
        return max_portions_available;
    }

    public boolean isAvailable() {
        return !expired;
    }

    public boolean isTooEarly() {
        return premature;
    }

    public boolean isTooLate() {
        return expired;
    }

    public boolean isTemporarilyUnavailable() {
        // The temporary flag counts only on the dish's own date; on any other day this returns
        // false even when the flag is set.
        return temporarily_unavailable && this.isToday();
    }

    public String getColour() {
        return color_hex;
    }

    public boolean hasCheese() {
        return has_cheese;
    }

    public boolean isOrderable() {
        // Needs portions above zero and none of premature, expired or today's temporary
        // unavailability; unlike isPreorderable, it does not require the date to be today.
        return !isTooEarly() && !isTooLate() && !isTemporarilyUnavailable() && getPortions() > 0;
    }

    public boolean isSoldOut() {
        // Sold out means still available, dated today and at zero or fewer portions, so a dish on
        // another date with no portions is not reported as sold out.
        return this.isAvailable() && this.isToday() && this.getPortions() <= 0;
    }

    public String getDay() {
        return Utils.getDayFromDate(date);
    }

    public boolean isToday() {
        // DateUtils.isToday compares against the current day in the device's time zone; date must
        // not be null.
        return DateUtils.isToday(date.getTime());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id feeds the hash, which matches equals; a null id hashes to 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ZaltadorDish other = (ZaltadorDish) obj;
        // Two dishes are equal when their ids match, whatever their date, price or portions; two
        // dishes with null ids are also equal.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public String getShortName() {
        return this.recipe.getShortName();
    }

    public String getTimeOfDay() {
        return time_of_day;
    }

    public String getShift() {
        return getTimeOfDay();
    }

    public boolean isMain() {
        return is_main;
    }

    public String getCategory() {
        return category;
    }

    public String getLabel() {
        return getCategory();
    }

    public boolean isLabeledPopular() {
        return DISH_LABEL_POPULAR.equalsIgnoreCase(getLabel());
    }

    public boolean isLabeledLight() {
        return DISH_LABEL_LIGHT.equalsIgnoreCase(getLabel());
    }

    public boolean isLabeledClassic() {
        return DISH_LABEL_CLASSIC.equalsIgnoreCase(getLabel());
    }

    public boolean isLabeledFresh() {
        return DISH_LABEL_FRESH.equalsIgnoreCase(getLabel());
    }

    public float getPreorderPrice1() {
        return preorder_price_1;
    }
    public float getPreorderPrice2() { return preorder_price_2; }
    public float getPreorderPrice3() { return preorder_price_3; }
    public float getPreorderPrice5() { return preorder_price_5; }
    /**
     * Returns true if the dish is preorderable.
     * Dish must be today, not mark as expired, not mark as temporarily unavailable and have portions left.
     */
    public boolean isPreorderable() {
        // Unlike isOrderable, this ignores the premature flag.
        return !isTooLate() && isToday() && !isTemporarilyUnavailable() && getPortions() > 0;
    }

    //=======================
    //
    // Methods - fields
    //
    //=======================
    public static String getFields() {
        // Builds the requested field list: id, the recipe's own fields nested under recipe, then
        // cost, date, portions and the three availability flags.
        StringBuilder sb = new StringBuilder();
        sb.append("id,");
        sb.append("{recipe:[").append(ZaltadorRecipe.getFields()).append("],");
        sb.append("cost,date,max_portions_available,premature,expired,temporarily_unavailable");
        sb.append("}");
        return sb.toString();
    }

    /**
     * @return - whether the dish is a highlighted (separate) item or not
     */
    public boolean isHighlighted() {
        return this.highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * @return gets the heading of the dish
     */
    public String getHeading() {
        return this.heading;
    }

    /**
     * sets the heading of the dish
     * @param heading
     */
    public void setHeading(String heading) {
        this.heading = heading;
    }

    /**
     * returns the final price for the ordered dish
     */
    public float getFinalPrice() {
        return this.final_price;
    }

    public void setFinalPrice(float final_price) {
        this.final_price = final_price;
    }

    @Override
    public String toString() {
        return getId();
    }

    /**
     * returns the tier index for calculating the price according to the portions count
     * @param portions
     */
    public static int getPriceTierIndexAccordingToPortionsCount(int portions) {
        // Turns a tier into a zero-based index: tiers 1, 2, 3 and 5 give 0, 1, 2 and 3. Example: 4
        // portions give tier 3 and index 2.
        int tier = getPriceTierAccordingToPortionsCount(portions);
        switch(tier) {
            case 2:
                return 1;
            case 3:
            case 4:
                return 2;
            case 5:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Returns the item price, based on the number of items.
     */
    public float getPriceAccordingToPortionsCount(int portions) {
        // Non-main dishes always use the single-portion price, whatever the count.
        if (!isMain()) {
            return getPreorderPrice1();
        }
        // Example: a main ordered as 4 portions falls in tier 3 and is priced at preorder_price_3;
        // 8 portions are capped to tier 5 and use preorder_price_5.
        int tier = ZaltadorDish.getPriceTierAccordingToPortionsCount(portions);
        switch(tier) {
            case 1:
                return getPreorderPrice1();
            case 2:
                return getPreorderPrice2();
            case 3:
                return getPreorderPrice3();
            case 5:
                return getPreorderPrice5();
        }
        return getCost();
    }

    /**
     * Returns the tier, based on the items' count.
     * @param portions Number of the items
     * @return int The price tier
     */
    public static int getPriceTierAccordingToPortionsCount(int portions) {
        // min holds the result and starts at 1, so a count of 1, zero or a negative number lands
        // in tier 1.
        int min = 1;
        int max = 5;
        // Counts above 5 are capped, so 9 portions give tier 5.
        if (portions > max) {
            portions = max;
        }
        switch(portions) {
            case 2:
                min = portions;
                break;
            // Counts 3 and 4 share tier 3, which is why there is no tier 4.
            case 3:
            case 4:
                min = 3;
                break;
            case 5:
                min = portions;
                break;
        }
        return min;
    }
}
