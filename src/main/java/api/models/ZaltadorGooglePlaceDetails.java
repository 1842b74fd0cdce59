/*
 * Model with no fields of its own; init returns the same instance unchanged.
 */
package api.models;

public class ZaltadorGooglePlaceDetails extends ZaltadorBaseModel {

    public ZaltadorGooglePlaceDetails init() {
        return this;
    }
}
