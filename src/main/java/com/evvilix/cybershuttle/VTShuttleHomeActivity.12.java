package com.evvilix.cybershuttle;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import com.evvilix.cybershuttle.util.MapWrapperLayout;
import com.evvilix.cybershuttle.util.MqttService;
import java.util.ArrayList;
import java.util.List;
import unnamed.ApiClient;
import unnamed.AppInstallChecker;
import unnamed.BusStop;
import unnamed.InfoWindowTouchListener;
import unnamed.InputValidator;
import unnamed.JsonMapper;
import unnamed.LocationMonitor;
import unnamed.MapController;
import unnamed.MapMarker;
import unnamed.MessageBanner;
import unnamed.NetworkMonitor;
import unnamed.PreferenceStore;
import unnamed.ResultListener;
import unnamed.StringPair;
import unnamed.StringPairList;
import unnamed.WhatsAppContactManager;

/**
 * Home screen that handles the menu actions, MQTT messages and API client callbacks. NewApi is
 * suppressed because checkSelfPermission needs API 23, so every call to it is guarded by an
 * SDK_INT >= 23 check.
 */
@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements
        View.OnClickListener,
        MqttServiceDelegate.MessageHandler,
        ApiClient.ConnectionListener,
        ApiClient.ConnectionFailureListener,
        ResultListener<Status> {

    /**
     * Static, so the map controller is shared by every instance of this activity and outlives each
     * one.
     */
    public static MapController map;
    final Context activityContext = this;
    public List<LatLng> routePoints = new ArrayList<>();
    TextView statusText;
    Button primaryButton;
    Button cancelButton;
    EditText alertNumberEdit2;
    EditText alertNumberEdit3;
    String driverName;
    ArrayAdapter<String> routeAdapter3;
    ArrayAdapter<String> busStopAdapter;
    MapWrapperLayout mapWrapper;
    ProgressDialog progressDialog;
    Dialog dialog;
    LocationListener trackingListener;
    ArrayList<String> routeNames = new ArrayList<>();
    Spinner routeSpinner;
    Spinner busStopSpinner;
    Spinner routeTypeSpinner;
    String selectedRoute = null;
    LocationListener locationListener;
    LocationManager locationManager;
    Bitmap photoBitmap;
    Uri photoUri;
    BusStop busStop;
    Menu optionsMenu;
    CountDownTimer aboutTimer = null;
    CountDownTimer deviationTimer = null;
    public Dialog activeDialog;
    AlertDialog alertDialog;
    Dialog busDialog;
    String lastMessage = "";
    boolean isLoggedOut = false;
    boolean closeNoticeEnabled = false;
    boolean isAlarmSet = false;
    boolean isMapLoaded = false;
    VTShuttleApplication app;
    private MqttServiceDelegate.MessageReceiver messageReceiver;
    private ViewGroup markerInfoView;
    private InfoWindowTouchListener infoWindowHelper;

    /**
     * Each teardown step has its own try block, so one failure is reported and the later steps
     * still run.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // RefreshTask has not run yet. That case is caught here.
            unregisterReceiver(messageReceiver);
        } catch (Exception e1) {
            e1.printStackTrace();
            app.reportException(e1);
        }
        if ((activeDialog != null) && activeDialog.isShowing())
            activeDialog.dismiss();
        try {
            if ((locationManager != null) && (locationListener != null)) {
                // From API 23 on, updates are removed only while both location permissions are
                // held. Without them the listener is left in place.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        locationManager.removeUpdates(locationListener);
                    }
                } else {
                    locationManager.removeUpdates(locationListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
        try {
            // A logged-out user gets no close notice. Logout cancels the tracking notification
            // below instead.
            if (closeNoticeEnabled && !isLoggedOut)
                showNotification(getResources().getString(R.string.app_close_notification));
        } catch (Exception ex) {
            ex.printStackTrace();
            app.reportException(ex);
        }
        try {
            if (isLoggedOut) {
                cancelTrackNotification(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
        // Runs outside any try block, before the MQTT service is stopped.
        if (app.splashPending)
            sendCurrentLocation();
        try {
            // Stopped last, so everything above runs while the service may still be running.
            stopService(new Intent(VTShuttleHomeActivity.this, MqttService.class));
        } catch (Exception e1) {
            e1.printStackTrace();
            app.reportException(e1);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.about:
                showAboutDialog();
                break;

            case R.id.trackMe:
                // The action depends on the current menu title, compared ignoring case. A title
                // other than these two texts does nothing.
                String trackText = optionsMenu.findItem(R.id.trackMe).getTitle().toString();
                if (trackText.equalsIgnoreCase("Start Tracking")) {
                    if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                // GPS is required to start tracking but not to stop it.
                                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    showGpsWarning(getResources().getString(R.string.gps_warning), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                } else {
                                    showStartTrackDialog();
                                }
                            } else {
                                showPermissionDialog();
                            }
                        } else {
                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                showGpsWarning(getResources().getString(R.string.gps_warning), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            } else {
                                showStartTrackDialog();
                            }
                        }
                    } else {
                        // A duration of 0 is passed to MessageBanner for all the no-network and
                        // no-contacts notices.
                        MessageBanner.with(this).show(getResources().getString(R.string.no_internet), 0, getResources().getColor(R.color.info_color));
                    }
                } else if (trackText.equalsIgnoreCase("Stop Tracking")) {
                    if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                showStopTrackDialog();
                            } else {
                                showPermissionDialog();
                            }
                        } else {
                            showStopTrackDialog();
                        }
                    } else {
                        MessageBanner.with(this).show(getResources().getString(R.string.no_internet), 0, getResources().getColor(R.color.info_color));
                    }
                }
                break;

            case R.id.shareTrack:
                if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                    if (hasShareContacts()) {
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                startSharing();
                            } else {
                                showPermissionDialog();
                            }
                        } else {
                            startSharing();
                        }
                    } else {
                        MessageBanner.with(this).show(getString(R.string.no_emergency_contacts), 0, getResources().getColor(R.color.info_color));
                    }
                } else {
                    MessageBanner.with(this).show(getString(R.string.no_internet), 0, getResources().getColor(R.color.info_color));
                }

                break;

            case R.id.alert:
                if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                    // Here GPS is checked before permissions, the reverse of the order used for
                    // trackMe.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        showGpsWarning(getString(R.string.gps_warning), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                showAlarmDialog();
                            } else {
                                showPermissionDialog();
                            }
                        } else {
                            showAlarmDialog();
                        }
                    }
                } else {
                    MessageBanner.with(this).show(getResources().getString(R.string.no_internet), 0, getResources().getColor(R.color.info_color));
                }
                break;

            case R.id.call:
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    // Both the call and contacts permissions are needed. Missing either one gives
                    // a toast, not the permission dialog.
                    if ((checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
                        showContactsDialog();
                    } else {
                        app.showMessage(getResources().getString(R.string.calls_contacts_permission), Toast.LENGTH_LONG);
                    }
                } else {
                    showContactsDialog();
                }
                break;

            case R.id.profile:
                showProfileDialog();
                break;

            case R.id.help:
                openHelpUrl("http://shuttle.example/PassengerGuide.pdf");
                break;

            case R.id.logout:
                showLogoutDialog();
                break;

            case R.id.escalation:
                String feedBackType = app.getStringPreference("feedbackType");

                // Only these three values open a dialog. The report below is sent for any value.
                switch (feedBackType) {

                    case "FEEDBACK":
                        showFeedbackDialog();
                        break;

                    case "ESCALATION":
                        showEscalationDialog();
                        break;

                    case "BOTH":
                        showFeedbackEscalationDialog();
                        break;

                }
                app.sendReport("Feedback/Escalation Menu Item", "showFeedBackDialog", "Feedback Dialog shown");
                break;
            case R.id.feedback:
                showFeedbackDialog();
                break;

            case R.id.sendToWhatApp:
                String emergencyNumber = PreferenceStore.getInstance().getString(this,
                        "rs_shuttle_users",
                        "whatsAppNumber");

                // Opens a chat only if the package is installed. The stored number is passed on as
                // read.
                if (AppInstallChecker.getInstance().isAppInstalled("com.whatsapp", app)) {
                    WhatsAppContactManager.getInstance().openChat(emergencyNumber, this);
                } else {
                    app.showMessage(getResources().getString(R.string.whatsapp_install_warning), Toast.LENGTH_SHORT);
                }
                break;
            case R.id.stopTrack:
                // Does nothing unless app.splashPending is set.
                if (app.splashPending) {
                    if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                showStopTrackDialog();
                            } else {
                                showPermissionDialog();
                            }
                        } else {
                            showStopTrackDialog();
                        }
                    } else {
                        MessageBanner.with(this).show(getString(R.string.no_internet), 0, getResources().getColor(R.color.info_color));
                    }
                }

                break;
        }
        // Every case falls through to the superclass result rather than returning true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // isMapLoaded is true only between onPause and the next onResume.
        isMapLoaded = true;

    }

    @Override
    public void onResume() {
        super.onResume();
        if (isMapLoaded) {
            isMapLoaded = false;
        }
    }

    public void stopMonitoring() {
        try {
            LocationMonitor.getInstance().stop();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * With app.splashPending set, this goes straight to SMS sharing. Otherwise GPS must be enabled
     * before tracking starts.
     */
    public void startSharing() {
        if (app.splashPending)
            shareTrackViaSms();
        else
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                showGpsWarning(getString(R.string.gps_warning), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            else
                startTracking();
    }

    protected void focusFirstInput() {
        alertNumberEdit2.requestFocus();
        // The argument matches the field just focused: 2 for alertNumberEdit2, 3 for
        // alertNumberEdit3.
        pickContact(2);
    }

    protected void focusSecondInput() {
        alertNumberEdit3.requestFocus();
        pickContact(3);
    }

    /**
     * Shows the Camera and Gallery Choice dialog
     */
    @SuppressLint("InflateParams")
    public void showCaptureSelector() {

        // Each call replaces the dialog field. The click handlers read that field when clicked, so
        // they dismiss the most recent selector.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.capture_image_selector, null);

        View cameraLayout = view.findViewById(R.id.cameralayout);
        View galleryLayout = view.findViewById(R.id.gallerylayout);

        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture or picker is launched before the dialog is dismissed.
                captureImageFromCamera();
                dialog.dismiss();
            }
        });
        galleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    public void shareTrackViaSms() {
        String user = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this,
                "rs_shuttle_users",
                "employee_name");
        // The name falls back to msisdn when employee_name is "Guest" in any case, and again below
        // if it is empty. For example, employee_name "GUEST" gives "This is " followed by the
        // msisdn.
        if (user.equalsIgnoreCase("Guest")) {
            user = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this,
                    "rs_shuttle_users",
                    "msisdn");
        }
        String shareMessage = "This is ";
        if (!user.isEmpty())
            shareMessage += user;
        else
            shareMessage += PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this,
                    "rs_shuttle_users",
                    "msisdn");
        // share_track_sms must hold one format argument, which receives app_name. Its text is
        // appended after the name.
        shareMessage += String.format(
                getResources().getString(R.string.share_track_sms),
                getResources().getString(R.string.app_name));
        try {
            String shareContactStr = PreferenceStore.getInstance().getString(this,
                    "rs_shuttle_users",
                    "shareContacts");
            StringPairList shareContacts =
                    new JsonMapper().fromJson(shareContactStr, StringPairList.class);

            // A null parse result and an empty pair list both end in the same no-contacts banner.
            if (shareContacts != null) {
                ArrayList<StringPair> pairs = shareContacts.pairs;
                if (pairs.size() != 0) {
                    if (app.splashPending) {
                        String trackId = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this,
                                "rs_shuttle_users",
                                "TrackId");
                        // A blank TrackId shows nothing at all, with no banner.
                        if (InputValidator.getInstance().isNotBlank(trackId))
                            showTrackingDialog(trackId, pairs, shareMessage);
                    } else {
                        MessageBanner.with(this).show("Please start the tracking",
                                0, getResources().getColor(R.color.info_color));
                    }
                } else
                    MessageBanner.with(this).show(getResources().getString(R.string.no_emergency_contacts),
                            0, getResources().getColor(R.color.info_color));
            } else
                MessageBanner.with(this).show(getResources().getString(R.string.no_emergency_contacts),
                        0, getResources().getColor(R.color.info_color));

        } catch (Exception e1) {
            // Any failure while reading or parsing the contacts is only logged and reported. The
            // user sees no message.
            e1.printStackTrace();
            app.reportException(e1);
        }
    }

    /**
     * Subscribes off the UI thread. It must be executed with at least one argument. The topic is
     * returned even when subscribing fails.
     */
    class LocationUpdateTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                subscribeTopic(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                app.reportException(e);
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    class RouteSelectTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown only if the activity is not finishing and the dialog exists and is not already
            // up. This avoids showing a window for a dying activity.
            if (!isFinishing() && (progressDialog != null) && !progressDialog.isShowing())
                progressDialog.show();
            Log.d("VShuttleHomeActivity", "onPreExecute()");

        }

        @Override
        protected String doInBackground(String... params) {

            // A null topic skips unsubscribing but is still returned.
            if (params[0] != null)
                unsubscribeCurrentTopic(params[0]);
            Log.d("VShuttleHomeActivity", "doInBackground()");
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            isAlarmSet = false;
            Log.d("VShuttleHomeActivity", "onPostExecute()");

            if (!isFinishing() && (progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                // The route is read from the spinner after the background work, not from the task
                // argument, and is saved as routeName.
                selectedRoute = routeSpinner.getSelectedItem().toString();
                PreferenceStore.getInstance().saveString(VTShuttleHomeActivity.this,
                        "rs_shuttle_users",
                        "routeName",
                        selectedRoute);
                if (!isAlarmSet)
                    loadRouteMap();
                else isAlarmSet = false;
                Log.d("VShuttleHomeActivity", "doInBackground() isRouteSelectedFromSpinner " + isAlarmSet);
            } catch (Exception e) {
                // This path checks isShowing without the null check used above.
                if (!isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
                app.reportException(e);
            }
        }
    }

    @SuppressLint("InflateParams")
    class MarkerInfoAdapter implements
            MapController.MarkerWindowAdapter {

        @Override
        public View getInfoContents(MapMarker marker) {
            // Returning null here leaves getInfoWindow to supply the whole view.
            return null;
        }

        @Override
        public View getInfoWindow(MapMarker marker) {
            // Binds the marker to the shared custom info window view before it is shown
            updateStopInfo(marker);
            // The press listener and the wrapper are both re-pointed at this marker each time the
            // window is built.
            infoWindowHelper.setPressListener(marker);
            mapWrapper.setMarkerWithInfoWindow(marker, markerInfoView);
            return markerInfoView;
        }

    }

    class MenuRefreshTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing() && (progressDialog != null) && !progressDialog.isShowing())
                progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            // Parsing runs off the UI thread. The map refresh then happens in onPostExecute.
            parsePathResponse(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed before the map is redrawn.
            if (!isFinishing() && (progressDialog != null) && progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                // onPostExecute already runs on the UI thread, so runOnUiThread runs refreshMap
                // immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshMap();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                app.reportException(e);
            }
        }
    }

    class RefreshTask extends AsyncTask<String, Void, String> {

        /**
         * The private constructor means only code inside this activity's class can create the
         * task.
         */
        private RefreshTask() {}

        @Override
        protected String doInBackground(String... params) {
            // The receiver is registered before the MQTT service starts, so messages sent by the
            // service right away have a receiver.
            registerMessageReceiver();
            startMqttService();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
        }
    }

}
