package com.evvilix.cybershuttle;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.ApiClient;
import unnamed.BitmapDescriptors;
import unnamed.BusStop;
import unnamed.DirectionsParser;
import unnamed.GeoInterpolator;
import unnamed.JsonRequestTask;
import unnamed.MessageBar;
import unnamed.PressListener;
import unnamed.PreferenceStore;
import unnamed.RequestCallback;
import unnamed.ResultListener;
import unnamed.ShuttleStatus;
import unnamed.air;

@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements
        View.OnClickListener,
        MqttServiceDelegate.MessageListener,
        ApiClient.ConnectionCallbacks,
        ApiClient.OnConnectionFailedListener, ResultListener<com.google.android.gms.common.api.Status> {
    Button tertiaryButton;
    /**
     * "0" marks a one-way route; parsePathResponse overwrites it from the server's circularTrip
     * value.
     */
    String circularTrip = "0";
    private Context context;
    @SuppressLint("InflateParams")
    class MarkerInfoAdapter implements air.a {

        @Override
        public View a(PressListener marker) {
            // No view is supplied here; only b builds one.
            return null;
        }

        @Override
        public View b(PressListener marker) {
            // Stop info is refreshed and the marker bound before the single shared markerInfoView
            // is returned, so every marker reuses that one view.
            updateStopInfo(marker);
            infoWindowHelper.bindMarker(marker);
            mapWrapper.setMarkerWithInfoWindow(marker, markerInfoView);
            return markerInfoView;
        }
    }
    // Map related
    public static air map;
    LocationListener locationListener, trackingListener;
    float bearing;
    ProgressDialog progressDialog;

    VTShuttleApplication app;

    private HashMap<String, PressListener> busMarkers;
    private HashMap<BusStop, PressListener> stopMarkerMap;
    ArrayList<PressListener> stopMarkers = new ArrayList<>();
    HashMap<String, ShuttleStatus> busInfoMap;
    private Dialog busReachedDialog;
    Dialog busDialog;

    class RefreshTask extends AsyncTask<String, String, String> {
        private RefreshTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Receiver registration and MQTT start run off the main thread; the task's result is
            // always null.
            registerMessageReceiver();
            startMqttService();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
        }

    }

    // On a circular trip a start index past the end index wraps around through the start of the route.
    public float routeDistance(List<LatLng> routePoints, int start, int end) {
        float totalDistance = 0;
        // Only the exact text "0", in any case, means a one-way trip; any other value makes the
        // route circular.
        if (circularTrip.equalsIgnoreCase("0")) {
            if (start > end) {
                // On a one-way trip a start past the end gives -1, so callers must treat negative
                // distances as "not reachable".
                return -1;
            }
            // Adds the segments between consecutive points from start up to point end - 1; for
            // start 0 and end 3 that is 0→1 and 1→2.
            for (int i = start; i < end - 1; i++) {
                Location locationA = new Location("point A");
                locationA.setLatitude(routePoints.get(i).latitude);
                locationA.setLongitude(routePoints.get(i).longitude);
                Location locationB = new Location("point B");
                locationB.setLatitude(routePoints.get(i + 1).latitude);
                locationB.setLongitude(routePoints.get(i + 1).longitude);
                totalDistance = totalDistance + locationA.distanceTo(locationB);
            }
            return totalDistance;
        } else {
            if (start > end) {
                // First leg goes from start to the last point of the list, then the second loop
                // continues from point 0 up to point end.
                for (int i = start; i < routePoints.size() - 1; i++) {
                    Location locationA = new Location("point A");
                    locationA.setLatitude(routePoints.get(i).latitude);
                    locationA.setLongitude(routePoints.get(i).longitude);
                    Location locationB = new Location("point B");
                    locationB.setLatitude(routePoints.get(i + 1).latitude);
                    locationB.setLongitude(routePoints.get(i + 1).longitude);
                    totalDistance = totalDistance + locationA.distanceTo(locationB);
                }
                for (int i = 0; i < end; i++) {
                    Location locationA = new Location("point A");
                    locationA.setLatitude(routePoints.get(i).latitude);
                    locationA.setLongitude(routePoints.get(i).longitude);
                    Location locationB = new Location("point B");
                    locationB.setLatitude(routePoints.get(i + 1).latitude);
                    locationB.setLongitude(routePoints.get(i + 1).longitude);
                    totalDistance = totalDistance + locationA.distanceTo(locationB);
                }
                return totalDistance;
            } else {
                for (int i = start; i < end - 1; i++) {
                    Location locationA = new Location("point A");
                    locationA.setLatitude(routePoints.get(i).latitude);
                    locationA.setLongitude(routePoints.get(i).longitude);
                    Location locationB = new Location("point B");
                    locationB.setLatitude(routePoints.get(i + 1).latitude);
                    locationB.setLongitude(routePoints.get(i + 1).longitude);
                    totalDistance = totalDistance + locationA.distanceTo(locationB);
                }
                return totalDistance;
            }
        }
    }

    public float travelTime(List<LatLng> routePoints, int start, int end, float speed) {
        // Distance in meters and speed in km/h give seconds: 5000 m at 30 km/h is 5000 * 3600 /
        // 30000 = 600 s. A -1 distance gives a negative time, and a speed of 0 gives an infinite
        // or NaN float rather than an exception.
        return (routeDistance(routePoints, start, end) * 60 * 60) / (speed * 1000);
    }

    public Bitmap cropToCircle(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The opaque oval must be drawn before the bitmap: SRC_IN keeps source pixels only where
        // the destination is already opaque, so the oval acts as the mask and its colour never
        // shows. A non-square bitmap comes out as an ellipse.
        canvas.drawOval(rectF, paint);
        paint.setColor(0xff0000ff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Saves a bitmap to the media store and returns its URI
     *
     * @param context context
     * @param bitmap  Bitmap to pass
     * @return Image URI
     */
    public Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        Uri uri = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Each call adds a new image titled "Title" to the shared media store.
        String img = MediaStore.Images.Media.insertImage(
                context.getContentResolver(), bitmap, "Title", null);

        uri = Uri.parse(img);

        return uri;
    }

    // Formats a distance in meters as kilometers
    public String formatDistance(double meters) {
        // 1234 m gives "1.23 kms"; the decimal separator follows the default locale.
        return String.format("%.2f%s", Double.valueOf(meters / 1000.0), " kms");
    }

    /**
     * Gets path from uri
     *
     * @param uri Uri file
     * @return path of the file
     */
    public String getPathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null,
                null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        // Only the first row of the query result is read.
        return cursor.getString(idx);
    }

    public void animateMarker(final PressListener marker, final LatLng toPosition, final GeoInterpolator latLngInterpolator, final String busName) {
        try {
            final LatLng startPosition = marker.getPosition();

            ValueAnimator valueAnimator = new ValueAnimator();
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @SuppressLint("NewApi")
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float v = animation.getAnimatedFraction();
                    // startPosition is captured once before the animation, so the interpolation
                    // always runs from where the marker was when this call began.
                    LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, toPosition);

                    final Location locationA = new Location("StartLocation");
                    locationA.setLatitude(marker.getPosition().latitude);
                    locationA.setLongitude(marker.getPosition().longitude);
                    final Location locationB = new Location("end");
                    locationB.setLatitude(toPosition.latitude);
                    locationB.setLongitude(toPosition.longitude);

                    // Bearing is recomputed every frame from the marker's current position to the
                    // target, so the icon keeps pointing along the remaining direction.
                    bearing = locationA.bearingTo(locationB);

                    marker.setFlat(true);
                    try {
                        marker.setIcon(BitmapDescriptors.fromResource(R.drawable.ic_bus_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Centre anchor and flat marker let the icon rotate about its middle and turn
                    // with the map.
                    marker.setAnchor(0.5f, 0.5f);
                    marker.setRotation(bearing);
                    marker.setPosition(newPosition);
                }
            });
            valueAnimator.setFloatValues(0f, 1f);
            // Each move lasts 500 ms with the fraction running from 0 to 1.
            valueAnimator.setDuration(500L);
            valueAnimator.start();
            if (busMarkers != null && busInfoMap != null) {
                // A busName not present in busInfoMap throws here and is reported by the catch
                // below; the animation has already started by then.
                busMarkers.put(busInfoMap.get(busName).getShuttleId(), marker);
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    @TargetApi(5)
    public void cancelTrackNotification(Context ctx) {
        try {
            String svcName = Context.NOTIFICATION_SERVICE;
            NotificationManager nm;
            nm = (NotificationManager) ctx.getSystemService(svcName);
            if(Build.VERSION.SDK_INT>=5)
            {
                // The tag and id must match the ones used when the notification was posted, or
                // nothing is cancelled.
                nm.cancel("trackClosenotify", 0);
            }
            else
            {
                // Below API 5 there is no tagged cancel, so the tag's hash code serves as the id.
                nm.cancel("trackClosenotify".hashCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    public void addStopMarker(BusStop busStop, float angle, String stopName) {
        try {
            MarkerOptions markerOptions = new MarkerOptions()
                    .a(busStop.getBusStopLatLng())
                    .a(BitmapDescriptors.fromResource(R.drawable.ic_bus_stop)).a(stopName);
            PressListener marker = map.a(markerOptions);
            // Each stop marker is kept both in the list and in the stop-to-marker map.
            stopMarkers.add(marker);
            putStopMarker(busStop, marker);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    public void putStopMarker(BusStop busStop, PressListener marker) {
        initBusMarkers();
        stopMarkerMap.put(busStop, marker);
    }

    public void addBusMarker(ShuttleStatus shuttleStatus) {
        try {
            MarkerOptions markerOptions = new MarkerOptions()
                    .a(shuttleStatus.getShuttleLatLng())
                    .a(BitmapDescriptors.fromResource(R.drawable.ic_bus_icon)).a(shuttleStatus.getShuttleName());
            PressListener marker = map.a(markerOptions);
            putBusMarker(shuttleStatus, marker);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    public void putBusMarker(ShuttleStatus shuttleStatus, PressListener marker) {
        initRouteMarkers();
        // Bus markers are keyed by shuttle id, so a second marker for the same shuttle replaces
        // the first entry.
        busMarkers.put(shuttleStatus.getShuttleId(), marker);
    }

    @Override
    public void onResult(com.google.android.gms.common.api.Status status) {

    }

    public void parsePathResponse(String path) {
        try {
            Log.d("VShuttleHomeActivity", "parsePathResponse: " + path);


        final JSONObject jObject = new JSONObject(path);
        JSONObject wayPoints = null;
        JSONArray routeSpeedDetails = null;
        if (jObject.has("RoutePoints")) {
            wayPoints = jObject.getJSONObject("RoutePoints");
        }
        if (jObject.has("circularTrip")) {
            // If the key is absent, circularTrip keeps its previous value from an earlier
            // response.
            circularTrip = jObject.getString("circularTrip");
        }
        if (jObject.has("RouteSpeedDetails")) {
            routeSpeedDetails = jObject.getJSONArray("RouteSpeedDetails");
        } else {
            Log.e("VShuttleHomeActivity", "No Value for routeSpeedDetails");
        }

        // When RouteSpeedDetails or RoutePoints is absent the toString calls throw, and the outer
        // catch then skips the remaining saves and setRoutePoints.
        app.setStringPreference("routeSpeedDetails", routeSpeedDetails.toString());
        app.setStringPreference("wayPointsArray", wayPoints.toString());
        List<List<HashMap<String, String>>> routes = null;
        try {
            DirectionsParser parser = new DirectionsParser();
            // A parser failure leaves routes null, and setRoutePoints is still called with that
            // null.
            routes = parser.parseRoutes(wayPoints);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
        setRoutePoints(routes);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }
    // Sends a feedback or escalation message to the server
    public void sendFeedback(String priority, String description, String title) {
        try {
        String tenantId = app.getStringPreference("TenantId");
        String clientTime = formatTimestamp(System.currentTimeMillis());
        String msisdn = PreferenceStore.getInstance().readString(this, "rs_shuttle_users", "msisdn");
        String feedbackUrl = "https://api.example/user/feedback.html";
        JsonRequestTask reportTask = new JsonRequestTask(context, feedbackUrl, getResources().getString(R.string.request_type_post), null);
        HashMap<String, String> params = new HashMap<>();

        // Only the titles "Escalation" and "Feedback" send anything; escalations add
        // ESCALATION=true and otherwise carry the same fields.
        if (title.equalsIgnoreCase("Escalation")) {
            params.put("MSISDN", msisdn);
            params.put("CLIENTTIME", clientTime);
            params.put("FEEDBACK", description);
            params.put("ESCALATION", "true");
            params.put("CATEGORY", priority);
            params.put("tenantId", tenantId);
            reportTask.execute(params);
        } else if (title.equalsIgnoreCase("Feedback")) {
            params.put("MSISDN", msisdn);
            params.put("CLIENTTIME", clientTime);
            params.put("FEEDBACK", description);
            params.put("CATEGORY", priority);
            params.put("tenantId", tenantId);
            reportTask.execute(params);
        }
        // The progress dialog is shown even when no request was sent, and progressDialog must
        // already exist here.
        if(!isFinishing() && !progressDialog.isShowing()){
            progressDialog.show();
        }
        // Both outcomes dismiss the progress and bus dialogs and call resetTrackingState, so the
        // screen always leaves tracking state once the server answers.
        reportTask.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                if(!isFinishing() && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                try {
                    if (busReachedDialog != null && busReachedDialog.isShowing()) {
                        busReachedDialog.dismiss();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    app.reportException(e);
                }
                try
                {
                    if (busDialog != null && busDialog.isShowing()) {
                        busDialog.dismiss();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    app.reportException(e);
                }
                try {

                    final JSONObject jObject = new JSONObject(result);
                    // A reply without StatusCode throws here and ends in the generic failure
                    // message below.
                    String statusCode = jObject.getString("StatusCode");
                    String message=null;
                    if (jObject.has("Status")) {
                        message = jObject.getString("Status");
                    } 
                    // The status code is compared as text, so only the string "200" counts as
                    // success.
                    if (statusCode.equalsIgnoreCase("200")) {
                        MessageBar.make(VTShuttleHomeActivity.this).show("Thank you for your message.", 0, getResources().getColor(R.color.info_color));
                        resetTrackingState();
                    }
                    else
                    {
                        // Any other code shows the server's Status text, which stays null when
                        // that key is absent.
                        MessageBar.make(VTShuttleHomeActivity.this).show(message, 0, getResources().getColor(R.color.info_color));
                        resetTrackingState();
                    }

                }
                catch (Exception e)
                {
                    MessageBar.make(VTShuttleHomeActivity.this).show(getResources().getString(R.string.failure_to_udpate), 0, getResources().getColor(R.color.info_color));
                    e.printStackTrace();
                    resetTrackingState();
                    app.reportException(e);
                }
            }

            @Override
            public void onFailure(String result) {
                if(!isFinishing() && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                try {
                    if (busReachedDialog != null && busReachedDialog.isShowing()) {
                        busReachedDialog.dismiss();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    app.reportException(e);
                }
                try
                {
                    if (busDialog != null && busDialog.isShowing()) {
                        busDialog.dismiss();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    app.reportException(e);
                }
                MessageBar.make(VTShuttleHomeActivity.this).show(getResources().getString(R.string.failure_to_udpate), 0, getResources().getColor(R.color.info_color));
                resetTrackingState();

            }
        });

    }catch (Exception e)
        {e.printStackTrace();
            app.reportException(e);
        }
    }
}
