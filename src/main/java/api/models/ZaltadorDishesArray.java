/*
 * Groups dishes into mains, supplementaries, desserts and snacks, and drinks, with null-safe
 * access to each group. Each getter turns a missing group into a new empty array, which lets
 * getDishes and isEmpty work without null checks.
 */
package api.models;

@SuppressWarnings("unused")
public class ZaltadorDishesArray {
	ZaltadorDish[] mains;
    ZaltadorDish[] supplementary;
    ZaltadorDish[] desserts_snacks;
    ZaltadorDish[] drinks;

    /**
     * @return ZaltadorDish[] all dishes including supplementary, desserts/snacks and drinks.
     */
    public ZaltadorDish[] getDishes() {
        // Concatenates the groups in a fixed order. Example: 2 mains, 1 supplementary, no desserts
        // and 3 drinks give a 6-element array with the drinks at indexes 3 to 5.
        int mainsCount = getMains().length;
        int supplementaryCount = getSupplementaries().length;
        int dessertsSnacksCount = getDessertsSnacks().length;
        int drinksCount = getDrinks().length;
        ZaltadorDish[] allDishes = new ZaltadorDish[mainsCount+supplementaryCount+dessertsSnacksCount+drinksCount];
        System.arraycopy(getMains(), 0, allDishes, 0                                            , mainsCount          );
        System.arraycopy(getSupplementaries(), 0, allDishes, mainsCount                               , supplementaryCount  );
        System.arraycopy(getDessertsSnacks(), 0, allDishes, mainsCount+supplementaryCount              , dessertsSnacksCount );
        System.arraycopy(getDrinks(), 0, allDishes, mainsCount+supplementaryCount+dessertsSnacksCount, drinksCount         );
        return allDishes;
    }

    public ZaltadorDish[] getMains() {
        // A present array is returned as is, so changes to it affect this object; a missing one
        // yields a new empty array on each call.
        return mains == null ? new ZaltadorDish[0] : mains;
    }

    public ZaltadorDish[] getSupplementaries() {
        return supplementary == null ? new ZaltadorDish[0] : supplementary;
    }

    public ZaltadorDish[] getDessertsSnacks() {
        return desserts_snacks == null ? new ZaltadorDish[0] : desserts_snacks;
    }

    public ZaltadorDish[] getDrinks() {
        return drinks == null ? new ZaltadorDish[0] : drinks;
    }

    public boolean isEmpty() {
        return getMains().length <= 0 && getSupplementaries().length <= 0 && getDessertsSnacks().length <= 0 && getDrinks().length <= 0;
    }
}
