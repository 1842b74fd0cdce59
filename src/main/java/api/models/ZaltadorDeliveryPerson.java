/*
 * Holds a delivery person's assignment data: id, delivery polygon id and host, a venue point and
 * an almost-on-demand flag, all exposed through read-only getters. getFields requests the id and
 * polygon id and nests ZaltadorPoint's field list under venue_point.
 */
package api.models;

public class ZaltadorDeliveryPerson extends ZaltadorBaseModel {

    //=======================
    //
    // Object Vars
    //
    //=======================
    String id;
    String delivery_polygon_id;
    ZaltadorPoint venue_point;
    String delivery_polygon_host;
    boolean almost_on_demand;

    //=======================
    //
    // Construct
    //
    //=======================
    public ZaltadorDeliveryPerson() {

    }

    //=======================
    //
    // Methods
    //
    //=======================
    public ZaltadorPoint getVenuePoint() {
        return venue_point;
    }

    public String getId() { return id; }

    public String getPolygonId() {
        return delivery_polygon_id;
    }

    public String getDeliveryPolygonHost() {
        return delivery_polygon_host;
    }

    public boolean isAlmostOnDemand() {
        return almost_on_demand;
    }

    public static String getFields() {
        String fields = "id,delivery_polygon_id,";
        fields += "{venue_point:[";
        fields += ZaltadorPoint.getFields();
        fields += "]}";
        return fields;
    }

}
