// Part of the stand-in for the app's backend, which can't be had here: a recipe on the menu, offered each day.
package backend;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The dish of one day has the id "recipeId-yyyyMMdd"; its stock counts per day.
 */
public class Dish {
    public String id, category, name, codeName, description, label, timeOfDay, color;
    public boolean hasCheese, temporarilyUnavailable;
    public double cost;
    /** preorder prices for 1, 2, 3-4 and 5+ mains */
    public double[] tiers;
    public int stock, calories;
    public final List<String> tags = new ArrayList<>();

    boolean isMain() {
        return "mains".equals(category);
    }

    String idOn(LocalDate day) {
        return id + "-" + day.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    static LocalDate dayOf(String dishId) {
        try {
            return LocalDate.parse(dishId.substring(dishId.lastIndexOf('-') + 1), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** The unit price when mains are priced by how many mains the order has. */
    double tierPrice(int mains) {
        if (!isMain() || mains < 2) return tiers[0];
        return mains == 2 ? tiers[1] : mains < 5 ? tiers[2] : tiers[3];
    }

    Map<String, Object> json(BackendServer s, LocalDate day, String base, int width) {
        LocalDate today = s.today();
        LocalTime now = s.timeNow();
        List<Object> tagList = new ArrayList<>();
        for (String t : tags) tagList.add(Json.obj("id", t.toLowerCase(Locale.ROOT), "name", t, "deleted_at", null));
        Map<String, Object> recipe = Json.obj("id", id, "name", name, "description", description,
                "picture", base + "/images/" + id + ".png?w=" + width, "code_name", codeName, "color_hex", color,
                "tags", tagList, "calories", calories);
        return Json.obj("id", idOn(day), "cost", cost, "date", s.date(day.atTime(12, 0)),
                "expired", day.isBefore(today) || day.equals(today) && now.isAfter(s.closes),
                "premature", day.isAfter(today) || day.equals(today) && now.isBefore(s.opens),
                "temporarily_unavailable", temporarilyUnavailable, "is_main", isMain(), "recipe", recipe,
                "category", label, "time_of_day", timeOfDay, "has_cheese", hasCheese,
                "preorder_price_1", tiers[0], "preorder_price_2", tiers[1], "preorder_price_3", tiers[2],
                "preorder_price_5", tiers[3], "color_hex", color, "max_portions_available", s.remaining(this, day),
                "highlighted", false);
    }
}
