/*
 * Exposes a place location's latitude and longitude as strings by delegating to the nested
 * location; without a location, the getters return null and the setters do nothing.
 */
package api.models;

public class ZaltadorGooglePlaceDetailGeometry extends ZaltadorBaseModel {

    ZaltadorGooglePlaceDetailLocation location;

    public String getLat() {
        return location == null ? null : location.getLat();
    }

    public void setLat(String lat) {
        if(location != null) {
            location.setLat(lat);
        }
    }

    public String getLng() {
        return location == null ? null : location.getLng();
    }

    public void setLng(String lng) {
        if(location != null) {
            location.setLng(lng);
        }
    }


}
