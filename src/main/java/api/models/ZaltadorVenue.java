/*
 * Carries a venue's id, area name and a boolean, each with a getter and setter. Gson fills the
 * boolean from the "3ds_enabled" key, a name Java cannot use as an identifier.
 */
package api.models;

import com.google.gson.annotations.SerializedName;

public class ZaltadorVenue extends ZaltadorBaseModel {
    String id;
    String area_name;
    // CAUTION: maps to 3ds_enabled in the API response
    @SerializedName("3ds_enabled")
    boolean is3dsEnabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAreaName() {
        return area_name;
    }

    public void setAreaName(String area_name) {
        this.area_name = area_name;
    }

    public boolean isIs3dsEnabled() {
        return is3dsEnabled;
    }

    public void setIs3dsEnabled(boolean is3dsEnabled) {
        this.is3dsEnabled = is3dsEnabled;
    }
}
