package com.evvilix.cybershuttle;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.aiq;
import unnamed.air;
import unnamed.akk;
import unnamed.akl;
import unnamed.apm;
import unnamed.LocationHelper;
import unnamed.BusStop;
import unnamed.StringPair;
import unnamed.StringPairList;
import unnamed.WhatsAppContactManager;
import unnamed.InputValidator;
import unnamed.PreferenceStore;
import unnamed.dy;
import unnamed.qq;
import unnamed.qu;

@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements
		View.OnClickListener, MqttServiceDelegate.MessageListener, qq.b, qq.c, qu<Status> {

	final Context activityContext = this;

	// markers of the bus stops
	ArrayList<akl> stopMarkers = new ArrayList<akl>();

	Spinner busStopSpinner;
	String currentBusStopName = "";

	/**
	 * Static, so the map is shared by every instance of this activity.
	 */
	public static air map;

	String currentDirection;

	ArrayList<StringPair> busList;

	VTShuttleApplication application;

	akl activeMarker;

	private Context context;

	// map routes
	public List<LatLng> forwardRoute;
	public List<LatLng> reverseRoute;

    ArrayList<String> routeNames2 = new ArrayList<String>();
    ArrayList<BusStop> busStops = new ArrayList<BusStop>();

	// route line
	public List<LatLng> routePoints = new ArrayList<LatLng>();

	// last location from bus
	LatLng lastLocation2 = null;

	String etaText2 = "";

    // bus on-off status
	String availabilityStatus ="Unavailable";

    // labels shown for each bus
	private HashMap<String, String> settingsMap = new HashMap<String,String>();

    // route direction of the selected stop (F or R)
	String direction;
	int currentIndex  = 0;
	float lastDistance = 0;
	String firstMessage= "";
	String etaResponse = "";

	/**
	 * Set once the shuttle comes within 100 m. It suppresses a repeat alarm and changes how
	 * updateEta treats the markers.
	 */
	boolean arrivalHandled = false;
	boolean approachingStop = false;
	/**
	 * Must be assigned before updateEta runs. While null, adding a line throws and the exception
	 * is only reported.
	 */
	ArrayList<String> etaList = null;
	/**
	 * "0" marks a non-circular trip for the crossed-stop check in LIVE_ETA.
	 */
	String circularTrip = "0";

	// destination on Map
	LatLng destination;

	// route boundary  for estimating direction
	ArrayList<LatLng> forwardBoundary = new ArrayList<LatLng>();
	ArrayList<LatLng> remainingWayPoints = new ArrayList<LatLng>();

	String etaMode ="";

	/** Subscribes to a topic in the background. */
	class LocationUpdateTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] passedValues) {
			// execute must receive a String[] as its single array argument, for example
			// execute((Object[]) new String[]{topic}). Calling execute("topic") builds an Object[]
			// and fails this cast.
			String[] locationArray = (String[]) passedValues;
			return this.doUpdate(locationArray);
		}

		@Override
		protected void onPostExecute(Object params) {
			this.finishPost((String) params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected String doUpdate(String... params) {
			try {
				subscribeTopic(params[0]);

			} catch (Exception e) {
				e.printStackTrace();
				application.reportException(e);
			}

			// The topic is returned even when subscribing threw.
			return params[0];

		}

		/**
		 * Post-execute does no UI work; it only calls the base method.
		 */
		protected void finishPost(String result) {
			super.onPostExecute(result);

		}

	}

    /**
     * Adds at most one line to etaList, in the format chosen by etaMode. An unknown mode adds
     * nothing, and so does AVERAGE_ETA without a speed band. The arrivalHandled parameter shadows
     * the field of the same name.
     */
    private void updateEta(final BusStop busStop,boolean arrivalHandled, int passedTripCount, String  currentBusName, String currentBusLocation, String currentEtaResponse, float speed, int currentBusStopIndex, int  currentBusIndex ,  String currentBusStopName2 ) {

        // These fields are cleared at the start of every call, so values from the previous bus
        // never carry over.
        currentIndex = 0;
        etaText2 = "";
        lastDistance = 0;
        firstMessage = "";

        try {
                float resultTime = 0.0f;
            switch (etaMode){
                case "EDA":
                        // In EDA mode resultTime holds a distance from routeDistance, not a time.
                        // A negative value means the bus is past the stop.
                        float distance = routeDistance(routePoints, currentBusIndex, currentBusStopIndex);
                        System.out.println("Distance respnose" + distance);
                        resultTime = distance;
                        // A bus with no label in settingsMap is shown as "Unavailable".
                        availabilityStatus = settingsMap.get(currentBusName);
                        if (availabilityStatus == null)
                            availabilityStatus = "Unavailable";
                        if (resultTime < 0) {
                              etaList.add("" + availabilityStatus + "\t\t" + this.getResources().getString(R.string.bus_already_crossed_stop));
                        }else {
                              String distanceText = formatDistance(resultTime);

                              if (distanceText.isEmpty())
                                distanceText = "0 m";

                              // The approachingStop flag, or a distance between 0 and 200
                              // exclusive, shows "Approaching Bus stop". The flag is cleared only
                              // when the value is not negative.
                              if (approachingStop == true || (resultTime < 200f && resultTime > 0)) {
                                etaList.add(""+availabilityStatus+"\t\t"+"Approaching Bus stop");
                              }else {
                                etaList.add("" + availabilityStatus + ":\t\t" + buildEtaText(currentBusStopName2, distanceText));
                            }
                            approachingStop = false;
                        }

                        System.out.print("EDA List in parse speed details" + etaList.toString() + "\n");

                        currentBusStopName = busStop.getLocationName();
                        if (arrivalHandled == false) {

                        // Each marker first receives ic_bus_stop, so only the selected one ends up
                        // with bus_stop_selected.
                        for (int i = 0; i < busStops.size(); i++) {
                            stopMarkers.get(i).a(akk.a(R.drawable.ic_bus_stop));
                        }

                        // Spinner position p maps to stopMarkers index p - 1. Position 0 gives
                        // index -1, which throws and is reported by the outer catch. stopMarkers
                        // must hold at least as many entries as busStops.
                        activeMarker = stopMarkers.get(busStopSpinner.getSelectedItemPosition() - 1);
                         activeMarker.a(akk.a(R.drawable.bus_stop_selected));

                        VTShuttleHomeActivity.map.b(aiq.a(activeMarker.b()));

                        if (activeMarker.f()) {
                            activeMarker.e();
                        }
                        activeMarker.d();
                    } else {
                        return;
                    }
                    break;

                case "AVERAGE_ETA":
                    // AVERAGE_ETA replaces the passed speed with the band from routeSpeedDetails
                    // where start_hour <= hour < end_hour. A band of 8 to 10 covers 8:00 through
                    // 9:59. With no stored details or no matching band, the method returns without
                    // adding a line to etaList.
                    String routeSpeedDetails = application.getStringPreference("routeSpeedDetails");
                    JSONArray jsonArray = null;
                    if (InputValidator.getInstance().isNotBlank(routeSpeedDetails)) {
                        jsonArray = new JSONArray(routeSpeedDetails);
                    }
                    Calendar rightNow = Calendar.getInstance();
                    int currentHour = rightNow.get(Calendar.HOUR_OF_DAY); // returns 0-23
                    boolean speedUpdated = false;
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (Integer.parseInt(jsonObject.getString("start_hour"))<=currentHour
                                    && Integer.parseInt(jsonObject.getString("end_hour"))>currentHour){
                                speedUpdated = true;
                                // Speeds are parsed as int, so a fractional speed string throws
                                // and is reported by the outer catch.
                                speed = Integer.parseInt(jsonObject.getString("speed")); //Update speed
                                break;
                            }
                        }
                        if(!speedUpdated){
                            return;
                        }
                    }else{
                        return;
                    }

                    resultTime = travelTime(routePoints, currentBusIndex, currentBusStopIndex, speed);
                    availabilityStatus = settingsMap.get(currentBusName);
                    if (availabilityStatus == null)
                        availabilityStatus = "Unavailable";
                    if (resultTime < 0) {
                        etaList.add(availabilityStatus + "\t\t" + this.getResources().getString(R.string.bus_already_crossed_stop));
                    } else {
                        // Example: 300 s of travel with 2 passed stops gives 300 + 2 * 20 = 340 s.
                        float totalTime = (resultTime + (float) passedTripCount * 20);//add 20 seconds for each stop

                        System.out.println(totalTime + " seconds");

                        etaText2 = LocationHelper.getInstance().formatTime(totalTime, false);

                        if (etaText2.isEmpty())
                            etaText2 = "0 mins";

                        if (approachingStop == true || (totalTime < 60f && totalTime > 0)) {
                            etaList.add("" + availabilityStatus + "\t\t" + "Approaching Bus stop");
                        } else {
                            etaList.add("" + availabilityStatus + ":\t\t" + buildEtaText(currentBusStopName2, etaText2));
                        }

                        approachingStop = false;
                    }

                    System.out.print("ETA List in parse speed details" + etaList.toString() + "\n");

                    currentBusStopName = busStop.getLocationName();
                    if (arrivalHandled == false) {
                        for (int i = 0; i < busStops.size(); i++) {
                            stopMarkers.get(i).a(akk.a(R.drawable.ic_bus_stop));
                        }

                        activeMarker = stopMarkers.get(busStopSpinner.getSelectedItemPosition() - 1);
                        activeMarker.a(akk.a(R.drawable.bus_stop_selected));

                        VTShuttleHomeActivity.map.b(aiq.a(activeMarker.b()));

                        if (activeMarker.f()) {
                            activeMarker.e();
                        }
                        activeMarker.d();
                    } else {
                        return;
                    }
                    break;

                // LIVE_ETA reads etaResponse: StatusCode "200" and RouteSpeedDetails segments
                // whose start_index and end_index are inclusive route point indices, each with a
                // speed and a duration. The first segment containing an index wins.
                case "LIVE_ETA":

                        float resultTimeForBusStop1 = 0.0f;
                    try {
                        int busStopFallingInIndex = -1;
                        int busFallingInIndex = -1;
                        if (InputValidator.getInstance().isNotBlank(etaResponse)) {
                            JSONObject obj = new JSONObject(etaResponse);
                            if (obj.getString("StatusCode").equalsIgnoreCase("200")) {
                                JSONArray speedDetailsArray = obj.getJSONArray("RouteSpeedDetails");
                                for (int k = 0; k < speedDetailsArray.length(); k++) {
                                    JSONObject object = speedDetailsArray.getJSONObject(k);
                                    int startIndex = Integer.parseInt(object.getString("start_index"));
                                    int endIndex = Integer.parseInt(object.getString("end_index"));
                                    if (startIndex <= currentBusStopIndex && endIndex >= currentBusStopIndex) {
                                        busStopFallingInIndex = k;
                                        Log.d("VShuttleHomeActivity", "busStopFallingInIndex" + busStopFallingInIndex);
                                        Log.d("VShuttleHomeActivity", "selectedBusStopIndex" + currentBusStopIndex);
                                        break;
                                    }
                                }
                                for (int j = 0; j < speedDetailsArray.length(); j++) {
                                    JSONObject object = speedDetailsArray.getJSONObject(j);
                                    int startIndex = Integer.parseInt(object.getString("start_index"));
                                    int endIndex = Integer.parseInt(object.getString("end_index"));
                                    if (startIndex <= currentBusIndex && endIndex >= currentBusIndex) {
                                        busFallingInIndex = j;
                                        Log.d("VShuttleHomeActivity", "busFallingInIndex" + busFallingInIndex);
                                        Log.d("VShuttleHomeActivity", "busIndex" + currentBusIndex);
                                        break;
                                    }
                                }
                                // If the bus or the stop lies in no segment, resultTimeForBusStop1
                                // stays 0 and the line later shows only the passed-stop allowance.
                                if (busFallingInIndex >= 0 && busStopFallingInIndex >= 0) {
                                    if (busFallingInIndex == busStopFallingInIndex) {
                                        float speed1 = 0.0f;
                                        // Every pass reads the same segment, so speed1 is always
                                        // the stop's segment speed.
                                        for (int l = 0; l < speedDetailsArray.length(); l++) {
                                        speed1 = Float.parseFloat(speedDetailsArray.getJSONObject(busStopFallingInIndex).getString("speed"));
                                         }
                                        resultTimeForBusStop1 = travelTime(routePoints, currentBusIndex, currentBusStopIndex, speed1);
                                         resultTimeForBusStop1 +=0.0f;
                                        Log.d("VShuttleHomeActivity", "resultTime" + LocationHelper.getInstance().formatTime(resultTimeForBusStop1, false));
                                        //Bus stop and bus fall under same category
                                    } else {
                                        resultTimeForBusStop1 = 0.0f;
                                        // Buses in different segments: time from the bus to the
                                        // end of its own segment at that segment's speed, plus the
                                        // stored duration of each segment in between, plus time
                                        // from the start of the stop's segment to the stop.
                                        // Example: bus in segment 1, stop in segment 3 gives
                                        // travelTime(bus..end_index of 1) + duration of 2 +
                                        // travelTime(start_index of 3..stop). If the bus's segment
                                        // comes after the stop's, the loop never runs and the
                                        // result stays 0.
                                        for (int c = busFallingInIndex; c <= busStopFallingInIndex; c++) {
                                            JSONObject object = speedDetailsArray.getJSONObject(c);
                                            if (c == busFallingInIndex) {
                                                float startIndex = travelTime(routePoints, currentBusIndex, Integer.parseInt(object.getString("end_index")), Float.parseFloat(object.getString("speed")));
                                                resultTimeForBusStop1 += startIndex;
                                            } else if (c == busStopFallingInIndex) {
                                                float startIndex = travelTime(routePoints, Integer.parseInt(object.getString("start_index")), currentBusStopIndex, Float.parseFloat(object.getString("speed")));
                                                resultTimeForBusStop1 += startIndex;
                                            } else {
                                                float duration = Float.parseFloat(object.getString("duration"));
                                                resultTimeForBusStop1 +=duration;
                                            }
                                        }
                                        Log.d("VShuttleHomeActivity", "resultTime" + LocationHelper.getInstance().formatTime(resultTimeForBusStop1, false));
                                    }
                                }

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        application.reportException(e);
                    }
                    resultTime = resultTimeForBusStop1;

                availabilityStatus = settingsMap.get(currentBusName);
                if (availabilityStatus == null)
                    availabilityStatus = "Unavailable";
                // On a non-circular trip ("0") a bus index past the stop index forces the
                // crossed-stop message. Circular trips skip this check, so the bus can still reach
                // the stop on the next loop.
                if (circularTrip.equalsIgnoreCase("0") && currentBusIndex > currentBusStopIndex) {
                    resultTime = -1;
                }

                System.out.println(" currentBusIndex" + currentBusIndex);
                System.out.println(" selectedBusStopIndex" + currentBusStopIndex);

                if (resultTime < 0) {
                    etaList.add(availabilityStatus + "\t\t" + this.getResources().getString(R.string.bus_already_crossed_stop));
                } else {
                    float totalTime = (resultTime + (float) passedTripCount * 20);//add 20 seconds for each stop
                    System.out.println(totalTime + " seconds");
                    etaText2 = LocationHelper.getInstance().formatTime(totalTime, false);
                    if (etaText2.isEmpty())
                        etaText2 = "0 mins";
                    if (approachingStop == true || (totalTime < 60f && totalTime > 0)) {
                        etaList.add(availabilityStatus + "\t\t" + "Approaching Bus stop");
                    } else {
                        // Unlike the other modes, this line has no colon and no stop name.
                        etaList.add(availabilityStatus + "\t\t" + etaText2);
                    }
                    approachingStop = false;
                }

               System.out.print("ETA List in parse speed details" + etaList.toString() + "\n");

                currentBusStopName = busStop.getLocationName();
                if (arrivalHandled == false) {
                    for (int i = 0; i < busStops.size(); i++) {
                        stopMarkers.get(i).a(akk.a(R.drawable.ic_bus_stop));
                    }

                    activeMarker = stopMarkers.get(busStopSpinner.getSelectedItemPosition() - 1);
                    activeMarker.a(akk.a(R.drawable.bus_stop_selected));

                    VTShuttleHomeActivity.map.b(aiq.a(activeMarker.b()));

                    if (activeMarker.f()) {
                        activeMarker.e();
                    }
                    activeMarker.d();
                } else {
                    // When arrival is already handled, the marker icons are left alone and the
                    // calls on the existing activeMarker repeat only if etaResponse is non-blank.
                    // activeMarker must already be set by an earlier call.
                    if(etaResponse.trim().toString().isEmpty())
                         return;

                    VTShuttleHomeActivity.map.b(aiq.a(activeMarker.b()));
                    if (activeMarker.f()) {
                        activeMarker.e();
                    }
                    activeMarker.d();
                }

                break;

                    // An empty or unrecognised etaMode adds no line.
                    default:
                        return;

            }

        } catch (Exception e) {
            e.printStackTrace();
            application.reportException(e);
        }
    }

	/**
	 * busStopInfo must be "lat,lng". Any other number of comma-separated parts, or a latitude or
	 * longitude of 0, skips the check entirely.
	 */
	private void checkShuttleProximity(final LatLng shuttlePosition, final Location shuttleLocation, String busStopInfo) {

		try{
		Location l  = new Location("shuttleLocation");
		l.setLatitude(shuttlePosition.latitude);
		l.setLongitude(shuttlePosition.longitude);

		List<String> list = Arrays.asList(busStopInfo.split(","));

		LatLng busStop = null;

		if(list.size()==2){
			busStop = new LatLng(Double.parseDouble(list.get(0)),Double.parseDouble(list.get(1)));
		}

		if(busStop!=null && busStop.latitude!=0 && busStop.longitude!=0) {

			Location stopLocation = new Location("");
			stopLocation.setLatitude(busStop.latitude);
			stopLocation.setLongitude(busStop.longitude);

			if(this.destination == null) {

				double distanceToStop = l.distanceTo(shuttleLocation);

				// Destination reached if distance is below 100
				if (distanceToStop <= 100 && !arrivalHandled) {
					// arrivalHandled makes the beep and dialog fire once. Later updates within 100
					// m do nothing until the flag is cleared.
					stopMonitoring();
					playBeep(true);
					arrivalHandled = true;

					showBusStopAlarmDialog();
				}
			}else{

				LatLng currentLocation = new LatLng(shuttleLocation.getLatitude(),shuttleLocation.getLongitude());

					// Direction is found by exact LatLng equality with boundary points. A position
					// in neither list checks nothing. A position in both runs checkArrival twice
					// and leaves currentDirection as "R". direction must be set whenever
					// destination is not null.
					if (forwardBoundary.contains(currentLocation)) {
						currentDirection = "F";
						if (direction.equalsIgnoreCase("F")) {
							checkArrival(forwardRoute, stopLocation, l, shuttleLocation, direction);
						} else if (direction.equalsIgnoreCase("R")) {
							checkArrival(reverseRoute, stopLocation, l, shuttleLocation, direction);
						}
					}

					if (remainingWayPoints.contains(currentLocation)) {
						currentDirection = "R";
						if (direction.equalsIgnoreCase("F")) {
							checkArrival(forwardRoute, stopLocation, l, shuttleLocation, direction);
						} else if (direction.equalsIgnoreCase("R")) {
							checkArrival(reverseRoute, stopLocation, l, shuttleLocation, direction);
						}
					}
			}
		}

		}catch(Exception e){
            e.printStackTrace();
            application.reportException(e);
		}

	}

	@SuppressLint("NewApi")
	private void showGpsWarning(String message,final Intent intent){
		try {

			final Dialog dialog = new Dialog(activityContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.gps_warning_dialog);
			Button dialogOkButton = (Button) dialog.findViewById(R.id.dialog_ok);
			Button dialogCancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);

			dialogOkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The dialog is dismissed before the intent starts.
					dialog.dismiss();
					startActivity(intent);
				}
			});
			dialogCancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			dialog.show();

		}catch (Exception e){

			   e.printStackTrace();
			   application.reportException(e);

		}
	}

	// Stores the valid given phone numbers as share contacts
	private void shareWithContacts(String firstNumber,String secondNumber,int operationType) {

		busList = new ArrayList<StringPair>();

       if (InputValidator.getInstance().isValidPhoneNumber(firstNumber)) {
           StringPair busObject1 = new StringPair();
           // getContactName returning the number itself (case-insensitive) means no contact name
           // was found, so "Unknown" is stored. Invalid numbers are dropped.
           busObject1.setFirst(!WhatsAppContactManager.getInstance().getContactName(firstNumber, application).equalsIgnoreCase(firstNumber) ? WhatsAppContactManager.getInstance().getContactName(firstNumber, application) : "Unknown");
           busObject1.setSecond(firstNumber);
           busList.add(busObject1);
       }

        if (InputValidator.getInstance().isValidPhoneNumber(secondNumber)) {
            StringPair busObject1 = new StringPair();
            busObject1.setFirst( !WhatsAppContactManager.getInstance().getContactName(secondNumber, application).equalsIgnoreCase(secondNumber) ? WhatsAppContactManager.getInstance().getContactName(secondNumber, application) : "Unknown");
            busObject1.setSecond(secondNumber);
            busList.add(busObject1);
        }

		apm gson = new apm();
		String contactJson = gson.a(new StringPairList(busList));

        // The list is rebuilt from scratch on every call. If both numbers are invalid, an empty
        // list overwrites the saved contacts.
        PreferenceStore.getInstance().saveString(this,"rs_shuttle_users","shareContacts",contactJson);
        loadShareContacts();
	}

	private void showTrackingDialog(String title,final ArrayList<StringPair> mList,final String message){
		try {

			final Dialog dialog = new Dialog(activityContext);
			final String trackUrl = application.getStringPreference("TrackURL");
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.tracking_alert_dialog_layout);
            Button dialogOkButton = (Button) dialog.findViewById(R.id.dialog_ok);
            dialogOkButton.setText("Send");
            Button dialogCancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);

            TextView messageText = ( TextView) dialog.findViewById(R.id.dialog_message);
            messageText.setText(this.getResources().getString(R.string.share_tracking_warning));
			dialogOkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// From API 23 SMS is sent only when SEND_SMS is granted at run time; otherwise
					// a message is shown and nothing is sent. Below 23 the numbers are texted
					// directly.
					if( Build.VERSION.SDK_INT >= 23 ){ // check SDK permission for android M and higher version..
						if( dy.b(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED){
							for(int i=0;i<mList.size();i++)
								sendSms(mList.get(i).getSecond(), message+trackUrl);
						}else{
							application.showMessage(getResources().getString(R.string.read_sms_permission),1);
						}
					}else {
						for(int i=0;i<mList.size();i++)
							sendSms(mList.get(i).getSecond(), message+trackUrl);
					}
				}
			});
			dialogCancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			dialog.show();
			application.sendReport("Share Track Menu Item", "showShareTrackingAlertDialog", "Share Track dialog Shown");
		}catch (Exception e){
            e.printStackTrace();
            application.reportException(e);

		}
	}

	@SuppressLint("InflateParams")
	class MarkerInfoAdapter implements air.a {

		@Override
		public View a(akl marker) {
			return null;
		}

		@Override
		public View b(akl marker) {

			updateStopInfo(marker);
			infoWindowHelper.setMarker(marker);
			mapWrapper.setMarkerWithInfoWindow(marker, markerInfoView);
			return markerInfoView;
		}

	}

	class RefreshTask extends AsyncTask {

		private RefreshTask() {
		}

		@Override
		protected Object doInBackground(Object[] args) {
			String[] params = (String[]) args;
			return this.refreshData(params);
		}

		@Override
		protected void onPostExecute(Object args) {
			String result = (String) args;
			this.logPostExecute(result);

		}

		protected String refreshData(String... params) {

			registerMessageReceiver();
			startMqttService();

			return null;
		}

		protected void logPostExecute(String result) {
			Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
		}

	}

}
