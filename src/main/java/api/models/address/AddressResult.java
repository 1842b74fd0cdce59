/*
 * Address result model with three public fields, whose names getFields returns comma-separated.
 */
package api.models.address;

import api.models.ZaltadorBaseModel;

public class AddressResult extends ZaltadorBaseModel {

    public String address;
    public AddressLocation location;
    public AddressAttributes attributes;

    public static String getFields(){
        return "address,location,attributes";
    }
}
