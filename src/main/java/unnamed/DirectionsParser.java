/*
 * Flattens directions JSON into point lists. parseRoutes walks routes, legs and steps in order and
 * lets decodePolyline append each step's points to the route's single list, so a route's points
 * follow its steps end to end. A missing key or a value of the wrong type throws JSONException.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads route points in the directions format: routes, each with legs, each with steps whose
 * polyline holds its points in the encoded polyline format.
 */
public class DirectionsParser {

    /**
     * One list per route, holding its points in order as maps with "lat" and "lng".
     */
    public List<List<HashMap<String, String>>> parseRoutes(JSONObject directions) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray routesJson = directions.getJSONArray("routes");
        for (int i = 0; i < routesJson.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<>();
            JSONArray legs = routesJson.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < legs.length(); j++) {
                JSONArray steps = legs.getJSONObject(j).getJSONArray("steps");
                for (int k = 0; k < steps.length(); k++) {
                    decodePolyline(steps.getJSONObject(k).getJSONObject("polyline").getString("points"), path);
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * Adds the points of an encoded polyline: each coordinate is the difference from the one
     * before, in 1e-5 degrees, written in 5-bit chunks.
     */
    private void decodePolyline(String encoded, List<HashMap<String, String>> path) {
        // Latitude and longitude are running sums that start at zero for each polyline, so the
        // first point's differences are its full values.
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] coordinate = new int[2];
            for (int c = 0; c < 2; c++) {
                int shift = 0;
                int result = 0;
                int chunk;
                do {
                    // Each character minus 63 gives a 6-bit chunk: the low 5 bits are data, least
                    // significant first, and the 0x20 bit means another chunk follows.
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // The lowest bit marks a negative value: result 2 gives 1 and result 3 gives -2.
                // For example "A?" yields differences 1 and 0, the point lat "1.0E-5", lng "0.0".
                coordinate[c] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += coordinate[0];
            lng += coordinate[1];
            HashMap<String, String> point = new HashMap<>();
            point.put("lat", Double.toString(lat / 1E5));
            point.put("lng", Double.toString(lng / 1E5));
            path.add(point);
        }
    }
}
