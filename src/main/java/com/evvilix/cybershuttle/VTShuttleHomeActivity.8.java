package com.evvilix.cybershuttle;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import com.evvilix.cybershuttle.util.MqttService;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.GoogleApi;
import unnamed.InputValidator;
import unnamed.LocationHelper;
import unnamed.MapController;
import unnamed.MessageBar;
import unnamed.NetworkMonitor;
import unnamed.NotificationFactory;
import unnamed.PreferenceStore;
import unnamed.PressListener;
import unnamed.ProfileUpdateTask;
import unnamed.ResultCallback;
import unnamed.StatusCallback;

@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements View.OnClickListener,
		MqttServiceDelegate.MessageListener, GoogleApi.ConnectionCallbacks,
		GoogleApi.ConnectionFailedListener,
		StatusCallback<com.google.android.gms.common.api.Status> {

	public static MapController mapController;
	LocationManager locationManager;
	LocationListener trackingListener;
	ProgressDialog progressDialog;
	Dialog profileDialog;
	Spinner routeTypeSpinner, timeSpinner;
	String pendingMessage;
	Spinner busStopSpinner;
	EditText nameEditText;
	final Context activityContext = this;
	ArrayAdapter<String> routeAdapter3;
	VTShuttleApplication application;
	Menu optionsMenu;
	HashMap<String, String> mobileToVehicle = new HashMap<>();
	Bitmap bitmap, photoBitmap, secondBitmap;
	CountDownTimer firstTimer;
	private String imagePath = "";
	private Context context;
	CountDownTimer deviationTimer = null;
	private MqttServiceDelegate.MessageReceiver messageReceiver;
	private HashMap<String, String> settingsMap = new HashMap<String, String>();
	boolean closeNoticeEnabled = false;

	private void cropImage(Uri url) {
		try {
			// Asks for a 1:1 crop scaled to 300 x 300 and returned as data in the result for
			// request code 2018.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(url, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 2018);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(VTShuttleHomeActivity.this,
					"Whoops - your device doesn't support the crop action!",
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Update user profile in the server
	 * 
	 * @param mobile
	 */
	private void updateProfile(String email, String mobile) {
		try {
			ProfileUpdateTask profileTask;
			// The return value is not used.
			application.getStringPreference("TenantId");

			String empId = PreferenceStore.getInstance().getString2(
					VTShuttleHomeActivity.this, "rs_shuttle_users",
					"employee_id");

			String companyName = PreferenceStore.getInstance().getString2(
					VTShuttleHomeActivity.this, "rs_shuttle_users",
					"company_name");

			String emailId = PreferenceStore.getInstance().getString2(
					VTShuttleHomeActivity.this, "rs_shuttle_users", "email_id");

			String dobDate = PreferenceStore.getInstance().getString2(VTShuttleHomeActivity.this, "rs_shuttle_users", "dob");
			profileTask = new ProfileUpdateTask(mobile, email, emailId,
					companyName, empId, imagePath, dobDate, application);
			profileTask.execute("http://shuttle-service.example/user/profileUpdate.html");
			// The progress dialog is shown only while the activity is still alive and it is not
			// already up.
			if(!this.isFinishing()&&!progressDialog.isShowing()){
				progressDialog.show();
			}
			profileTask.setCallback(new ResultCallback() {
				@Override
				public void onSuccess(
						String result) {
					// The dialog is dismissed only when the activity is not finishing; the message
					// bar is shown either way.
					if (!VTShuttleHomeActivity.this.isFinishing())
					if(progressDialog.isShowing())
					progressDialog.dismiss();
					Log.d("VTShuttleHomeActivity", "VTShuttleHomeActivity" + result);
					try {

						JSONObject profileJson = new JSONObject(result);
						String state = profileJson.getString("StatusCode");
						String message = null;
						// Without a "Status" field the failure message stays null.
						if (profileJson.has("Status"))
							message = profileJson.getString("Status");
						// The status code is compared ignoring case; only "200" saves the name and
						// picture path locally and closes the profile dialog.
						if (state.equalsIgnoreCase("200")) {
							PreferenceStore
									.getInstance()
									.saveString2(VTShuttleHomeActivity.this, "rs_shuttle_users", "employee_name", nameEditText.getText().toString());
							PreferenceStore
									.getInstance()
									.saveString2(VTShuttleHomeActivity.this, "rs_shuttle_users", "picturePath", imagePath);
							MessageBar.get(VTShuttleHomeActivity.this).show(
									"Profile Updated successfully", 0,
									getResources().getColor(R.color.info_color));
							if(profileDialog!=null){
								if(profileDialog.isShowing())
									profileDialog.dismiss();
							}
						} else {
							MessageBar.get(VTShuttleHomeActivity.this).show(
									message,0,
									getResources().getColor(R.color.info_color));
						}
					} catch (Exception e) {
						MessageBar.get(VTShuttleHomeActivity.this).show(
								getResources()
										.getString(
												R.string.failure_to_udpate), 0,
								getResources().getColor(R.color.info_color));
						e.printStackTrace();
						application.reportException(e);
					}
				}

				@Override
				public void onFailure(String message) {
					if (!VTShuttleHomeActivity.this.isFinishing())
					if(progressDialog.isShowing())
					progressDialog.dismiss();
					MessageBar.get(VTShuttleHomeActivity.this).show(
							getResources().getString(
									R.string.failure_to_udpate), 0,
							getResources().getColor(R.color.info_color));
					Log.d("VTShuttleHomeActivity", "VTShuttleHomeActivity" + message);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			application.reportException(e);
		}
	}

	private void setupRouteAdapter(List<String> route_list) {
		routeAdapter3 = new ArrayAdapter<String>(this,
				R.layout.routes_dropdown_textview, R.id.route_list_item,
				route_list) {
			@Override
			public boolean isEnabled(int position) {
				// Position 0 is a header row and cannot be selected.
				if (position == 0)
					return false;
				else
					return true;
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View mView = super.getDropDownView(position, convertView,
						parent);
				TextView mTextView = (TextView) mView
						.findViewById(R.id.route_list_item);

				// The header row shows a drop-down arrow; the other rows show no drawable.
				if (position == 0) {
					// A prompt appears only while the route type spinner still sits on its first
					// item and that item reads "Trip".
					if (routeTypeSpinner.getSelectedItemPosition() == 0
							&& routeTypeSpinner.getSelectedItem().toString()
									.equalsIgnoreCase("Trip"))
						MessageBar.get(VTShuttleHomeActivity.this).show(
								"First select the trip", 0,
								getResources().getColor(R.color.info_color));
					mTextView.setTextColor(Color.WHITE);
					mTextView
							.setCompoundDrawables(
									null,
									null,
									getResources()
											.getDrawable(
													R.drawable.ic_keyboard_arrow_down_black_24dp),
									null);
				} else {
					mTextView.setTextColor(Color.WHITE);
					mTextView.setCompoundDrawables(null, null, null, null);

				}

				return mView;
			}
		};

	}



	private void setStopTrackVisible(boolean isStart) {
		MenuItem stopTrack;

		// optionsMenu must already be created, or findItem throws.
		if (isStart) {
			stopTrack = optionsMenu.findItem(R.id.stopTrack);
			stopTrack.setVisible(true);
		} else {

			stopTrack = optionsMenu.findItem(R.id.stopTrack);
			stopTrack.setVisible(false);
		}
	}

	/**
	 * Sends an SMS and shows its sent and delivered status
	 * 
	 * @param mobileNo
	 *            : Number the message is sent to
	 * @param text
	 *            : Message text
	 */
	private void sendSms(String mobileNo, String text) {
		try {
			PendingIntent sentPI;

			String SENT = "SMS_SENT";

			String DELIVERED = "SMS_DELIVERED";

			// Request code 0 with a fixed action means every call gets the same PendingIntent, and
			// each call registers a fresh pair of receivers.
			sentPI = PendingIntent
					.getBroadcast(
							VTShuttleHomeActivity.this,
							0,
							new Intent(
									SENT),
							0);

			PendingIntent deliveredPI = PendingIntent
					.getBroadcast(
							VTShuttleHomeActivity.this,
							0,
							new Intent(
									DELIVERED),
							0);

			// ---when the SMS has been sent---
			registerReceiver(
					new BroadcastReceiver() {
						@Override
						public void onReceive(
								Context arg0,
								Intent arg1) {
							switch (getResultCode()) {
							case Activity.RESULT_OK:
								MessageBar
										.get(VTShuttleHomeActivity.this)
										.show("SMS sent ",
												0,
												getResources()
														.getColor(
																R.color.info_color));
								break;
							case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
								MessageBar
										.get(VTShuttleHomeActivity.this)
										.show("Message sending failed ",
												0,
												getResources()
														.getColor(
																R.color.info_color));
								break;
							case SmsManager.RESULT_ERROR_NO_SERVICE:
								MessageBar
										.get(VTShuttleHomeActivity.this)
										.show("No Service ",
												0,
												getResources()
														.getColor(
																R.color.info_color));
								break;
							default:
								return;
							}
							// The receiver unregisters itself only for the three listed result
							// codes; any other code returns early and leaves it registered.
							unregisterReceiver(this);
						}
					},
					new IntentFilter(
							SENT));

			// ---when the SMS has been delivered---
			registerReceiver(
					new BroadcastReceiver() {
						@Override
						public void onReceive(
								Context arg0,
								Intent arg1) {
							switch (getResultCode()) {
							case Activity.RESULT_OK:
								MessageBar
										.get(VTShuttleHomeActivity.this)
										.show("SMS delivered",
												0,
												getResources()
														.getColor(
																R.color.info_color));
								break;
							case Activity.RESULT_CANCELED:
								MessageBar
										.get(VTShuttleHomeActivity.this)
										.show("SMS not delivered ",
												0,
												getResources()
														.getColor(
																R.color.info_color));
								break;
							default:
								return;
							}
							// As with the sent receiver, only RESULT_OK and RESULT_CANCELED
							// unregister this receiver.
							unregisterReceiver(this);
						}
					},
					new IntentFilter(
							DELIVERED));

			SmsManager sms = SmsManager
					.getDefault();
			sms.sendTextMessage(
					mobileNo,
					null,
					text,
					sentPI,
					deliveredPI);

		
		} catch (Exception e1) {
			e1.printStackTrace();
			application.reportException(e1);
		}
	}
	/**
	 * * This asynctask will subscribe to the topic
	 * 
	 */
	class LocationUpdateTask extends AsyncTask<String, Void, String> {
		protected void finishPost(String result) {
			super.onPostExecute(result);
		}

		/**
		 * Runs off the main thread; the topic name is returned even when subscribing fails.
		 */
		protected String doUpdate(String... params) {
			try {

				subscribeTopic(params[0]);

			} catch (Exception e) {
				e.printStackTrace();
				application.reportException(e);
			}
			return params[0];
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
	 * Subscribe to the current group topic
	 * 
	 * @param topic_name
	 */
	private void subscribeTopic(String topic_name) {
		try {
			String tenantid = application.getStringPreference("TenantId");
			// The full topic is stored before subscribe is called, which is passed only the
			// context; tenant "t1" and topic "r5" give "rsshuttle/t1/r5/#", where the MQTT "#"
			// wildcard matches every subtopic.
			PreferenceStore.getInstance().saveString2(VTShuttleHomeActivity.this, "rs_shuttle_users",
							"subscribeTopic",
							"rsshuttle/" + tenantid + "/" + topic_name + "/#");
			Log.d("DEBUG kEY", "subscribeTopic from Activity:::");
			MqttService.subscribe(VTShuttleHomeActivity.this);
		} catch (Exception e) {
			e.printStackTrace();
			application.reportException(e);
		}
	}

	private void unsubscribeCurrentTopic(String string) {
		try {

			String tenantid = application.getStringPreference("TenantId");
			// Stored under "currentTopic" before unsubscribe is called with only the context.
			PreferenceStore.getInstance().saveString2(VTShuttleHomeActivity.this, "rs_shuttle_users",
					"currentTopic",
					"rsshuttle/" + tenantid + "/" + string + "/#");
			MqttService.unsubscribe(VTShuttleHomeActivity.this);
			Log.d("VShuttleHomeActivity", "unsubsscribeTocurrentTopic try block");
		} catch (Exception e) {
			e.printStackTrace();
			application.reportException(e);
		}
	}

	@SuppressLint("InflateParams")
	class MarkerInfoAdapter implements MapController.InfoWindowAdapter {

		@Override
		public View getInfoContents(PressListener marker) {
			return null;
		}

		@Override
		public View getInfoWindow(PressListener marker) {
			// The same info window view is refilled and returned for every marker.
			updateStopInfo(marker);
			infoWindowHolder.bind(marker);
			mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindowView);
			return infoWindowView;

		}
	}

	private void handleTrackResponse(String result) {
		String code;
		try {
			JSONObject j = new JSONObject(result);

			code = j.getString("StatusCode");
			// Any status other than "200" leaves tracking untouched and gives no message.
			if (code.equals("200")) {
				String trackId = j.getString("TrackId");
				// TrackURL is optional; when present it is saved before tracking starts and the
				// SMS share runs.
				if (j.has("TrackURL")) {
					application.setStringPreference("TrackURL", j.getString("TrackURL"));
				}
				startTracking(trackId);
				shareTrackViaSms();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			application.reportException(e);
		}

	}

	private void startTracking(String trackId) {
		try {
			MessageBar.get(this).show("Tracking started", 0,
					getResources().getColor(R.color.info_color));
			// Tracking state, the menu item and the stored TrackId are set before location updates
			// start.
			application.trackingActive = true;
			setStopTrackVisible(true);
			closeNoticeEnabled = true;
			application.setStringPreference("TrackId", trackId);
			requestLocationUpdates();
			// Kept in its own try so a failed first publish does not stop the update timer from
			// starting.
			try {
				// publish the last known location right away when it is usable
				if (LocationHelper.getInstance().isValidLocation(application.lastLocation)
						&& NetworkMonitor.getInstance().isNetworkConnected(this)) {
					publishLocation(application.lastLocation.getLatitude(),
							application.lastLocation.getLongitude(),
							String.valueOf((int) application.lastLocation.getAccuracy()), "0",
							String.valueOf(new Date().getTime()),
							PreferenceStore.getInstance().getString2(this, "rs_shuttle_users", "TrackId"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				application.reportException(e);
			}
			// The stored setting is in seconds and one extra second is added, so "30" gives a 31
			// 000 ms timer that ticks every second. A missing or non-numeric setting throws here,
			// after tracking has already been switched on above.
			startLocationUpdateTimer(
					Long.valueOf(application.getStringPreference("location_update_start_timer")).longValue() * 1000L + 1000L,
					1000L);
		} catch (Exception e) {
			e.printStackTrace();
			application.reportException(e);
		}
	}

	private void stopTracking(String trackId) {
		try {
			closeNoticeEnabled = false;
			MessageBar.get(this).show("Tracking stopped successfully", 0,
					getResources().getColor(R.color.info_color));
			// Both timers may not have been started yet, so each is cancelled only if present.
			if (deviationTimer != null) {
				deviationTimer.cancel();
			}
			if (firstTimer != null) {
				firstTimer.cancel();
			}
			application.trackingActive = false;
			setStopTrackVisible(false);
			// Location updates are removed after the tracking flag is cleared and the menu item
			// hidden.
			removeLocationUpdates();
		} catch (Exception e) {
			e.printStackTrace();
			application.reportException(e);
		}
	}

	private boolean isTimedOut(String time) {
		if (time == null)
			return false;
		Date date = new Date();
		long current = date.getTime();

		long difference_ms = current - Long.valueOf(time);
		// Only whole minutes count, and they wrap at 60: 150 000 ms is 2 minutes, which is not
		// over 2, so false; 200 000 ms is 3 minutes, so true. A null time is never timed out.
		long difference_minutes = (difference_ms / (1000 * 60)) % 60;
		if (difference_minutes > 2)
			return true;

		return false;
	}

	private String getKeyByValue(String value) {
		try {
			// Linear scan for the first key mapped to the value; if several keys share it, HashMap
			// order decides which is returned. Null if none matches.
			for (String o : mobileToVehicle.keySet()) {
				// A null value throws here, which is caught and ends in a null result.
				if (mobileToVehicle.get(o).equals(value)) {
					return o;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			application.reportException(e);
		}
		return null;
	}

	private void openHelpUrl(String url) {
		if (NetworkMonitor.getInstance().isNetworkConnected(
				VTShuttleHomeActivity.this)) {
			// A blank URL does nothing and shows no message.
			if (InputValidator.getInstance().isNotBlank(url)) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));

				startActivity(browserIntent);
				application.sendReport("HELP MENU ITEM", "openUrl", "Help view shown");

			}
		} else
			MessageBar.get(VTShuttleHomeActivity.this).show(
					"Please connect to a network, and try again", 0,
					getResources().getColor(R.color.info_color));

	}

	private void showNotification(String messageNotify) {
		Bitmap largeIcon;
		try {
			// If decoding the launcher icon fails, the notification is built without a large icon.
			largeIcon = BitmapFactory.decodeResource(
			        getResources(), R.drawable.ic_launcher);
		} catch (Exception e) {
			e.printStackTrace();
			largeIcon = null;
		}
		NotificationFactory.Builder notificationBuilder;
		try {
			notificationBuilder = new NotificationFactory.Builder(activityContext);
			notificationBuilder.setAutoCancel(true).setDefaults(-1);
		   
	        PendingIntent resultPendingIntent;
	        notificationBuilder.setContentText(messageNotify).setAutoCancel(true)
					.setLargeIcon(largeIcon)
					.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
					.setDefaults(2)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setSmallIcon(R.drawable.ic_stat_she_shuttle_notify)
	                .setTicker(getResources().getString(R.string.app_name));
	        // Launcher category with ACTION_MAIN, so tapping the notification opens this activity
	        // as a launch would.
	        Intent resultIntent = new Intent(activityContext, VTShuttleHomeActivity.class);
	        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        resultIntent.setAction(Intent.ACTION_MAIN);
	        
	        resultPendingIntent = PendingIntent.getActivity(activityContext, 0, resultIntent, 0);
				notificationBuilder.setContentIntent(resultPendingIntent);
				notifyTrackClosed(activityContext,
						notificationBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
			application.reportException(e);
		}
	}

	private void loadVehicles() {
		String vJson = PreferenceStore.getInstance().getString2(VTShuttleHomeActivity.this,"rs_shuttle_users","vehiclesArray");
		try {
			// An empty string skips parsing. A missing "mobileNumber" or "vehicleNumber" stops the
			// loop, keeping the entries already added; a repeated mobile number keeps the last
			// vehicle.
			if (!vJson.isEmpty()) {
				JSONArray array = new JSONArray(vJson);
				for (int i = 0; i < array.length(); i++) {
					JSONObject vJsonObject = array.getJSONObject(i);
					String mobileNumber = vJsonObject
							.getString("mobileNumber");

					settingsMap.put(mobileNumber,
							vJsonObject.getString("vehicleNumber"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			application.reportException(e);
		}
	}

	/**
	 * This will internally call the location manager class to request for
	 * location updates.
	 * 
	 */
	private void requestLocationUpdates() {

		try {
			if (Build.VERSION.SDK_INT >= 23) {
				// From API 23 both fine and coarse location must be granted; otherwise the
				// settings dialog is shown and nothing is requested.
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					showPermissionDialog();
					return;
				}
				// The minimum time is 0 and the minimum distance is parsed from pendingMessage, so
				// a null or non-numeric value throws and no updates are requested.
				LocationHelper.getInstance().requestUpdates(
						LocationManager.GPS_PROVIDER, 0, Float.valueOf(pendingMessage), trackingListener, locationManager);
			} else {
				LocationHelper.getInstance().requestUpdates(
						LocationManager.GPS_PROVIDER, 0, Float.valueOf(pendingMessage), trackingListener, locationManager);
			}

		} catch (Exception e) {
			e.printStackTrace();
			application.reportException(e);
			Log.d("VShuttleHomeActivity", "Exception occurred");
		}

	}

	private void showPermissionDialog() {
		final Dialog permissionDialog = new Dialog(context);
		permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		permissionDialog.setContentView(R.layout.permissions_view);
		// The dialog stays up on outside touches and closes only through its own controls.
		permissionDialog.setCanceledOnTouchOutside(false);

		TextView tv_header = (TextView) permissionDialog.findViewById(R.id.permission_title);
		ImageView iv_permission_img = (ImageView) permissionDialog.findViewById(R.id.permission_image);
		Button bt_go_settings = (Button) permissionDialog.findViewById(R.id.permission_settings_bt);
		TextView tv_content = (TextView) permissionDialog.findViewById(R.id.permission_description);
		tv_content.setText(R.string.grant_location_permission);
		bt_go_settings.getBackground().setLevel(3);
		tv_header.getBackground().setLevel(3);
		iv_permission_img.getBackground().setLevel(2);
		permissionDialog.show();
		bt_go_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens this app's details screen in system settings so the user can grant
				// location access; setData sets the same package Uri again.
				Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", getPackageName(), null));
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.setData(Uri.parse("package:" + getPackageName()));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(i);
			}
		});

	}


	/* Removes requested location updates */
	private void removeLocationUpdates() {

		try {
			if(Build.VERSION.SDK_INT>=23) {
				// The same permission check applies when removing updates, so without it the
				// listener stays registered and only the dialog appears.
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					showPermissionDialog();
					return;
				}
				LocationHelper.getInstance().removeUpdates(locationManager, trackingListener);
			} else{
				LocationHelper.getInstance().removeUpdates(locationManager, trackingListener);

			}
		} catch (Exception e) {
			e.printStackTrace();
			application.reportException(e);
		}

	}

	/**
	 * Register the internal message receiver
	 */
	private void registerMessageReceiver() {
		try {
			// register to receive results of mqttService
			messageReceiver = new MqttServiceDelegate.MessageReceiver();
			messageReceiver.setListener(this);
			// Only broadcasts with this action reach onMessage handling through the listener.
			registerReceiver(messageReceiver, new IntentFilter(
					"com.vt.shutttle.services.mqtt.MSGRECVD"));
		} catch (Exception e) {
			e.printStackTrace();
			application.reportException(e);
		}
	}

	/**
	 * This asynctask registers the message receiver and starts the mqtt
	 * service in the background
	 * 
	 */
	class RefreshTask extends AsyncTask<String, Void, String> {
		private RefreshTask() {
		}

		protected void logPostExecute(String result) {
			Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
		}

		/**
		 * Registers the MQTT message receiver before starting the service, both off the main
		 * thread.
		 */
		protected String refreshData(String... params) {
			registerMessageReceiver();
			startMqttService();
			return null;
		}

		@Override
		protected String doInBackground(String... params) {

			return refreshData(params);
		}

		@Override
		protected void onPostExecute(String result) {
			logPostExecute(result);
		}
	}
}
