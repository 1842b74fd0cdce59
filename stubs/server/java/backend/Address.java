// Part of the stand-in for the app's backend, which can't be had here: a delivery address.
package backend;

import java.util.Map;

public class Address {
    public final String id, userId;
    public String street, number, town, zip, bell, flat, specificIndication, comments, companyName, municipality;
    /** "RECEIPT" or "INVOICE", from the last order sent here */
    public String documentType;
    /** null while the address has no known point */
    public Double lat, lon;

    public Address(String id, String userId) {
        this.id = id;
        this.userId = userId;
    }

    Map<String, Object> json(BackendServer s) {
        boolean in = s.places.inRange(this);
        return Json.obj("id", id, "address", street, "addr_num", number, "town", town, "zip_code", zip,
                "bell", bell, "flat", flat, "specific_indication", specificIndication, "comments", comments,
                "company_name", companyName,
                "point", lat == null ? null : Json.obj("latitude", String.valueOf(lat), "longitude", String.valueOf(lon)),
                "within_range", in, "within_range_LUNCH", in, "within_range_DINNER", in, "with_couvert", true,
                "document_type", documentType, "delivery_polygon_id", in ? s.places.polygonId : null,
                "venue_id", in ? s.venueId : null, "municipality", municipality);
    }
}
