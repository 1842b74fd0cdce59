/*
 * Holds a recipe's names, description, picture, colour, tags and calories, and compares recipes by
 * id.
 */
package api.models;

public class ZaltadorRecipe extends ZaltadorBaseModel {

  String id;
  String name;
  String description;
  String picture;
  String code_name;
  String color_hex;
  ZaltadorTag[] tags;
  int calories;

  public String getId() {
    return id;
  }

  public ZaltadorRecipe(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public ZaltadorTag[] getTags() {
    return tags;
  }

  public String getPicture() {
    return picture;
  }

  public String getColour() {
    return color_hex;
  }

  public String getShortName() {
    // The short name is code_name, which getFields does not request.
    return code_name;
  }

  public int getCalories() {
    return calories;
  }

  public String shortenName() {
    if (getName() == null) return null;
    // split always returns at least one element, so parts[0] is the text before the first space.
    // For example, "Green curry rice" gives "Green", and a leading space gives an empty string.
    String[] parts = getName().split(" ", 2); // Break into two parts, the first part is the first word
    if (parts.length > 0) return parts[0];
    else return null;
  }

  public static String getFields() {
    return "id,name,description,picture,{tags:[" + ZaltadorTag.getFields() + "]},color_hex";
  }

  public boolean isSameRecipe(ZaltadorRecipe recipe) {
    // Ids match ignoring case, and the result is false when either id is null.
    return recipe != null && recipe.getId() != null && recipe.getId().equalsIgnoreCase(getId());
  }
}
