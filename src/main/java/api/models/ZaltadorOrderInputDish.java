/*
 * Carries a dish id and a portion count for an order being placed, and getFields lists both names.
 */
package api.models;

public class ZaltadorOrderInputDish {

  String dishId;
  int portions;

  public ZaltadorOrderInputDish(String dishId, int portions) {
    this.dishId = dishId;
    this.portions = portions;
  }

  public String getDishId() {
    return dishId;
  }

  public int getPortions() {
    return portions;
  }

  public static String getFields() {
    return "dishId,portions";
  }
}
