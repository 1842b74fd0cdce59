/*
 * Model holding a latitude and a longitude as unparsed strings, read and written through plain
 * getters and setters.
 */
package api.models;

public class ZaltadorGooglePlaceDetailLocation extends ZaltadorBaseModel {

    String lat;
    String lng;

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
