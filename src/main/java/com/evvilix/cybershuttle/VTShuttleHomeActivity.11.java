package com.evvilix.cybershuttle;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.GeofenceEntry;
import unnamed.GeofenceServices;
import unnamed.CameraUpdates;
import unnamed.MapController;
import unnamed.PressListener;
import unnamed.LocationHelper;
import unnamed.StringValidator;
import unnamed.ToastMessenger;
import unnamed.BusStop;
import unnamed.StringPair;
import unnamed.ShuttleStatus;
import unnamed.JsonRequestTask;
import unnamed.ResultCallback;
import unnamed.CameraIntentHelper;
import unnamed.NetworkMonitor;
import unnamed.WhatsAppContactManager;
import unnamed.InputValidator;
import unnamed.PreferenceStore;
import unnamed.ApiClient;
import unnamed.ResultListener;

@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements View.OnClickListener, MqttServiceDelegate.MessageHandler, ApiClient.ConnectionListener, ApiClient.ConnectionFailureListener, ResultListener<com.google.android.gms.common.api.Status>{

	private ApiClient apiClient;
	/**
	 * This is the delay between scheduled bus position refreshes.
	 */
	public static int refreshIntervalMs=2000;
	private PendingIntent geofencePendingIntent;
	public static MapController map;
	private Context context;
	private String imagePath="";
	ImageButton leftImageButton;
	ArrayList<String> busStopNames= new ArrayList<String>();
	ArrayList<PressListener> stopMarkers=new ArrayList<PressListener>();
	ArrayAdapter<String> routeAdapter2;
	ArrayList<String> routeNames2 = new ArrayList<String>();
	ArrayList<String> routeList = new ArrayList<String>();
	ProgressDialog progressDialog;
	Spinner routeSpinner,busStopSpinner;
	JSONArray routesArray=null;
	HashMap<String,ShuttleStatus> busInfoMap;
	VTShuttleApplication shuttleApp;
	private List<GeofenceEntry> geofenceList=new ArrayList<GeofenceEntry>();
	private HashMap<String,PressListener> busMarkers;
	private HashMap<BusStop, PressListener> stopMarkers2;
	private ArrayList<String> feedbackOptions;
	LocationManager locationManager;
	LocationListener locationListener,trackingListener;
	String lastLocation="";
	public List<LatLng> routePoints = new ArrayList<LatLng>();
	Menu optionsMenu;
	String shareTrackFlag;
	float accuracyThreshold;
	boolean followCamera=false;
	ArrayList<BusStop> allBusStopData;
	String pendingMessage;
	String statusMessage;
	ArrayList<String> pickupNames=new ArrayList<String>();
	ArrayList<String> dropNames=new ArrayList<String>();
	TextView noBusesText;
	ArrayList<StringPair> busList;
	boolean isAlarmSet=false;
	LatLng destination;
	EditText alertNumberEdit2;
	EditText alertNumberEdit3;
	TextView contactName1Text;
	TextView contactName2Text;
	Button cancelButton;
	Dialog popupDialog;
	Uri photoUri;
	Bitmap photoBitmap;
	Bitmap secondBitmap;

	/**
	 * Back shows the exit dialog instead of finishing the activity directly.
	 */
	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shuttle_home_layout);
		this.context=this;
		feedbackOptions=new ArrayList<String>();
		this.shuttleApp=(VTShuttleApplication)this.getApplication();
		com.evvilix.cybershuttle.VTShuttleHomeActivity.this.g().a(true);
		String imageModifiedData = shuttleApp.getStringPreference("imageData");
		shuttleApp.trackScreen("HomeScreen");
		// A stored Base64 image replaces the default home icon.
		if (StringValidator.getInstance().isNotEmpty(imageModifiedData)) {
			byte[] data = Base64.decode(imageModifiedData, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			com.evvilix.cybershuttle.VTShuttleHomeActivity.this.g().a(new BitmapDrawable(getResources(),bitmap));
		}
		else {
			com.evvilix.cybershuttle.VTShuttleHomeActivity.this.g().a(R.drawable.ic_home_icon);
		}
		try{
			new RefreshTask().execute();
		}
		catch(Exception e){
			e.printStackTrace();
			shuttleApp.reportException(e);
		}
		loadVehicles();
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading please wait");
			progressDialog.setCancelable(false);
			// The dialog is shown only while the activity is not finishing and the dialog is not
			// already up. Showing a dialog for a finishing activity can throw.
			if (!this.isFinishing() && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
		catch(Exception e){
			e.printStackTrace();
			shuttleApp.reportException(e);
		}
		// Index 0 of each spinner list is a hint string, so real entries start at index 1.
		routeNames2.add(this.getResources().getString(R.string.route_spinner_hint));
		pickupNames.add(this.getResources().getString(R.string.route_spinner_hint));
		dropNames.add(this.getResources().getString(R.string.route_spinner_hint));
		busStopNames.add(this.getResources().getString(R.string.busstop_spinner_hint));
		routeList.add(this.getResources().getString(R.string.trip_spinner_hint));
		routeList.add("Pickup");
		routeList.add("Drop");
		isAlarmSet=false;
		setupViews();
		this.shuttleApp.splashPending=false;

		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				try {
					shuttleApp.lastLocation=location;
					// The camera follows the user only until refreshMap sets followCamera to true
					// after drawing a route. From then on, fixes still update lastLocation but no
					// longer pan the map. The camera goes to zoom 17 with no tilt and no bearing.
					if (!followCamera && LocationHelper.getInstance().isValidLocation(shuttleApp.lastLocation) && map != null) {
						map.animateTo(CameraUpdates.fromPosition(new CameraPosition(new LatLng(shuttleApp.lastLocation.getLatitude(), shuttleApp.lastLocation.getLongitude()), 17.0f, 0f, 0f)));
					}
				} catch (Exception e) {
					e.printStackTrace();
					shuttleApp.reportException(e);
				}
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		};

		try {
			List<String> providers = locationManager.getProviders(true);
			for (String requestProvider : providers) {
				Log.i("VTShuttleRouteSelection", "Requesting location updates from provider" + requestProvider);
				// From API 23, both location permissions are checked at runtime. If either is
				// missing, the permission dialog is shown and that provider is skipped.
				if (Build.VERSION.SDK_INT >= 23) {
					if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) {
						showPermissionDialog();
						continue;
					}
					// A minimum time and distance of 0 means every update the provider produces is
					// delivered.
					locationManager.requestLocationUpdates(requestProvider, 0, 0, locationListener);
				} else {
					locationManager.requestLocationUpdates(requestProvider, 0, 0, locationListener);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			shuttleApp.reportException(e);
		}catch (Exception e) {
			e.printStackTrace();
			shuttleApp.reportException(e);
		} 


		// This listener publishes positions for shared tracking, but only when the fix is valid
		// and a network connection is present.
		trackingListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				Log.d("VShuttleHomeActivity", "Loction call back");
				shuttleApp.lastLocation = location;
				try {
					if (LocationHelper.getInstance().isValidLocation(shuttleApp.lastLocation) && NetworkMonitor.getInstance().isNetworkConnected(VTShuttleHomeActivity.this)) {
						try {
							// Accuracy is a radius in meters, so lower means better. Fixes less
							// precise than accuracyThreshold are dropped. The published accuracy
							// is truncated to whole meters, and the timestamp is epoch
							// milliseconds.
							if (location.getAccuracy() <= accuracyThreshold) {
								publishMessage(shuttleApp.lastLocation.getLatitude(), shuttleApp.lastLocation.getLongitude(), String.valueOf((int) shuttleApp.lastLocation.getAccuracy()), "0", String.valueOf(new Date().getTime()), PreferenceStore.getInstance().getString2(VTShuttleHomeActivity.this, "rs_shuttle_users", "TrackId"));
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

			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		};

	}

	/**
	 * Registers the message receiver and starts the MQTT service off the UI thread.
	 */
	private class RefreshTask extends AsyncTask<String, String, String> {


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



	/**
	 * Posts MSISDN, ROUTEID and tenantId. ROUTEID is found by looking up the stored route name
	 * with getKeyByValue. The progress dialog is dismissed on success, on failure and on any
	 * exception.
	 */
	public void loadRouteMap(){
		try{
			JsonRequestTask routesTask=new JsonRequestTask(context,"http://transit.example/user/showmap.html",getResources().getString(R.string.request_type_post),null);
			String routeid=getKeyByValue(PreferenceStore.getInstance().getString2(this, "rs_shuttle_users", "routeName"));
			String msisdn=PreferenceStore.getInstance().getString2(this, "rs_shuttle_users", "msisdn");
			String tenantId=shuttleApp.getStringPreference("TenantId");
			HashMap<String,String> map=new HashMap<String,String>();
			map.put("MSISDN",msisdn);
			map.put("ROUTEID",routeid);
			map.put("tenantId",tenantId);
			routesTask.execute(new HashMap[]{map});			
			if (!this.isFinishing() && progressDialog != null &&  !progressDialog.isShowing()) {
				progressDialog.show();
			}
			routesTask.setCallback(new ResultCallback() {
				@Override
				public void onSuccess(String result) {
					if (!VTShuttleHomeActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					try {
						JSONObject obj = new JSONObject(result);
						String statusCode = obj.getString("StatusCode");
						if (statusCode.equalsIgnoreCase("200")) {
							VTShuttleHomeActivity.this.routePoints.clear();
							// routePoints is cleared so the new response does not add to the
							// previous route's points.
							new MenuRefreshTask().execute(result);
						}
						else if(statusCode.equalsIgnoreCase("209") || statusCode.equalsIgnoreCase("201")){
							if (!VTShuttleHomeActivity.this.isFinishing() && progressDialog != null &&  progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							noBusesText.setVisibility(View.GONE);
							showAlertDialog(getResources().getString(R.string.route_not_available));
						}
					} catch (Exception e) {
						if (!VTShuttleHomeActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						e.printStackTrace();
						shuttleApp.reportException(e);
					}
				}
				@Override
				public void onFailure(String error) {
					if (!VTShuttleHomeActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					ToastMessenger.with(VTShuttleHomeActivity.this).show(getResources().getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
				}
			});
		}
		catch(Exception e){
			if (!VTShuttleHomeActivity.this.isFinishing() && progressDialog != null &&  progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			e.printStackTrace();
			shuttleApp.reportException(e);
		}
	}
	
	/**
	 * Resets the bus info, the bus markers and the destination before redrawing. The route and bus
	 * stops are drawn only when routePoints holds at least one point.
	 */
	protected void refreshMap() {
		try{											
				if (!this.isFinishing() && progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}
				initShuttleMap();
				if(busInfoMap!=null){
					busInfoMap.clear();
				}
				if(busMarkers!=null){
					busMarkers.clear();
				}
				destination=null;				
				showRouteMessage();
				noBusesText.setText(getResources().getString(R.string.no_buses_running_in_route_alert));
				noBusesText.setVisibility(View.VISIBLE);
				routeSpinner.setVisibility(View.VISIBLE);
				leftImageButton.setVisibility(View.VISIBLE);
				if (map!=null && routePoints!=null && routePoints.size()>0){		
					// The user-location listener is removed before the route is drawn, so later
					// fixes cannot pull the camera away from the route view.
					if (locationManager != null && locationListener != null) {
						LocationHelper.getInstance().removeUpdates(locationManager,locationListener);					
					}
					LocationHelper.getInstance().drawRoute(map,routePoints,true,true,5.0f,Color.BLACK,60);
					String routesString=PreferenceStore.getInstance().getString2(VTShuttleHomeActivity.this, "rs_shuttle_users", "routesArray");
					followCamera=true;
					JSONArray array=new JSONArray(routesString);
					loadBusStops(PreferenceStore.getInstance().getString2(context, "rs_shuttle_users", "routeName"),array);
					splitWayPoints();
				}
				if (!this.isFinishing() && progressDialog != null &&  progressDialog.isShowing()) {
					progressDialog.dismiss();					
				}
				// schedule the next bus position refresh
				Message message = new Message();
				message.what = 102;
				if(shuttleApp.isDebugMode){
					updateHandler.sendMessageDelayed(message, 0);
				}
				else{
					updateHandler.sendMessageDelayed(message, VTShuttleHomeActivity.refreshIntervalMs);
				}
		}
		catch(Exception e){
			if (!this.isFinishing() && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			e.printStackTrace();
			shuttleApp.reportException(e);
		}
	}		

	/**
	 * Subscribes to the topic in data[0] on a background thread and returns that topic. Exceptions
	 * are reported rather than passed on.
	 */
	class LocationUpdateTask extends AsyncTask<String, String, String> {
		protected String doUpdate(String... data){			
			try {				
				subscribeTopic(data[0]);
			} catch (Exception e) {
				e.printStackTrace();
				shuttleApp.reportException(e);
			}
			return data[0];			
		}

		protected void finishPost(String result) {
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return doUpdate(params);
		}

		@Override
		protected void onPostExecute(String result) {
			finishPost(result);
		}
	}
	
	
	/**
	 * Creates busMarkers only when it is missing, so existing markers are kept.
	 */
	public void initRouteMarkers(){
		if(busMarkers==null){
			busMarkers=new HashMap<>();
		}
	}
	
	/**
	 * Creates stopMarkers2 only when it is missing, so existing entries are kept.
	 */
	public void initBusMarkers(){
		if(stopMarkers2==null){
			stopMarkers2=new HashMap<>();
		}
	}	

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2017) {
			// A result code of -1 is the value of RESULT_OK.
			if (resultCode == -1) {
				if (data == null)
					return;
				// From Lollipop on, the result URI is also resolved to a file path through the
				// MediaStore DATA column. The picked image is cropped to a circle and set as the
				// cancel button background.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					Uri resultUri = CameraIntentHelper.getResultUri(this, data);
					cropImage(resultUri);
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(resultUri, filePathColumn, null, null, null);
					cursor.moveToFirst();
					imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
					try {
						photoBitmap = loadBitmap(resultUri);
						if (photoBitmap != null) {
							photoBitmap = cropToCircle(photoBitmap);
							cancelButton.setBackgroundDrawable(new BitmapDrawable(photoBitmap));
						}
						cursor.close();
					} catch (IOException e) {
						e.printStackTrace();
						shuttleApp.reportException(e);
					} catch (Exception e) {
						shuttleApp.reportException(e);
						e.printStackTrace();
					}
				} else {
					try {
						Uri resultUri = data.getData();
						cropImage(resultUri);
					}
					catch (Exception e) {
						shuttleApp.reportException(e);
						e.printStackTrace();
					}
				}
			}
		}
		else if (requestCode == 2016) {
			try {
				if (resultCode == RESULT_OK) {
					cropImage(photoUri);
				}
			}
			catch (Exception e) {
				shuttleApp.reportException(e);
			}
		}
		else if (requestCode == 2018){
			try{
				if (data == null)
					return;
				Bitmap photo = (Bitmap) data.getExtras().getParcelable("data");
				Uri tempUri = saveBitmapToUri(getApplicationContext(), photo);

				File finalFile = new File(getPathFromUri(tempUri));
				imagePath = finalFile.getAbsolutePath();
				if (imagePath != null && !imagePath.isEmpty()) {
					if (secondBitmap != null) {
						secondBitmap.recycle();
					}
					secondBitmap = photo;
					secondBitmap = cropToCircle(secondBitmap);
					cancelButton.setBackgroundDrawable(new BitmapDrawable(secondBitmap));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				shuttleApp.reportException(e);
			}
		}
		else if (resultCode == RESULT_OK && requestCode == 2) {
			String phone = getPhoneFromContact(data);
			if (InputValidator.getInstance().isValidPhoneNumber(phone)) {
				alertNumberEdit2.setText(phone);
				alertNumberEdit2.setSelection(alertNumberEdit2.getText().length());
				String name = WhatsAppContactManager.getInstance().getContactName(phone, shuttleApp);
				// The contact lookup returns the number itself when no name is found, so in that
				// case a placeholder name is shown instead.
				if (!name.equalsIgnoreCase(phone)) {
					contactName1Text.setText(name);
				}
				else {
					name = "Unknown";
					contactName1Text.setText(name);
				}
			} else {
				ToastMessenger.with(this).show("Select valid Number", Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
			}
		}
		else if (resultCode == RESULT_OK && requestCode == 3) {
			String phone = getPhoneFromContact(data);
			if (InputValidator.getInstance().isValidPhoneNumber(phone)) {
				alertNumberEdit3.setText(phone);
				alertNumberEdit3.setSelection(alertNumberEdit3.getText().length());
				String name = WhatsAppContactManager.getInstance().getContactName(phone, shuttleApp);
				if (!name.equalsIgnoreCase(phone)) {
					contactName2Text.setText(name);
				}
				else {
					name = "unknown";
					contactName2Text.setText(name);
				}
			} else {
				ToastMessenger.with(this).show("Select valid Number", Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
			}
		}
	}

	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Registers every entry in geofenceList with the pending intent. The result is delivered to
	 * this activity as a ResultListener. Exceptions here are only printed.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		try{
			geofencePendingIntent = getGeofencePendingIntent();
			GeofenceServices.geofencing.addGeofences(apiClient,geofenceList,geofencePendingIntent).setResultCallback(this);			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}
	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	

	/**
	 * getInfoWindow refreshes the shared markerInfoView for the pressed marker and registers it
	 * with the wrapper. The same view is reused for every marker.
	 */
	class MarkerInfoAdapter implements MapController.InfoViewProvider{

		@Override
		public View getInfoContents(PressListener marker) {
			return null;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getInfoWindow(PressListener marker) {
			updateStopInfo(marker);
			infoWindowHelper.setMarker(marker);
			mapWrapper.setMarkerWithInfoWindow(marker, markerInfoView);
			return markerInfoView;
		}

	}

	/**
	 * Both switches need a non-null preference value, because a switch on a null String throws
	 * NullPointerException.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu=menu;
		shareTrackFlag=shuttleApp.getStringPreference("shareTrackFlag");
		// The match is case-sensitive, so only the exact value "TRUE" shows the share item.
		switch (shareTrackFlag) {
		case "TRUE":
			optionsMenu.findItem(R.id.shareTrack).setVisible(true);
			break;
		default:
			optionsMenu.findItem(R.id.shareTrack).setVisible(false);
		}
		String whatsAppNumber=shuttleApp.getStringPreference("whatsAppNumber");
		// The WhatsApp item is hidden when no number is stored.
		if(!InputValidator.getInstance().isNotBlank(whatsAppNumber)) {
			optionsMenu.findItem(R.id.sendToWhatApp).setVisible(false);
		}
		MenuItem item;
		String escalationFlag=shuttleApp.getStringPreference("feedbackType");
		// The escalation item is shown only for FEEDBACK, ESCALATION or BOTH, each with its own
		// title. Any other value hides it.
		switch (escalationFlag) {
			case "FEEDBACK":
				optionsMenu.findItem(R.id.escalation).setVisible(true);
				item= optionsMenu.findItem(R.id.escalation);
				item.setTitle("Feedback");
				break;
			case "ESCALATION":
				optionsMenu.findItem(R.id.escalation).setVisible(true);
				item= optionsMenu.findItem(R.id.escalation);
				item.setTitle("Escalations");
				break;
			case "BOTH":
				optionsMenu.findItem(R.id.escalation).setVisible(true);
				item= optionsMenu.findItem(R.id.escalation);
				item.setTitle(getResources().getString(R.string.feed_escalation));
				break;
			default:
				optionsMenu.findItem(R.id.escalation).setVisible(false);
		}
		return true;
	}
}
