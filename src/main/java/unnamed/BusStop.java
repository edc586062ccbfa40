/*
 * Immutable value holding a stop's display name and map position, both fixed at construction and
 * read through getters; neither is checked for null.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * A stop of the selected route: its name and position.
 */
public class BusStop {

    private final String locationName;
    private final LatLng busStopLatLng;

    public BusStop(String locationName, LatLng busStopLatLng) {
        this.locationName = locationName;
        this.busStopLatLng = busStopLatLng;
    }

    public String getLocationName() {
        return locationName;
    }

    public LatLng getBusStopLatLng() {
        return busStopLatLng;
    }
}
