/*
 * Names a tag, treats it as deleted whenever deleted_at is set, and lists its three field names as
 * a comma-separated string.
 */
package api.models;

import java.util.Date;

public class ZaltadorTag {

    String id;
    String name;
    Date deleted_at;

    public boolean isDeleted() {
        return deleted_at != null;
    }

    public String getName() {
        return name;
    }

    public static String getFields() {
        return "id,name,deleted_at";
    }

}
