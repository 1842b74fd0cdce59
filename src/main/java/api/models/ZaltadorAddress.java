/*
 * Models a delivery address: street, number, town and postcode, extra delivery details such as
 * bell and flat, a map point, range flags and a document type. The getters and setters map the
 * stored field names onto plainer terms such as street, city and postcode. isValid requires the
 * four core text fields plus a valid point. The three formatting methods join the non-empty parts
 * with fixed separators and return null instead of an empty string. getFields builds the field
 * list for an address and nests the point's own list inside it.
 */
package api.models;

import android.text.TextUtils;

public class ZaltadorAddress extends ZaltadorBaseModel {

    //=======================
    //
    // Object Variables
    //
    //=======================
    String id;
    String address; // Street
    String addr_num; // Street Number
    String town; // City
    String zip_code; // Postcode
    String bell; // bell name
    String flat; // Floor - flat
    String specific_indication; // specific indication
    String comments;
    String company_name;
    ZaltadorPoint point;
    boolean within_range;
    boolean within_range_LUNCH;
    boolean within_range_DINNER;
    /**
     * Starts true, so getWithCouvert reports true unless something assigns false.
     */
    boolean with_couvert = true;
    String document_type;
    String delivery_polygon_id;
    String venue_id;
    String municipality;

    //=======================
    //
    // Constructors
    //
    //=======================
    public ZaltadorAddress() {
    }

    public ZaltadorAddress(String param_address, String param_addr_num, String param_town, String param_zip_code, String param_bell, String param_flat, String param_specific_indication) {
        address = param_address;
        addr_num = param_addr_num;
        town = param_town;
        zip_code = param_zip_code;
        bell = param_bell;
        flat = param_flat;
        specific_indication = param_specific_indication;
    }

    //=======================
    //
    // Getters / Setters
    //
    //=======================

    public String getId() {
        return id;
    }

    public String getStreet() {
        return address;
    }

    public void setStreet(String street) {
        address = street;
    }

    public String getStreetNumber() {
        return addr_num;
    }

    public void setStreetNumber(String number) {
        addr_num = number;
    }

    public String getCity() {
        return town;
    }

    public void setCity(String city) {
        town = city;
    }

    public String getPostcode() {
        return zip_code;
    }

    public void setPostcode(String code) {
        zip_code = code;
    }

    public String getBell() {
        return bell;
    }

    public void setBell(String bell_name) {
        bell = bell_name;
    }

    public String getFlat() {
        return flat;
    }

    public String getSpecificIndication() {
        return specific_indication;
    }

    public void setFlat(String floor_flat) {
        flat = floor_flat;
    }

    public void setSpecificIndication(String specific_indic) {
        specific_indication = specific_indic;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String param) {
        comments = param;
    }

    public String getCompany() {
        return company_name;
    }

    public ZaltadorPoint getPoint() {
        return point;
    }

    /**
     * Returns null rather than throwing when no point is set; getLongitude does the same.
     */
    public String getLatitude() {
        return point != null ? point.getLatitude() : null;
    }

    public String getLongitude() {
        return point != null ? point.getLongitude() : null;
    }

    public boolean isWithinRange() {
        return within_range;
    }

    public boolean isWithinRangeLunch() {
        return within_range_LUNCH;
    }

    public boolean isWithinRangeDinner() {
        return within_range_DINNER;
    }

    public boolean getWithCouvert() {
        return with_couvert;
    }

    /**
     * An address with street, number, town and postcode is still invalid without a point, or when
     * the point's own isValid fails; bell, flat and comments are never required.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(address) && !TextUtils.isEmpty(addr_num) && !TextUtils.isEmpty(town) && !TextUtils.isEmpty(zip_code) && point != null && point.isValid();
    }

    public void setPoint(ZaltadorPoint param) {
        point = param;
    }


    public String getDocumenType() {
        return this.document_type;
    }

    /**
     * The match is exact and case-sensitive, so a type of "receipt" in lower case is not treated
     * as a receipt.
     */
    public boolean isReceipt() {
        return !TextUtils.isEmpty(this.document_type) && this.document_type.contentEquals("RECEIPT");
    }

    /**
     * Any non-empty type other than exactly "RECEIPT" counts as an invoice; a null or empty type
     * is neither a receipt nor an invoice.
     */
    public boolean isInvoice() {
        return !TextUtils.isEmpty(this.document_type) && !isReceipt();
    }

    public String getDeliveryPolygonId() {
        return this.delivery_polygon_id;
    }

    public String getVenueId() {
        return this.venue_id;
    }

    public String getMunicipality() {
        return this.municipality;
    }

    //=======================
    //
    // Methods
    //
    //=======================
    public String toShortString() {
        // Example: street "Main St", number "12", indication "B" and town "Town" give "Main St
        // 12B, Town". The indication is glued to the number with no space, and it is dropped
        // entirely when the number is empty.
        String str = "";
        if (!TextUtils.isEmpty(address)) {
            str += address;
        }
        if (!TextUtils.isEmpty(addr_num)) {
            if (!TextUtils.isEmpty(str)) {
                str += " ";
            }
            str += addr_num;
            if (!TextUtils.isEmpty(specific_indication)) {
                str += specific_indication;
            }
        }
        if (!TextUtils.isEmpty(town)) {
            if (!TextUtils.isEmpty(str)) {
                str += ", ";
            }
            str += town;
        }
        // Returns null when every part is empty, so callers must handle null rather than an empty
        // string.
        return TextUtils.isEmpty(str) ? null : str;
    }

    /**
     * Same joining as toShortString but puts the postcode before the town: the earlier example
     * with postcode "12345" becomes "Main St 12B, 12345, Town".
     */
    public String toShortStringWithPostalCode() {
        String str = "";
        if (!TextUtils.isEmpty(address)) {
            str += address;
        }
        if (!TextUtils.isEmpty(addr_num)) {
            if (!TextUtils.isEmpty(str)) {
                str += " ";
            }
            str += addr_num;
            if (!TextUtils.isEmpty(specific_indication)) {
                str += specific_indication;
            }
        }
        if (!TextUtils.isEmpty(zip_code)) {
            if (!TextUtils.isEmpty(str)) {
                str += ", ";
            }
            str += zip_code;
        }
        if (!TextUtils.isEmpty(town)) {
            if (!TextUtils.isEmpty(str)) {
                str += ", ";
            }
            str += town;
        }
        return TextUtils.isEmpty(str) ? null : str;
    }

    /**
     * Joins the same parts as toShortStringWithPostalCode but puts the postcode last, e.g. "Main
     * St 12B, Town, 12345"; it also returns null when nothing is set.
     */
    @Override
    public String toString() {
        String str = "";
        if (!TextUtils.isEmpty(address)) {
            str += address;
        }
        if (!TextUtils.isEmpty(addr_num)) {
            if (!TextUtils.isEmpty(str)) {
                str += " ";
            }
            str += addr_num;
            if (!TextUtils.isEmpty(specific_indication)) {
                str += specific_indication;
            }
        }
        if (!TextUtils.isEmpty(town)) {
            if (!TextUtils.isEmpty(str)) {
                str += ", ";
            }
            str += town;
        }
        if (!TextUtils.isEmpty(zip_code)) {
            if (!TextUtils.isEmpty(str)) {
                str += ", ";
            }
            str += zip_code;
        }
        return TextUtils.isEmpty(str) ? null : str;
    }

    /**
     * Lists id, the street parts, bell, flat, comments and within_range, then nests
     * ZaltadorPoint's own field list inside "{point:[ ... ]}".
     */
    public static String getFields() {
        String components = "id,address,addr_num,town,zip_code,bell,flat,comments,within_range,";
        components += "{point:[";
        components += ZaltadorPoint.getFields();
        components += "]}";
        return components;
    }
}
