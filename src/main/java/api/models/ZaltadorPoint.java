/*
 * Holds a latitude and longitude as strings. The getters report "0.0" for a null or empty
 * coordinate, while isValid, toString, equals, hashCode and clone work on the raw strings. A null
 * latitude and an empty one therefore both read as "0.0" yet make unequal points.
 */
package api.models;

import android.text.TextUtils;

public class ZaltadorPoint extends ZaltadorBaseModel {

  public String latitude;
  public String longitude;

  public ZaltadorPoint(String latitude, String longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public boolean isValid() {
    // Both coordinates must be non-empty, and "0.0" counts as valid.
    return !TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude);
  }

  public String getLatitude() {
    if (latitude == null || latitude.isEmpty()) return "0.0";
    return latitude;
  }

  public String getLongitude() {
    if (longitude == null || longitude.isEmpty()) return "0.0";
    return longitude;
  }

  public void setLatitude(String lat) {
    this.latitude = lat;
  }

  public void setLongitude(String lng) {
    this.longitude = lng;
  }

  @Override
  public String toString() {
    // Prints the raw fields, so a missing coordinate shows as null, as in "(null,12.5)".
    return "(" + latitude + "," + longitude + ")";
  }

  @Override
  public boolean equals( Object obj ) {
    if ( this == obj ) return true;
    if ( obj == null ) return false;
    if ( getClass() != obj.getClass() ) return false;
    ZaltadorPoint other = (ZaltadorPoint) obj;
    if ( latitude == null ) {
      if ( other.latitude != null ) return false;
    } else if ( !latitude.equals( other.latitude ) ) return false;
    if ( longitude == null ) {
      if ( other.longitude != null ) return false;
    } else if ( !longitude.equals( other.longitude ) ) return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 0;
    result = prime * result + ( ( latitude == null ) ? 0 : latitude.hashCode() );
    result = prime * result + ( ( longitude == null ) ? 0 : longitude.hashCode() );
    return result;
  }

  @Override
  public ZaltadorPoint clone() {
    // Copies the two String references into a new point, which is enough because strings cannot
    // change.
    return new ZaltadorPoint(latitude, longitude);
  }

  public static String getFields() {
    return "latitude,longitude";
  }
}
