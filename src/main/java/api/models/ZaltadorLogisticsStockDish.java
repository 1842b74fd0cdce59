/*
 * Presents a stock entry through the dish-portions interface. The remaining count serves as the
 * portion count, and name, colour, main and cheese queries go to the nested dish.
 */
package api.models;

public class ZaltadorLogisticsStockDish extends ZaltadorLogisticsBaseModel implements ZaltadorDishPortionsInterface {
	ZaltadorDish dish;
	String id;
	int remaining;
	
	public int getRemaining() {
		return remaining;
	}
	
	public ZaltadorDish getDish() {
		return dish;
	}
	
	public String getShortName() {
		// Reaches dish without a null check, as do getColour, isMain and hasCheese, so a missing
		// dish throws NullPointerException there, while getDishId returns null.
		return dish.getShortName();
	}

	@Override
	public String getDishName() {
		return getShortName();
	}
	
	@Override
	public String getDishId() {
		if (dish == null) return null;
		return dish.getId();
	}
	
	@Override
	public int getPortions() {
		return getRemaining();
	}

	@Override
	public String getColour() {
		return dish.getColour();
	}
	
	@Override
	public boolean isMain() {
		return getDish().isMain();
	}
	
	@Override
	public boolean hasCheese() {
		return dish.hasCheese();
	}
	
	public static String getFields() {
		return "id,{dish:[" + ZaltadorDish.getFields() + "]},remaining";
	}
}
