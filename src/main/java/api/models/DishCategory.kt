package api.models

import android.content.Context
import gr.zaltador.library.R

/**
 * Represents a dish category.
 * When using the new format with category metadata, the name field will be provided.
 * When using the old format, the name will be null and should be derived from the key.
 *
 * @param key Category identifier (e.g., "mains", "drinks")
 * @param name Category display name (optional, used in new format)
 * @param order Display order
 */
class DishCategory(var key: String, val name: String?, var order: Int) {
    /**
     * @return The title of the Category, to be used in the UI.
     * For new format with name: returns the provided name.
     * For old format: returns the localized name based on key.
     */
    fun getTitleForUI(context: Context): String? {
        // A provided name always wins over the key, so new-format categories never need a matching
        // string resource.
        if (name != null) {
            return name
        }
        // Only the four old-format keys map to resources; any other key without a name yields
        // null.
        return when (key) {
            "mains" -> context.getString(R.string.dish_category_mains)
            "desserts_snacks" -> context.getString(R.string.dish_category_desserts_snacks)
            "drinks" -> context.getString(R.string.dish_category_drinks)
            "supplementary" -> context.getString(R.string.dish_category_supplementary)
            else -> null
        }
    }
}
