/*
 * Pairs a mutable portion count with a dish name and colour, implementing
 * ZaltadorDishPortionsInterface where there is no real dish behind the data. The three values come
 * from the constructor and can be changed through setters.
 */
package api.models;

public class ZaltadorDishPortionsSimpleModel implements ZaltadorDishPortionsInterface {
    //=======================
    //
    // Object Vars
    //
    //=======================
    int portions;
    String dish_name;
    String colour;

    //=======================
    //
    // Construct
    //
    //=======================
    public ZaltadorDishPortionsSimpleModel(int portions, String dish_name, String colour) {
        this.portions = portions;
        this.dish_name = dish_name;
        this.colour = colour;
    }

    //=======================
    //
    // Methods
    //
    //=======================
    public void setPortions(int portions) {
        this.portions = portions;
    }

    public void setDishName(String dish_name) {
        this.dish_name = dish_name;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    @Override public int getPortions() {
        return this.portions;
    }

    @Override public String getDishName() {
        return this.dish_name;
    }

    @Override public String getColour() {
        return this.colour;
    }
    /**
     * These three return fixed answers: no dish id, no cheese and never a main dish, whatever the
     * stored values are.
     */
    @Override public String getDishId() {
        return null;
    }
    @Override public boolean hasCheese() {
        return false;
    }
    @Override public boolean isMain() {
        return false;
    }

}
