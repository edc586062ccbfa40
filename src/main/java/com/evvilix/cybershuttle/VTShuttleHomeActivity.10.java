package com.evvilix.cybershuttle;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import com.evvilix.cybershuttle.util.MqttService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import unnamed.ApiConnection;
import unnamed.ApiResultListener;
import unnamed.GeoInterpolator;
import unnamed.InputValidator;
import unnamed.JsonRequestTask;
import unnamed.LocationHelper;
import unnamed.MapController;
import unnamed.NetworkMonitor;
import unnamed.PreferenceStore;
import unnamed.PressListener;
import unnamed.ResultCallback;
import unnamed.RouteMatcher;
import unnamed.ShuttleStatus;
import unnamed.SoundPlayer;
import unnamed.StringPair;
import unnamed.ToastHelper;

@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements View.OnClickListener, MqttServiceDelegate.MessageListener,
        ApiConnection.Callbacks, ApiConnection.FailureListener, ApiResultListener<Status> {

    private Context context;
    EditText alertNumberEdit2;
    EditText alertNumberEdit3;
    Button cancelButton;
    Dialog dialog;
    LocationManager locationManager;
    private Iterator<Map.Entry<String, PressListener >> markerIterator;
    String pendingMessage;
    ArrayList<StringPair> busList;
    String busId;
    boolean isBusNearStop = false;
    Bitmap bitmap;
    String alertType;
    TextView noBusesText;
    private HashMap<String, PressListener> busMarkers;
    HashMap<String, ShuttleStatus> busInfoMap;
    ProgressDialog progressDialog;
    public List<LatLng> routePoints = new ArrayList<LatLng>();
    AlertDialog alertDialog;
    String selectedRoute = null;
    VTShuttleApplication shuttleApp;
    String messageRouteId2 = "";
    String appMessage2 = "";
    String onPathBusLocation;
    String busMsisdn;
    String direction;
    String distanceLabel;
    String clientTime;
    LatLng busLatLng;
    String lastMessage2 = "";

    Location reminderLocation = null;
    String lastUpdateTime = null;

    /**
     * Registers the message receiver and starts the MQTT service off the main thread. The result
     * is always null.
     */
    class RefreshTask extends AsyncTask<String, String, String> {
        private RefreshTask() {

        }

        @Override
        protected String doInBackground(String... params) {
            registerMessageReceiver();
            startMqttService();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
        }
    }

    @SuppressLint("InflateParams")
    class MarkerInfoWindowAdapter implements MapController.InfoWindowProvider {
        @Override
        public View createFrame(PressListener marker) {
            return null;
        }

        @Override
        public View createContents(PressListener marker) {
            // One shared markerInfoView is refilled for each marker, so its contents match only
            // the most recently opened info window.
            updateInfoWindowContent(marker);
            infoWindowHelper.setMarker(marker);
            mapWrapper.setMarkerWithInfoWindow(marker, markerInfoView);
            return markerInfoView;
        }
    }

    /**
     * Start failures are reported and swallowed, so callers carry on without the service running.
     */
    public void startMqttService() {
        try {
            MqttService.start(this);
        } catch (Exception e) {
            e.printStackTrace();
            shuttleApp.reportException(e);
        }
    }

    /**
     * Subscribes to the topic passed as the first parameter and returns that topic. At least one
     * parameter is required, and subscribe failures are reported rather than thrown.
     */
    class LocationUpdateTask extends AsyncTask<String, String, String> {
        protected String doUpdate(String... params) {
            try {
                subscribeTopic(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                shuttleApp.reportException(e);
            }
            return params[0];
        }

        protected void finishPost(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            return doUpdate(params);
        }

        @Override
        protected void onPostExecute(String result) {
            finishPost(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    public void onMessageReceived(String string, byte[] bytes) {
        String topicMessage = string;
        Log.d("VShuttleHomeActivity", "handleMessage: Topic name" + topicMessage);
        try {
            // Topic segments: [0] app, [2] route id, [3] bus id
            String[] topicSplitter = topicMessage.split("/");
            appMessage2 = topicSplitter[0];
            messageRouteId2 = topicSplitter[2];
            busId = topicSplitter[3];
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only "rsshuttle" topics for the route currently selected are handled. While
        // selectedRoute is null, every message is dropped.
        if (appMessage2.equalsIgnoreCase("rsshuttle")) {
            if(selectedRoute != null && selectedRoute.equalsIgnoreCase(messageRouteId2)) {
                try {
                    String message = new String(bytes);
                    JSONObject messageJson = new JSONObject(message);
                    // alertType, clientTime and the trip flag are fields. A message that omits one
                    // of these keys is therefore judged with the value left by an earlier message.
                    if (messageJson.has("alerttype")) {
                        alertType = messageJson.getString("alerttype");
                    }
                    if (messageJson.has("clientTime")) {
                        clientTime = messageJson.getString("clientTime");
                    }

                    // An empty isTripStarted value leaves the previous trip flag in place.
                    if(messageJson.has("isTripStarted") && !messageJson.getString("isTripStarted").toString().isEmpty()) {
                        lastMessage2 = messageJson.getString("isTripStarted");
                    }

                    initShuttleMap();

                    // A bus seen for the first time gets a new marker, but only when the alert
                    // type is "0" or "10" and the trip has started. Later updates for the same bus
                    // take the next branch and move the existing marker instead.
                    if (!busInfoMap.containsKey(busId) && (alertType.equalsIgnoreCase("0")|| alertType.equalsIgnoreCase("10")) && lastMessage2.equalsIgnoreCase("YES")) {
                        try {
                            if (messageJson.has("direction")) {
                                direction = messageJson.getString("direction");
                            }
                            if (messageJson.has("d_to_opp")) {
                                distanceLabel = messageJson.getString("d_to_opp");
                            }
                            if (messageJson.has("onpathbuslocation")) {
                                onPathBusLocation = messageJson.getString("onpathbuslocation");
                            }
                            String latitude = messageJson.getString("latitude");
                            String longitude = messageJson.getString("longitude");
                            String MSISDN = messageJson.getString("msisdn");
                            busMsisdn = MSISDN;
                            double busLat = Double.parseDouble(latitude);
                            double busLong = Double.parseDouble(longitude);
                            busLatLng = new LatLng(busLat, busLong);

                            // Checked against routePoints with a tolerance of 200.0. Until
                            // setRoutePoints has filled the list, there is no path to match.
                            isBusNearStop = RouteMatcher.isNearPath(busLatLng, routePoints, false, 200.0);
                            if (noBusesText.getVisibility() == View.VISIBLE) {
                                noBusesText.setVisibility(View.GONE);
                            }

                            ShuttleStatus shuttleStatus = new ShuttleStatus();
                            shuttleStatus.setShuttleId(busId);
                            shuttleStatus.setShuttleLatLng(busLatLng);
                            shuttleStatus.setShuttleName(selectedRoute);
                            shuttleStatus.setAlertType(alertType);
                            shuttleStatus.setOnPathPoint(onPathBusLocation);
                            shuttleStatus.setBusMsisdn(busMsisdn);
                            shuttleStatus.setDirection(direction);
                            shuttleStatus.setDToOpp(distanceLabel);
                            shuttleStatus.setTripStarted(lastMessage2);
                            shuttleStatus.setClientTime(clientTime);
                            // Storing the status here makes the next message for this bus take the
                            // update branch rather than adding a second marker.
                            busInfoMap.put(busId, shuttleStatus);

                            addBusMarker(shuttleStatus);

                            // The proximity check runs only when a reminder location is set and
                            // lastUpdateTime holds this message's route id.
                            if(reminderLocation != null && lastUpdateTime != null && lastUpdateTime.equalsIgnoreCase(messageRouteId2)) {
                                checkShuttleProximity(busLatLng, reminderLocation, onPathBusLocation);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shuttleApp.reportException(e);
                        }
                    } else if ((alertType.equalsIgnoreCase("0")|| alertType.equalsIgnoreCase("10")) && lastMessage2.equalsIgnoreCase("YES")) {
                        try {
                            if (messageJson.has("direction")) {
                                direction = messageJson.getString("direction");
                            }
                            if (messageJson.has("d_to_opp")) {
                                distanceLabel = messageJson.getString("d_to_opp");
                            }
                            if (messageJson.has("onpathbuslocation")) {
                                onPathBusLocation = messageJson.getString("onpathbuslocation");
                            }
                            String latitude = messageJson.getString("latitude");
                            String longitude = messageJson.getString("longitude");
                            String MSISDN = messageJson.getString("msisdn");
                            busMsisdn = MSISDN;
                            double busLat = Double.parseDouble(latitude);
                            double busLong = Double.parseDouble(longitude);
                            busLatLng = new LatLng(busLat, busLong);

                            isBusNearStop = RouteMatcher.isNearPath(busLatLng, routePoints, false, 200.0);

                            GeoInterpolator geoInterpolator = new GeoInterpolator.SphericalInterpolator();
                            // The marker is looked up through the status still stored for this
                            // bus, so the animation starts from the marker's current position; the
                            // stored status is only replaced further down. The interpolator gets a
                            // step of 20.0 before it is handed to animateMarker.
                            geoInterpolator.interpolate(20.0F, findMarkerForBus(busInfoMap.get(busId)).getPosition(), busLatLng);
                            animateMarker(findMarkerForBus(busInfoMap.get(busId)), busLatLng, geoInterpolator, busId);


                            // A fresh status replaces the stored one after the marker has been
                            // moved.
                            ShuttleStatus shuttleStatus = new ShuttleStatus();
                            shuttleStatus.setShuttleId(busId);
                            shuttleStatus.setShuttleLatLng(busLatLng);
                            shuttleStatus.setShuttleName(selectedRoute);
                            shuttleStatus.setAlertType(alertType);
                            shuttleStatus.setOnPathPoint(onPathBusLocation);
                            shuttleStatus.setBusMsisdn(busMsisdn);
                            shuttleStatus.setDirection(direction);
                            shuttleStatus.setDToOpp(distanceLabel);
                            shuttleStatus.setTripStarted(lastMessage2);
                            shuttleStatus.setClientTime(clientTime);
                            busInfoMap.put(busId, shuttleStatus);

                            if(reminderLocation != null && lastUpdateTime != null && lastUpdateTime.equalsIgnoreCase(messageRouteId2)) {
                                checkShuttleProximity(busLatLng, reminderLocation, onPathBusLocation);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shuttleApp.reportException(e);
                        }
                    } else if ((alertType.equalsIgnoreCase("2") || lastMessage2.equalsIgnoreCase("NO"))) {
                        try {
                            if(busInfoMap.containsKey(busId)) {
                                removeBusMarker(busInfoMap.get(busId));
                                busInfoMap.remove(busId);
                                if (busInfoMap.size() == 0) {
                                    noBusesText.setText(getResources().getString(R.string.no_buses_running_in_route_alert));
                                    noBusesText.setVisibility((View.VISIBLE));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            shuttleApp.reportException(e);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    shuttleApp.reportException(e);
                }
            }
        }
    }

    public void setRoutePoints(List<List<HashMap<String, String>>> result) {
        double lat = 0,lng = 0;
        try {
            if(routePoints != null){
                // The list is cleared in place rather than replaced, so anything holding
                // routePoints sees the new points. On a null or empty result it stays empty.
                routePoints.clear();
            }
            if(result != null && result.size() > 0) {
                ArrayList<LatLng> points = new ArrayList<LatLng>();
                // Only the last list in result is used. With two lists, for example, the first is
                // ignored.
                List<HashMap<String, String>> routePointsFoRdirection = result.get(result.size()-1);
                for (int j = 0; j < routePointsFoRdirection.size(); j++) {
                    HashMap<String, String> point = routePointsFoRdirection.get(j);
                    lat = Double.parseDouble(point.get("lat"));
                    lng = Double.parseDouble(point.get("lng"));

                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                }
                // Points are gathered in a separate list first, so a bad lat or lng value leaves
                // routePoints empty rather than half filled.
                routePoints.addAll(points);
            }
        }catch(Exception e) {
            e.printStackTrace();
            shuttleApp.reportException(e);
        }
    }

    /**
     * Returns the marker whose key equals the bus's shuttle id, or null when the bus has no
     * marker. The iterator is kept in a field, not a local.
     */
    public PressListener findMarkerForBus(ShuttleStatus bus){
        markerIterator = busMarkers.entrySet().iterator();
        while (markerIterator.hasNext()) {
            Map.Entry<String, PressListener> pair = markerIterator.next();
            String key = pair.getKey();
            if (bus.getShuttleId().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }

    /**
     * Checks run in order: the two contacts must differ, then both, then each, must be valid when
     * not blank, and neither may be the user's own number. Blank numbers pass the format checks,
     * so one contact may be left empty.
     */
    protected void saveEmergencyContacts(int i) {
        String shuttleUserNo = PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "msisdn");
        String enteredNo1 = alertNumberEdit2.getText().toString();
        String enteredNo2 = alertNumberEdit3.getText().toString();

        if (isSamePhoneNumber(enteredNo1, enteredNo2)) {
            ToastHelper.from(this).show("Both the emergency contacts should be different.", 0, getResources
                ().getColor(R.color.info_color));
        } else if (!InputValidator.getInstance().isValidPhoneNumber(enteredNo1) && !InputValidator.getInstance()
                .isValidPhoneNumber(enteredNo2)
                && InputValidator.getInstance().isNotBlank(enteredNo1) && InputValidator.getInstance().isNotBlank(enteredNo2)) {
            ToastHelper.from(this).show("Please enter valid phone numbers for emergency contacts",
                0, getResources().getColor(R.color.info_color));
        } else if (!InputValidator.getInstance().isValidPhoneNumber(enteredNo1)
                && InputValidator.getInstance().isNotBlank(enteredNo1)) {
            ToastHelper.from(this).show("Please enter valid phone number for Emergency number-1",
                    0, getResources().getColor(R.color.info_color));
        } else if (!InputValidator.getInstance().isValidPhoneNumber(enteredNo2) &&
                InputValidator.getInstance().isNotBlank(enteredNo2)) {
            ToastHelper.from(this).show("Please enter valid phone number for Emergency number-2",
                    0, getResources().getColor(R.color.info_color));
        }
        else if( (InputValidator.getInstance().isValidPhoneNumber(enteredNo1) &&
                InputValidator.getInstance().isNotBlank(enteredNo1) && isSamePhoneNumber(shuttleUserNo, enteredNo1))
                || (InputValidator.getInstance().isValidPhoneNumber(enteredNo2) &&
                InputValidator.getInstance().isNotBlank(enteredNo2) && isSamePhoneNumber(shuttleUserNo, enteredNo2) ) ) {
            ToastHelper.from(this).show(getString(R.string.cannotadd_selfno_inemergency_cntcts),
                    0, getResources().getColor(R.color.info_color));
        }
        else {
            shareWithContacts(enteredNo1, enteredNo2, i);
            // The toast depends on the size of busList. When it is empty, i of 0 gives the warning
            // and any other i the "updated" message. Sizes 1 to 3 give "updated", and larger sizes
            // show nothing.
            switch (busList.size()) {
                case 0:
                    if (i == 0) {
                        ToastHelper.from(this).show(getResources().getString(R.string.emergency_contacts_warning),
                                0, getResources().getColor(R.color.info_color));
                    } else {
                        ToastHelper.from(this).show(getResources().getString(R.string.emergency_contacts_updated),
                                0, getResources().getColor(R.color.info_color));
                    }
                    break;
                case 1:
                    ToastHelper.from(this).show(getResources().getString(R.string.emergency_contacts_updated),
                            0, getResources().getColor(R.color.info_color));
                    break;
                case 2:
                    ToastHelper.from(this).show(getResources().getString(R.string.emergency_contacts_updated),
                            0, getResources().getColor(R.color.info_color));
                    break;
                case 3:
                    ToastHelper.from(this).show(getResources().getString(R.string.emergency_contacts_updated),
                            0, getResources().getColor(R.color.info_color));
                    break;
            }
        }
    }

    public void loadBackgroundImage(String path) {
        // path must not be null. An empty path, or a file that fails to decode, leaves the button
        // background unchanged.
        if (!path.isEmpty()) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                bitmap = cropToCircle(bitmap);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                cancelButton.setBackgroundDrawable(drawable);
            }
        }
    }

    public void playBeep(boolean loop) {
        try {
            Context context = this;
            SoundPlayer.getInstance().play(context, loop, 0, "beep.wav");
        } catch (Exception ex) {
            ex.printStackTrace();
            shuttleApp.reportException(ex);
        }
    }

    public void removeBusMarker(ShuttleStatus shuttleStatus) {
        try {
            if(busMarkers != null && findMarkerForBus(shuttleStatus) != null) {
                findMarkerForBus(shuttleStatus).remove();
                // Dropping the entry as well as the map marker keeps findMarkerForBus from
                // returning a marker that is already off the map.
                busMarkers.remove(shuttleStatus.getShuttleId());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            shuttleApp.reportException(ex);
        }
    }

    public void showAlertDialog(final String errorMessage) {
        try {
            // Any dialog already showing is dismissed, so only the newest message is on screen.
            // The OK and cancel handlers act on the field, which is the newest dialog.
            if (alertDialog != null && !isFinishing() && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(errorMessage);
            builder.setCancelable(false);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (!isFinishing()) {
                        alertDialog.dismiss();
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!isFinishing()) {
                        alertDialog.dismiss();
                    }
                }
            });
            alertDialog = builder.create();
            // Showing a dialog while the activity is finishing can throw, hence the isFinishing
            // guard.
            if (!isFinishing()) {
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            shuttleApp.reportException(e);
        }
    }

    public void sendPanicAlert(final String alertType) {
        try {
            if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                String tenantId = shuttleApp.getStringPreference("TenantId");
                JsonRequestTask jsonRequest_alert = new JsonRequestTask(context, "https://api.transit.example/user/locationUpdate.html", getResources().getString(R.string.request_type_post), null);
                PreferenceStore preference = PreferenceStore.getInstance();
                String user_mobile_num = (String) preference.getString(this, "rs_shuttle_users", "msisdn");
                // Milliseconds since the epoch at the moment of sending.
                String clientTime = String.valueOf(new Date().getTime());
                HashMap<String, String> panicParams = new HashMap<String, String>();
                String latitude = null;
                String longitude = null;
                String accuracy = null;
                // Latitude and longitude stay null when the last known location is not valid, and
                // accuracy then falls back to "10" below.
                if (LocationHelper.getInstance().isValid(shuttleApp.lastLocation)) {
                    latitude = String.valueOf(shuttleApp.lastLocation.getLatitude());
                    longitude = String.valueOf(shuttleApp.lastLocation.getLongitude());
                    // Accuracy is sent with its decimal point stripped. A fix accurate to 12.5 is
                    // sent as "125", and 8.0 as "80".
                    accuracy = String.valueOf(shuttleApp.lastLocation.getAccuracy()).replace(".", "");
                }

                // While splashPending is set, the request carries the stored TRACKID. Otherwise
                // the server's response supplies the TrackId that starts tracking.
                if (shuttleApp.splashPending) {
                    String track_id = (String) preference.getString(this, "rs_shuttle_users", "TrackId");
                    panicParams.put("MSISDN", user_mobile_num);
                    panicParams.put("TRACKID", track_id);
                    panicParams.put("alerttype", alertType);
                    panicParams.put("latitude", latitude);
                    panicParams.put("longitude", longitude);
                    if (accuracy == null) {
                        accuracy = "10";
                    }
                    panicParams.put("accuracy", accuracy);
                    panicParams.put("clientTime", clientTime);
                    panicParams.put("tenantId", tenantId);
                    jsonRequest_alert.execute(panicParams);
                } else {
                    panicParams.put("MSISDN", user_mobile_num);
                    panicParams.put("alerttype", alertType);
                    panicParams.put("latitude", latitude);
                    panicParams.put("longitude", longitude);
                    if (accuracy == null) {
                        accuracy = "10";
                    }
                    panicParams.put("accuracy", accuracy);
                    panicParams.put("clientTime", clientTime);
                    panicParams.put("tenantId", tenantId);
                    jsonRequest_alert.execute(panicParams);
                }
                // The progress dialog appears once the request is under way and is dismissed in
                // both onSuccess and onFailure.
                if (!isFinishing()) {
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
                jsonRequest_alert.setCallback(new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        if (!isFinishing()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        String statusCode = null;
                        try {
                            JSONObject jObj = new JSONObject(result);
                            if (jObj.has("StatusCode")) {
                                statusCode = jObj.getString("StatusCode");
                            }
                            if (statusCode.equalsIgnoreCase("200")) {
                                // Tracking starts here only for a request sent without
                                // splashPending, using the TrackId returned by the server. A
                                // response without TrackId throws and ends in the failure toast
                                // below.
                                if(!shuttleApp.splashPending) {
                                    String trackId = jObj.getString("TrackId");
                                    if (jObj.has("TrackURL")) {
                                        shuttleApp.setStringPreference("TrackURL", jObj.getString("TrackURL"));
                                    }
                                    startTracking(trackId);
                                    // After tracking starts, the user is pointed to the location
                                    // settings when GPS is off.
                                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        showGpsWarning(getString(R.string.gps_warning), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                }
                                // Going by the toast and report each one sends, type "1" is panic,
                                // "3" police and "2" ambulance. Any other type succeeds without a
                                // toast.
                                if (alertType.equals("1")) {
                                    ToastHelper.from(VTShuttleHomeActivity.this).show(getResources().getString(R.string.panic_alert_success),
                                            0, getResources().getColor(R.color.info_color));
                                    shuttleApp.sendReport("PANIC_ALERT", "sendPanicToServer", "Alert sent to server");
                                } else if (alertType.equals("3")) {
                                    ToastHelper.from(VTShuttleHomeActivity.this).show(getResources().getString(R.string.police_alert_success),
                                            0, getResources().getColor(R.color.info_color));
                                    shuttleApp.sendReport("POLICE_ALERT", "sendPanicToServer", "Alert sent to server");
                                } else if (alertType.equals("2")) {
                                    ToastHelper.from(VTShuttleHomeActivity.this).show(getResources().getString(R.string.ambulance_alert_success),
                                            0, getResources().getColor(R.color.info_color));
                                    shuttleApp.sendReport("HOSPITAL_ALERT", "sendPanicToServer", "Alert sent to server");
                                }
                            } else {
                                ToastHelper
                                        .from(VTShuttleHomeActivity.this).show(getResources().getString(R.string.alert_failure),
                                        0, getResources().getColor(R.color.info_color));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper
                                    .from(VTShuttleHomeActivity.this).show(getResources().getString(R.string.alert_failure),
                                    0, getResources().getColor(R.color.info_color));
                            shuttleApp.reportException(e);
                        }
                    }

                    @Override
                    public void onFailure(String result) {
                        ToastHelper.from(VTShuttleHomeActivity.this).show(getResources().getString(R.string.alert_failure),
                                0, getResources().getColor(R.color.info_color));
                        if (!isFinishing()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                });
            } else {
                // Without a network connection nothing is sent, and only this toast appears.
                ToastHelper.from(this).show(getString(R.string.no_internet), 0, getResources().getColor(R
                        .color.info_color));
            }
        } catch (Exception e) {
            e.printStackTrace();
            shuttleApp.reportException(e);
        }
    }
}
