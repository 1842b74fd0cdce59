// Stand-in for the Google Maps SDK's map marker, which can't run here: the code only holds fields of this type.
package com.google.android.gms.maps.model;

public final class Marker {

    private Marker() {
    }
}
