package com.evvilix.cybershuttle;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import unnamed.ApiClient;
import unnamed.InputValidator;
import unnamed.LocationHelper;
import unnamed.NetworkMonitor;
import unnamed.PreferenceStore;
import unnamed.PressListener;
import unnamed.ResultHandler;
import unnamed.ShuttleMap;
import unnamed.ToastHelper;

/**
 * Home screen activity: it shows the shared map, the status ticker and the feedback and escalation
 * dialogs. It also receives MQTT messages, API connection and failure callbacks, and Status
 * results.
 */
@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements View.OnClickListener,
        MqttServiceDelegate.MessageListener, ApiClient.ConnectionListener, ApiClient.FailureListener,
        ResultHandler<Status> {

    /**
     * Static, so every instance of this activity uses the same map object. configureMap assumes it
     * is already assigned; a null map ends up in its catch block.
     */
    public static ShuttleMap map;

    ArrayAdapter<String> routeAdapter;
    ProgressDialog progressDialog;
    String currentStatus;
    TextView statusText;
    VTShuttleApplication app;
    public Dialog activeDialog;
    Button primaryButton;
    Button secondaryButton;
    Button tertiaryButton;
    private Dialog busReachedDialog;
    private Spinner spinner;
    private ArrayList<String> spinnerOptionList;
    private String spinnerOption;
    private RadioGroup radioGroup;
    private RadioButton escalationRadioButton;
    private RadioButton feedbackRadioButton;
    private boolean escalationSelected, feedbackSelected;
    Dialog busDialog;
    Dialog dialog;
    Spinner timeSpinner;
    Spinner routeTypeSpinner;

    ArrayList<String> routeNames = new ArrayList<String>();
    ArrayList<String> routeList = new ArrayList<String>();

    String selectedRoute = null;

    String messageRouteId = "";
    String lastLocation = "";
    String appMessage = "";

    public List<LatLng> routePoints = new ArrayList<LatLng>();

    boolean arrivalHandled = false;

    PressListener reminderStop = null;
    boolean reminderSet = false;
    Location reminderLocation = null;
    String lastUpdateTime = null;

    /**
     * Selects the route type spinner entry that matches the stored "routeType", ignoring case.
     * routeList and routeTypeSpinner must already be set up. If nothing is stored or nothing
     * matches, the selection is left unchanged. If several entries match, the last one wins.
     */
    private void restoreRouteSelection() {
        String shuttle = PreferenceStore.getInstance().getString2(this,
                "rs_shuttle_users", "routeType");
        for (int i = 0; i < routeList.size(); i++) {
            // The null check sits inside the loop, so a missing preference just skips every entry.
            if (shuttle != null && shuttle.equalsIgnoreCase(routeList.get(i))) {
                routeTypeSpinner.setSelection(i);
            }
        }
    }

    /**
     * Applies the fixed map UI settings. Any failure, such as an unassigned map or a refused
     * my-location layer, is printed and reported instead of thrown, so the screen still opens.
     */
    private void configureMap() {
        try {
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setMyLocationEnabled(true);
            map.setTrafficEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            // The top and bottom padding of 80 keeps the map's own controls out from under views
            // that overlap those edges.
            map.setPadding(0, 80, 0, 80);
            map.setMapType(1);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }


    /**
     * Asks for confirmation before removing the stop reminder. Cancel only closes the dialog.
     */
    private void showRemoveReminderDialog() {
        try {
            final Dialog alarmDialog = new Dialog(this);
            alarmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alarmDialog.setContentView(R.layout.remove_marker_alarm);
            Button ok = alarmDialog
                    .findViewById(R.id.dialog_ok);
            Button cancel = alarmDialog
                    .findViewById(R.id.dialog_cancel);
            TextView alarmMessage = alarmDialog
                    .findViewById(R.id.dialog_message);
            alarmMessage.setText(getResources().getString(
                    R.string.remove_reminder));
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alarmDialog.dismiss();
                    // reminderStop is null when no marker was placed. clearReminder runs after
                    // this and also nulls it, so the marker must be cleared first.
                    if (reminderStop != null) {
                        reminderStop.clear();
                    }
                    clearReminder();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    alarmDialog.dismiss();
                }
            });
            alarmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Resets all reminder state together. arrivalHandled goes back to false so that a later
     * reminder can be handled again.
     */
    private void clearReminder() {
        reminderSet = false;
        arrivalHandled = false;
        reminderLocation = null;
        reminderStop = null;
        lastUpdateTime = null;
    }

    /**
     * Shows the stored app message followed by the selected route name in the status ticker.
     * setSelected(true) is what lets a marquee TextView scroll.
     */
    private void showRouteMessage() {
        String appMgs = PreferenceStore.getInstance().getString2(this,
                "rs_shuttle_users", "app_message");
        String userName = PreferenceStore.getInstance().getString2(this,
                "rs_shuttle_users", "routeName");
        statusText.setText(appMgs);
        statusText.setSelected(true);
        // This measures the bare app message set just above. For example, a 7-character message is
        // under 30, so trailing spaces are added to give the scroll a gap before it repeats.
        if (statusText.getText().toString().length() < 30) {
            // If no app message is stored, string concatenation writes "null" in front of the
            // route text.
            StringBuffer appMessage = new StringBuffer().append(appMgs + " Selected Route: " + userName + "           ");
            statusText.setText(appMessage);
        } else {
            statusText.setText(appMgs + "  Selected Route: " + userName);
        }
    }

    /**
     * Shows only the app message in the ticker. The trailing spaces and tabs add a gap between
     * scroll repeats. The first setText is replaced by the last one.
     */
    private void showAppMessage() {
        String appMgs = PreferenceStore.getInstance().getString2(this,
                "rs_shuttle_users", "app_message");
        statusText.setText(appMgs);
        statusText.setSelected(true);
        statusText.setText(appMgs + "     \t\t\t\t\t\t\t\t\t");
    }


    /**
     * Feedback-only dialog. It shares its layout with the escalation dialogs, so the radio group
     * is hidden and only the category spinner is shown.
     */
    @SuppressLint("InflateParams")
    private void showFeedbackDialog() {
        try {
            busDialog = new Dialog(this);
            busDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = getLayoutInflater();
            View dialogController = inflater.inflate(R.layout.shuttle_feedback_dialog, null);
            TextView textView = dialogController
                    .findViewById(R.id.dialog_title);
            textView.setText(getString(R.string.feedback));
            radioGroup = dialogController
                    .findViewById(R.id.esc_feed_radio_group);
            radioGroup.setVisibility(View.GONE);
            timeSpinner = dialogController
                    .findViewById(R.id.feeb_back_selector);
            timeSpinner.setVisibility(View.VISIBLE);
            // routeNames is shared with showEscalationDialog, so it is cleared and rebuilt every
            // time this dialog opens.
            routeNames.clear();
            routeNames.add("Select Feedback");
            // If the dialog_title string cannot be read, the app name takes its place, so the list
            // always holds four entries.
            try {
                routeNames.add(getResources().getString(R.string.dialog_title).toString());
            } catch (Exception routeexception) {
                routeNames.add(getResources().getString(R.string.app_name));
                routeexception.printStackTrace();
            }
            routeNames.add("Driver/Attendant");
            routeNames.add("REACH SAFE");
            routeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routeNames);
            routeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            timeSpinner.setAdapter(routeAdapter);
            timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the prompt entry. Mapping it to an empty option makes the
                    // blank check on OK reject it.
                    if (position != 0) {
                        spinnerOption = parent.getAdapter().getItem(position).toString();
                    } else {
                        spinnerOption = "";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            final EditText textInput = dialogController
                    .findViewById(R.id.pt_text_input);
            Button ok = dialogController
                    .findViewById(R.id.pt_input_ok);
            Button cancel = dialogController
                    .findViewById(R.id.pt_input_cancel);
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String message;
                    // Do some validation and send
                    if (NetworkMonitor.getInstance().isNetworkConnected(VTShuttleHomeActivity.this)) {
                        if (InputValidator.getInstance().isNotBlank(spinnerOption)) {
                            if (InputValidator.getInstance().isNotBlank(textInput.getText().toString())) {
                                sendFeedback(timeSpinner.getSelectedItem().toString(), textInput
                                        .getText().toString().trim().replace("\n", " "), "Feedback");
                            } else {
                                ToastHelper.with(VTShuttleHomeActivity.this).show(getResources().getString(R.string.empty_message), 0,
                                        getResources().getColor(R.color.info_color));
                            }
                        } else {
                            message = getResources().getString(
                                    R.string.select_feedback);
                            ToastHelper.with(VTShuttleHomeActivity.this).show(message, 0,
                                    getResources().getColor(R.color.info_color));
                        }
                    } else {
                        ToastHelper.with(VTShuttleHomeActivity.this).show("No internet connection", 0, getResources().getColor(R.color.info_color));
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    busDialog.dismiss();
                    // spinnerOption is a shared field, so it is cleared here; otherwise a stale
                    // choice would carry into the next dialog.
                    spinnerOption = "";
                }
            });

            busDialog.setContentView(dialogController);
            // ADJUST_PAN keeps the text input visible above the soft keyboard.
            busDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            busDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            busDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }


    /**
     * Escalation-only dialog. Its structure matches showFeedbackDialog, but it has a fixed list of
     * five categories after the prompt, and messages are sent as "Escalation".
     */
    @SuppressLint("InflateParams")
    private void showEscalationDialog() {
        try {
            busDialog = new Dialog(this);
            busDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = getLayoutInflater();
            View dialogController = inflater.inflate(R.layout.shuttle_feedback_dialog, null);
            TextView textView = dialogController
                    .findViewById(R.id.dialog_title);
            textView.setText(getString(R.string.escalation_title));
            radioGroup = dialogController
                    .findViewById(R.id.esc_feed_radio_group);
            radioGroup.setVisibility(View.GONE);
            timeSpinner = dialogController
                    .findViewById(R.id.feeb_back_selector);
            timeSpinner.setVisibility(View.VISIBLE);
            // This rebuilds the same routeNames list that the feedback dialog uses.
            routeNames.clear();
            routeNames.add("Select Escalation");
            routeNames.add("Bus Quality");
            routeNames.add("Punctuality");
            routeNames.add("Rash Driving");
            routeNames.add("Misbehaviour - Driver");
            routeNames.add("Misbehaviour - Co-Passenger");
            routeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routeNames);
            routeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            timeSpinner.setAdapter(routeAdapter);
            timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0) {
                        spinnerOption = parent.getAdapter().getItem(position)
                                .toString();
                    } else {
                        spinnerOption = "";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            final EditText textInput = dialogController
                    .findViewById(R.id.pt_text_input);
            Button ok = dialogController
                    .findViewById(R.id.pt_input_ok);
            Button cancel = dialogController
                    .findViewById(R.id.pt_input_cancel);
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String message;
                    // Do some validation and send
                    if (NetworkMonitor.getInstance().isNetworkConnected(VTShuttleHomeActivity.this)) {
                        if (InputValidator.getInstance().isNotBlank(spinnerOption)) {
                            if (InputValidator.getInstance().isNotBlank(textInput.getText().toString())) {
                                sendFeedback(timeSpinner.getSelectedItem().toString(), textInput
                                        .getText().toString().trim().replace("\n", " "), "Escalation");
                            } else {
                                ToastHelper.with(VTShuttleHomeActivity.this).show(getResources().getString(R.string.empty_message), 0,
                                        getResources().getColor(R.color.info_color));
                            }
                        } else {
                            message = getResources().getString(
                                    R.string.select_escalation);
                            ToastHelper.with(VTShuttleHomeActivity.this).show(message, 0,
                                    getResources().getColor(R.color.info_color));
                        }
                    } else {
                        ToastHelper.with(VTShuttleHomeActivity.this).show("No internet connection", 0, getResources().getColor(R.color.info_color));
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    busDialog.dismiss();
                    // Clears the shared option so the next dialog starts with no category chosen.
                    spinnerOption = "";
                }
            });
            busDialog.setContentView(dialogController);
            busDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            busDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            busDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Publishes the last known location, but only when it passes the validity check and a network
     * is up. Otherwise nothing is sent. Any exception is reported and does not propagate.
     */
    private void sendCurrentLocation() {
        try {
            if (LocationHelper.getInstance().isLocationValid(app.lastLocation) && NetworkMonitor.getInstance().isNetworkConnected(this)) {
                // Accuracy is cut to whole units, so 12.7 becomes "12". The timestamp is epoch
                // milliseconds taken at send time.
                publishMessage(app.lastLocation.getLatitude(),
                        app.lastLocation.getLongitude(),
                        String.valueOf((int) app.lastLocation.getAccuracy()),
                        "4",
                        String.valueOf(new Date().getTime()),
                        PreferenceStore.getInstance().getString2(this, "rs_shuttle_users", "TrackId"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Clears splashPending and lastLocation, then opens registration. finish() removes this screen
     * from the back stack.
     */
    private void openEmployeeRegistration() {
        startActivity(new Intent(VTShuttleHomeActivity.this, EmployeeRegistraionActivity.class));
        app.splashPending = false;
        app.lastLocation = null;
        finish();
    }

    /**
     * Shows a dialog to choose and send either feedback or an escalation.
     */
    private void showFeedbackEscalationDialog() {
        try {
            busReachedDialog = new Dialog(this);
            busReachedDialog.setCancelable(false);
            busReachedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = getLayoutInflater();
            View dialogController = inflater.inflate(R.layout.shuttle_feedback_dialog, null);
            TextView textView = dialogController
                    .findViewById(R.id.dialog_title);
            textView.setText(getString(R.string.feed_escalation));
            radioGroup = dialogController
                    .findViewById(R.id.esc_feed_radio_group);
            escalationRadioButton = dialogController
                    .findViewById(R.id.radio_bt_escalation);
            feedbackRadioButton = dialogController
                    .findViewById(R.id.radio_bt_feedback);
            radioGroup.setVisibility(View.VISIBLE);
            spinner = dialogController
                    .findViewById(R.id.feeb_back_selector);
            // The spinner stays hidden until a radio button is checked. spinnerOptionList is
            // filled in place, so it must already exist at that point.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkId) {
                    switch (checkId) {
                        case R.id.radio_bt_escalation:
                            spinnerOptionList.clear();
                            spinnerOptionList.add("Select Escalation");
                            spinnerOptionList.add("Bus Quality");
                            spinnerOptionList.add("Punctuality");
                            spinnerOptionList.add("Rash Driving");
                            spinnerOptionList.add("Misbehaviour - Driver");
                            spinnerOptionList.add("Misbehaviour - Co-Passenger");
                            // The two flags are always set as a pair. The OK handler relies on
                            // them to choose the send type.
                            escalationSelected = true;
                            feedbackSelected = false;
                            break;
                        case R.id.radio_bt_feedback:
                            spinnerOptionList.clear();
                            spinnerOptionList.add("Select Feedback");
                            try {
                                spinnerOptionList.add(getResources().getString(R.string.dialog_title).toString());
                            } catch (Exception routeexception) {
                                spinnerOptionList.add(getResources().getString(R.string.app_name));
                                routeexception.printStackTrace();
                            }
                            spinnerOptionList.add("Driver/Attendant");
                            spinnerOptionList.add("REACH SAFE");
                            escalationSelected = false;
                            feedbackSelected = true;
                            break;
                        // An unknown id returns early, leaving the spinner and the flags as they
                        // were.
                        default:
                            return;
                    }
                    spinner.setVisibility(View.VISIBLE);
                    // The option list changed in place, so the spinner has to be refreshed to show
                    // the new entries.
                    refreshRouteSpinner();
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the prompt, so it yields an empty option that fails
                    // validation.
                    if (position != 0) {
                        spinnerOption = parent.getAdapter().getItem(position)
                                .toString();
                    } else {
                        spinnerOption = "";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            final EditText textInput = dialogController
                    .findViewById(R.id.pt_text_input);
            Button ok = dialogController
                    .findViewById(R.id.pt_input_ok);
            Button cancel = dialogController
                    .findViewById(R.id.pt_input_cancel);
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String message;
                    // Do some validation and send
                    if (NetworkMonitor.getInstance().isNetworkConnected(VTShuttleHomeActivity.this)) {
                        // If neither type has been chosen, both flags are false and the user is
                        // asked to pick one.
                        if (escalationSelected) {
                            if (InputValidator.getInstance().isNotBlank(spinnerOption)) {
                                if (InputValidator.getInstance().isNotBlank(textInput.getText().toString())) {
                                    sendFeedback(spinner.getSelectedItem().toString(), textInput
                                            .getText().toString().trim().replace("\n", " "), "Escalation");
                                } else {
                                    message = getResources().getString(
                                            R.string.empty_message);
                                    ToastHelper.with(VTShuttleHomeActivity.this).show(message, 0,
                                            getResources().getColor(R.color.info_color));
                                }
                            } else {
                                message = getResources().getString(
                                        R.string.select_escalation);
                                ToastHelper.with(VTShuttleHomeActivity.this).show(message, 0,
                                        getResources().getColor(R.color.info_color));
                            }
                        } else if (feedbackSelected) {
                            if (InputValidator.getInstance().isNotBlank(spinnerOption)) {
                                if (InputValidator.getInstance().isNotBlank(textInput.getText().toString())) {
                                    sendFeedback(spinner.getSelectedItem()
                                                    .toString(),
                                            textInput.getText().toString().trim()
                                                    .replace("\n", " "), "Feedback");
                                } else {
                                    message = getResources().getString(
                                            R.string.empty_message);
                                    ToastHelper.with(VTShuttleHomeActivity.this).show(message, 0,
                                            getResources().getColor(R.color.info_color));
                                }
                            } else {
                                message = getResources().getString(
                                        R.string.select_feedback);
                                ToastHelper.with(VTShuttleHomeActivity.this).show(message, 0,
                                        getResources().getColor(R.color.info_color));
                            }
                        } else {
                            message = getResources().getString(
                                    R.string.choose_escalation_feedback);
                            ToastHelper.with(VTShuttleHomeActivity.this).show(message, 0,
                                    getResources().getColor(R.color.info_color));
                        }
                    } else {
                        message = getResources().getString(
                                R.string.no_internet);
                        ToastHelper.with(VTShuttleHomeActivity.this).show(message, 0,
                                getResources().getColor(R.color.info_color));
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel also resets the tracking state, unlike the single-purpose dialogs,
                    // which only clear the option.
                    busReachedDialog.dismiss();
                    resetTrackingState();
                }
            });
            busReachedDialog.setContentView(dialogController);
            busReachedDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            busReachedDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            busReachedDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Runs registerMessageReceiver and startMqttService on a background thread. It always returns
     * null, and onPostExecute only logs. The raw AsyncTask type is why the casts below are needed.
     */
    class RefreshTask extends AsyncTask {

        private RefreshTask() {
            super();
        }

        protected String refreshData(String... params) {
            registerMessageReceiver();
            startMqttService();
            return null;
        }

        protected void logPostExecute(String result) {
            Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params are cast to String[] but are never read by refreshData.
            return refreshData((String[]) params);
        }

        @Override
        @SuppressWarnings({"unchecked", "UnusedDeclaration"})
        protected void onPostExecute(Object result) {
            logPostExecute((String) result);
        }
    }

    /**
     * Supplies the marker info view for the map.
     */
    @SuppressLint("InflateParams")
    class MarkerInfoAdapter implements ShuttleMap.InfoAdapter {

        @Override
        public View getInfoContents(PressListener marker) {
            // Returns null for the contents view; this adapter builds only the full info window.
            return null;
        }

        @Override
        public View getInfoWindow(final PressListener marker) {
            updateStopInfo(marker);
            infoWindowHelper.update(marker);
            mapWrapper.setMarkerWithInfoWindow(marker, markerInfoView);
            return markerInfoView;
        }

    }

}
