/*
 * Gathers location and map helpers behind a lazily created shared instance. Callers pass in the
 * LocationManager, listener and map, so the helper keeps no state of its own. drawRoute and
 * fitRoute together redraw a route and frame it, findSplitIndex locates a point on a route's point
 * list, and formatTime renders durations.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * Location and map helpers: location checks and updates, route drawing and fitting, route
 * splitting and time formatting.
 */
public class LocationHelper {

    private static LocationHelper instance;

    /**
     * Created on the first call; the class lock and the second null check stop two threads from
     * each creating one.
     */
    public static LocationHelper getInstance() {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper();
                }
            }
        }

        return instance;
    }

    public boolean checkPlayServices(Activity activity) {
        // True only for SUCCESS; an out-of-date or missing Play services install gives false, and
        // no dialog is shown.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * A usable fix: present and not at latitude or longitude 0.
     */
    public boolean isValidLocation(Location location) {
        return location != null && location.getLatitude() != 0 && location.getLongitude() != 0;
    }

    @SuppressLint("MissingPermission")
    public void requestUpdates(String provider, long minTimeMs, float minDistanceM, LocationListener listener,
                               LocationManager locationManager) {
        // The caller must hold location permission or the platform throws SecurityException;
        // updates continue until removeUpdates is called with the same listener.
        locationManager.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener);
    }

    public void removeUpdates(LocationManager locationManager, LocationListener listener) {
        locationManager.removeUpdates(listener);
    }

    /**
     * Clears the map of the earlier route's line and markers, draws the route as a line of the
     * given width and colour, and fits the camera to it with the given padding when asked.
     */
    public void drawRoute(GoogleMap map, List<LatLng> points, boolean geodesic, boolean fitCamera, float width,
                          int color, int padding) {
        // clear removes every marker, line and overlay on the map, not only the previous route.
        map.clear();
        map.addPolyline(new PolylineOptions().addAll(points).geodesic(geodesic).width(width).color(color));
        if (fitCamera) {
            fitRoute(points, map, padding);
        }
    }

    /**
     * Moves the camera so the whole route shows, with the padding in pixels.
     */
    public void fitRoute(List<LatLng> points, GoogleMap map, int padding) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng point : points) {
            bounds.include(point);
        }
        // The builder throws on an empty point list, and newLatLngBounds needs the map already
        // laid out.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
    }

    /**
     * Index of the route point nearest to the destination, where the route turns back.
     */
    public int findSplitIndex(LatLng destination, List<LatLng> points) {
        int nearest = 0;
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (int i = 0; i < points.size(); i++) {
            Location.distanceBetween(destination.latitude, destination.longitude,
                    points.get(i).latitude, points.get(i).longitude, distance);
            // The strict comparison keeps the first of equally near points; an empty list returns
            // 0.
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Formats seconds as hours and minutes, for example "1 hr 5 mins"; gives "" when both are 0.
     */
    public String formatTime(float seconds, boolean showSeconds) {
        // Fractions of a second are dropped before splitting into hours and minutes.
        long total = (long) seconds;
        long hours = total / 3600;
        // Example: 3900.7 gives total 3900, 1 hour and 5 minutes, so "1 hr 5 mins"; 7260 gives "2
        // hrs 1 min"; leftover seconds are never shown, so 59 gives "".
        long minutes = total % 3600 / 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(hours == 1 ? " hr" : " hrs");
        }
        if (minutes > 0) {
            text.append(text.length() > 0 ? " " : "").append(minutes).append(minutes == 1 ? " min" : " mins");
        }
        return text.toString();
    }
}
