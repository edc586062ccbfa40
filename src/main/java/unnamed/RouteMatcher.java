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
     * True when the point is within tolerance meters of a segment of the path; segments are great
     * circle arcs when geodesic is set, straight lines on the map otherwise. An empty path matches
     * nothing.
     */
    public static boolean isNearPath(LatLng point, List<LatLng> path, boolean geodesic, double tolerance) {
        if (path.size() == 1) {
            return distance(point, path.get(0))[0] <= tolerance;
        }
        for (int i = 1; i < path.size(); i++) {
            double toSegment = geodesic ? arcDistance(point, path.get(i - 1), path.get(i))
                    : lineDistance(point, path.get(i - 1), path.get(i));
            if (toSegment <= tolerance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Meters from the point to the segment, with both ends projected flat around the point.
     */
    private static double lineDistance(LatLng point, LatLng start, LatLng end) {
        double scale = Math.cos(Math.toRadians(point.latitude));
        double ax = Math.toRadians(start.longitude - point.longitude) * scale;
        double ay = Math.toRadians(start.latitude - point.latitude);
        double bx = Math.toRadians(end.longitude - point.longitude) * scale;
        double by = Math.toRadians(end.latitude - point.latitude);
        double lengthSquared = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(ax * (bx - ax) + ay * (by - ay)) / lengthSquared));
        return Math.hypot(ax + t * (bx - ax), ay + t * (by - ay)) * EARTH_RADIUS_M;
    }

    /**
     * Meters from the point to the great circle arc: the cross-track distance when the point lies
     * beside the arc, else the distance to the nearer end.
     */
    private static double arcDistance(LatLng point, LatLng start, LatLng end) {
        float[] toPoint = distance(start, point);
        float[] toEnd = distance(start, end);
        double angle = Math.toRadians(toPoint[1] - toEnd[1]);
        if (Math.cos(angle) <= 0) {
            return toPoint[0];
        }
        double crossTrack = Math.asin(Math.sin(toPoint[0] / EARTH_RADIUS_M) * Math.sin(angle));
        double alongTrack = Math.acos(Math.cos(toPoint[0] / EARTH_RADIUS_M) / Math.cos(crossTrack)) * EARTH_RADIUS_M;
        if (alongTrack >= toEnd[0]) {
            return distance(point, end)[0];
        }
        return Math.abs(crossTrack) * EARTH_RADIUS_M;
    }

    /**
     * Distance in meters and initial bearing in degrees from one position to another.
     */
    private static float[] distance(LatLng from, LatLng to) {
        float[] result = new float[2];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result;
    }
}
