/* Stand-in for Google Play services' CameraUpdateFactory: makes the camera moves that
 * GoogleMap.moveCamera / animateCamera apply to the map's camera. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((current, width, height, density) -> cameraPosition);
    }

    /** Centres the camera on latLng, keeping zoom, tilt and bearing. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }

    /**
     * Centres the bounds with the largest zoom that shows them whole inside padding pixels from
     * each edge, north up.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            double west = Projection.x(bounds.southwest.longitude);
            double east = Projection.x(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0;
            }
            double top = Projection.y(bounds.northeast.latitude);
            double bottom = Projection.y(bounds.southwest.latitude);
            double worldAtZoom0 = Projection.worldSize(0, density);
            // Before layout (size 0) width and height fall to 1 pixel and the zoom clamps to 2;
            // the real newLatLngBounds fails with IllegalStateException on a map not yet laid out.
            double zoom = Math.min(
                    log2(Math.max(1, width - 2 * padding) / ((east - west) * worldAtZoom0)),
                    log2(Math.max(1, height - 2 * padding) / ((bottom - top) * worldAtZoom0)));
            double centreX = (west + east) / 2 % 1.0;
            LatLng centre = new LatLng(Projection.latitude((top + bottom) / 2), centreX * 360.0 - 180.0);
            return new CameraPosition(centre, (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0f, 0f);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
