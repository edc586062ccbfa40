/*
 * Matches a position against a polyline by testing each consecutive segment in turn, stopping at
 * the first within tolerance. A one-point path is tested by true distance instead.
 */
package unnamed;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Tells whether a position lies on a route, within a tolerance in meters.
 */
public class RouteMatcher {

    private static final double EARTH_RADIUS_M = 6371009;

    /**
     * True when the point is within tolerance meters of a segment of the path, each segment a
     * straight line on the map. An empty path matches nothing.
     */
    public static boolean isNearPath(LatLng point, List<LatLng> path, boolean geodesic, double tolerance) {
        if (path.size() == 1) {
            return distance(point, path.get(0))[0] <= tolerance;
        }
        for (int i = 1; i < path.size(); i++) {
            if (lineDistance(point, path.get(i - 1), path.get(i)) <= tolerance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Meters from the point to the segment, with both ends projected flat around the point.
     */
    private static double lineDistance(LatLng point, LatLng start, LatLng end) {
        // Flat projection centred on the point: longitude differences shrink by the cosine of its
        // latitude, so the point sits at the origin.
        double scale = Math.cos(Math.toRadians(point.latitude));
        double ax = Math.toRadians(start.longitude - point.longitude) * scale;
        double ay = Math.toRadians(start.latitude - point.latitude);
        double bx = Math.toRadians(end.longitude - point.longitude) * scale;
        double by = Math.toRadians(end.latitude - point.latitude);
        double lengthSquared = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
        // t is where the perpendicular from the origin meets the segment, clamped to its ends;
        // equal ends give t 0.
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(ax * (bx - ax) + ay * (by - ay)) / lengthSquared));
        // Example: point (0, 0) and segment (0.001, -0.001) to (0.001, 0.001) give t 0.5; the
        // nearest point is 0.001° north, about 111 m.
        return Math.hypot(ax + t * (bx - ax), ay + t * (by - ay)) * EARTH_RADIUS_M;
    }

    /**
     * Distance in meters from one position to another.
     */
    private static float[] distance(LatLng from, LatLng to) {
        float[] result = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result;
    }
}
