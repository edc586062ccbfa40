package com.evvilix.cybershuttle;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import com.evvilix.cybershuttle.util.MqttService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.ApiClient;
import unnamed.BusStop;
import unnamed.InputValidator;
import unnamed.JsonRequestTask;
import unnamed.MapController;
import unnamed.MessageBar;
import unnamed.PreferenceStore;
import unnamed.PressListener;
import unnamed.ResultCallback;
import unnamed.ResultHandler;
import unnamed.ShuttleStatus;

@SuppressLint(value = {"NewApi"})
public class VTShuttleHomeActivity
extends AppCompatActivity
implements View.OnClickListener,
MqttServiceDelegate.MessageListener,
ApiClient.ConnectionListener,
ApiClient.FailureListener,
ResultHandler<com.google.android.gms.common.api.Status> {
    public static MapController map;
    private Spinner feedbackSpinner;
    private ArrayList<String> feedbackOptions;
    private ArrayAdapter<String> feedbackAdapter;
    private Context context;
    private String routeSelection;
    private boolean escalationSelected;
    private boolean feedbackSelected;
    final Context activityContext = this;
    VTShuttleApplication application;
    Button secondaryButton;
    Button tertiaryButton;
    ProgressDialog progressDialog;
    AlertDialog alertDialog;
    TextView etaText;
    TextView busStopNameText;
    ImageButton reminderButton;
    boolean isBusNearStop;
    String busStopReminderFlag;
    String locationUpdateStartTimer;
    HashMap<String, ShuttleStatus> busInfoMap;
    ArrayList<String> routeNames = new ArrayList<>();
    ArrayList<String> busStopNames = new ArrayList<>();
    CountDownTimer aboutTimer = null;
    CountDownTimer deviationTimer = null;
    CountDownTimer firstTimer;
    CountDownTimer etaTimer;
    String currentBusStopName = "";
    String etaResponse = "";
    ArrayList<String> etaList = null;
    String etaMode = "";
    PressListener reminderStop = null;
    Dialog dialog;

    private void refreshRouteSpinner() {
        // A null or empty option list leaves the spinner's current adapter in place.
        if (this.feedbackOptions != null && this.feedbackOptions.size() > 0) {
            this.feedbackAdapter = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, this.feedbackOptions);
            this.feedbackAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.feedbackSpinner.setAdapter(this.feedbackAdapter);
        }
    }

    // routeSelection resets to an empty string, not null, so later string comparisons on it stay
    // valid.
    private void resetTrackingState() {
        this.routeSelection = "";
        this.escalationSelected = false;
        this.feedbackSelected = false;
    }

    private void showAboutDialog() {
        try {
            final Dialog mAlert = new Dialog(this.activityContext);
            // Feature 1 is the no-title window feature. It must be requested before
            // setContentView, or the call throws.
            mAlert.requestWindowFeature(1);
            mAlert.setContentView(R.layout.about_dialog);
            String aboutUsText = this.application.getStringPreference("aboutText");
            String copyRightText = this.application.getStringPreference("copyRightText");
            String contactEmail = this.application.getStringPreference("rseEmail");
            String contactNumber = this.application.getStringPreference("rseConNum");
            String webSite = this.application.getStringPreference("rseWebUrl");
            TextView version = (TextView)mAlert.findViewById(R.id.app_version);
            TextView aboutus = (TextView)mAlert.findViewById(R.id.aboutUsText);
            // Blank preference values leave the layout's default text in place.
            if (InputValidator.getInstance().isNotBlank(aboutUsText)) {
                aboutus.setText(aboutUsText);
            }
            TextView copyRightTv = (TextView)mAlert.findViewById(R.id.copyRightText);
            if (InputValidator.getInstance().isNotBlank(copyRightText)) {
                copyRightTv.setText(copyRightText);
            }
            TextView emailTv = (TextView)mAlert.findViewById(R.id.rechsafemail);
            if (InputValidator.getInstance().isNotBlank(contactEmail)) {
                emailTv.setText(contactEmail);
            }
            TextView contactNumberTv = (TextView)mAlert.findViewById(R.id.rechsafephnNumber);
            if (InputValidator.getInstance().isNotBlank(contactNumber)) {
                SpannableString ss = new SpannableString(contactNumber);
                // Style 1 is bold, and flag 33 is exclusive-exclusive, so text typed at either
                // edge does not extend the spans.
                StyleSpan boldSpan = new StyleSpan(1);
                ss.setSpan(boldSpan, 0, contactNumber.length(), 33);
                ss.setSpan(new URLSpan("tel:" + contactNumber), 0, contactNumber.length(), 33);
                contactNumberTv.setText(ss);
                // Without LinkMovementMethod the tel: URLSpan renders but does not react to taps.
                contactNumberTv.setMovementMethod(LinkMovementMethod.getInstance());
            }
            TextView webSiteTv = (TextView)mAlert.findViewById(R.id.reachsafeWebSite);
            if (InputValidator.getInstance().isNotBlank(webSite)) {
                webSiteTv.setText(webSite);
            }
            ImageButton facebook = (ImageButton)mAlert.findViewById(R.id.facebook);
            ImageButton googleplus = (ImageButton)mAlert.findViewById(R.id.googleplus);
            ImageButton twitter = (ImageButton)mAlert.findViewById(R.id.twitter);
            ImageButton youtube = (ImageButton)mAlert.findViewById(R.id.youtube);
            ImageButton linkedIn = (ImageButton)mAlert.findViewById(R.id.linkedin);
            // Each social URL is read from preferences at tap time, not when the dialog opens.
            facebook.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    VTShuttleHomeActivity.this.openHelpUrl(VTShuttleHomeActivity.this.application.getStringPreference("facebookUrl"));
                }
            });
            googleplus.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    VTShuttleHomeActivity.this.openHelpUrl(VTShuttleHomeActivity.this.application.getStringPreference("googlePlusUrl"));
                }
            });
            twitter.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    VTShuttleHomeActivity.this.openHelpUrl(VTShuttleHomeActivity.this.application.getStringPreference("twitterUrl"));
                }
            });
            youtube.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    VTShuttleHomeActivity.this.openHelpUrl(VTShuttleHomeActivity.this.application.getStringPreference("youtubeUrl"));
                }
            });
            linkedIn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    VTShuttleHomeActivity.this.openHelpUrl(VTShuttleHomeActivity.this.application.getStringPreference("linkedInUrl"));
                }
            });
            version.setText("Version: 1.0.3");
            mAlert.show();
            // Width fills the screen (-1) and height wraps content (-2). This is set after show so
            // the dialog window's own sizing does not override it.
            mAlert.getWindow().setLayout(-1, -2);
            this.application.sendReport("About Menu Item", "showAboutDialog", "About Dialog Shown");
        }
        catch (Exception e) {
            e.printStackTrace();
            this.application.reportException(e);
        }
    }

    private void showStartTrackingDialog() {
        try {
            final Dialog trackingDialog = new Dialog(this.activityContext);
            trackingDialog.requestWindowFeature(1);
            trackingDialog.setContentView(R.layout.tracking_alert_dialog_layout);
            Button okButton = (Button)trackingDialog.findViewById(R.id.dialog_ok);
            Button cancelButton = (Button)trackingDialog.findViewById(R.id.dialog_cancel);
            ((TextView)trackingDialog.findViewById(R.id.dialog_message))
                    .setText(this.getResources().getString(R.string.start_track_message));
            // The dialog is dismissed before tracking starts, so it never stays over whatever
            // startTracking shows.
            okButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    trackingDialog.dismiss();
                    VTShuttleHomeActivity.this.startTracking();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    trackingDialog.dismiss();
                }
            });
            trackingDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
            this.application.reportException(e);
        }
    }

    private void showStopTrackingDialog() {
        try {
            final Dialog trackingDialog = new Dialog(this.activityContext);
            trackingDialog.requestWindowFeature(1);
            trackingDialog.setContentView(R.layout.tracking_alert_dialog_layout);
            Button okButton = (Button)trackingDialog.findViewById(R.id.dialog_ok);
            Button cancelButton = (Button)trackingDialog.findViewById(R.id.dialog_cancel);
            ((TextView)trackingDialog.findViewById(R.id.dialog_message))
                    .setText(this.getResources().getString(R.string.stop_track_message));
            // This dialog reuses the start-tracking layout and differs only in its message and the
            // action on OK.
            okButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    trackingDialog.dismiss();
                    VTShuttleHomeActivity.this.stopTracking();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    trackingDialog.dismiss();
                }
            });
            trackingDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
            this.application.reportException(e);
        }
    }

    private int getEtaCode(int statusCode, BusStop busStop) {
        return 0;
    }

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest. 3 dp at density 1.5 is 4.5, plus 0.5
        // gives 5 px.
        return (int)(dp * scale + 0.5f);
    }

    @SuppressLint(value = {"SimpleDateFormat"})
    private String formatTimestamp(long timestamp) {
        SimpleDateFormat localdateformat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        return localdateformat.format(new Date(System.currentTimeMillis()));
    }

    // Appends the age of the last update; stale updates are wrapped in red.
    private String buildEtaText(String lastUpdateTime, String etaText) {
        String ret = etaText + ", (Updated %s ago)";
        if (lastUpdateTime == null) {
            return etaText;
        }
        Date now = new Date();
        long diff = now.getTime() - Long.valueOf(lastUpdateTime);
        // A timestamp at or ahead of the device clock gets no age suffix rather than a negative
        // one.
        if (diff <= 0) {
            return etaText;
        }
        // lastUpdateTime must be epoch milliseconds as a decimal string, or Long.valueOf throws. A
        // diff of 150000 ms gives 2, so the text reads "(Updated 2 Mins ago)".
        long minutes = diff / 60000 % 60;
        Log.d("VShuttleHomeActivity", "lastUpdateTime: diffMinutes" + minutes);
        // Updates under one minute old show the bare ETA text.
        if (minutes <= 0) {
            return etaText;
        }
        if (minutes > 1) {
            // Red is applied only past one minute and only when isTimedOut agrees. The result may
            // then hold HTML, so callers must render it through Html.fromHtml.
            if (this.isTimedOut(lastUpdateTime)) {
                String coloredText = "<font color='red'>" + String.format(ret, minutes + " Mins") + "</font>";
                return coloredText;
            }
            return String.format(ret, minutes + " Mins");
        }
        if (minutes == 1) {
            return String.format(ret, minutes + " Min");
        }
        return etaText;
    }

    private String buildAlertJson(String msisdn, String trackId, String timeStamp, double latitude, double longitude, String acuracy, String alertType) {
        JSONObject json = new JSONObject();
        String tenantId = this.application.getStringPreference("TenantId");
        try {
            json.put("msisdn", msisdn);
            json.put("trackId", trackId);
            // The key is lowercase "alerttype", unlike the camel-case keys around it.
            json.put("alerttype", alertType);
            json.put("clientTime", timeStamp);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("accuracy", acuracy);
            json.put("tenantId", tenantId);
        }
        catch (JSONException e) {
            this.application.reportException(e);
            e.printStackTrace();
        }
        catch (Exception exception) {
            exception.printStackTrace();
            this.application.reportException(exception);
        }
        // If a put throws, the keys added before it are still returned, so the JSON can be
        // partial.
        String jsonStr = json.toString();
        return jsonStr;
    }

    private void publishMessage(double latitude, double longitude, String acuracy, String alertType, String timeStamp, String trackId) {
        try {
            String msisdn = PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "msisdn");
            Intent mqttPublishIntent = new Intent(this, MqttService.class);
            // MqttService receives the alert through this action, with the JSON in the "message"
            // extra.
            mqttPublishIntent.setAction("com.evvilix.mqttpublish");
            mqttPublishIntent.putExtra("message", this.buildAlertJson(msisdn, trackId, timeStamp, latitude, longitude, acuracy, alertType));
            Log.d("DEBUG kEY", "PUBLISHH from Activity:::");
            this.startService(mqttPublishIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
            this.application.reportException(e);
        }
    }

    private void startCountdown(long originalTime, long period) {
        // Only onFinish matters. The tracking dialog appears once originalTime milliseconds have
        // passed, and period only sets the unused tick rate.
        this.firstTimer = new CountDownTimer(originalTime, period){

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                VTShuttleHomeActivity.this.showTrackingDialog();
            }
        };
        this.firstTimer.start();
    }

    @SuppressLint(value = {"InflateParams"})
    class MarkerInfoAdapter
    implements MapController.InfoWindowAdapter {

        @Override
        public View getInfoWindow(PressListener marker) {
            VTShuttleHomeActivity.this.updateStopInfo(marker);
            VTShuttleHomeActivity.this.infoWindowHelper.bindMarker(marker);
            VTShuttleHomeActivity.this.mapWrapper.setMarkerWithInfoWindow(marker, VTShuttleHomeActivity.this.markerInfoView);
            return VTShuttleHomeActivity.this.markerInfoView;
        }

        @Override
        public View getInfoContents(PressListener marker) {
            return null;
        }
    }

    private void updateStopInfo(PressListener pressedMarker) {
        // Both texts are cleared first so a previously pressed stop's name or ETA never shows
        // under this marker.
        this.etaText.setText("");
        this.busStopNameText.setText("");
        // Titles are compared ignoring case. The alarm-off icon marks the stop that already holds
        // the reminder, so pressing it there reads as cancelling.
        if (this.reminderStop != null && pressedMarker.getTitle().equalsIgnoreCase(this.reminderStop.getTitle())) {
            this.reminderButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ic_alarm_off_24dp));
        } else {
            this.reminderButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ic_alarm_24dp));
        }
        // ETA lines are shown only when bus data and an ETA list both have entries. Otherwise only
        // the stop name is shown and the reminder button is removed.
        if (this.busInfoMap != null && this.busInfoMap.size() != 0 && this.etaList != null && this.etaList.size() != 0) {
            if (!this.joinLines(this.etaList).trim().isEmpty()) {
                this.busStopNameText.setText("Bus Stop : " + this.currentBusStopName);
                this.etaText.setText(Html.fromHtml(this.joinLines(this.etaList)));
                Log.d("VShuttleHomeActivity", "Bus Stop : " + this.currentBusStopName + " Bus number and ETA : " + this.joinLines(this.etaList));
                // busStopReminderFlag must be non-null once ETAs are shown. Only "TRUE", in any
                // case, makes the reminder button visible (0 is VISIBLE, 8 is GONE).
                if (this.busStopReminderFlag.equalsIgnoreCase("TRUE")) {
                    this.reminderButton.setVisibility(0);
                } else {
                    this.reminderButton.setVisibility(8);
                }
                // The info message depends on the ETA mode and on whether the bus is near the
                // stop. Any mode other than "AVERAGE_ETA" or "EDA" shows no message.
                if (this.etaMode.equalsIgnoreCase("AVERAGE_ETA")) {
                    if (this.isBusNearStop) {
                        MessageBar.with(this).show(this.getResources().getString(R.string.eta_message), 0, this.getResources().getColor(R.color.info_color));
                    } else {
                        MessageBar.with(this).show(this.getResources().getString(R.string.eta_deviated_message), 0, this.getResources().getColor(R.color.info_color));
                    }
                } else if (this.etaMode.equalsIgnoreCase("EDA")) {
                    if (this.isBusNearStop) {
                        MessageBar.with(this).show(this.getResources().getString(R.string.eda_message), 0, this.getResources().getColor(R.color.info_color));
                    } else {
                        MessageBar.with(this).show(this.getResources().getString(R.string.eda_deviation_message), 0, this.getResources().getColor(R.color.info_color));
                    }
                }
                try {
                    // The running ETA timer is cancelled before a new one starts, so repeated
                    // marker presses leave a single timer: 16 seconds, ticking each second.
                    if (this.etaTimer != null) {
                        this.etaTimer.cancel();
                    }
                    this.startArrivalTimer(16000L, 1000L);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    this.application.reportException(e);
                }
                return;
            }
            this.busStopNameText.setText("Bus Stop : " + this.currentBusStopName);
            Log.d("VShuttleHomeActivity", "Bus Stop : " + this.currentBusStopName);
            this.reminderButton.setVisibility(8);
            return;
        }
        this.busStopNameText.setText("Bus Stop : " + this.currentBusStopName);
        Log.d("VShuttleHomeActivity", "Bus Stop : " + this.currentBusStopName);
        this.reminderButton.setVisibility(8);
    }

    @TargetApi(value = 5)
    private void notifyTrackClosed(Context context, Notification notification) {
        try {
            String ns = "notification";
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(ns);
            if (Build.VERSION.SDK_INT >= 5) {
                // The tag plus id 0 identify this notification, so a later notify with the same
                // pair replaces it instead of stacking.
                notificationManager.notify("trackClosenotify", 0, notification);
            } else {
                notificationManager.notify("trackClosenotify".hashCode(), notification);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            this.application.reportException(e);
        }
    }

    private void requestEta(final BusStop busStop, final boolean isRequestFromReminder) {
        String routeName = this.application.getStringPreference("routeName");
        String tenantId = this.application.getStringPreference("TenantId");
        String routeId = this.getKeyByValue(routeName);
        JsonRequestTask task = new JsonRequestTask(this.context, "http://api.example/user/etaRequest.html", this.getResources().getString(R.string.request_type_post), null);
        HashMap args = new HashMap();
        args.put("routeId", routeId);
        args.put("tenantId", tenantId);
        task.execute(new HashMap[]{args});
        // The progress dialog is shown only while the activity is not finishing. Showing a dialog
        // on a finishing activity's window fails.
        if (!this.isFinishing() && this.progressDialog != null && !this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
        task.setCallback(new ResultCallback(){

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    String statusMsg = null;
                    if (response.has("StatusCode")) {
                        statusMsg = response.getString("StatusCode");
                    }
                    // Only a StatusCode of "200" counts as success. Any other value shows "Unable
                    // to get ETA" and leaves etaResponse unchanged.
                    if (statusMsg.equalsIgnoreCase("200")) {
                        VTShuttleHomeActivity.this.etaResponse = "";
                        // The raw response body is kept in etaResponse, and updateEtas is called
                        // right after this assignment.
                        VTShuttleHomeActivity.this.etaResponse = result;
                        VTShuttleHomeActivity.this.updateEtas(busStop, isRequestFromReminder);
                    } else {
                        VTShuttleHomeActivity.this.application.showMessage("Unable to get ETA", 0);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    VTShuttleHomeActivity.this.application.reportException(e);
                }
                // Both callbacks dismiss the progress dialog, so it closes on success, failure and
                // on exceptions caught above.
                if (!VTShuttleHomeActivity.this.isFinishing() && VTShuttleHomeActivity.this.progressDialog != null && VTShuttleHomeActivity.this.progressDialog.isShowing()) {
                    VTShuttleHomeActivity.this.progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(String result) {
                if (!VTShuttleHomeActivity.this.isFinishing() && VTShuttleHomeActivity.this.progressDialog != null && VTShuttleHomeActivity.this.progressDialog.isShowing()) {
                    VTShuttleHomeActivity.this.progressDialog.dismiss();
                }
                VTShuttleHomeActivity.this.application.showMessage("Unable to get ETA", 0);
            }
        });
    }

    class RefreshTask
    extends AsyncTask {
        private RefreshTask() {
        }

        protected String refreshData(String ... params) {
            // The receiver is registered before the MQTT service starts, and both run off the main
            // thread.
            VTShuttleHomeActivity.this.registerMessageReceiver();
            VTShuttleHomeActivity.this.startMqttService();
            return null;
        }

        protected void logPostExecute(String result) {
            Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // This is a raw AsyncTask, so parameters and results pass as Object and are cast.
            // refreshData always returns null, so onPostExecute only logs.
            return this.refreshData((String[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            this.logPostExecute((String) s);
        }
    }

}
