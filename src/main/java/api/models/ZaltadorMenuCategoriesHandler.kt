package api.models

import com.google.gson.Gson
import org.json.JSONObject

/**
 * Helper class to parse dishes from JSON with categories.
 * Supports both old format (just dishes by category key) and new format (with category metadata).
 */
class ZaltadorMenuCategoriesHandler {
    val categories = ArrayList<DishCategory>()
    val dishes = ArrayList<ZaltadorDish>()

    /**
     * Adapt the given json object to a dish collection, it needs to have categories of dishes.
     * Supports both new format (with "categories" and "dishes" objects) and old format (just "dishes" object).
     */
    fun createDishesFromJSON(menuJSON: JSONObject) {
        // The presence of "categories" alone selects the format; both formats read the dishes from
        // "dishes".
        if (menuJSON.has("categories")) {
            parseNewFormatWithCategories(menuJSON)
        } else {
            parseOldFormat(menuJSON)
        }
    }

    private fun parseNewFormatWithCategories(menuJSON: JSONObject) {
        val categoryBlocks = menuJSON.getJSONObject("categories")
        // Both parsers clear the lists first, so each call replaces earlier results instead of
        // appending to them.
        categories.clear()
        dishes.clear()
        for (categoryKey in categoryBlocks.keys()) {
            val categoryJson = categoryBlocks[categoryKey].toString()
            Gson().fromJson(categoryJson, DishCategory::class.java).let {
                // The map key overrides any key parsed from the block body.
                it.key = categoryKey
                categories.add(it)
            }
        }

        val dishBlocks = menuJSON.getJSONObject("dishes")
        // Dishes are gathered per listed category; dish arrays under keys with no category entry
        // are skipped.
        for (dishCategory in categories) {
            if (dishBlocks.has(dishCategory.key)) {
                val dishesBlock = dishBlocks.getJSONArray(dishCategory.key)
                for (i in 0 until dishesBlock.length()) {
                    val dishJson = dishesBlock[i].toString()
                    Gson().fromJson(dishJson, ZaltadorDish::class.java).let {
                        it.categoryKey = dishCategory.key
                        dishes.add(it)
                    }
                }
            }
        }
    }

    private fun parseOldFormat(menuJSON: JSONObject) {
        categories.clear()
        dishes.clear()
        
        val dishBlocks = menuJSON.getJSONObject("dishes")
        for (categoryKey in dishBlocks.keys()) {
            val dishesBlock = dishBlocks.getJSONArray(categoryKey)
            for (i in 0 until dishesBlock.length()) {
                val dishJson = dishesBlock[i].toString()
                Gson().fromJson(dishJson, ZaltadorDish::class.java).let {
                    it.categoryKey = categoryKey
                    dishes.add(it)
                }
                // Create a basic category from the key
                if (!categories.any { it.key == categoryKey }) {
                    val category = createOldCategoryFromKey(categoryKey)
                    // Orders are 1-based by first appearance: "drinks" then "mains" gives 1 and 2.
                    category?.order = categories.size + 1 // Preserve order by JSON appearance
                    if (category != null) {
                        categories.add(category)
                    }
                }
            }
        }
    }

    private fun createOldCategoryFromKey(key: String?): DishCategory? {
        return when (key) {
            "mains" -> DishCategory("mains", null, 0)
            "desserts_snacks" -> DishCategory("desserts_snacks", null, 0)
            "drinks" -> DishCategory("drinks", null, 0)
            "supplementary" -> DishCategory("supplementary", null, 0)
            else -> null
        }
    }
}
