/* Stand-in for Google Play services' Projection: turns a LatLng into the pixel on the map view
 * where the renderer draws it (Web Mercator, 256 dp tiles, north up, as the map's camera and
 * padding stand). */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final double centreX;
    private final double centreY;
    private final double worldSize;

    Projection(CameraPosition camera, double centreX, double centreY, float density) {
        this.camera = camera;
        this.centreX = centreX;
        this.centreY = centreY;
        this.worldSize = worldSize(camera.zoom, density);
    }

    /**
     * Ignores the camera's tilt and bearing, which the real projection takes into account; there
     * is also no fromScreenLocation or getVisibleRegion here.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(camera.target.longitude);
        dx -= Math.floor(dx + 0.5);
        double dy = y(location.latitude) - y(camera.target.latitude);
        return new Point((int) Math.round(centreX + dx * worldSize), (int) Math.round(centreY + dy * worldSize));
    }

    /** Width of the whole world in pixels at zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
