/*
 * Declares interpolation between two map positions and supplies a great-circle implementation.
 * SphericalInterpolator finds the central angle between the points, weights their unit vectors so
 * the result moves at a steady angle along the arc, and converts the sum back to degrees. Fraction
 * 0 gives from and 1 gives to.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * Gives the position a fraction of the way from one position to another.
 */
public interface GeoInterpolator {

    LatLng interpolate(float fraction, LatLng from, LatLng to);

    /**
     * Moves along the great circle between the two positions.
     */
    class SphericalInterpolator implements GeoInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLat = Math.toRadians(from.latitude);
            double fromLng = Math.toRadians(from.longitude);
            double toLat = Math.toRadians(to.latitude);
            double toLng = Math.toRadians(to.longitude);
            double sinHalfLat = Math.sin((toLat - fromLat) / 2);
            double sinHalfLng = Math.sin((toLng - fromLng) / 2);
            // Central angle in radians, from the haversine formula.
            double angle = 2 * Math.asin(Math.sqrt(sinHalfLat * sinHalfLat
                    + Math.cos(fromLat) * Math.cos(toLat) * sinHalfLng * sinHalfLng));
            // sin(angle) is also near zero for almost opposite points, which take the
            // straight-line path too.
            if (Math.sin(angle) < 1E-6) {
                // Points this close are interpolated on a straight line.
                return new LatLng(from.latitude + fraction * (to.latitude - from.latitude),
                        from.longitude + fraction * (to.longitude - from.longitude));
            }
            double a = Math.sin((1 - fraction) * angle) / Math.sin(angle);
            double b = Math.sin(fraction * angle) / Math.sin(angle);
            double x = a * Math.cos(fromLat) * Math.cos(fromLng) + b * Math.cos(toLat) * Math.cos(toLng);
            double y = a * Math.cos(fromLat) * Math.sin(fromLng) + b * Math.cos(toLat) * Math.sin(toLng);
            double z = a * Math.sin(fromLat) + b * Math.sin(toLat);
            // Example: from (0, 0) to (0, 90) at 0.5 gives angle π/2 and a = b ≈ 0.707, so (x, y,
            // z) ≈ (0.707, 0.707, 0) and the result is (0, 45).
            return new LatLng(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))), Math.toDegrees(Math.atan2(y, x)));
        }
    }
}
