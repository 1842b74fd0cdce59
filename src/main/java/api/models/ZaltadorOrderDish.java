/*
 * Wraps one dish line of an order with its portion count and preorder cost, and passes most dish
 * questions through to the wrapped dish.
 */
package api.models;

public class ZaltadorOrderDish extends ZaltadorBaseModel implements ZaltadorDishPortionsInterface {

  ZaltadorOrder order;
  ZaltadorDish dish;
  int portions;
  /**
   * Stays -1 when no cost is provided.
   */
  float preorder_cost = -1f;

  @Override
  public String getDishId() {
    if (dish == null) return null;
    return dish.getId();
  }

  @Override
  public int getPortions() {
    return portions;
  }

  public ZaltadorDish getDish() {
    return dish;
  }

  @Override
  public String getColour() {
    // Unlike getDishId and getDishName, this method, hasCheese, getShortName and isMain all need a
    // non-null dish.
    return dish.getColour();
  }

  @Override
  public boolean hasCheese() {
    return dish.hasCheese();
  }

  public String getDishNameForDriver() {
    String driverName = getDishName();
    if (driverName == null) return null;

    // Don't truncate string
    if (driverName.length() < 18) return driverName;

    // Names of 18 characters or more are cut to their first 18, so a 25-character name keeps
    // characters 0 to 17.
    return driverName.substring(0, 18);
  }

  @Override
  public String getDishName() {
    return dish != null ? dish.getShortName() : null;
  }

  public String getShortName() {
    return dish.getShortName();
  }

  @Override
  public boolean isMain() {
    return getDish().isMain();
  }

  public float getCost() {
    return preorder_cost;
  }

  public static String getFields() {
    return "{order:[id]}," +
            "{dish:[" + ZaltadorDish.getFields() + "]}," +
            "portions," +
            "cost";
  }
}
