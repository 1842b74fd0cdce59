/*
 * Holds a payment call's success flag and the names of the returned objects, with equality over
 * both.
 */
package api.models;

import java.util.Arrays;

public class ZaltadorPaymentResponse extends ZaltadorBaseModel {

  boolean success;
  String[] _return_object_names;

  public boolean isSuccess() {
    return success;
  }

  public String[] get_return_object_names() {
    return _return_object_names;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode( _return_object_names );
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + ( success ? 1231 : 1237 );
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if ( this == obj ) return true;
    if ( obj == null ) return false;
    if ( getClass() != obj.getClass() ) return false;
    ZaltadorPaymentResponse other = (ZaltadorPaymentResponse) obj;
    // Arrays.equals compares the names element by element, and two null arrays are equal.
    if ( !Arrays.equals( _return_object_names, other._return_object_names ) ) return false;
    if ( success != other.success ) return false;
    return true;
  }
}
