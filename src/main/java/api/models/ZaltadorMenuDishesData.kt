/*
 * Parses the menu JSON once, in the constructor, through a categories handler, then exposes the
 * categories sorted by order, every dish, the mains subset and an emptiness flag.
 */
package api.models

import org.json.JSONObject

/**
 * Helper for the JSON with categories. Supports both old format and new format with metadata.
 */
class ZaltadorMenuDishesData(menuJSON: JSONObject) {
    
    private val mDishesHandler: ZaltadorMenuCategoriesHandler = ZaltadorMenuCategoriesHandler()
    val dishCategories: List<DishCategory>
    val allDishes: ArrayList<ZaltadorDish>
    val mains: List<ZaltadorDish>
    private val noDishes: Boolean

    init {
        mDishesHandler.createDishesFromJSON(menuJSON)
        dishCategories = mDishesHandler.categories.sortedBy { it.order }
        // This is the handler's own list, not a copy, so changes made through it also show up in
        // getDishesOfCategory.
        allDishes = mDishesHandler.dishes
        mains = mDishesHandler.dishes.filter { it.categoryKey == "mains" }
        noDishes = mDishesHandler.dishes.isEmpty()
    }

    fun getDishesOfCategory(category: DishCategory): List<ZaltadorDish> {
        return mDishesHandler.dishes.filter { it.categoryKey == category.key }
    }

    val isEmpty: Boolean
        get() = noDishes
}
