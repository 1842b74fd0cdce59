package api.models;

/**
 * Interface to pass common data among the relevant classes, in order to facilitate calculations involving the portions of the dishes.
 */
public interface ZaltadorDishPortionsInterface {
    //=======================
    //
    // Interface Methods
    //
    //=======================
    int getPortions();
    /**
     * May return null, as ZaltadorDishPortionsSimpleModel always does.
     */
    String getDishId();
    String getDishName();
    String getColour();
    boolean hasCheese();
    boolean isMain();

}
