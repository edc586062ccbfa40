/* Stand-in for Google Play services' BitmapDescriptor: names the image a marker is drawn with
 * (a drawable resource id), which the real map renderer would load and draw. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
    }
}
