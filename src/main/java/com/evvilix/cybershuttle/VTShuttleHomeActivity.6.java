package com.evvilix.cybershuttle;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.ApiClient;
import unnamed.BusStop;
import unnamed.CameraIntentHelper;
import unnamed.InputValidator;
import unnamed.JsonConverter;
import unnamed.MapController;
import unnamed.MessageBar;
import unnamed.NetworkMonitor;
import unnamed.PreferenceStore;
import unnamed.PressListener;
import unnamed.ResultListener;
import unnamed.StringPair;
import unnamed.StringPairList;
import unnamed.StringValidator;

/**
 * checkSelfPermission is only called behind the API 23 check in showProfileDialog.
 */
@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements View.OnClickListener,
        MqttServiceDelegate.MessageListener,
        ApiClient.ConnectionCallback, ApiClient.FailureListener,
        ResultListener<com.google.android.gms.common.api.Status> {

    VTShuttleApplication application;

    private HashMap<BusStop, PressListener> stopMarkerMap;

    Menu optionsMenu;
    Spinner routeSpinner, busStopSpinner;
    Spinner routeTypeSpinner;
    EditText addressInput, busNumberInput, nameEditText;
    EditText alertNumberEdit1, alertNumberEdit2, alertNumberEdit3;
    Dialog dialog, profileDialog;
    Button cancelButton;
    TextView noBusesText;
    Uri photoUri;
    ImageButton contactCallButton2, contactCallButton3;
    TextView contactName1Text, contactName2Text, policeNumText, ambulanceNumText;

    final Context activityContext = this;

    private String imagePath = "";

    /**
     * Index 0 always holds the spinner hint, and stops follow it in route order.
     */
    ArrayList<String> busStopNames = new ArrayList<>();
    ArrayAdapter<String> busStopAdapter;

    ArrayList<PressListener> stopMarkers = new ArrayList<>();
    ArrayList<String> routeNames = new ArrayList<>();

    ArrayList<BusStop> busStops = new ArrayList<>();

    ArrayAdapter<String> routeAdapter;
    String currentDirection;

    LatLng destination, currentStopLocation = null;
    String lastMessage = "";

    /**
     * Both lists start with the same hint as routeNames, so a route's position differs between
     * routeNames and these lists.
     */
    ArrayList<String> pickupNames = new ArrayList<>(),
            dropNames = new ArrayList<>();
    /**
     * Set once the bus-stop alarm has fired; nothing in this class sets it back to false.
     */
    boolean arrivalHandled = false;

    /**
     * Maps routeId to routeName. A repeated routeId overwrites the earlier name.
     */
    HashMap<String, String> mobileToVehicle = new HashMap<>();
    ArrayList<LatLng> busStopLatLngs = new ArrayList<>();
    String currentStatus;
    BusStop busStop;

    @SuppressLint("InflateParams")
    class MarkerInfoAdapter implements MapController.InfoViewAdapter {

        @Override
        public View getInfoContents(PressListener marker) {
            return null;
        }

        @Override
        public View getInfoWindow(PressListener marker) {
            // The same markerInfoView is refilled for every marker, so it always shows the marker
            // opened last. The stop info is updated before the helper binds the marker.
            updateStopInfo(marker);
            infoWindowHelper.bind(marker);
            mapWrapper.setMarkerWithInfoWindow(marker, markerInfoView);
            return markerInfoView;
        }
    }

    class RefreshTask extends AsyncTask<String, String, String> {

        private RefreshTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            // This runs on the worker thread. The receiver is registered before the MQTT service
            // starts, so it is already there when the service begins sending.
            registerMessageReceiver();
            startMqttService();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
        }

    }

    private void loadBusStops(String routeNameNew, JSONArray stops) {
        try {
            busStops.clear();
            // A new map replaces the old one on every load instead of being cleared, so anything
            // still holding the old map keeps the previous route's stops.
            stopMarkerMap = new HashMap<>();

            busStopNames.clear();
            stopMarkers.clear();
            busStopLatLngs.clear();
            // The hint stays at index 0 of busStopNames, so stop names run one position behind
            // busStops; a spinner position p maps to busStops.get(p - 1).
            busStopNames.add(getResources().getString(R.string.busstop_spinner_hint));
            if (stops != null && !stops.toString().isEmpty()) {
                for (int i = 0; i < stops.length(); i++) {
                    JSONObject routes = stops.getJSONObject(i);
                    if (routes.getString("routeId").equalsIgnoreCase(getKeyByValue(routeNameNew))) {
                        JSONArray routeDetails = routes.getJSONArray("routeDetails");
                        for (int j = 0; j < routeDetails.length(); j++) {
                            JSONObject code = routeDetails.getJSONObject(j);
                            double latitude = Double.valueOf(code.getString("latitude")),
                                    longitude = Double.valueOf(code.getString("longitude"));
                            @SuppressWarnings("UnusedAssignment") double latitudeArrival = latitude, longitudeArrival = longitude;
                            String locationName = code.getString("location"), locationType = code.getString("type");
                            // currentStopLocation is only ever set, never reset, so a route
                            // without a stop named currentStatus keeps the location from an
                            // earlier load.
                            if (locationName.equalsIgnoreCase(currentStatus)) {
                                currentStopLocation = new LatLng(latitude, longitude);
                            }
                            if (locationType.equalsIgnoreCase("UPOINT")) {
                                // If a route lists several UPOINT entries, the last one becomes
                                // the destination.
                                destination = new LatLng(latitude, longitude);
                            }
                            if (locationType.equalsIgnoreCase("BUSSTOP")) {
                                busStop = new BusStop(locationName, new LatLng(latitude, longitude));
                                addStopMarker(busStop, 0.0F, busStop.getLocationName());
                                busStops.add(busStop);
                                busStopNames.add(busStop.getLocationName());
                                busStopLatLngs.add(new LatLng(latitude, longitude));
                            }
                            if (locationType.equalsIgnoreCase("DESTINATION")) {
                                latitudeArrival = latitude;
                                longitudeArrival = longitude;
                            }
                            if (locationType.equalsIgnoreCase("SOURCE")) {
                                latitudeArrival = latitude;
                                longitudeArrival = longitude;
                            }
                        }
                        // Only the first route whose routeId matches is loaded; later entries with
                        // the same routeId are never read.
                        break;
                    }
                }
            }

            busStopSpinner.setAdapter(busStopAdapter);
            busStopSpinner.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            application.reportException(e);
        }
    }

    private void checkArrival(List<LatLng> busStopLatLng, Location busShuttleMarkerPos, Location vehicleLocation, Location vehicletempLocation, String message) {

        try {
            // Only the first stop within 5 metres of the marker is considered; the loop stops
            // there even when the other conditions fail.
            for (int i = 0; i < busStopLatLng.size(); i++) {
                Location busStopLocation = new Location("");
                busStopLocation.setLatitude(busStopLatLng.get(i).latitude);
                busStopLocation.setLongitude(busStopLatLng.get(i).longitude);
                float distInMeters = busStopLocation.distanceTo(busShuttleMarkerPos);
                if (distInMeters <= 5) {
                    // An alarm needs all three checks: the two vehicle fixes within 100 metres of
                    // each other, the message matching currentDirection ignoring case, and no
                    // earlier alarm. A null vehicleLocation skips the alarm quietly.
                    if (vehicleLocation != null && vehicleLocation.distanceTo(vehicletempLocation) <= 100
                            && message.equalsIgnoreCase(currentDirection) && !arrivalHandled) {
                        // Monitoring is stopped before the beep and dialog, and arrivalHandled is
                        // set, so later position updates cannot raise the alarm a second time.
                        stopMonitoring();
                        playBeep(true);
                        arrivalHandled = true;
                        showBusStopAlarmDialog();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            application.reportException(e);
        }
    }

    private void loadRoutes(JSONArray routeArray) {
        try {

            routeNames.clear();
            pickupNames.clear();
            dropNames.clear();
            routeNames.add(getResources().getString(R.string.route_spinner_hint));
            pickupNames.add(getResources().getString(R.string.route_spinner_hint));
            dropNames.add(getResources().getString(R.string.route_spinner_hint));
            String travel_cat = PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "routeName");
            if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                if (routeArray.toString().isEmpty()) {
                } else {
                    for (int i = 0; i < routeArray.length(); i++) {
                        JSONObject route = routeArray.getJSONObject(i);
                        String devicekey, travel_category, route_type;
                        if (route != null) {
                            travel_category = "";
                            devicekey = "";
                            route_type = "";
                            if (route.has("routeId")) {
                                devicekey = route.getString("routeId");
                            }
                            if (route.has("routeName")) {
                                travel_category = route.getString("routeName");
                            }
                            if (route.has("routeType")) {
                                route_type = route.getString("routeType");
                            }
                            // A route is listed only when both routeId and routeName are
                            // non-blank. A routeType other than PICKUP or DROP puts it in
                            // routeNames alone.
                            if (!travel_category.trim().isEmpty() && !devicekey.trim().isEmpty()) {
                                //Map routeId with route name for later use
                                mobileToVehicle.put(devicekey, travel_category);
                                routeNames.add(travel_category);
                                if (route_type.equalsIgnoreCase("PICKUP")) {
                                    pickupNames.add(travel_category);
                                } else if (route_type.equalsIgnoreCase("DROP")) {
                                    dropNames.add(travel_category);
                                }
                            }
                        }
                    }
                }

                // Size 1 means only the hint was added, so no routes are running. Without a
                // network connection the lists keep only the hint and this message is not shown.
                if (routeNames.size() == 1) {
                    noBusesText.setText(getResources().getString(R.string.no_buses_running));
                    noBusesText.setVisibility(View.VISIBLE);
                }
            }

            // This returns before any spinner is touched. The lists above are already filled.
            if (null == routeTypeSpinner) {
                return;
            }
            if (routeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Pickup")) {
                routeSpinner.setAdapter(routeAdapter);
                // The loop does not break, so if several names match the stored route, the last
                // match decides the selection.
                for (int j = 0; j < pickupNames.size(); j++) {
                    if (!(travel_cat == null) && travel_cat.equalsIgnoreCase(pickupNames.get(j))) {
                        Log.d("VShuttleHomeActivity", "loadRouteSpinner: pickup" + j + " Routename " + pickupNames.get(j));
                        routeSpinner.setSelection(j);
                    }
                }
            } else if (routeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Drop")) {
                routeSpinner.setAdapter(routeAdapter);
                for (int j = 0; j < dropNames.size(); j++) {
                    if (!(travel_cat == null) && travel_cat.equalsIgnoreCase(dropNames.get(j))) {
                        Log.d("VShuttleHomeActivity", "loadRouteSpinner: Drop " + j + " Routename " + dropNames.get(j));
                        routeSpinner.setSelection(j);
                    }
                }
            } else {
                routeNames.clear();
                routeNames.add(getResources().getString(R.string.route_spinner_hint));
                routeSpinner.setAdapter(routeAdapter);
            }

        } catch (Exception e) {
            e.printStackTrace();
            application.reportException(e);
        }

    }


    /** ----------------------------------------------------
     * Contact dialog & helper
     * ---------------------------------------------------- */
    private void showContactsDialog() {
        try {
            // This local dialog shadows the dialog field. The listeners below dismiss this
            // instance only.
            final Dialog dialog = new Dialog(activityContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.select_contacts);

            alertNumberEdit1 = (EditText) dialog.findViewById(R.id.etAlertNo1);
            alertNumberEdit2 = (EditText) dialog.findViewById(R.id.etAlertNo2);
            alertNumberEdit3 = (EditText) dialog.findViewById(R.id.etAlertNo3);
            addressInput = (EditText) dialog.findViewById(R.id.reachsafedesk);
            busNumberInput = (EditText) dialog.findViewById(R.id.companydesk);
            policeNumText = (TextView) dialog.findViewById(R.id.policeNumEdt);
            ambulanceNumText = (TextView) dialog.findViewById(R.id.ambulanceNumEdt);
            contactName1Text = (TextView) dialog.findViewById(R.id.textView3);
            contactName2Text = (TextView) dialog.findViewById(R.id.textView4);
            alertNumberEdit1.setText(PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "emergencyNumber"));

            ImageButton contactCallButton1 = (ImageButton) dialog.findViewById(R.id.btncallhelp1);
            contactCallButton2 = (ImageButton) dialog.findViewById(R.id.btncallcontact2);
            contactCallButton3 = (ImageButton) dialog.findViewById(R.id.btncallcontact3);
            ImageButton policeCallButton = (ImageButton) dialog.findViewById(R.id.policeCallButton);
            ImageButton ambulanceCallButton = (ImageButton) dialog.findViewById(R.id.ambulanceCallButton);
            ImageButton reachSafeDeskCallButton = (ImageButton) dialog.findViewById(R.id.btnreachsafehelp1);
            ImageButton busStopCallButton = (ImageButton) dialog.findViewById(R.id.btncompanyhelp1);

            Button changeAlertListStuff = (Button) dialog.findViewById(R.id.btnChangeAlerNos);
            Button cancelDilog = (Button) dialog.findViewById(R.id.cancel);

            // This must run after the contact views are looked up, because it writes into
            // alertNumberEdit2 and 3, the name texts and the second and third call buttons.
            loadShareContacts();

            ImageButton alertNumber2AddContact = (ImageButton) dialog.findViewById(R.id.btnAlert2AddContact);
            ImageButton alertNumber3AddContact = (ImageButton) dialog.findViewById(R.id.btnAlert3AddContact);
            /* Help desk numbers shown in the emergency dialog; hidden when not configured */
            final String policeNum = application.getStringPreference("policeNum");
            if (InputValidator.getInstance().isNotBlank(policeNum)) {
                policeNumText.setText(policeNum);
            } else {
                policeNumText.setVisibility(View.GONE);
                policeCallButton.setVisibility(View.GONE);
            }
            final String ambulanceNum = application.getStringPreference("ambulanceNum");
            if (InputValidator.getInstance().isNotBlank(ambulanceNum)) {
                ambulanceNumText.setText(ambulanceNum);
            } else {
                ambulanceNumText.setVisibility(View.GONE);
                ambulanceCallButton.setVisibility(View.GONE);
            }

            String reachSafeDesk = application.getStringPreference("reachSafeDesk");
            if (InputValidator.getInstance().isNotBlank(reachSafeDesk)) {
                addressInput.setText(application.getStringPreference("reachSafeDesk"));
            } else {
                addressInput.setVisibility(View.GONE);
                reachSafeDeskCallButton.setVisibility(View.GONE);
            }

            String companyDesk = application.getStringPreference("company_Desk");
            if (InputValidator.getInstance().isNotBlank(companyDesk)) {
                busNumberInput.setText(companyDesk);
            } else {
                busNumberInput.setVisibility(View.GONE);
                busStopCallButton.setVisibility(View.GONE);
            }
            alertNumber2AddContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    focusFirstInput();
                }
            });
            alertNumber3AddContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    focusSecondInput();
                }
            });
            contactCallButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (InputValidator.getInstance().isNotBlank(alertNumberEdit1.getText().toString())) {
                        StringValidator.getInstance().callNumber(alertNumberEdit1.getText().toString(), VTShuttleHomeActivity.this);
                    }
                }
            });
            contactCallButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (InputValidator.getInstance().isNotBlank(alertNumberEdit2.getText().toString())) {
                        StringValidator.getInstance().callNumber(alertNumberEdit2.getText().toString(), VTShuttleHomeActivity.this);
                    }
                }
            });

            contactCallButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (InputValidator.getInstance().isNotBlank(alertNumberEdit3.getText().toString())) {
                        StringValidator.getInstance().callNumber(alertNumberEdit3.getText().toString(), VTShuttleHomeActivity.this);
                    }
                }
            });
            policeCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringValidator.getInstance().callNumber(policeNum, VTShuttleHomeActivity.this);
                }
            });
            ambulanceCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringValidator.getInstance().callNumber(ambulanceNum, VTShuttleHomeActivity.this);
                }
            });

            reachSafeDeskCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // This button checks isValidNumber, while the other editable numbers only need
                    // to be non-blank.
                    if (StringValidator.getInstance().isValidNumber(addressInput.getText().toString()))
                        StringValidator.getInstance().callNumber(addressInput.getText().toString(), VTShuttleHomeActivity.this);
                }
            });

            busStopCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (InputValidator.getInstance().isNotBlank(busNumberInput.getText().toString())) {
                        StringValidator.getInstance().callNumber(busNumberInput.getText().toString(), VTShuttleHomeActivity.this);
                    }
                }
            });

            changeAlertListStuff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The dialog is closed before the contacts are saved.
                    saveEmergencyContacts(0);
                }
            });

            cancelDilog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();
            // The window is sized after show() so the dialog fills the screen width.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
            application.reportException(e);
        }
    }

    private void loadShareContacts() {

        String sharedContactsStuff = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "shareContacts");
        StringPairList contactList = new JsonConverter().fromJson(
                sharedContactsStuff, StringPairList.class);

        // A missing or unparsable shareContacts value leaves the fields as the layout set them.
        if (null != contactList) {
            ArrayList<StringPair> list = contactList.pairs;
            int size = list.size();
            // Each pair holds a contact name first and a number second. Only one or two contacts
            // are shown; a list of any other size leaves the fields unchanged.
            if (size == 2) {
                alertNumberEdit2.setText(list.get(0).getSecond());
                alertNumberEdit3.setText(list.get(1).getSecond());
                contactCallButton2.setVisibility(View.VISIBLE);
                contactCallButton3.setVisibility(View.VISIBLE);
                contactName1Text.setText(list.get(0).getFirst());
                contactName2Text.setText(list.get(1).getFirst());
            } else if (size == 1) {
                alertNumberEdit2.setText(list.get(0).getSecond());
                alertNumberEdit3.setText("");
                contactCallButton2.setVisibility(View.VISIBLE);
                contactName1Text.setText(list.get(0).getFirst());
                contactName2Text.setText("");
            }
        }
    }
    /*----------------------------------------------------
     * Profile Dialog & helper
     * ---------------------------------------------------
     */

    private void showProfileDialog() {
        try {

            profileDialog = new Dialog(activityContext);
            profileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            profileDialog.setContentView(R.layout.shuttle_profile_dilog);

            Button save = (Button) profileDialog.findViewById(R.id.edit_profile_validatea_and_register);
            Button updateProfileCancelButton = (Button) profileDialog.findViewById(R.id.edit_profile_cancel);
            cancelButton = (Button) profileDialog.findViewById(R.id.edit_profile_upload_picture);

            TextView phoneNumberET = (TextView) profileDialog.findViewById(R.id.currentPhoneNumber);
            nameEditText = (EditText) profileDialog.findViewById(R.id.edit_profile_personalize_act_user_name);

            nameEditText.setText(PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "employee_name"));
            final String phoneNumberString = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "msisdn");
            phoneNumberET.setText(phoneNumberString);
            String profilePicPath = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "picturePath");
            if (!(null == profilePicPath) && !profilePicPath.isEmpty()) {
                loadBackgroundImage(profilePicPath);
            }

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before API 23, permissions are granted at install, so the selector opens
                    // directly. On newer versions a missing permission only shows a message and is
                    // not requested here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CAMERA) !=
                                PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            application.showMessage(getResources().getString(R.string.camera_external_storage_permission), Toast.LENGTH_LONG);
                        } else {
                            showCaptureSelector();
                        }
                    } else {

                        showCaptureSelector();
                    }
                }
            });

            updateProfileCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing imagePath on both cancel paths means a picture picked in an
                    // abandoned dialog is not kept.
                    imagePath = "";
                    profileDialog.dismiss();
                }
            });
            profileDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    imagePath = ""; //reset image path
                }
            });

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving needs a non-blank display name and a network connection. The phone
                    // number is the stored msisdn and cannot be edited here.
                    if (InputValidator.getInstance().isNotBlank(nameEditText.getText().toString())) {
                        if (NetworkMonitor.getInstance().isNetworkConnected(VTShuttleHomeActivity.this)) {
                            updateProfile(nameEditText.getText().toString(), phoneNumberString);
                        } else {
                            MessageBar.from(VTShuttleHomeActivity.this)
                                    .show("No internet connection", Toast.LENGTH_SHORT, getResources()
                                            .getColor(R.color.info_color));
                        }
                    } else {
                        MessageBar.from(VTShuttleHomeActivity.this)
                                .show("Display name cannot be empty", Toast.LENGTH_SHORT, getResources()
                                        .getColor(R.color.info_color));
                    }
                }
            });


            profileDialog.show();
            application.sendReport("Profile Update Menu Item", "showProfileUpdateDialog", "Profile Update dialog shown");
        } catch (Exception e) {
            e.printStackTrace();
            application.reportException(e);
        }
    }

    private void openImagePicker() {
        try {
            final List<Intent> cameraIntents = new ArrayList<Intent>();

            PackageManager packageManager = activityContext.getPackageManager();
            List<Intent> listCam = CameraIntentHelper
                    .getCameraIntents(packageManager, Intent.ACTION_GET_CONTENT,
                            false);
            // ACTION_PICK is tried only when nothing handles ACTION_GET_CONTENT.
            if (0 == listCam.size())
                listCam = CameraIntentHelper
                        .getCameraIntents(packageManager, Intent.ACTION_PICK, false);
            cameraIntents.addAll(listCam);
            Intent mainIntent;
            if (cameraIntents.isEmpty()) {
                // With no handlers found, the chooser wraps an empty intent.
                mainIntent = new Intent();
            } else {
                // The last intent becomes the chooser's main intent and is removed from the list,
                // so it does not appear twice among the initial intents.
                mainIntent = cameraIntents.get(cameraIntents.size() - 1);
                cameraIntents.remove(cameraIntents.size() - 1);
            }

            Intent chooserIntent = Intent.createChooser(mainIntent, "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

            // The picked image returns through onActivityResult with request code 2017.
            startActivityForResult(chooserIntent, 2017);
        } catch (Exception e) {
            e.printStackTrace();
            application.reportException(e);
        }
    }

}
