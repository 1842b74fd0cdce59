/*
 * Maps each dish to its ordered portion count and derives totals by weighting each dish's values
 * by those counts.
 */
package gr.zaltador.library;

import api.models.ZaltadorDish;
import api.models.ZaltadorRecipe;

import java.util.HashMap;
import java.util.Map;

public class ZaltadorDishMap extends HashMap<ZaltadorDish,Integer>
{
    /**
     * Example: 2 of a main and 3 of a non-main give 2.
     */
    public int getMainsCount()
    {
        int count = 0;

        for (Map.Entry<ZaltadorDish,Integer> item : entrySet())
            if (item.getKey().isMain()) count += item.getValue();

        return count;
    }

    public float getCostSum()
    {
        float sum = 0;

        for (Map.Entry<ZaltadorDish,Integer> item : entrySet())
            sum += item.getKey().getCost()*item.getValue();

        return sum;
    }

    /**
     * Each dish's price is picked by the given portions value, then multiplied by that dish's
     * count.
     */
    public float getPreorderSum(int portions)
    {
        float sum = 0;

        for (Map.Entry<ZaltadorDish,Integer> item : entrySet())
            sum += item.getKey().getPriceAccordingToPortionsCount(portions)*item.getValue();

        return sum;
    }

    /**
     * Returns the first dish with the same recipe in hash iteration order, or null.
     */
    public ZaltadorDish getDishByRecipe(ZaltadorRecipe recipe)
    {
        if (recipe == null) return null;

        for (Map.Entry<ZaltadorDish,Integer> item : entrySet())
            if (item.getKey().getRecipe().isSameRecipe(recipe))
                return item.getKey();

        return null;
    }

    public ZaltadorDish getSimilarDish(ZaltadorDish dish)
    {
        return getDishByRecipe(dish.getRecipe());
    }

    @Override
    public String toString()
    {
        String total = "";

        for (Map.Entry<ZaltadorDish,Integer> item : entrySet())
            total += item.getValue() + "x " + item.getKey().toString();

        return total;
    }

    /**
     * Counts of zero or less are ignored, so a map holding only a zero count reports empty while
     * its size is 1.
     */
    public boolean isEmpty()
    {
        for (Map.Entry<ZaltadorDish,Integer> item : entrySet())
            if (item.getValue() > 0) return false;

        return true;
    }
}
