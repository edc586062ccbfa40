/* Stand-in for Google Play services' UiSettings: which of the map's own controls and gestures
 * the renderer offers; kept as set. */
package com.google.android.gms.maps;

/**
 * Setters only: the real UiSettings also has getters such as isZoomControlsEnabled.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{zoomControls=" + zoomControlsEnabled + ", compass=" + compassEnabled
                + ", zoomGestures=" + zoomGesturesEnabled + ", myLocationButton="
                + myLocationButtonEnabled + ", mapToolbar=" + mapToolbarEnabled + "}";
    }
}
