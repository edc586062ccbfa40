package com.evvilix.cybershuttle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import com.evvilix.cybershuttle.util.MapWrapperLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BusStop;
import unnamed.FragmentManager;
import unnamed.Geofence;
import unnamed.GoogleApiClient;
import unnamed.GoogleMap;
import unnamed.JsonRequestTask;
import unnamed.LocalBroadcastManager;
import unnamed.LocationHelper;
import unnamed.LongPressTouchListener;
import unnamed.MapMarker;
import unnamed.PreferenceKeys;
import unnamed.PreferenceStore;
import unnamed.RequestCallback;
import unnamed.ResultCallback;
import unnamed.ShuttleStatus;
import unnamed.StringPair;
import unnamed.ToastHelper;

@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements OnClickListener,
		MqttServiceDelegate.MessageListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

	class LocationUpdateTask extends AsyncTask{
		protected String doUpdate(String... str){
			try{
				subscribeTopic(str[0]);
			}catch(Exception e){
				e.printStackTrace();
				app.reportException(e);
			}
			// The route is returned even when subscribing failed, so onPostExecute cannot tell
			// success from failure.
			return str[0];
		}
		protected void finishPost(String res){
			super.onPostExecute(res);
		}
		@Override
		protected Object doInBackground(Object[] params) {
			// The cast works because execute is handed a String[], which the varargs call passes
			// through as the params array itself. Passing separate values would make params an
			// Object[] and this cast would fail.
			return doUpdate((String[])params);
		}
		@Override
		protected void onPostExecute(Object result){
			finishPost((String)result);
		}
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
	}

	@SuppressLint("InflateParams")
	class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(MapMarker marker) {
			// Returning null here leaves all rendering to getInfoWindow.
			return null;
		}

		@Override
		public View getInfoWindow(MapMarker marker) {

			// Stop info is refreshed before the marker is handed to the helper and wrapper, so the
			// shared markerInfoView shows this marker's data when returned.
			updateStopInfo(marker);

			// Setting up the infoWindow with current's marker info
			infoWindowHelper.setMarker(marker);

			// We must call this to set the current marker and infoWindow references
			// to the MapWrapperLayout
			mapWrapper.setMarkerWithInfoWindow(marker, markerInfoView);
			// The same view instance is reused for every marker.
			return markerInfoView;
		}
	}

	class RefreshTask extends AsyncTask {
		private RefreshTask() {}

		protected String refreshData(String... str){
			registerMessageReceiver();
			startMqttService();
			return null;
		}
		protected void logPostExecute(String res){
			Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
		}
		@Override
		protected Object doInBackground(Object[] params) {
			// The receiver registration and the MQTT service start run on the background thread.
			// The result is always null.
			return refreshData((String []) params);
		}
		@Override
		protected void onPostExecute(Object result) {
			logPostExecute((String)result);
		}
	}

	/**
	 * 2*1000 ms is a 2-second interval. Being static, it is shared by every instance.
	 */
	public static   int refresh_interval_ms = 2*1000;
	public static   int max_attempts = 10;
	/**
	 * Static, so the map reference outlives and is shared across activity instances.
	 */
	public static  GoogleMap map;

	ArrayAdapter<String> busStopAdapter,routeAdapter,timeAdapter;
	ProgressDialog progressDialog;
	String currentDirection;
	TextView statusText;
	VTShuttleApplication app;
	public Dialog activeDialog;
	Button primaryButton;
	Button secondaryButton;
	Button tertiaryButton;
	AlertDialog alertDialog;
	LatLng destination;
	public List<LatLng> forwardRoute ;
	public List<LatLng> reverseRoute ;
	int splitIndex;
	String currentTime;
	TextView etaText,busStopNameText;
	MapWrapperLayout mapWrapper;
	Menu optionsMenu;
	Spinner routeSpinner;
	ArrayAdapter<String> routeTypeAdapter;
	BusStop busStop;

	/** Tracking settings */
	String locationUpdateStartTimer;
	String userLocationUpdate;
	String locationUpdateNotifyTimer;
	String userAccuracy;
	String emergencyContactsFlag;
	String shareTrackFlag;
	String busStopReminderFlag;
	float accuracyThreshold;

	TextView noBusesText;
	ImageButton leftImageButton,reminderButton;
	MapMarker activeMarker;
	String busStopStatus;
	String busStopRouteId;
	String busMsisdn;   //Bus mobile Number
	String onPathBusLocation;
	String alertType;
	boolean isBusNearStop;
	String direction;
	String distanceLabel;
	HashMap<String, ShuttleStatus> busInfoMap;
	float bearing;
	private  SupportMapFragment mapFragment;
	private FragmentManager fragmentManager;
	private GoogleApiClient apiClient;
	private PendingIntent geofencePendingIntent;
	private HashMap<BusStop,MapMarker> markersByStop;
	private HashMap<String, MapMarker> busMarkers;
	private Dialog busReachedDialog;
	private Spinner feedbackSpinner;
	private ArrayAdapter<String> feedbackAdapter;
	private ArrayList<String> feedbackOptions;
	EditText busNumberInput,alertNumberInput1,alertNumberInput2,alertNumberInput3,addressInput;
	TextView contactName1Text,contactName2Text,policeNumText,ambulanceNumText;
	ImageButton contactCallButton2,contactCallButton3;
	ArrayList<StringPair> stringPairs;
	EditText commentInput;
	Dialog busDialog;
	CountDownTimer firstTimer;
	CountDownTimer etaTimer;
	AlertDialog confirmDialog;
	LatLng busLatLng;
	private Context context;
	private String routeSelection;
	private RadioGroup escalationRadioGroup;
	private RadioButton feedbackRadio;
	private RadioButton escalationRadio;
	private boolean escalationSelected;
	private boolean feedbackSelected;
	private MqttServiceDelegate.MessageReceiver messageReceiver;
	private Iterator<Map.Entry<String,MapMarker>> markerIterator;
	private ViewGroup markerInfoView;
	private LongPressTouchListener infoWindowHelper;
	LocationManager locationManager;
	LocationListener locationListener;
	LocationListener trackingListener;
	Dialog dialog;
	Button cancelButton;
	Dialog profileDialog;
	Uri photoUri;
	Bitmap photoBitmap,previewBitmap,bitmap;
	Spinner busStopSpinner;
	Spinner timeSpinner;
	Spinner routeTypeSpinner;
	final Context activityContext=this;
	private String prevApproachingSchedule="";
	ArrayList<String> routeNames=new ArrayList<String>();
	ArrayList<String> busStopNames=new ArrayList<String>();
	ArrayList<MapMarker> stopMarkers=new ArrayList<MapMarker>();
	ArrayList<String> routeIds=new ArrayList<String>();
	ArrayList<BusStop> busStops=new ArrayList<BusStop>();
	ArrayList<String> routeList = new ArrayList<String>();
	JSONArray routesArray=null;
	/**
	 * Starts empty and is filled per geofence before any registration.
	 */
	private List<Geofence> geofenceList = new ArrayList<Geofence>();
	String selectedRoute=null;
	String messageRouteId="";
	String lastLocation="";
	String appMessage="";
	public List<LatLng> routePoints = new ArrayList<LatLng>();//latitude, longitude ArrayList
	CountDownTimer aboutTimer=null;
	CountDownTimer statusTimer=null;
	LatLng lastLatLng=null;
	String lastMessage="";
	String etaValue="";
	String currentBusStopName="";
	/**
	 * Stays "Unavailable" until a status update replaces it.
	 */
	String availabilityStatus="Unavailable";
	boolean isLoggedOut=false;
	boolean followCamera=false;
	private HashMap<String,String> settingsMap=new HashMap<String,String>();
	ArrayList<String>pickupNames=new ArrayList<String>();
	ArrayList<String> dropNames = new ArrayList<String>();

	@SuppressLint("HandlerLeak")
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 102 is handled, and it subscribes to the currently selected route on a
			// background task. All other message codes are ignored. selectedRoute may still be
			// null here.
			if (msg.what==102) {
				try{
					LocationUpdateTask t=new LocationUpdateTask();
					t.execute(new String[]{selectedRoute});
				}catch(Exception e){
					e.printStackTrace();
					app.reportException(e);
				}
			}
		}
	};
	boolean closeNoticeEnabled=false;
	int currentIndex=0;
	float lastDistance=0.0f;
	String firstMessage="";
	String secondMessage="";
	String thirdMessage="";
	boolean arrivalHandled=false;
	int etaMinutes=0;
	boolean approachingStop=false;
	ArrayList<String>etaList=null;
	/**
	 * Kept as the string "0", not a boolean.
	 */
	String circularTrip="0";
	HashMap<String, String>mobileToVehicle=new HashMap<String, String>();
	ArrayList<LatLng> forwardBoundary=new ArrayList<LatLng>();
	ArrayList<LatLng> remainingWayPoints=new ArrayList<LatLng>();
	ArrayList<LatLng> busStopLatLngs=new ArrayList<LatLng>();
	String etaMode="";
	boolean isAlarmSet=false;
	int alarmCount=0;
	boolean busCrossed=false;
	MapMarker reminderStop=null;
	boolean reminderSet=false;
	Location reminderLocation=null;
	String lastUpdateTime=null;
	CountDownTimer alarmTimer=null;
	String busLocationStr="";
	ArrayList<String> recentStops=new ArrayList<String>();
	boolean isMapLoaded=false;

	private void showLogoutDialog(){
		try{
			final Dialog  dialog=new Dialog(activityContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.custom_exit_dialog);

			Button yesButton=(Button) dialog.findViewById(R.id.dialog_ok);
			Button noButton=(Button) dialog.findViewById(R.id.dialog_cancel);
			TextView dialogMessage=(TextView) dialog.findViewById(R.id.dialog_message);
			TextView dialogTitle=(TextView) dialog.findViewById(R.id.dialog_title);
			dialogTitle.setText("Logout");
			String message="";
			if(app.trackingOn){
				message=getResources().getString(R.string.logout_with_tracking_on_warning);
			}else{
				message=getResources().getString(R.string.logout_warning);
			}
			dialogMessage.setText(message);
			yesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The current location is sent before logout clears the stored preferences.
					if(app.trackingOn){
						sendCurrentLocation();
					}
					logout();
				}
			});
			noButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			dialog.show();
			app.sendReport("Logout Menu Item","showCustomLogoutDialog","Logout Dialog shown");

		}catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}

	}
	private void logout(){
		String msisdn="";
		try{
			// The user key must be read before the preference store is cleared, or it would be
			// lost. If the read throws, msisdn stays empty and that empty value is written back.
			msisdn=app.getStringPreference(PreferenceKeys.USER_KEY);
			PreferenceStore.getInstance().clearPreferences(this, "rs_shuttle_users");
		}catch(Exception e){
		    e.printStackTrace();
			app.reportException(e);
		}

		isLoggedOut=true;
		// keep the user key across the cleared preferences
		app.setStringPreference(PreferenceKeys.USER_KEY, msisdn);
		openEmployeeRegistration();

	}
	private void showExitDialog(){
		try{
			final Dialog exitDialog=new Dialog(activityContext);
			exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			exitDialog.setContentView(R.layout.custom_exit_dialog);

			Button yesButton=(Button) exitDialog.findViewById(R.id.dialog_ok);
			Button noButton=(Button) exitDialog.findViewById(R.id.dialog_cancel);
			TextView dialogMessage=(TextView) exitDialog.findViewById(R.id.dialog_message);
			TextView dialogTitle=(TextView) exitDialog.findViewById(R.id.dialog_title);
			dialogTitle.setText("Exit");
			String message="";
			if(app.trackingOn){
				message=getResources().getString(R.string.exit_with_tracking_on_warning);
			}else{
				message=getResources().getString(R.string.exit_warning);
			}
			dialogMessage.setText(message);
			yesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exitDialog.dismiss();
					// Unsubscribing from the route topic happens before finish. With no route
					// selected there is nothing to unsubscribe.
					if(selectedRoute!=null){
						unsubscribeCurrentTopic(selectedRoute);
					}
					// A failing close broadcast is only printed, so the activity still finishes.
					try{
						Intent in = new Intent("com.evvilix.rsshuttle.close");
						LocalBroadcastManager.getInstance(VTShuttleHomeActivity.this).sendBroadcast(in);
					}catch(Exception e){
						e.printStackTrace();
					}
					finish();
				}
			});
			noButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exitDialog.dismiss();

				}
			});
			exitDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			exitDialog.show();


		}catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}

	}



	private void startTracking(){
		try{
			JsonRequestTask jsonRequestTaskForStartTracking = new JsonRequestTask(context, "https://transit-api.example/user/startTracking.html", getResources().getString(R.string.request_type_post), null);
			String phoneNumber=PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "msisdn");
			String tenantId=app.getStringPreference("TenantId");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("MSISDN", phoneNumber);
			params.put("tenantId", tenantId);
			jsonRequestTaskForStartTracking.execute(new HashMap[]{params});

			// The progress dialog is shown only while the activity is not finishing, to avoid
			// showing a window on a closing activity. Each callback dismisses it under the same
			// check.
			if(!isFinishing()){
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			}
			jsonRequestTaskForStartTracking.setCallback(new RequestCallback() {
				@Override
				public void onSuccess(String result) {
					if(!isFinishing()){
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}}
					Log.d("VShuttleHomeActivity", "startTracking response"+result);
					try{
						JSONObject jsonObject=new JSONObject(result);
						String statuscode=jsonObject.getString("StatusCode");
						// Only 200 proceeds to handleTrackResponse and only 201 shows the failure
						// toast. Any other status code shows nothing. A body that does not parse
						// shows the failure toast.
						if(statuscode.equalsIgnoreCase("200")){
							handleTrackResponse(result);
						}else if(statuscode.equalsIgnoreCase("201")){
							ToastHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.start_tracking_failure), Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
						}
					}catch(Exception e){
						ToastHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.start_tracking_failure), Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
						e.printStackTrace();
					}

				}
				@Override
				public void onFailure(String reason) {
					if(!isFinishing()){
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}}
				}
			});

		}catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}
	}


	private void stopTracking(){
		try{
			JsonRequestTask jsonRequestTaskForStopTracking = new JsonRequestTask(context,"https://transit-api.example/user/stopTracking.html", getResources().getString(R.string.request_type_post), null);
			HashMap<String, String> params=new HashMap<String, String>();
			String phoneNumber=PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "msisdn");
			// TrackId comes from the same preference file as msisdn. If it was never stored, the
			// request goes out with whatever getString returns for a missing key.
			String trackId=PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "TrackId");
			String tenantId=app.getStringPreference("TenantId");
			params.put("MSISDN", phoneNumber);
			params.put("TRACKID", trackId);
			params.put("tenantId", tenantId);
			jsonRequestTaskForStopTracking.execute(new HashMap[]{params});
			if(!isFinishing()){
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			}
			jsonRequestTaskForStopTracking.setCallback(new RequestCallback() {
				@Override
				public void onSuccess(String result) {
					if(!isFinishing()){
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}}
					JSONObject jsonObject = null;
					String message = null;
					String statusCode = null;
					try {
						jsonObject = new JSONObject(result);
						if (jsonObject.has("Status"))
							message = jsonObject.getString("Status");
						statusCode = jsonObject.getString("StatusCode");
						// Both 200 and 213 are handled as a successful stop. For other codes the
						// toast shows the Status field, which is null when the response has none.
						if (statusCode.equalsIgnoreCase("200") || statusCode.equalsIgnoreCase("213")) {
							handleStopTrackingResponse(result);
						} else{
							ToastHelper.getInstance(VTShuttleHomeActivity.this).show(message, Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));

						}
						// The report is sent whatever the status code, provided the response
						// parsed.
						app.sendReport("STOP TRACKING MENU ITEM","stopTracking","Stop Tracking service is called");

					} catch (final Exception e) {
						ToastHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.stop_tracking_failure), Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
						e.printStackTrace();
						app.reportException(e);
					}
				}
				@Override
				public void onFailure(String reason) {
					if(!isFinishing()){
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}}

				}
			});

		}catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}
	}

	private void splitWayPoints(){
		try{
			// All four lists are replaced before any work is done, so if findSplitIndex or subList
			// throws, the fields are left as empty lists rather than the previous split.
			forwardBoundary = new ArrayList<LatLng>();
			reverseRoute=new ArrayList<LatLng>();
			forwardRoute=new ArrayList<LatLng>();
			remainingWayPoints=new ArrayList<LatLng>();
			if(destination!=null){

				splitIndex=LocationHelper.getInstance().findSplitIndex(destination, routePoints);

				int endPointSize=routePoints.size();
				// forwardRoute and reverseRoute are subList views backed by routePoints, not
				// copies. Any later add or remove on routePoints makes them throw
				// ConcurrentModificationException when they are next used. The split covers [0,
				// splitIndex) and [splitIndex, size), so the point at splitIndex starts the
				// reverse part.
				forwardRoute=routePoints.subList(0, splitIndex);
				reverseRoute=routePoints.subList(splitIndex, endPointSize);
				Log.v("TAG", "farwardpoint size........." + forwardRoute.size());
				Log.v("TAG","mBackwardWayPoint size........."+reverseRoute.size());
				boolean shouldAdd=false;

				// stops before the destination form the forward boundary, the destination and later stops the rest
				for(int i=0;i<busStops.size();i++){
					if(busStops.get(i).getBusStopLatLng().equals(destination)){
						shouldAdd=true;
					}
					if(!shouldAdd){
						forwardBoundary.add(busStops.get(i).getBusStopLatLng());
					}else{
						remainingWayPoints.add(busStops.get(i).getBusStopLatLng());
					}

				}

			}else
			{
				// With no destination both directions share the same routePoints list, so a change
				// through either one shows in the other.
				forwardRoute=routePoints;
				reverseRoute=routePoints;
			}
		}catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}
	}

	private void showBusStopAlarmDialog(){
		try{
			final Dialog dialog=new Dialog(VTShuttleHomeActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.alarmtriggerdialog);

			Button okButton=(Button) dialog.findViewById(R.id.dialog_ok);
			TextView dialogMessage=(TextView) dialog.findViewById(R.id.dialog_message);
			String traceMessage="Bus is at requested stop";
			// Without a reminder stop the message falls back to the generic text.
			if(reminderStop!=null){
				traceMessage="Bus is at "+reminderStop.getTitle();
			}
			dialogMessage.setText(traceMessage);
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					clearReminder();
					stopMonitoring();
					cancelTrackNotification(VTShuttleHomeActivity.this);

				}})
			;
			if(!isFinishing()){
				if (!dialog.isShowing()) {
					// The dialog is not cancelable, so only the OK button clears the reminder,
					// stops monitoring and cancels the notification.
					dialog.setCancelable(false);
					dialog.show();
					// A notification is posted only once the map has loaded. Otherwise the dialog
					// alone is shown.
					if (isMapLoaded) {
						showNotification(traceMessage);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}

	}
	private void resetBusStops(){
		try{
			busStops.clear();
			// The marker map is replaced rather than cleared, so any holder of the old map keeps
			// its entries.
			markersByStop=new HashMap<BusStop, MapMarker>();
			busStopNames.clear();
			stopMarkers.clear();
			busStopLatLngs.clear();
			// The hint is the first spinner entry, so real stop names start at index 1 of
			// busStopNames.
			busStopNames.add(getResources().getString(R.string.busstop_spinner_hint));
			busStopSpinner.setAdapter(busStopAdapter);
			busStopSpinner.setVisibility(View.VISIBLE);
		}catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}
	}

	private void loadSettings(){
		try{
			locationUpdateStartTimer= app.getStringPreference("location_update_start_timer");
			userLocationUpdate= app.getStringPreference("user_location_update");
			locationUpdateNotifyTimer= app.getStringPreference("user_location_update_notify_timer");
			userAccuracy= app.getStringPreference("user_accuracy");
			emergencyContactsFlag= app.getStringPreference("emergencyContactsFlag");
			shareTrackFlag= app.getStringPreference("shareTrackFlag");
			busStopReminderFlag= app.getStringPreference("busStopReminderFlag");
			// A missing or non-numeric user_accuracy throws here. The exception is only printed,
			// so accuracyThreshold and etaMode keep their earlier values while the string settings
			// above are already updated.
			accuracyThreshold=Float.valueOf(userAccuracy);
			String etaType=app.getStringPreference("etaType");
			String etaMode2;
			// Switching on a null etaType throws NullPointerException. Any unrecognised value
			// returns early, leaving etaMode unchanged.
			switch(etaType){
				case "LIVE_ETA":
					etaMode2="LIVE_ETA";
					break;
				case "AVERAGE_ETA":
					etaMode2="AVERAGE_ETA";
					break;
				case "EDA":
					etaMode2="EDA";
					break;
				default:
					return;
			}
			etaMode=etaMode2;
		}catch(Exception e){
			e.printStackTrace();

		}
	}

}
