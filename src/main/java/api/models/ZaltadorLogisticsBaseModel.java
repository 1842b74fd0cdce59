package api.models;

/**
 * Adds nothing to ZaltadorBaseModel. Its getFields still returns an empty string.
 */
public class ZaltadorLogisticsBaseModel extends ZaltadorBaseModel {

    //=======================
    //
    // Construct
    //
    //=======================
    public ZaltadorLogisticsBaseModel() {

    }

}
