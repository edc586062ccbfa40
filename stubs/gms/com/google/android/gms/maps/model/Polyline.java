/* Stand-in for Google Play services' Polyline: a line on the in-memory GoogleMap stand-in,
 * kept as the options it was added with. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final PolylineOptions options;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    @Override
    public String toString() {
        return "Polyline" + options;
    }
}
