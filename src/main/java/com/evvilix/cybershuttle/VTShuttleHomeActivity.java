/*
 * Runs the passenger home screen of the shuttle app. It shows a Google map with the chosen route,
 * its bus stop markers and live bus markers, gives arrival estimates per stop, and offers menu
 * dialogs for tracking, alerts, contacts, profile and feedback. A route choice leads to a
 * route-map request. MenuRefreshTask parses the reply into routePoints on a background thread,
 * then refreshMap draws the route, loadBusStops builds the stop markers and geofences, and a
 * delayed handler message subscribes to the route's MQTT topic. Each MQTT message updates
 * busInfoMap and the bus markers and can trigger the reminder check. updateEtas turns bus and stop
 * positions into route-point indexes and fills etaList for the marker info window. Tracking
 * publishes the user's own location through MqttService between server start and stop requests,
 * whose callbacks set app.trackingActive and the stop menu item.
 */
package com.evvilix.cybershuttle;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.evvilix.cybershuttle.geofence.GeofenceTransitionReceiver;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import com.evvilix.cybershuttle.util.MapWrapperLayout;
import com.evvilix.cybershuttle.util.MqttService;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.BusStop;
import unnamed.CameraIntentHelper;
import unnamed.DirectionsParser;
import unnamed.GeoInterpolator;
import unnamed.InputValidator;
import unnamed.JsonRequestTask;
import unnamed.LocationHelper;
import unnamed.LongPressTouchListener;
import unnamed.MessageHelper;
import unnamed.NetworkMonitor;
import android.support.v4.app.NotificationCompat;
import unnamed.PreferenceStore;
import unnamed.ProfileUpdateTask;
import unnamed.ResultCallback;
import unnamed.RouteMatcher;
import unnamed.ShuttleStatus;
import unnamed.SoundPlayer;
import unnamed.StringPair;
import unnamed.StringPairList;
import unnamed.StringValidator;
import unnamed.WhatsAppContactManager;

/**
 * Home screen showing the shuttle map, the route and bus stop selection and the ETA/EDA of the selected stop.
 * Home screen activity: it shows the shared map, the status ticker and the feedback and escalation
 * dialogs. It also receives MQTT messages, API connection and failure callbacks, and Status
 * results.
 * Home screen that handles the menu actions, MQTT messages and API client callbacks. NewApi is
 * suppressed because checkSelfPermission needs API 23, so every call to it is guarded by an
 * SDK_INT >= 23 check.
 */
@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements OnClickListener,
		MqttServiceDelegate.MessageListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.common.api.ResultCallback<Status> {

	/**
	 * Info window adapter for every marker on the map. The map asks getInfoWindow first and uses
	 * getInfoContents only when that returns null, so the shared markerInfoView returned below
	 * replaces the whole default window frame.
	 */
	@SuppressLint("InflateParams")
	class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(Marker marker) {
			// Null here defers entirely to getInfoWindow; the map falls back to its own default
			// window only if both methods return null.
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {

			// One markerInfoView object serves every marker, so its stop name, ETA lines and alarm
			// icon must be rewritten for this marker before each return. updateStopInfo also
			// restarts the 16-second refresh countdown whenever it shows ETA lines.
			updateStopInfo(marker);

			// Setting up the infoWindow with current's marker info
			infoWindowHelper.setMarker(marker);

			// We must call this to set the current marker and infoWindow references
			// to the MapWrapperLayout
			mapWrapper.setMarkerWithInfoWindow(marker, markerInfoView);
			// The map renders the returned view as a still image, so later text changes reach the
			// screen only when showInfoWindow is called again, as startArrivalTimer and the stop
			// spinner listener do.
			return markerInfoView;
		}
	}

	/**
	 * Delay used by refreshMap before the subscribe message is handled when app.mqttConnected is
	 * false: 2 × 1000 = 2000 ms. With MQTT connected the message is sent with no delay.
	 */
	public static   int refresh_interval_ms = 2*1000;
	public static   int max_attempts = 10;
	ArrayAdapter<String> timeAdapter;
	public Dialog activeDialog;
	Button primaryButton;
	Button secondaryButton;
	Button tertiaryButton;
	AlertDialog alertDialog;
	/**
	 * Tail of routePoints from splitIndex to the end, assigned by splitWayPoints. It is a subList
	 * view backed by routePoints rather than a copy, or routePoints itself when no destination is
	 * known.
	 */
	public List<LatLng> reverseRoute ;
	/**
	 * Index into routePoints that findSplitIndex returns for the destination; forwardRoute covers
	 * the points before it and reverseRoute starts at it.
	 */
	int splitIndex;
	String currentTime;
	BusStop busStop;

	/** Tracking settings */
	String locationUpdateStartTimer;
	/**
	 * Minimum distance argument for the tracking GPS updates, parsed with Float.valueOf in
	 * requestLocationUpdates; a value that does not parse means no updates are requested.
	 */
	String userLocationUpdate;
	String locationUpdateNotifyTimer;
	/**
	 * Raw user_accuracy preference text; loadSettings parses it into accuracyThreshold.
	 */
	String userAccuracy;
	String emergencyContactsFlag;
	String shareTrackFlag;
	/**
	 * Compared with TRUE, ignoring case, in updateStopInfo to decide whether the info window shows
	 * the reminder button.
	 */
	String busStopReminderFlag;
	/**
	 * Largest fix accuracy radius, in metres, that trackingListener still publishes. A fix
	 * reporting 25 m is sent when this is 30 and skipped when it is 20; the value stays 0 until
	 * loadSettings parses one.
	 */
	float accuracyThreshold;
	String busStopStatus;
	String busStopRouteId;
	String busMsisdn;   //Bus mobile Number
	/**
	 * Last onpathbuslocation text from a bus message, expected as "lat,lng"; checkShuttleProximity
	 * parses it and checkArrival matches it against route points.
	 */
	String onPathBusLocation;
	/**
	 * Alert type of the last bus message; 0 and 10 are treated as position updates and 2 as a bus
	 * leaving the map.
	 */
	String alertType;
	/**
	 * Set from RouteMatcher.isNearPath with 200.0 as its distance argument on every position
	 * message of any bus; updateStopInfo uses it to pick between the on-route and deviated notices
	 * for AVERAGE_ETA and EDA.
	 */
	boolean isBusOnRoute;
	/**
	 * Last d_to_opp value from a bus message, copied into each ShuttleStatus it builds.
	 */
	String distanceLabel;
	/**
	 * Heading computed by animateMarker on each animation frame, from the marker's current
	 * position toward its target, and applied as the rotation of the flat bus icon.
	 */
	float bearing;
	/**
	 * Assigned in onConnected from getGeofencePendingIntent; once set, later registrations reuse
	 * the same PendingIntent instead of creating another.
	 */
	private PendingIntent geofencePendingIntent;
	/**
	 * The combined feedback and escalation dialog; sendFeedback's callbacks dismiss it when the
	 * server answers.
	 */
	private Dialog feedbackEscalationDialog;
	/**
	 * Category spinner of the combined dialog; refreshFeedbackSpinner rebinds it when a radio
	 * button is chosen.
	 */
	private Spinner feedbackSpinner;
	/**
	 * Input fields of the contacts dialog, reassigned each time showContactsDialog opens. They
	 * stay null until then, so loadShareContacts, saveEmergencyContacts and the contact-pick
	 * results need that dialog to have been opened.
	 */
	EditText companyDeskInput,alertNumberEdit1,alertNumberEdit2,alertNumberEdit3,reachSafeDeskInput;
	/**
	 * Name labels for the two share contacts and the help-desk number labels of the contacts
	 * dialog.
	 */
	TextView contactName1Text,contactName2Text,policeNumText,ambulanceNumText;
	/**
	 * Call buttons for share slots 2 and 3, made visible by loadShareContacts only when a saved
	 * contact fills the slot.
	 */
	ImageButton contactCallButton2,contactCallButton3;
	EditText commentInput;
	Dialog feedbackDialog;
	/**
	 * Countdown created by startCountdown when tracking starts; when it runs out, shareTrackViaSms
	 * offers the SMS share again. stopTracking(String) cancels it.
	 */
	CountDownTimer shareTimer;
	AlertDialog confirmDialog;
	/**
	 * Position parsed from the latitude and longitude fields of the latest accepted bus message.
	 */
	LatLng busLatLng;
	/**
	 * Category text chosen in whichever feedback or escalation spinner is open. The prompt row at
	 * position 0 sets it to "", so isNotBlank rejects OK until a real category is picked.
	 */
	private String spinnerOption;
	private RadioGroup radioGroup;
	/**
	 * Radio buttons of the combined dialog; the choice arrives through the group's checked-change
	 * listener, which sets the two flags below.
	 */
	private RadioButton feedbackRadioButton;
	private RadioButton escalationRadioButton;
	/**
	 * Which radio button of the combined dialog is chosen. Both flags start false, and OK then
	 * asks the user to choose feedback or escalation before any check of the category or text.
	 */
	private boolean escalationSelected;
	private boolean feedbackSelected;
	/**
	 * Created and registered by registerMessageReceiver on RefreshTask's background thread, and
	 * unregistered in onDestroy.
	 */
	private MqttServiceDelegate.MessageReceiver messageReceiver;
	/**
	 * Reassigned on every findMarkerForBus call to walk busMarkers from its start.
	 */
	private Iterator<Map.Entry<String,Marker>> markerIterator;
	/**
	 * Follows the user with the camera until a route is drawn. onCreate registers it on every
	 * enabled provider; refreshMap and onDestroy remove it.
	 */
	LocationListener locationListener;
	/**
	 * GPS listener active only between startTracking(String) and stopTracking(String); it stores
	 * each fix in app.lastLocation and publishes fixes that pass the accuracy check.
	 */
	LocationListener trackingListener;
	Button pictureButton;
	Dialog profileDialog;
	/**
	 * Media store entry that captureImageFromCamera creates for the camera to write into; its
	 * result is cropped when request code 2016 returns.
	 */
	Uri photoUri;
	/**
	 * secondBitmap holds the last cropped profile picture and is recycled before it is replaced;
	 * bitmap holds the stored picture that loadBackgroundImage decodes.
	 */
	Bitmap photoBitmap,secondBitmap,bitmap;
	/**
	 * Spinner of the single-purpose feedback and escalation dialogs; its selected text is sent as
	 * the category.
	 */
	Spinner categorySpinner;
	private String prevApproachingSchedule="";
	ArrayList<String> routeIds=new ArrayList<String>();
	/**
	 * One geofence per bus stop of the loaded route, with a 100 m radius and enter and exit
	 * transitions. loadBusStops rebuilds it and onConnected registers it.
	 */
	private List<Geofence> geofenceList = new ArrayList<Geofence>();
	String lastLocation="";
	/**
	 * Other countdowns kept on the screen; statusTimer and aboutTimer start as null and alarmTimer
	 * below likewise.
	 */
	CountDownTimer aboutTimer=null;
	CountDownTimer statusTimer=null;
	/**
	 * Latest non-empty isTripStarted value from any bus message. YES lets position messages
	 * through and NO removes the bus; a message without the field reuses the value left by an
	 * earlier message.
	 */
	String tripStarted="";
	/**
	 * Stays "Unavailable" until a status update replaces it.
	 */
    // bus on-off status
	String availabilityStatus="Unavailable";
	/**
	 * Set by logout just before registration opens; onDestroy then cancels the track notification
	 * instead of posting the app-closed notice.
	 */
	boolean isLoggedOut=false;

	/**
	 * Main-thread handler for the route subscription; refreshMap posts message 102 to it after
	 * each redraw.
	 */
	@SuppressLint("HandlerLeak")
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 102 is the only code this handler acts on; any other message is ignored.
			if (msg.what==102) {
				try{
					SubscribeTask t=new SubscribeTask();
					// selectedRoute is read when the message is handled, not when it was posted,
					// so a route changed in the meantime is the one subscribed.
					t.execute(new String[]{selectedRoute});
				}catch(Exception e){
					e.printStackTrace();
					app.reportException(e);
				}
			}
		}
	};
	/**
	 * True while a track started on this screen is running; onDestroy then posts the app-closed
	 * notification unless the user logged out.
	 */
	boolean closeNoticeEnabled=false;
	int currentIndex=0;
	float lastDistance=0.0f;
	String firstMessage="";
	String secondMessage="";
	String thirdMessage="";
	int etaMinutes=0;
	/**
	 * When true, the next line updateEta builds reads "Approaching Bus stop" whatever the time or
	 * distance; updateEta clears it after each line for a bus not past the stop.
	 */
	boolean approachingStop=false;
	/**
	 * Stops from the destination stop onward, filled by splitWayPoints; a reminder stop found here
	 * makes checkShuttleProximity set currentDirection to R.
	 */
	ArrayList<LatLng> remainingWayPoints=new ArrayList<LatLng>();
	/**
	 * Positions of the stops in the same order as busStops; loadBusStops refills it and
	 * resetBusStops clears it.
	 */
	ArrayList<LatLng> busStopLatLngs=new ArrayList<LatLng>();
	/**
	 * Cleared in onCreate and at the start of RouteSelectTask.onPostExecute, which then loads the
	 * route map while it is false.
	 */
	boolean isAlarmSet=false;
	/**
	 * selectedRoute at the moment the reminder was set. Bus messages run checkShuttleProximity
	 * only while it matches, ignoring case, the route segment of the message topic.
	 */
	String reminderRoute=null;
	CountDownTimer alarmTimer=null;
	/**
	 * Other per-screen state: recentStops, busLocationStr and the timers above hold values between
	 * callbacks.
	 */
	String busLocationStr="";
	ArrayList<String> recentStops=new ArrayList<String>();
	/**
	 * Read by showBusStopAlarmDialog so that a notification is added while the screen is in the
	 * background.
	 */
	boolean isPaused=false;

	/**
	 * List of bus stop markers on the map.
	 */
	// markers of the bus stops
	ArrayList<Marker> stopMarkers = new ArrayList<>();

	/**
	 * Custom information view shown when a bus stop marker is selected on the map.
	 */
	private ViewGroup markerInfoView;

	/**
	 * Handles long presses on the reminder button of the marker's information window.
	 */
	private LongPressTouchListener infoWindowHelper;

	/**
	 * Camera or gallery chooser built by showCaptureSelector; each call replaces the previous
	 * dialog object.
	 */
	Dialog dialog;

	/**
	 * {@link SupportMapFragment} reference for showing the map.
	 */
	private SupportMapFragment mapFragment;

	/**
	 * Used to look up the map fragment.
	 */
	private FragmentManager fragmentManager;

	/**
	 * {@link MapWrapperLayout} reference to show the custom information window on top of the markers.
	 */
	MapWrapperLayout mapWrapper;

	String currentRoute;

	/**
	 * Text view in the custom information window of the marker.
	 */
	TextView etaText;

	/**
	 * Text view in the custom information window which shows the bus stop name.
	 */
	TextView busStopNameText;

	/**
	 * Keeps track of the active bus stop marker.
	 */
	Marker activeMarker;

	/**
	 * Name of the selected bus stop.
	 */
	String currentBusStopName = "";

	/**
	 * First segment of the last MQTT topic; only topics whose first segment equals rsshuttle,
	 * ignoring case, are handled.
	 */
	String topicApp = "";

	/**
	 * {@link LocationManager} reference to access user location.
	 */
	LocationManager locationManager;

	/**
	 * Instance of {@link VTShuttleApplication} used to report analytics and exceptions.
	 */
	VTShuttleApplication app;

	/**
	 * Points of the route shown on the map.
	 */
	// route line
	public List<LatLng> routePoints = new ArrayList<>();

	/**
	 * Name list of bus stops
	 */
	ArrayList<String> busStopNames = new ArrayList<>();

	/**
	 * {@link ArrayList} of Route Names.
	 */
	ArrayList<String> routeNames = new ArrayList<>();

	/**
	 * Items of the route type filter spinner.
	 */
	ArrayList<String> routeList = new ArrayList<>();

	/**
	 * {@link JSONArray} for storing all routes available.
	 */
	JSONArray routesArray = null;

	/**
	 * {@link ArrayList} of {@link BusStop} instances.
	 */
	ArrayList<BusStop> busStops = new ArrayList<>();

	/**
	 * {@link ImageButton} to show the whole route on the map.
	 */
	ImageButton leftImageButton;

	/**
	 * {@link ImageButton} to set a reminder for a bus stop.
	 */
	ImageButton reminderButton;

	/**
	 * {@link Spinner} for filtering the routes by type.
	 */
	Spinner routeTypeSpinner;

	/**
	 * {@link Spinner} for displaying the active Bus Routes.
	 */
	Spinner routeSpinner;

	/**
	 * {@link ArrayAdapter} for the route type filter spinner.
	 */
	ArrayAdapter<String> routeTypeAdapter;

	/**
	 * Currently selected route
	 */
	String selectedRoute = null;

	/**
	 * {@link ProgressDialog} instance.
	 */
	ProgressDialog progressDialog;

	/**
	 * Set by refreshMap once a route is drawn. From then on locationListener no longer moves the
	 * camera; while it is false at setup, setupViews shows the plain app message.
	 */
	boolean routeDrawn = false;

	/**
	 * {@link HashMap} with a {@link ShuttleStatus} per key.
	 */
	HashMap<String, ShuttleStatus> busInfoMap;

	/**
	 * Text view of the scrolling app message.
	 */
	TextView statusText;

	/**
	 * {@link ArrayAdapter} instance for the route spinner.
	 */
	ArrayAdapter<String> routeAdapter;

	/**
	 * {@link ArrayAdapter} instance for busStop spinner.
	 */
	ArrayAdapter<String> busStopAdapter;

	/**
	 * {@link Spinner} for selecting a bus stop.
	 */
	Spinner busStopSpinner;

	/**
	 * ETA or EDA lines for the selected stop, one per bus. Each updateEtas call starts it empty,
	 * and joinLines turns it into the info window text with a <br> between lines.
	 */
	ArrayList<String> etaList = null;

	/**
	 * One of LIVE_ETA, AVERAGE_ETA or EDA, set by loadSettings. Until one is set, updateEta's
	 * switch falls to its default branch and adds no line.
	 */
	String etaMode = "";

	/**
	 * Route spinner position of the last route that started loading; restored when a later choice
	 * is made without network.
	 */
	int lastRoutePosition = 0;

	/**
	 * Set by updateEtas. In LIVE_ETA mode a true value makes a stop selection call requestEta for
	 * fresh speed data instead of just opening the info window.
	 */
	boolean busCrossed = false;

	/**
	 * Alarm marker drawn over the reminded stop. Its title is the stop name, which the info window
	 * and the long-press handler compare with the pressed marker's title.
	 */
	Marker reminderStop = null;

	/**
	 * Notice above the map for no routes, no buses or the request to select a route; the first
	 * accepted bus message hides it.
	 */
	TextView noBusesText;

	/**
	 * True between showReminderDialog's OK and clearReminder; the long-press handler reads it to
	 * offer removal instead of a new reminder.
	 */
	boolean reminderSet = false;

	/**
	 * 16-second countdown started by updateStopInfo that refreshes the open info window when it
	 * runs out; a map click cancels it.
	 */
	CountDownTimer etaTimer;

    /**
     * Static, so every instance of this activity uses the same map object. configureMap assumes it
     * is already assigned; a null map ends up in its catch block.
     */
    // Map related
    public static GoogleMap map;

    /**
     * Adapter over spinnerOptionList for whichever feedback spinner is open; rebuilt each time the
     * list changes.
     */
    ArrayAdapter<String> feedbackAdapter;
    /**
     * Compared with each stop's location name in loadBusStops; a match sets currentStopLocation.
     */
    String currentStatus;

    /**
     * Category rows shared by all three feedback dialogs; each dialog clears and refills it, so
     * only the last one built holds its rows.
     */
    ArrayList<String> spinnerOptionList = new ArrayList<String>();

    /**
     * Route segment (index 2) of the last MQTT topic; a message is handled only when it matches
     * selectedRoute, ignoring case.
     */
    String messageRouteId = "";
    /**
     * Cancelled when tracking stops, together with shareTimer.
     */
    CountDownTimer deviationTimer = null;
    /**
     * Body of the last successful etaRequest. LIVE_ETA reads its RouteSpeedDetails segments, and
     * an empty value makes updateEtas set busCrossed.
     */
    String etaResponse = "";

	/**
	 * The activity as a Context, captured so anonymous listeners and callbacks can build dialogs
	 * and requests without qualifying this.
	 */
	final Context activityContext = this;

	/**
	 * F or R, set by checkShuttleProximity from whether the reminder stop lies before or from the
	 * destination; checkArrival raises the alarm only when the bus direction matches it.
	 */
	String currentDirection;

	/**
	 * Rebuilt by shareWithContacts from the two entered numbers; it holds only the numbers that
	 * passed validation, each paired with a contact name or Unknown.
	 */
	ArrayList<StringPair> shareContactList;

	// map routes
	public List<LatLng> forwardRoute;

	// last location from bus
	LatLng lastLatLng = null;

	/**
	 * Formatted travel time of the last bus line built in AVERAGE_ETA or LIVE_ETA mode.
	 */
	String etaTimeText = "";

    // labels shown for each bus
	private HashMap<String, String> vehicleNumbers = new HashMap<String,String>();

    // route direction of the selected stop (F or R)
	String direction;

	/**
	 * Set once the reminder alarm fires so later bus messages do not raise it again; clearReminder
	 * and a newly set reminder reset it.
	 */
	boolean arrivalHandled = false;

	// destination on Map
	LatLng destination;

	// route boundary  for estimating direction
	ArrayList<LatLng> forwardBoundary = new ArrayList<LatLng>();

    /**
     * BusStop to marker map. resetBusStops and loadBusStops replace it with an empty map;
     * putStopMarker fills it.
     */
    private HashMap<BusStop, Marker> stopMarkerMap;

    /**
     * Saved in onCreateOptionsMenu. setStopTrackVisible and the trackMe case read it, so both need
     * the menu to have been created.
     */
    Menu optionsMenu;
    /**
     * Name field of the profile dialog; updateProfile's success callback saves its text at reply
     * time.
     */
    EditText nameEditText;

    /**
     * File path of a profile picture chosen in the open profile dialog, "" when none.
     * updateProfile sends it and saves it as picturePath on success; cancelling the dialog clears
     * it.
     */
    private String imagePath = "";
    /**
     * Position of the stop whose name matches currentStatus, set while loadBusStops reads the
     * route.
     */
    LatLng currentStopLocation = null;

    /**
     * Route names split by routeType; like routeNames, index 0 of each list is the spinner hint,
     * so route position p is the p-th real route.
     */
    ArrayList<String> pickupNames = new ArrayList<>(),
            dropNames = new ArrayList<>();

    /**
     * routeId to routeName, filled by loadRoutes; getKeyByValue reverses it to find the id of a
     * stored route name.
     */
    HashMap<String, String> routeNamesById = new HashMap<>();

	/**
	 * Request code for the camera capture; the gallery chooser uses 2017, the crop step 2018, and
	 * the contact picker 2 and 3.
	 */
	private static final int CAPTURE_IMAGE_ONLY_REQUEST_CODE = 2016;
	/**
	 * Other values about the selected stop and route kept on the screen between callbacks.
	 */
	String mobileTrackingNo;
	String viewBusStopName;
	String selectedStopName;
	String selectedRouteName;
	String selectedRouteId;
    /**
     * From the route-map reply. "0" marks a one-way route, where a bus past the stop counts as
     * crossed; any other value lets routeDistance wrap past the route's end.
     */
    String circularTrip = "0";

    /**
     * Bus id to marker, created on first use by initBusMarkers; refreshMap clears it when a route
     * is redrawn.
     */
    private HashMap<String, Marker> busMarkers;
    /**
     * Bus segment (index 3) of the last MQTT topic, used as the key in busInfoMap and busMarkers.
     */
    String busId;
    /**
     * Last clientTime from a bus message, stored in each ShuttleStatus and shown as the age of the
     * update by buildEtaText.
     */
    String clientTime;

    /**
     * Position of the reminder stop; while it and reminderRoute are set, each bus message of that
     * route goes through checkShuttleProximity.
     */
    Location reminderLocation = null;

	/**
	 * Location services client used here only to register the stop geofences; onCreate builds it
	 * and loadBusStops connects it.
	 */
	private GoogleApiClient apiClient;
	String statusMessage;
    String driverName;

	/**
	 * Confirms logout. The warning text differs while tracking is active, and confirming then
	 * publishes one last location before the preferences are cleared.
	 */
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
			// Tracking state decides the warning, so the user learns that logging out also affects
			// an active track.
			if(app.trackingActive){
				message=getResources().getString(R.string.logout_with_tracking_on_warning);
			}else{
				message=getResources().getString(R.string.logout_warning);
			}
			dialogMessage.setText(message);
			yesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if(app.trackingActive){
						// Sent before logout clears the preferences, because publishMessage reads
						// the msisdn and TrackId from them while building the message.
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
			// Analytics event for the dialog being shown, sent whether or not the user confirms.
			app.sendReport("Logout Menu Item","showCustomLogoutDialog","Logout Dialog shown");

		}catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}

	}
	/**
	 * Clears the stored user preferences, writes the user key back so it survives, then opens
	 * registration and finishes this screen.
	 */
	private void logout(){
		String msisdn="";
		try{
			// The key is read before clearing. If reading throws, msisdn stays "" and that empty
			// value is written back below.
			msisdn=app.getStringPreference(AppConstants.USER_KEY);
			PreferenceStore.getInstance().clearPreferences(this, "rs_shuttle_users");
		}catch(Exception e){
		    e.printStackTrace();
			app.reportException(e);
		}

		// Set before registration opens and this screen finishes, so onDestroy cancels the track
		// notification and skips the app-closed notice.
		isLoggedOut=true;
		// keep the user key across the cleared preferences
		app.setStringPreference(AppConstants.USER_KEY, msisdn);
		openEmployeeRegistration();

	}
	/**
	 * Confirmation used for the back button. Confirming unsubscribes the selected route's topic,
	 * sends a local close broadcast inside the app, and finishes the screen.
	 */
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
			// Tracking state decides the warning text, as in the logout dialog.
			if(app.trackingActive){
				message=getResources().getString(R.string.exit_with_tracking_on_warning);
			}else{
				message=getResources().getString(R.string.exit_warning);
			}
			dialogMessage.setText(message);
			yesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exitDialog.dismiss();
					// No topic has been subscribed while no route has been selected, so there is
					// nothing to unsubscribe.
					if(selectedRoute!=null){
						unsubscribeCurrentTopic(selectedRoute);
					}
					try{
						// LocalBroadcastManager delivers this intent only to receivers inside the
						// app process; a failure here does not stop the screen from finishing.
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



	/**
	 * Asks the server to open a track for this user. StatusCode 200 hands the reply to
	 * handleTrackResponse, which starts local tracking and opens the SMS share; 201 or an
	 * unreadable reply shows the start failure notice, and other codes show nothing.
	 */
	private void startTracking(){
		try{
			JsonRequestTask jsonRequestTaskForStartTracking = new JsonRequestTask(activityContext, "https://transit-api.example/user/startTracking.html", getResources().getString(R.string.request_type_post), null);
			// The phone number is read from the user preferences and the tenant from app
			// preferences; both go into the POST body.
			String phoneNumber=PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "msisdn");
			String tenantId=app.getStringPreference("TenantId");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("MSISDN", phoneNumber);
			params.put("tenantId", tenantId);
			jsonRequestTaskForStartTracking.execute(new HashMap[]{params});

			// Dialogs are only shown or dismissed while the activity is not finishing, since its
			// window may already be going away.
			if(!isFinishing()){
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			}
			jsonRequestTaskForStartTracking.setCallback(new ResultCallback() {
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
						// 200 carries the TrackId and optional TrackURL that handleTrackResponse
						// reads from the same body.
						if(statuscode.equalsIgnoreCase("200")){
							handleTrackResponse(result);
						}else if(statuscode.equalsIgnoreCase("201")){
							MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.start_tracking_failure), Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
						}
					}catch(Exception e){
						MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.start_tracking_failure), Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
						e.printStackTrace();
					}

				}
				@Override
				public void onFailure(String reason) {
					// A transport failure only closes the progress dialog; no notice is shown.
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


	/**
	 * Asks the server to close the stored TrackId. StatusCode 200 or 213 ends tracking locally;
	 * any other code shows the server's Status text, which stays null when the reply has no Status
	 * field.
	 */
	private void stopTracking(){
		try{
			JsonRequestTask jsonRequestTaskForStopTracking = new JsonRequestTask(activityContext,"https://transit-api.example/user/stopTracking.html", getResources().getString(R.string.request_type_post), null);
			HashMap<String, String> params=new HashMap<String, String>();
			String phoneNumber=PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "msisdn");
			// TrackId was stored by startTracking(String) when the track began.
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
			jsonRequestTaskForStopTracking.setCallback(new ResultCallback() {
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
						// 213 is accepted like 200, so the local stop also happens for that code.
						if (statusCode.equalsIgnoreCase("200") || statusCode.equalsIgnoreCase("213")) {
							handleStopTrackingResponse(result);
						} else{
							MessageHelper.getInstance(VTShuttleHomeActivity.this).show(message, Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));

						}
						// The analytics event is sent for every parsed reply, whatever its status
						// code.
						app.sendReport("STOP TRACKING MENU ITEM","stopTracking","Stop Tracking service is called");

					} catch (final Exception e) {
						MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.stop_tracking_failure), Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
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

	/**
	 * Splits the route at the destination set from the route's UPOINT entry. Without a destination
	 * both halves are the whole route and both stop lists stay empty.
	 */
	private void splitWayPoints(){
		try{
			forwardBoundary = new ArrayList<LatLng>();
			reverseRoute=new ArrayList<LatLng>();
			forwardRoute=new ArrayList<LatLng>();
			remainingWayPoints=new ArrayList<LatLng>();
			if(destination!=null){

				// Index of the route point that findSplitIndex picks for the destination; the two
				// halves meet there.
				splitIndex=LocationHelper.getInstance().findSplitIndex(destination, routePoints);

				int endPointSize=routePoints.size();
				// subList(0, splitIndex) ends before the split point: with 10 points and
				// splitIndex 4, forwardRoute is points 0 to 3 and reverseRoute points 4 to 9.
				forwardRoute=routePoints.subList(0, splitIndex);
				reverseRoute=routePoints.subList(splitIndex, endPointSize);
				Log.v("TAG", "farwardpoint size........." + forwardRoute.size());
				Log.v("TAG","mBackwardWayPoint size........."+reverseRoute.size());
				boolean shouldAdd=false;

				// stops before the destination form the forward boundary, the destination and later stops the rest
				for(int i=0;i<busStops.size();i++){
					// LatLng equality is exact, so the split starts only at a stop whose
					// coordinates equal the destination; if none does, every stop lands in
					// forwardBoundary.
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
				forwardRoute=routePoints;
				reverseRoute=routePoints;
			}
		}catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * Non-cancelable dialog announcing that the bus reached the reminder stop. Its OK removes the
	 * reminder marker, clears the reminder state, stops the looping beep and removes the
	 * notification.
	 */
	private void showBusStopAlarmDialog(){
		try{
			final Dialog dialog=new Dialog(VTShuttleHomeActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.alarmtriggerdialog);

			Button okButton=(Button) dialog.findViewById(R.id.dialog_ok);
			TextView dialogMessage=(TextView) dialog.findViewById(R.id.dialog_message);
			// Fallback text for when the reminder marker is already gone.
			String traceMessage="Bus is at requested stop";
			if(reminderStop!=null){
				// The marker's title is the stop name, copied from the pressed stop marker in
				// showReminderDialog.
				traceMessage="Bus is at "+reminderStop.getTitle();
			}
			dialogMessage.setText(traceMessage);
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the marker before clearReminder matters, because clearReminder only
					// drops the reference.
					dialog.dismiss();
					if (reminderStop != null) {
						reminderStop.remove();
					}
					clearReminder();
					stopBeep();
					cancelTrackNotification(VTShuttleHomeActivity.this);

				}})
			;
			// The dialog is created fresh on each call, so the isShowing check is true only for
			// this object.
			if(!isFinishing()){
				if (!dialog.isShowing()) {
					dialog.setCancelable(false);
					dialog.show();
					// A notification is posted only while the screen is paused. Otherwise the dialog
					// alone is shown.
					if (isPaused) {
						showNotification(traceMessage);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}

	}
	/**
	 * Empties the stop collections and leaves only the hint row in the stop spinner. geofenceList
	 * is left as it is.
	 */
	private void resetBusStops(){
		try{
			busStops.clear();
			stopMarkerMap=new HashMap<BusStop, Marker>();
			busStopNames.clear();
			stopMarkers.clear();
			busStopLatLngs.clear();
			// Row 0 is always the hint, which is why stop spinner position p maps to busStops
			// index p - 1 elsewhere.
			busStopNames.add(getResources().getString(R.string.busstop_spinner_hint));
			busStopSpinner.setAdapter(busStopAdapter);
			busStopSpinner.setVisibility(View.VISIBLE);
		}catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * Copies the tracking and display settings from app preferences into fields. etaMode changes
	 * only for one of the three known etaType values; any other value returns early and keeps the
	 * previous mode.
	 */
	private void loadSettings(){
		try{
			// These stay as text; requestLocationUpdates and startTracking(String) parse them when
			// needed.
			locationUpdateStartTimer= app.getStringPreference("location_update_start_timer");
			userLocationUpdate= app.getStringPreference("user_location_update");
			locationUpdateNotifyTimer= app.getStringPreference("user_location_update_notify_timer");
			userAccuracy= app.getStringPreference("user_accuracy");
			emergencyContactsFlag= app.getStringPreference("emergencyContactsFlag");
			shareTrackFlag= app.getStringPreference("shareTrackFlag");
			busStopReminderFlag= app.getStringPreference("busStopReminderFlag");
			// A missing or non-numeric user_accuracy keeps the earlier accuracyThreshold.
			try{
				accuracyThreshold=Float.valueOf(userAccuracy);
			}catch(Exception e){
				e.printStackTrace();
			}
			String etaType=app.getStringPreference("etaType");
			String configuredEtaMode;
			// A null etaType makes the string switch throw NullPointerException; the outer catch
			// then leaves etaMode unchanged.
			switch(etaType){
				case "LIVE_ETA":
					configuredEtaMode="LIVE_ETA";
					break;
				case "AVERAGE_ETA":
					configuredEtaMode="AVERAGE_ETA";
					break;
				case "EDA":
					configuredEtaMode="EDA";
					break;
				default:
					return;
			}
			etaMode=configuredEtaMode;
		}catch(Exception e){
			e.printStackTrace();

		}
	}

	/**
	 * Wires the map, the custom info window, the three spinners and their listeners, fills the
	 * route lists from the cached routesArray, and ends by loading settings. onCreate calls it
	 * after adding the hint rows the adapters wrap.
	 */
	@SuppressLint("InflateParams")
	private void setupViews() {

		fragmentManager = getSupportFragmentManager();
		mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.mapview);
		mapWrapper = (MapWrapperLayout) findViewById(R.id.map_wrapper_layout);
		// getMap returns null while the map is not ready. map is static, so it then keeps whatever
		// an earlier instance assigned, or null.
		if (mapFragment.getMap() != null) {
			map = mapFragment.getMap();
			map.setInfoWindowAdapter(new MarkerInfoAdapter());
		}
		try {
			// Marker clicks select the matching spinner row, reset every stop icon, highlight the
			// clicked stop and compute ETAs for it.
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {

					try {

						// A new BusStop is built from the marker's title and position only to
						// carry them into updateEtas and requestEta.
						BusStop stop = new BusStop(marker.getTitle(), marker.getPosition());
						currentBusStopName = stop.getLocationName();
						// The row is found by exact name; a marker whose title matches no stop
						// row, such as a bus marker, leaves the spinner as it is.
						for (int i = 0; i < busStopNames.size(); i++) {
							if (busStopNames.get(i).equals(currentBusStopName)) {
								busStopSpinner.setSelection(i);
								break;
							}
						}
						// Index i of stopMarkers is the marker of busStops index i, since
						// loadBusStops appends to both in the same step.
						for (int i = 0; i < busStops.size(); i++) {
							stopMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop));
						}

						// Bus markers are titled with the route name (addBusMarker uses the
						// shuttle name, set to selectedRoute), so a click on a bus is consumed
						// here after the stop icons are reset.
						if (selectedRoute != null && marker.getTitle().toString().equalsIgnoreCase(selectedRoute)) {
							return true;
						}
						marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_selected));
						activeMarker = marker;
						// With no buses known, returning false lets the map run its default click
						// handling, which opens this marker's info window with only the stop name.
						if (busInfoMap != null && busInfoMap.size() == 0) {
							return false;
						}
						app.sendReport("ETA_REQUESTS", "Bus Stop Marker Clicked", "ETA/EDA Request for " + currentBusStopName + " stop");
						updateEtas(stop, true);
						// In LIVE_ETA mode, busCrossed means missing speed data or a bus past the
						// stop. The click is consumed, and requestEta's reply reopens the window
						// through updateEtas.
						if (etaMode.equalsIgnoreCase("LIVE_ETA") && busCrossed) {
							requestEta(stop, true);
							return true;
						}
						// Returning false lets the map open the info window, whose getInfoWindow
						// shows the ETA lines just built.
						return false;
					} catch (Exception e) {
						e.printStackTrace();
						app.reportException(e);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
		try {
			if (map != null)
				mapWrapper.init(map, dpToPx(this, 59));
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
		// Needed by requestLocationUpdates, the menu's GPS checks and onCreate's provider loop,
		// all of which run after setupViews.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		leftImageButton = (ImageButton) findViewById(R.id.routeButton);
		noBusesText = (TextView) findViewById(R.id.nobusesalert);

		// Inflated once with no parent; getInfoWindow returns this same view for every marker.
		markerInfoView = (ViewGroup) getLayoutInflater().inflate(R.layout.marker_info, null);
		etaText = (TextView) markerInfoView.findViewById(R.id.marke_info);
		busStopNameText = (TextView) markerInfoView.findViewById(R.id.busStopName);
		reminderButton = (ImageButton) markerInfoView.findViewById(R.id.reminderAboutBusStop);

		// Long press on the alarm button of the info window: it sets, moves or removes a reminder
		// depending on the ETA lines and any existing reminder.
		infoWindowHelper = new LongPressTouchListener(reminderButton) {
			@Override
			public void onLongPress(View view, Marker marker) {
				// A reminder is allowed only when etaList has at least one line without the
				// bus-crossed text. A null or empty list, or one where every bus has crossed,
				// leads to the warning instead.
				boolean cancelRecurringReminders = false;
				if (etaList != null && etaList.size() > 0) {
					int i = 0;
					for (; i < etaList.size(); i++) {
						if (!etaList.get(i).contains(getResources().getString(R.string.bus_already_crossed_stop)))
							break;
					}
					if (i == etaList.size())
						cancelRecurringReminders = false;
					else
						cancelRecurringReminders = true;

				}
				if (cancelRecurringReminders) {
					if (reminderSet) {
						// reminderSet without a reminderStop leaves the long press with no
						// effect.
						if (reminderStop == null) {
							return;
						}
						// Long-pressing the stop that already holds the reminder offers removal;
						// any other stop offers to move the reminder there.
						if (marker.getTitle().equalsIgnoreCase(reminderStop.getTitle())) {
							showRemoveReminderDialog();
						} else {
							showReminderDialog(marker);
						}
					} else {
						showReminderDialog(marker);
					}
				} else {
					MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.bus_crossed_warning_to_set_reminder), 0,
							getResources().getColor(R.color.info_color));
				}
			}
		};
		reminderButton.setOnTouchListener(infoWindowHelper);

		leftImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fits the camera to the whole route with 60 as padding; before a route is loaded
				// the button does nothing.
				if (routePoints != null && routePoints.size() != 0)
					LocationHelper.getInstance().fitRoute(routePoints, map, 60);

			}
		});

		statusText = (TextView) findViewById(R.id.tv_app_scroll_message);
		routeTypeSpinner = (Spinner) findViewById(R.id.routesFilter);
		// Row 0 is the trip hint: isEnabled keeps it from being picked, and only its dropdown row
		// gets the arrow icon.
		routeTypeAdapter = new ArrayAdapter<String>(this, R.layout.routes_dropdown_textview, R.id.route_list_item, routeList) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView.findViewById(R.id.route_list_item);
				if (position == 0) {
					mTextView.setTextColor(Color.WHITE);
					mTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp), null);
				} else {
					mTextView.setTextColor(Color.WHITE);
					mTextView.setCompoundDrawables(null, null, null, null);
				}
				return mView;
			}

			@Override
			public boolean isEnabled(int position) {
				if (position == 0) {
					// Disable hint
					return false;
				} else {
					return true;
				}
			}
		};
		routeTypeAdapter.setDropDownViewResource(R.layout.routes_dropdown_textview);
		routeTypeSpinner.setAdapter(routeTypeAdapter);

		busStopSpinner = (Spinner) findViewById(R.id.bus_stop_spinner);
		busStopSpinner.setVisibility(View.VISIBLE);
		// Same hint handling for the stop list; the adapter wraps busStopNames, so refilling that
		// list changes the rows shown.
		busStopAdapter = new ArrayAdapter<String>(this, R.layout.routes_dropdown_textview, R.id.route_list_item, busStopNames) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView.findViewById(R.id.route_list_item);
				if (position == 0) {
					mTextView.setTextColor(Color.WHITE);
					mTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp), null);
				} else {
					mTextView.setTextColor(Color.WHITE);
					mTextView.setCompoundDrawables(null, null, null, null);
				}
				return mView;
			}

			@Override
			public boolean isEnabled(int position) {
				if (position == 0) {
					// Disable hint
					return false;
				} else {
					return true;
				}
			}
		};
		busStopAdapter.setDropDownViewResource(R.layout.routes_dropdown_textview);

		routeSpinner = (Spinner) findViewById(R.id.route_change_dialog_spinner);
		routeSpinner.setVisibility(View.VISIBLE);
		// routeAdapter starts over routeNames here; the type listener later rebuilds it over
		// pickupNames or dropNames.
		setupRouteAdapter(routeNames);
		routeAdapter.setDropDownViewResource(R.layout.routes_dropdown_textview);
		// Cached routes JSON from preferences; an empty value skips loading the route list at
		// startup.
		String routesJson = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "routesArray");
		// Restores the saved route type first, because loadRoutes reads the type spinner's
		// selection to decide which list and stored route to select.
		try {restoreRouteSelection();} catch (Exception e) {e.printStackTrace();app.reportException(e);}
		try {
			if (!routesJson.isEmpty()) {
				routesArray = new JSONArray(routesJson);
				loadRoutes(routesArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
		// Leaves the stop spinner with just its hint until a route's stops are loaded.
		try {resetBusStops();}catch (Exception e) {e.printStackTrace();app.reportException(e);}
		routeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				//check if routeNames list isn't empty and has values
				if (routeNames != null && routeNames.size() > 0) {
					String text = routeTypeSpinner.getSelectedItem().toString();
					// Saving the type lets restoreRouteSelection select it again on the next
					// start; the route list is then rebuilt from the same cached JSON.
					if (text.equalsIgnoreCase("Pickup")) {
						PreferenceStore.getInstance().saveString(VTShuttleHomeActivity.this, "rs_shuttle_users", "routeType", "Pickup");
						Log.d("VShuttleHomeActivity", "routeFilterSpinner onItemSelected: Pickup");
						setupRouteAdapter(pickupNames);
						routeSpinner.setAdapter(routeAdapter);
						try {
							// routesJson was read once in setupViews, so these rebuilds use the
							// routes cached at startup.
							if (!routesJson.isEmpty()) {
								routesArray = new JSONArray(routesJson);
								loadRoutes(routesArray);
							}
						} catch (Exception e) {
							e.printStackTrace();
							app.reportException(e);
						}
					} else if (text.equalsIgnoreCase("Drop")) {
						PreferenceStore.getInstance().saveString(VTShuttleHomeActivity.this, "rs_shuttle_users", "routeType", "Drop");
						Log.d("VShuttleHomeActivity", "routeFilterSpinner onItemSelected: Drop");
						setupRouteAdapter(dropNames);
						routeSpinner.setAdapter(routeAdapter);
						try {
							if (!routesJson.isEmpty()) {
								routesArray = new JSONArray(routesJson);
								loadRoutes(routesArray);
							}
						} catch (Exception e) {
							e.printStackTrace();
							app.reportException(e);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {

				// Position 0 is the hint and only closes the progress dialog. Any real route
				// starts RouteSelectTask, which unsubscribes the old route's topic and then stores
				// and loads the new one.
				if (NetworkMonitor.getInstance().isNetworkConnected(VTShuttleHomeActivity.this)) {
					try {
						if (routeSpinner.getSelectedItemPosition() != 0) {

							Log.d("VShuttleHomeActivity", "routeName in RouteSpinner" + selectedRoute);
							app.sendReport("Route Change Request", "Route Spinner selection", "Route Updated - " + routeSpinner.getSelectedItem().toString());
							lastRoutePosition = position;
							// selectedRoute still names the previous route here; RouteSelectTask
							// reads the new name from the spinner only in onPostExecute.
							new RouteSelectTask().execute(new String[]{selectedRoute});
						} else {
							if (!isFinishing()) {
								if (progressDialog != null && progressDialog.isShowing())
									progressDialog.dismiss();
							}
						}
					} catch (Exception e) {
						if (!isFinishing()) {
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
						}
						e.printStackTrace();
						app.reportException(e);
					}
				} else {    // no internet connectivity
					if (!isFinishing()) {
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}
					// Without network the spinner goes back to the last route that started
					// loading; if none has, it stays on the new choice.
					if (lastRoutePosition != 0)
						routeSpinner.setSelection(lastRoutePosition);
					MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.no_internet), 0,
							getResources().getColor(R.color.info_color));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Cap the zoom level at 17
		if (map != null) {
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {
					// Moving the camera here fires this listener again at exactly 17, which then
					// passes the check.
					if (position.zoom > 17.0f) {
						map.moveCamera(CameraUpdateFactory.zoomTo(17.0f));
					}
				}
			});
		}
		busStopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Row p is busStops[p - 1]. With no buses, or in LIVE_ETA with no bus past the
				// stop, the stop is highlighted and its window reopened here; in LIVE_ETA with a
				// crossed bus, requestEta loads fresh data first.
				if (position != 0) {
					try {
						// The name check guards against the spinner rows and busStops being out of
						// step after a reload.
						if (busStopSpinner.getSelectedItem().toString().equalsIgnoreCase(busStops.get(position - 1).getLocationName())) {
							currentBusStopName = busStops.get(position - 1).getLocationName();
							for (int i = 0; i < busStops.size(); i++) {
								stopMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop));
							}
							if (busInfoMap != null && busInfoMap.size() == 0) {
								activeMarker = stopMarkers.get(busStopSpinner.getSelectedItemPosition() - 1);
								activeMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_selected));
								map.moveCamera(CameraUpdateFactory.newLatLng(activeMarker.getPosition()));
								// Hiding before showing makes the map draw the reused info view
								// again with the new stop's text.
								if (activeMarker.isInfoWindowShown()) {
									activeMarker.hideInfoWindow();
								}
								activeMarker.showInfoWindow();
							} else {
								app.sendReport("ETA_REQUESTS", "Bus Stop Spinner Clicked", "ETA/EDA Request for " + currentBusStopName + " stop");
								updateEtas(busStops.get(position - 1), false);
								// In EDA and AVERAGE_ETA mode, updateEta has already highlighted
								// the marker and opened its window, since this call passes false
								// for isRequestFromReminder.
								if (!etaMode.equalsIgnoreCase("LIVE_ETA"))
									return;
								if (busCrossed) {
									requestEta(busStops.get(position - 1), false);
								} else {
									activeMarker = stopMarkers.get(busStopSpinner.getSelectedItemPosition() - 1);
									activeMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_selected));
									map.moveCamera(CameraUpdateFactory.newLatLng(activeMarker.getPosition()));
									if (activeMarker.isInfoWindowShown()) {
										activeMarker.hideInfoWindow();
									}
									activeMarker.showInfoWindow();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						app.reportException(e);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		int playServicesStatus;
		// The status is needed only for the error dialog when checkPlayServices fails.
		playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (LocationHelper.getInstance().checkPlayServices(this)) {
			if (map != null) {
				// Once map tiles are loaded, the startup progress dialog closes and configureMap
				// applies the UI settings.
				map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						if (!isFinishing()) {
							if (progressDialog.isShowing())
								progressDialog.dismiss();
						}
						configureMap();
						String routeToShow = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "routeName");
						// ask for a route when none is stored yet
						if ((routeToShow == null || routeToShow.toString().isEmpty()) && routeNames != null && routeNames.size() != 1) {
							noBusesText.setVisibility(View.VISIBLE);
							noBusesText.setText(getResources().getString(R.string.select_route));
						}

					}
				});

				// At startup routeDrawn is still false, so the marquee shows the app message
				// alone; refreshMap later adds the route name.
				if (!routeDrawn)
					showAppMessage();
				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {
						// A click on empty map clears every stop highlight, returns the stop
						// spinner to its hint and stops the info window refresh.
						for (int i = 0; i < busStops.size(); i++) {
							stopMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop));
						}
						busStopSpinner.setSelection(0);
						if (etaTimer != null)
							etaTimer.cancel();
					}
				});

			}
		} else {
			//show the error dialog instead
			GooglePlayServicesUtil.getErrorDialog(playServicesStatus, VTShuttleHomeActivity.this, 9000).show();
		}

		// Settings load last, after the listeners exist; etaMode stays "" until this call.
		loadSettings();
	}

    /**
     * Selects the route type saved by the type listener; with no saved value the spinner stays on
     * its hint.
     */
    private void restoreRouteSelection() {
        String shuttle = PreferenceStore.getInstance().getString(this,
                "rs_shuttle_users", "routeType");
        for (int i = 0; i < routeList.size(); i++) {
            if (shuttle != null && shuttle.equalsIgnoreCase(routeList.get(i))) {
                routeTypeSpinner.setSelection(i);
            }
        }
    }

    /**
     * Applies the map UI settings once tiles are loaded. setMyLocationEnabled needs location
     * permission; without it the call throws SecurityException, and the settings after it in this
     * try are skipped.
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
            // 80 px of top and bottom padding moves the map controls and the camera centre inward
            // by that amount.
            map.setPadding(0, 80, 0, 80);
            // 1 is GoogleMap.MAP_TYPE_NORMAL.
            map.setMapType(1);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }


    /**
     * Confirms removal of the current reminder. OK removes its marker and clears the reminder
     * fields, so bus messages stop running proximity checks.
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
                    if (reminderStop != null) {
                        reminderStop.remove();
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
     * Resets all reminder state together. Bus messages run checkShuttleProximity only while
     * reminderLocation and reminderRoute are set, so clearing them ends the checks. The marker
     * itself is removed by the callers before this.
     */
    private void clearReminder() {
        reminderSet = false;
        arrivalHandled = false;
        reminderLocation = null;
        reminderStop = null;
        reminderRoute = null;
    }

    /**
     * Marquee text after a route is drawn: the server app message followed by the selected route
     * name.
     */
    private void showRouteMessage() {
        String appMgs = PreferenceStore.getInstance().getString(this,
                "rs_shuttle_users", "app_message");
        String userName = PreferenceStore.getInstance().getString(this,
                "rs_shuttle_users", "routeName");
        statusText.setText(appMgs);
        // setSelected(true) is what lets a TextView with marquee ellipsizing scroll.
        statusText.setSelected(true);
        // The length test runs on the app message alone, set just above. A message under 30
        // characters gets the route text plus a run of trailing spaces; a longer one gets the
        // route text with no padding.
        if (statusText.getText().toString().length() < 30) {
            StringBuffer appMessage = new StringBuffer().append(appMgs + " Selected Route: " + userName + "           ");
            statusText.setText(appMessage);
        } else {
            statusText.setText(appMgs + "  Selected Route: " + userName);
        }
    }

    /**
     * Marquee text before any route is drawn: the stored app message padded with spaces and tabs.
     */
    private void showAppMessage() {
        String appMgs = PreferenceStore.getInstance().getString(this,
                "rs_shuttle_users", "app_message");
        statusText.setText(appMgs);
        statusText.setSelected(true);
        statusText.setText(appMgs + "     \t\t\t\t\t\t\t\t\t");
    }


    /**
     * Single-purpose feedback dialog on the shared layout with the radio group hidden. OK requires
     * network, a chosen category and non-blank text, then calls sendFeedback with title Feedback;
     * newlines in the text become spaces.
     */
    @SuppressLint("InflateParams")
    private void showFeedbackDialog() {
        try {
            feedbackDialog = new Dialog(this);
            feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = getLayoutInflater();
            View dialogController = inflater.inflate(R.layout.shuttle_feedback_dialog, null);
            TextView textView = dialogController
                    .findViewById(R.id.dialog_title);
            textView.setText(getString(R.string.feedback));
            radioGroup = dialogController
                    .findViewById(R.id.esc_feed_radio_group);
            radioGroup.setVisibility(View.GONE);
            categorySpinner = dialogController
                    .findViewById(R.id.feeb_back_selector);
            categorySpinner.setVisibility(View.VISIBLE);
            // spinnerOptionList is shared with showEscalationDialog, so it is cleared and rebuilt every
            // time this dialog opens.
            spinnerOptionList.clear();
            spinnerOptionList.add("Select Feedback");
            try {
                // Resources.getString throws only for a missing resource; the app name then stands
                // in as the category.
                spinnerOptionList.add(getResources().getString(R.string.dialog_title).toString());
            } catch (Exception routeexception) {
                spinnerOptionList.add(getResources().getString(R.string.app_name));
                routeexception.printStackTrace();
            }
            spinnerOptionList.add("Driver/Attendant");
            spinnerOptionList.add("REACH SAFE");
            feedbackAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerOptionList);
            feedbackAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(feedbackAdapter);
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the prompt row, so it leaves spinnerOption empty and OK
                    // refuses to send.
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
                                // The category sent is the spinner's selected text, the same value
                                // spinnerOption holds.
                                sendFeedback(categorySpinner.getSelectedItem().toString(), textInput
                                        .getText().toString().trim().replace("\n", " "), "Feedback");
                            } else {
                                MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.empty_message), 0,
                                        getResources().getColor(R.color.info_color));
                            }
                        } else {
                            message = getResources().getString(
                                    R.string.select_feedback);
                            MessageHelper.getInstance(VTShuttleHomeActivity.this).show(message, 0,
                                    getResources().getColor(R.color.info_color));
                        }
                    } else {
                        MessageHelper.getInstance(VTShuttleHomeActivity.this).show("No internet connection", 0, getResources().getColor(R.color.info_color));
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    feedbackDialog.dismiss();
                    // Clearing the option keeps a later dialog from inheriting this category.
                    spinnerOption = "";
                }
            });

            feedbackDialog.setContentView(dialogController);
            feedbackDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            feedbackDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            feedbackDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }


    /**
     * Same layout and flow as the feedback dialog, with the escalation categories and title
     * Escalation, which makes sendFeedback add ESCALATION=true.
     */
    @SuppressLint("InflateParams")
    private void showEscalationDialog() {
        try {
            // Reuses the feedbackDialog field, so sendFeedback's callbacks dismiss whichever of
            // the two single-purpose dialogs is open.
            feedbackDialog = new Dialog(this);
            feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = getLayoutInflater();
            View dialogController = inflater.inflate(R.layout.shuttle_feedback_dialog, null);
            TextView textView = dialogController
                    .findViewById(R.id.dialog_title);
            textView.setText(getString(R.string.escalation_title));
            radioGroup = dialogController
                    .findViewById(R.id.esc_feed_radio_group);
            radioGroup.setVisibility(View.GONE);
            categorySpinner = dialogController
                    .findViewById(R.id.feeb_back_selector);
            categorySpinner.setVisibility(View.VISIBLE);
            // This rebuilds the same spinnerOptionList list that the feedback dialog uses.
            spinnerOptionList.clear();
            spinnerOptionList.add("Select Escalation");
            spinnerOptionList.add("Bus Quality");
            spinnerOptionList.add("Punctuality");
            spinnerOptionList.add("Rash Driving");
            spinnerOptionList.add("Misbehaviour - Driver");
            spinnerOptionList.add("Misbehaviour - Co-Passenger");
            feedbackAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerOptionList);
            feedbackAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(feedbackAdapter);
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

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
                                sendFeedback(categorySpinner.getSelectedItem().toString(), textInput
                                        .getText().toString().trim().replace("\n", " "), "Escalation");
                            } else {
                                MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.empty_message), 0,
                                        getResources().getColor(R.color.info_color));
                            }
                        } else {
                            message = getResources().getString(
                                    R.string.select_escalation);
                            MessageHelper.getInstance(VTShuttleHomeActivity.this).show(message, 0,
                                    getResources().getColor(R.color.info_color));
                        }
                    } else {
                        MessageHelper.getInstance(VTShuttleHomeActivity.this).show("No internet connection", 0, getResources().getColor(R.color.info_color));
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    feedbackDialog.dismiss();
                    spinnerOption = "";
                }
            });
            feedbackDialog.setContentView(dialogController);
            feedbackDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            feedbackDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            feedbackDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Publishes the last known user location once, with alert type 4, when the fix is valid and
     * the network is up; otherwise nothing is sent. Logout and onDestroy call it while tracking is
     * active.
     */
    private void sendCurrentLocation() {
        try {
            if (LocationHelper.getInstance().isValidLocation(app.lastLocation) && NetworkMonitor.getInstance().isNetworkConnected(this)) {
                // Accuracy is cut to whole metres (12.7 becomes "12"), and the client time is the
                // current epoch milliseconds rather than the fix time.
                publishMessage(app.lastLocation.getLatitude(),
                        app.lastLocation.getLongitude(),
                        String.valueOf((int) app.lastLocation.getAccuracy()),
                        "4",
                        String.valueOf(new Date().getTime()),
                        PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "TrackId"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Clears trackingActive and lastLocation, then opens registration. finish() removes this screen
     * from the back stack.
     */
    private void openEmployeeRegistration() {
        startActivity(new Intent(VTShuttleHomeActivity.this, EmployeeRegistraionActivity.class));
        app.trackingActive = false;
        app.lastLocation = null;
        finish();
    }

    /**
     * Shows a dialog to choose and send either feedback or an escalation.
     */
    private void showFeedbackEscalationDialog() {
        try {
            // Not cancelable, so it closes only through Cancel or through sendFeedback's callback
            // once the server answers.
            feedbackEscalationDialog = new Dialog(this);
            feedbackEscalationDialog.setCancelable(false);
            feedbackEscalationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
            feedbackSpinner = dialogController
                    .findViewById(R.id.feeb_back_selector);
            // Choosing a radio button rebuilds spinnerOptionList with the matching categories,
            // sets the two flags and shows the spinner with the new rows.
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
                        default:
                            return;
                    }
                    feedbackSpinner.setVisibility(View.VISIBLE);
                    // A new adapter is built over the refilled list so the spinner shows the
                    // categories of the chosen kind.
                    refreshFeedbackSpinner();
                }
            });
            feedbackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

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
                        // escalationSelected is checked first; with neither flag set the user is
                        // asked to choose feedback or escalation.
                        if (escalationSelected) {
                            if (InputValidator.getInstance().isNotBlank(spinnerOption)) {
                                if (InputValidator.getInstance().isNotBlank(textInput.getText().toString())) {
                                    // The category is the selected spinner text and the title,
                                    // Escalation or Feedback, follows the chosen radio button.
                                    sendFeedback(feedbackSpinner.getSelectedItem().toString(), textInput
                                            .getText().toString().trim().replace("\n", " "), "Escalation");
                                } else {
                                    message = getResources().getString(
                                            R.string.empty_message);
                                    MessageHelper.getInstance(VTShuttleHomeActivity.this).show(message, 0,
                                            getResources().getColor(R.color.info_color));
                                }
                            } else {
                                message = getResources().getString(
                                        R.string.select_escalation);
                                MessageHelper.getInstance(VTShuttleHomeActivity.this).show(message, 0,
                                        getResources().getColor(R.color.info_color));
                            }
                        } else if (feedbackSelected) {
                            if (InputValidator.getInstance().isNotBlank(spinnerOption)) {
                                if (InputValidator.getInstance().isNotBlank(textInput.getText().toString())) {
                                    sendFeedback(feedbackSpinner.getSelectedItem()
                                                    .toString(),
                                            textInput.getText().toString().trim()
                                                    .replace("\n", " "), "Feedback");
                                } else {
                                    message = getResources().getString(
                                            R.string.empty_message);
                                    MessageHelper.getInstance(VTShuttleHomeActivity.this).show(message, 0,
                                            getResources().getColor(R.color.info_color));
                                }
                            } else {
                                message = getResources().getString(
                                        R.string.select_feedback);
                                MessageHelper.getInstance(VTShuttleHomeActivity.this).show(message, 0,
                                        getResources().getColor(R.color.info_color));
                            }
                        } else {
                            message = getResources().getString(
                                    R.string.choose_escalation_feedback);
                            MessageHelper.getInstance(VTShuttleHomeActivity.this).show(message, 0,
                                    getResources().getColor(R.color.info_color));
                        }
                    } else {
                        message = getResources().getString(
                                R.string.no_internet);
                        MessageHelper.getInstance(VTShuttleHomeActivity.this).show(message, 0,
                                getResources().getColor(R.color.info_color));
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel also resets the feedback state, unlike the single-purpose dialogs,
                    // which only clear the option.
                    feedbackEscalationDialog.dismiss();
                    resetFeedbackState();
                }
            });
            feedbackEscalationDialog.setContentView(dialogController);
            feedbackEscalationDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            feedbackEscalationDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            feedbackEscalationDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Binds feedbackSpinner to a new adapter over spinnerOptionList; only the combined dialog uses
     * it, since its spinner is feedbackSpinner and not categorySpinner.
     */
    private void refreshFeedbackSpinner() {
        if (this.spinnerOptionList != null && this.spinnerOptionList.size() > 0) {
            this.feedbackAdapter = new ArrayAdapter<>(this.activityContext, android.R.layout.simple_spinner_item, this.spinnerOptionList);
            this.feedbackAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.feedbackSpinner.setAdapter(this.feedbackAdapter);
        }
    }

    // spinnerOption resets to an empty string, not null, so later string comparisons on it stay
    // valid.
    private void resetFeedbackState() {
        this.spinnerOption = "";
        this.escalationSelected = false;
        this.feedbackSelected = false;
    }

    /**
     * Fills the about dialog from server-provided preferences; any blank value leaves the layout's
     * own text in place. The contact number is shown bold and linked as a tel: URI so a tap opens
     * the dialer.
     */
    private void showAboutDialog() {
        try {
            final Dialog mAlert = new Dialog(this.activityContext);
            // Feature 1 is Window.FEATURE_NO_TITLE, the same feature the other dialogs request by
            // name.
            mAlert.requestWindowFeature(1);
            mAlert.setContentView(R.layout.about_dialog);
            String aboutUsText = this.app.getStringPreference("aboutText");
            String copyRightText = this.app.getStringPreference("copyRightText");
            String contactEmail = this.app.getStringPreference("rseEmail");
            String contactNumber = this.app.getStringPreference("rseConNum");
            String webSite = this.app.getStringPreference("rseWebUrl");
            TextView version = (TextView)mAlert.findViewById(R.id.app_version);
            TextView aboutus = (TextView)mAlert.findViewById(R.id.aboutUsText);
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
                StyleSpan boldSpan = new StyleSpan(1);
                // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, and style 1 on the StyleSpan above is
                // Typeface.BOLD; both spans cover the whole number.
                ss.setSpan(boldSpan, 0, contactNumber.length(), 33);
                ss.setSpan(new URLSpan("tel:" + contactNumber), 0, contactNumber.length(), 33);
                contactNumberTv.setText(ss);
                // LinkMovementMethod is what makes the URLSpan respond to taps.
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
            facebook.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Each social button opens the URL stored under its own preference key;
                    // openHelpUrl does nothing for a blank URL and shows a notice without network.
                    VTShuttleHomeActivity.this.openHelpUrl(VTShuttleHomeActivity.this.app.getStringPreference("facebookUrl"));
                }
            });
            googleplus.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    VTShuttleHomeActivity.this.openHelpUrl(VTShuttleHomeActivity.this.app.getStringPreference("googlePlusUrl"));
                }
            });
            twitter.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    VTShuttleHomeActivity.this.openHelpUrl(VTShuttleHomeActivity.this.app.getStringPreference("twitterUrl"));
                }
            });
            youtube.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    VTShuttleHomeActivity.this.openHelpUrl(VTShuttleHomeActivity.this.app.getStringPreference("youtubeUrl"));
                }
            });
            linkedIn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    VTShuttleHomeActivity.this.openHelpUrl(VTShuttleHomeActivity.this.app.getStringPreference("linkedInUrl"));
                }
            });
            version.setText("Version: 1.0.3");
            mAlert.show();
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the width takes effect because it is
            // set after show.
            mAlert.getWindow().setLayout(-1, -2);
            this.app.sendReport("About Menu Item", "showAboutDialog", "About Dialog Shown");
        }
        catch (Exception e) {
            e.printStackTrace();
            this.app.reportException(e);
        }
    }

    /**
     * Confirmation before startTracking(); the menu opens it only after the network, permission
     * and GPS checks pass.
     */
    private void showStartTrackingDialog() {
        try {
            final Dialog trackingDialog = new Dialog(this.activityContext);
            trackingDialog.requestWindowFeature(1);
            trackingDialog.setContentView(R.layout.tracking_alert_dialog_layout);
            Button okButton = (Button)trackingDialog.findViewById(R.id.dialog_ok);
            Button cancelButton = (Button)trackingDialog.findViewById(R.id.dialog_cancel);
            ((TextView)trackingDialog.findViewById(R.id.dialog_message))
                    .setText(this.getResources().getString(R.string.start_track_message));
            okButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    trackingDialog.dismiss();
                    // The server request starts only after this confirmation.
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
            this.app.reportException(e);
        }
    }

    /**
     * Confirmation before stopTracking(); the menu opens it after the network and permission
     * checks.
     */
    private void showStopTrackingDialog() {
        try {
            final Dialog trackingDialog = new Dialog(this.activityContext);
            trackingDialog.requestWindowFeature(1);
            trackingDialog.setContentView(R.layout.tracking_alert_dialog_layout);
            Button okButton = (Button)trackingDialog.findViewById(R.id.dialog_ok);
            Button cancelButton = (Button)trackingDialog.findViewById(R.id.dialog_cancel);
            ((TextView)trackingDialog.findViewById(R.id.dialog_message))
                    .setText(this.getResources().getString(R.string.stop_track_message));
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
            this.app.reportException(e);
        }
    }

    private int getEtaCode(int statusCode, BusStop busStop) {
        return 0;
    }

    /**
     * Converts dp to whole pixels with rounding: at density 2.0, 59 dp gives (int)(118 + 0.5) =
     * 118 px, and at 1.5 it gives (int)(88.5 + 0.5) = 89 px.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }

    @SuppressLint(value = {"SimpleDateFormat"})
    private String formatTimestamp(long timestamp) {
        // The yyy pattern prints the year with at least three digits, so a four-digit year appears
        // in full; the time is in the device's default zone.
        SimpleDateFormat localdateformat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        return localdateformat.format(new Date(timestamp));
    }

    // Appends the age of the last update; stale updates are wrapped in red.
    private String buildEtaText(String lastUpdateTime, String etaText) {
        // %s receives the age text, such as "3 Mins", to append to the ETA or distance.
        String ret = etaText + ", (Updated %s ago)";
        if (lastUpdateTime == null) {
            return etaText;
        }
        Date now = new Date();
        // lastUpdateTime is epoch milliseconds as text; a non-numeric value throws
        // NumberFormatException, which updateEta's catch absorbs.
        long diff = now.getTime() - Long.valueOf(lastUpdateTime);
        if (diff <= 0) {
            return etaText;
        }
        // Whole minutes only: 150 000 ms gives 2 and "5 mins, (Updated 2 Mins ago)"; anything
        // under 60 000 ms gives 0 and the plain text.
        long minutes = diff / 60000;
        Log.d("VShuttleHomeActivity", "lastUpdateTime: diffMinutes" + minutes);
        if (minutes <= 0) {
            return etaText;
        }
        if (minutes > 1) {
            // The red colouring needs isTimedOut as well, which wants more than 2 whole minutes,
            // so at exactly 2 minutes the suffix stays plain.
            if (this.isTimedOut(lastUpdateTime)) {
                String coloredText = "<font color='red'>" + String.format(ret, minutes + " Mins") + "</font>";
                return coloredText;
            }
            return String.format(ret, minutes + " Mins");
        }
        // Exactly one minute uses the singular "Min".
        if (minutes == 1) {
            return String.format(ret, minutes + " Min");
        }
        return etaText;
    }

    /**
     * Builds the location message that MqttService publishes. Latitude and longitude go in as
     * numbers, accuracy and clientTime as strings; JSONObject.put throws only for a NaN or
     * infinite double, and the object then keeps the fields added before it.
     */
    private String buildAlertJson(String msisdn, String trackId, String timeStamp, double latitude, double longitude, String accuracy, String alertType) {
        JSONObject json = new JSONObject();
        String tenantId = this.app.getStringPreference("TenantId");
        try {
            json.put("msisdn", msisdn);
            json.put("trackId", trackId);
            json.put("alerttype", alertType);
            json.put("clientTime", timeStamp);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("accuracy", accuracy);
            json.put("tenantId", tenantId);
        }
        catch (JSONException e) {
            this.app.reportException(e);
            e.printStackTrace();
        }
        catch (Exception exception) {
            exception.printStackTrace();
            this.app.reportException(exception);
        }
        String jsonStr = json.toString();
        return jsonStr;
    }

    /**
     * Hands the message to MqttService through an intent with the publish action and the JSON as
     * its message extra; nothing here waits for or checks delivery.
     */
    private void publishMessage(double latitude, double longitude, String accuracy, String alertType, String timeStamp, String trackId) {
        try {
            String msisdn = PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "msisdn");
            Intent mqttPublishIntent = new Intent(this, MqttService.class);
            mqttPublishIntent.setAction("com.evvilix.mqttpublish");
            mqttPublishIntent.putExtra("message", this.buildAlertJson(msisdn, trackId, timeStamp, latitude, longitude, accuracy, alertType));
            Log.d("DEBUG kEY", "PUBLISHH from Activity:::");
            this.startService(mqttPublishIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
            this.app.reportException(e);
        }
    }

    /**
     * onTick does nothing, so the timer only delays the share SMS dialog. startTracking(String)
     * passes location_update_start_timer seconds plus one: a setting of 30 gives 31 000 ms.
     */
    private void startCountdown(long originalTime, long period) {
        this.shareTimer = new CountDownTimer(originalTime, period){

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                VTShuttleHomeActivity.this.shareTrackViaSms();
            }
        };
        this.shareTimer.start();
    }

    /**
     * Fills the shared info view for the pressed marker. ETA lines appear only when buses are
     * known and the joined lines are not blank; otherwise only the stop name shows and the
     * reminder button is hidden.
     */
    private void updateStopInfo(Marker pressedMarker) {
        this.etaText.setText("");
        this.busStopNameText.setText("");
        // The alarm-off icon marks the stop that already holds the reminder; titles are compared
        // ignoring case.
        if (this.reminderStop != null && pressedMarker.getTitle().equalsIgnoreCase(this.reminderStop.getTitle())) {
            this.reminderButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ic_alarm_off_24dp));
        } else {
            this.reminderButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ic_alarm_24dp));
        }
        if (this.busInfoMap != null && this.busInfoMap.size() != 0 && this.etaList != null && this.etaList.size() != 0) {
            if (!this.joinLines(this.etaList).trim().isEmpty()) {
                this.busStopNameText.setText("Bus Stop : " + this.currentBusStopName);
                // Html.fromHtml turns the <br> joins into line breaks and applies the red font
                // from buildEtaText.
                this.etaText.setText(Html.fromHtml(this.joinLines(this.etaList)));
                Log.d("VShuttleHomeActivity", "Bus Stop : " + this.currentBusStopName + " Bus number and ETA : " + this.joinLines(this.etaList));
                if (this.busStopReminderFlag.equalsIgnoreCase("TRUE")) {
                    // 0 is View.VISIBLE and 8 is View.GONE; the reminder button follows
                    // busStopReminderFlag.
                    this.reminderButton.setVisibility(0);
                } else {
                    this.reminderButton.setVisibility(8);
                }
                // AVERAGE_ETA and EDA each show an on-route or deviated notice, chosen by
                // isBusOnRoute from the latest bus message; LIVE_ETA shows none.
                if (this.etaMode.equalsIgnoreCase("AVERAGE_ETA")) {
                    if (this.isBusOnRoute) {
                        MessageHelper.getInstance(this).show(this.getResources().getString(R.string.eta_message), 0, this.getResources().getColor(R.color.info_color));
                    } else {
                        MessageHelper.getInstance(this).show(this.getResources().getString(R.string.eta_deviated_message), 0, this.getResources().getColor(R.color.info_color));
                    }
                } else if (this.etaMode.equalsIgnoreCase("EDA")) {
                    if (this.isBusOnRoute) {
                        MessageHelper.getInstance(this).show(this.getResources().getString(R.string.eda_message), 0, this.getResources().getColor(R.color.info_color));
                    } else {
                        MessageHelper.getInstance(this).show(this.getResources().getString(R.string.eda_deviation_message), 0, this.getResources().getColor(R.color.info_color));
                    }
                }
                try {
                    if (this.etaTimer != null) {
                        this.etaTimer.cancel();
                    }
                    // Cancelling first keeps a single countdown running, because every drawing of
                    // the window, including the timer's own refresh, passes through here.
                    this.startArrivalTimer(16000L, 1000L);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    this.app.reportException(e);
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

    /**
     * Posts under the fixed tag trackClosenotify with id 0, the same pair cancelTrackNotification
     * removes, so a new post replaces the previous one.
     */
    @TargetApi(value = 5)
    private void notifyTrackClosed(Context context, Notification notification) {
        try {
            String ns = "notification";
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(ns);
            if (Build.VERSION.SDK_INT >= 5) {
                notificationManager.notify("trackClosenotify", 0, notification);
            } else {
                notificationManager.notify("trackClosenotify".hashCode(), notification);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            this.app.reportException(e);
        }
    }

    /**
     * Requests live segment speeds for the stored route. A 200 reply is kept in etaResponse and
     * the ETAs are rebuilt for the same stop; any other reply, or a failure, shows "Unable to get
     * ETA".
     */
    private void requestEta(final BusStop busStop, final boolean isRequestFromReminder) {
        String routeName = this.app.getStringPreference("routeName");
        String tenantId = this.app.getStringPreference("TenantId");
        // The route id comes from the stored route name through getKeyByValue, since the server
        // expects the id.
        String routeId = this.getKeyByValue(routeName);
        JsonRequestTask task = new JsonRequestTask(this.activityContext, "http://api.example/user/etaRequest.html", this.getResources().getString(R.string.request_type_post), null);
        HashMap args = new HashMap();
        args.put("routeId", routeId);
        args.put("tenantId", tenantId);
        task.execute(new HashMap[]{args});
        if (!this.isFinishing() && this.progressDialog != null && !this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
        task.setCallback(new ResultCallback(){

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    String statusCode = null;
                    if (response.has("StatusCode")) {
                        statusCode = response.getString("StatusCode");
                    }
                    if ("200".equalsIgnoreCase(statusCode)) {
                        VTShuttleHomeActivity.this.etaResponse = "";
                        VTShuttleHomeActivity.this.etaResponse = result;
                        // Passing the caller's flag through keeps the marker handling the same;
                        // updateEtas then sets busCrossed again from the new data.
                        VTShuttleHomeActivity.this.updateEtas(busStop, isRequestFromReminder);
                    } else {
                        VTShuttleHomeActivity.this.app.showMessage("Unable to get ETA", 0);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    VTShuttleHomeActivity.this.app.reportException(e);
                }
                if (!VTShuttleHomeActivity.this.isFinishing() && VTShuttleHomeActivity.this.progressDialog != null && VTShuttleHomeActivity.this.progressDialog.isShowing()) {
                    VTShuttleHomeActivity.this.progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(String result) {
                if (!VTShuttleHomeActivity.this.isFinishing() && VTShuttleHomeActivity.this.progressDialog != null && VTShuttleHomeActivity.this.progressDialog.isShowing()) {
                    VTShuttleHomeActivity.this.progressDialog.dismiss();
                }
                VTShuttleHomeActivity.this.app.showMessage("Unable to get ETA", 0);
            }
        });
    }

    /**
     * Appends one line for a single bus to etaList and may highlight the stop, move the camera and
     * reopen the info window. The number depends on etaMode: route distance for EDA, distance at
     * the current hour's average speed for AVERAGE_ETA, or segment speeds from etaResponse for
     * LIVE_ETA. A negative result means the bus has passed the stop.
     */
    private void updateEta(final BusStop busStop,boolean arrivalHandled, int passedTripCount, String  currentBusName, String currentBusLocation, String currentEtaResponse, float speed, int currentBusStopIndex, int  currentBusIndex ,  String lastUpdateTime ) {

        currentIndex = 0;
        etaTimeText = "";
        lastDistance = 0;
        firstMessage = "";

        try {
                float resultTime = 0.0f;
            switch (etaMode){
                case "EDA":
                        // routeDistance sums metres between route points, or returns -1 on a
                        // one-way route where the bus index is past the stop.
                        float distance = routeDistance(routePoints, currentBusIndex, currentBusStopIndex);
                        System.out.println("Distance respnose" + distance);
                        resultTime = distance;
                        // A bus with no label in vehicleNumbers is shown as "Unavailable".
                        availabilityStatus = vehicleNumbers.get(currentBusName);
                        if (availabilityStatus == null)
                            availabilityStatus = "Unavailable";
                        // Negative only through routeDistance's -1, that is a one-way route with
                        // the bus already past the stop.
                        if (resultTime < 0) {
                              etaList.add("" + availabilityStatus + "\t\t" + this.getResources().getString(R.string.bus_already_crossed_stop));
                        }else {
                              // Kilometres with two decimals, for example 2500 m becomes "2.50
                              // kms".
                              String distanceText = formatDistance(resultTime);

                              if (distanceText.isEmpty())
                                distanceText = "0 m";

                              // In EDA mode, anything between 0 and 200 m counts as approaching:
                              // 150 m shows "Approaching Bus stop" rather than "0.15 kms".
                              if (approachingStop == true || (resultTime < 200f && resultTime > 0)) {
                                etaList.add(""+availabilityStatus+"\t\t"+"Approaching Bus stop");
                              }else {
                                // The EDA line and the AVERAGE_ETA line carry the age of the bus's
                                // last update from buildEtaText; LIVE_ETA lines show the time
                                // alone.
                                etaList.add("" + availabilityStatus + ":\t\t" + buildEtaText(lastUpdateTime, distanceText));
                            }
                            approachingStop = false;
                        }

                        System.out.print("EDA List in parse speed details" + etaList.toString() + "\n");

                        currentBusStopName = busStop.getLocationName();
                        // false means the call came from the stop spinner, which picks the marker
                        // from the spinner row. true (marker click, timer refresh or requestEta)
                        // returns here after the line is added, leaving the marker and camera
                        // alone.
                        if (arrivalHandled == false) {

                        for (int i = 0; i < busStops.size(); i++) {
                            stopMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop));
                        }

                        // Spinner row p is stop p - 1, so this needs a stop row selected; with the
                        // hint row selected the index is -1 and the get throws into the outer
                        // catch.
                        activeMarker = stopMarkers.get(busStopSpinner.getSelectedItemPosition() - 1);
                         activeMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_selected));

                        // animateCamera re-centres on the stop without changing the zoom.
                        VTShuttleHomeActivity.map.animateCamera(CameraUpdateFactory.newLatLng(activeMarker.getPosition()));

                        if (activeMarker.isInfoWindowShown()) {
                            activeMarker.hideInfoWindow();
                        }
                        activeMarker.showInfoWindow();
                    } else {
                        return;
                    }
                    break;

                case "AVERAGE_ETA":
                    // routeSpeedDetails is the array stored by parsePathResponse. The first entry
                    // whose start_hour is at or below the current hour and whose end_hour is above
                    // it supplies the speed: an entry 7 to 10 at speed 30 applies from 07:00 until
                    // 09:59.
                    String routeSpeedDetails = app.getStringPreference("routeSpeedDetails");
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
                                speed = Integer.parseInt(jsonObject.getString("speed")); //Update speed
                                break;
                            }
                        }
                        // With no speed array, or no entry covering the current hour, this bus
                        // gets no line at all.
                        if(!speedUpdated){
                            return;
                        }
                    }else{
                        return;
                    }

                    // travelTime gives seconds from metres and a speed in km/h: 5000 m at 30 is
                    // 5000 × 3600 / 30 000 = 600 s.
                    resultTime = travelTime(routePoints, currentBusIndex, currentBusStopIndex, speed);
                    availabilityStatus = vehicleNumbers.get(currentBusName);
                    if (availabilityStatus == null)
                        availabilityStatus = "Unavailable";
                    if (resultTime < 0) {
                        etaList.add(availabilityStatus + "\t\t" + this.getResources().getString(R.string.bus_already_crossed_stop));
                    } else {
                        // Each stop between the bus and the selected stop adds 20 s: 600 s with 3
                        // stops in between gives 660 s.
                        float totalTime = (resultTime + (float) passedTripCount * 20);//add 20 seconds for each stop

                        System.out.println(totalTime + " seconds");

                        etaTimeText = LocationHelper.getInstance().formatTime(totalTime, false);

                        if (etaTimeText.isEmpty())
                            etaTimeText = "0 mins";

                        // Under 60 s, but above 0, counts as approaching.
                        if (approachingStop == true || (totalTime < 60f && totalTime > 0)) {
                            etaList.add("" + availabilityStatus + "\t\t" + "Approaching Bus stop");
                        } else {
                            etaList.add("" + availabilityStatus + ":\t\t" + buildEtaText(lastUpdateTime, etaTimeText));
                        }

                        approachingStop = false;
                    }

                    System.out.print("ETA List in parse speed details" + etaList.toString() + "\n");

                    currentBusStopName = busStop.getLocationName();
                    if (arrivalHandled == false) {
                        for (int i = 0; i < busStops.size(); i++) {
                            stopMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop));
                        }

                        activeMarker = stopMarkers.get(busStopSpinner.getSelectedItemPosition() - 1);
                        activeMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_selected));

                        VTShuttleHomeActivity.map.animateCamera(CameraUpdateFactory.newLatLng(activeMarker.getPosition()));

                        if (activeMarker.isInfoWindowShown()) {
                            activeMarker.hideInfoWindow();
                        }
                        activeMarker.showInfoWindow();
                    } else {
                        return;
                    }
                    break;

                case "LIVE_ETA":

                        float liveTravelTime = 0.0f;
                    try {
                        // Each RouteSpeedDetails entry covers route indexes start_index to
                        // end_index inclusive; the two loops find the first entry holding the stop
                        // and the first holding the bus.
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
                                // If the bus or the stop lies in no segment, liveTravelTime
                                // stays 0 and the line later shows only the passed-stop allowance.
                                if (busFallingInIndex >= 0 && busStopFallingInIndex >= 0) {
                                    if (busFallingInIndex == busStopFallingInIndex) {
                                        float segmentSpeed = 0.0f;
                                        // Every pass reads the same segment, so segmentSpeed is always
                                        // the stop's segment speed.
                                        for (int l = 0; l < speedDetailsArray.length(); l++) {
                                        segmentSpeed = Float.parseFloat(speedDetailsArray.getJSONObject(busStopFallingInIndex).getString("speed"));
                                         }
                                        liveTravelTime = travelTime(routePoints, currentBusIndex, currentBusStopIndex, segmentSpeed);
                                         liveTravelTime +=0.0f;
                                        Log.d("VShuttleHomeActivity", "resultTime" + LocationHelper.getInstance().formatTime(liveTravelTime, false));
                                        //Bus stop and bus fall under same category
                                    } else {
                                        // Different segments: the bus's segment is timed from the
                                        // bus to its end_index, the stop's segment from its
                                        // start_index to the stop, and each segment between them
                                        // adds its stored duration. Bus in segment 0 and stop in
                                        // segment 2 give bus-to-end(0) at speed 0, plus
                                        // duration(1), plus start(2)-to-stop at speed 2.
                                        liveTravelTime = 0.0f;
                                        for (int c = busFallingInIndex; c <= busStopFallingInIndex; c++) {
                                            JSONObject object = speedDetailsArray.getJSONObject(c);
                                            if (c == busFallingInIndex) {
                                                float segmentTime = travelTime(routePoints, currentBusIndex, Integer.parseInt(object.getString("end_index")), Float.parseFloat(object.getString("speed")));
                                                liveTravelTime += segmentTime;
                                            } else if (c == busStopFallingInIndex) {
                                                float segmentTime = travelTime(routePoints, Integer.parseInt(object.getString("start_index")), currentBusStopIndex, Float.parseFloat(object.getString("speed")));
                                                liveTravelTime += segmentTime;
                                            } else {
                                                float duration = Float.parseFloat(object.getString("duration"));
                                                liveTravelTime +=duration;
                                            }
                                        }
                                        Log.d("VShuttleHomeActivity", "resultTime" + LocationHelper.getInstance().formatTime(liveTravelTime, false));
                                    }
                                }

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        app.reportException(e);
                    }
                    // Stays 0 when no etaResponse is held or it cannot be read, so the line then
                    // shows only the 20 s per stop in between.
                    resultTime = liveTravelTime;

                availabilityStatus = vehicleNumbers.get(currentBusName);
                if (availabilityStatus == null)
                    availabilityStatus = "Unavailable";
                // On a one-way route a bus index past the stop marks the bus as crossed, whatever
                // the segment time came to.
                if (circularTrip.equalsIgnoreCase("0") && currentBusIndex > currentBusStopIndex) {
                    resultTime = -1;
                }

                System.out.println(" currentBusIndex" + currentBusIndex);
                System.out.println(" selectedBusStopIndex" + currentBusStopIndex);

                if (resultTime < 0) {
                    etaList.add(availabilityStatus + "\t\t" + this.getResources().getString(R.string.bus_already_crossed_stop));
                } else {
                    // Same allowance and approaching threshold as AVERAGE_ETA; 45 s of travel plus
                    // one stop gives 65 s, which is shown as a time.
                    float totalTime = (resultTime + (float) passedTripCount * 20);//add 20 seconds for each stop
                    System.out.println(totalTime + " seconds");
                    etaTimeText = LocationHelper.getInstance().formatTime(totalTime, false);
                    if (etaTimeText.isEmpty())
                        etaTimeText = "0 mins";
                    if (approachingStop == true || (totalTime < 60f && totalTime > 0)) {
                        etaList.add(availabilityStatus + "\t\t" + "Approaching Bus stop");
                    } else {
                        // No buildEtaText here, so LIVE_ETA lines carry no update-age suffix.
                        etaList.add(availabilityStatus + "\t\t" + etaTimeText);
                    }
                    approachingStop = false;
                }

               System.out.print("ETA List in parse speed details" + etaList.toString() + "\n");

                currentBusStopName = busStop.getLocationName();
                // The spinner path highlights the stop as in the other modes; the other callers
                // skip straight to reopening the window.
                if (arrivalHandled == false) {
                    for (int i = 0; i < busStops.size(); i++) {
                        stopMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop));
                    }

                    activeMarker = stopMarkers.get(busStopSpinner.getSelectedItemPosition() - 1);
                    activeMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_selected));

                    VTShuttleHomeActivity.map.animateCamera(CameraUpdateFactory.newLatLng(activeMarker.getPosition()));

                    if (activeMarker.isInfoWindowShown()) {
                        activeMarker.hideInfoWindow();
                    }
                    activeMarker.showInfoWindow();
                } else {
                    // With arrivalHandled set, the window reopens only once an etaRequest reply is
                    // held; this is how requestEta's callback shows the fresh lines.
                    if(etaResponse.trim().toString().isEmpty())
                         return;

                    VTShuttleHomeActivity.map.animateCamera(CameraUpdateFactory.newLatLng(activeMarker.getPosition()));
                    if (activeMarker.isInfoWindowShown()) {
                        activeMarker.hideInfoWindow();
                    }
                    activeMarker.showInfoWindow();
                }

                break;

                    default:
                        return;

            }

        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

	/**
	 * onPathPoint must be "lat,lng". Any other number of comma-separated parts, or a latitude or
	 * longitude of 0, skips the check entirely.
	 */
	private void checkShuttleProximity(final LatLng shuttlePosition, final Location reminderStopLocation, String onPathPoint) {

		try{
		Location busLocation  = new Location("shuttleLocation");
		busLocation.setLatitude(shuttlePosition.latitude);
		busLocation.setLongitude(shuttlePosition.longitude);

		// The on-path point arrives as text; split on commas, a well-formed value gives exactly
		// two parts.
		List<String> list = Arrays.asList(onPathPoint.split(","));

		LatLng onPathLatLng = null;

		if(list.size()==2){
			onPathLatLng = new LatLng(Double.parseDouble(list.get(0)),Double.parseDouble(list.get(1)));
		}

		if(onPathLatLng!=null && onPathLatLng.latitude!=0 && onPathLatLng.longitude!=0) {

			Location onPathLocation = new Location("");
			onPathLocation.setLatitude(onPathLatLng.latitude);
			onPathLocation.setLongitude(onPathLatLng.longitude);

			// Without a destination on the route, arrival is a plain distance test: the first bus
			// message within 100 m of the reminder stop starts the alarm.
			if(this.destination == null) {

				double distanceToStop = busLocation.distanceTo(reminderStopLocation);

				// Destination reached if distance is below 100
				if (distanceToStop <= 100 && !arrivalHandled) {
					stopBeep();
					// stopBeep runs first so any beep already playing ends before the looping beep
					// starts.
					playBeep(true);
					arrivalHandled = true;

					showBusStopAlarmDialog();
				}
			}else{

				// The stop's coordinates are matched exactly against splitWayPoints' two lists to
				// decide whether it lies before (F) or from (R) the destination; direction from
				// the bus message then picks which half of the route the on-path point is checked
				// against.
				LatLng currentLocation = new LatLng(reminderStopLocation.getLatitude(),reminderStopLocation.getLongitude());

					if (forwardBoundary.contains(currentLocation)) {
						currentDirection = "F";
						if (direction.equalsIgnoreCase("F")) {
							// The route half follows the bus's own direction, while
							// currentDirection follows the stop; checkArrival raises the alarm
							// only when the two agree.
							checkArrival(forwardRoute, onPathLocation, busLocation, reminderStopLocation, direction);
						} else if (direction.equalsIgnoreCase("R")) {
							checkArrival(reverseRoute, onPathLocation, busLocation, reminderStopLocation, direction);
						}
					}

					if (remainingWayPoints.contains(currentLocation)) {
						currentDirection = "R";
						if (direction.equalsIgnoreCase("F")) {
							checkArrival(forwardRoute, onPathLocation, busLocation, reminderStopLocation, direction);
						} else if (direction.equalsIgnoreCase("R")) {
							checkArrival(reverseRoute, onPathLocation, busLocation, reminderStopLocation, direction);
						}
					}
			}
		}

		}catch(Exception e){
            e.printStackTrace();
            app.reportException(e);
		}

	}

	/**
	 * OK dismisses and starts the given intent, which every caller sets to the location source
	 * settings screen; the text comes from the gps_warning_dialog layout.
	 */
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
			   app.reportException(e);

		}
	}

	// Stores the valid given phone numbers as share contacts
	private void shareWithContacts(String firstNumber,String secondNumber,int operationType) {

		shareContactList = new ArrayList<StringPair>();

       // Only numbers that pass isValidPhoneNumber are stored; blank or invalid entries are left
       // out of the list.
       if (InputValidator.getInstance().isValidPhoneNumber(firstNumber)) {
           StringPair contact = new StringPair();
           // The name is looked up by number; when the lookup returns the number itself, the
           // contact is stored as Unknown.
           contact.setFirst(!WhatsAppContactManager.getInstance().getContactName(firstNumber, app).equalsIgnoreCase(firstNumber) ? WhatsAppContactManager.getInstance().getContactName(firstNumber, app) : "Unknown");
           contact.setSecond(firstNumber);
           shareContactList.add(contact);
       }

        if (InputValidator.getInstance().isValidPhoneNumber(secondNumber)) {
            StringPair contact = new StringPair();
            contact.setFirst( !WhatsAppContactManager.getInstance().getContactName(secondNumber, app).equalsIgnoreCase(secondNumber) ? WhatsAppContactManager.getInstance().getContactName(secondNumber, app) : "Unknown");
            contact.setSecond(secondNumber);
            shareContactList.add(contact);
        }

		Gson gson = new Gson();
		// Saved as Gson JSON of a StringPairList under shareContacts, the key that
		// loadShareContacts, hasShareContacts and shareTrackViaSms read back.
		String contactJson = gson.toJson(new StringPairList(shareContactList));

        PreferenceStore.getInstance().saveString(this,"rs_shuttle_users","shareContacts",contactJson);
        // Refreshes the contact dialog fields from the list just saved.
        loadShareContacts();
	}

	/**
	 * Confirms sending the tracking SMS to every share contact. Each message is the prepared text
	 * followed directly by the stored TrackURL.
	 */
	private void showTrackingDialog(String title,final ArrayList<StringPair> mList,final String message){
		try {

			final Dialog dialog = new Dialog(activityContext);
			// Read when the dialog opens, after handleTrackResponse has stored the URL from the
			// track reply.
			final String trackUrl = app.getStringPreference("TrackURL");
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
					// On API 23 and later nothing is sent without SEND_SMS permission; a notice
					// asks for it instead.
					if( Build.VERSION.SDK_INT >= 23 ){ // check SDK permission for android M and higher version..
						if( ContextCompat.checkSelfPermission(activityContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED){
							for(int i=0;i<mList.size();i++)
								sendSms(mList.get(i).getSecond(), message+trackUrl);
						}else{
							app.showMessage(getResources().getString(R.string.read_sms_permission),1);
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
			app.sendReport("Share Track Menu Item", "showShareTrackingAlertDialog", "Share Track dialog Shown");
		}catch (Exception e){
            e.printStackTrace();
            app.reportException(e);

		}
	}

    /**
     * Rebuilds stops, markers, spinner rows and geofences from the route whose routeId matches the
     * stored route name. The first matching route ends the search, and its stops are then
     * registered as geofences through the API client.
     */
    private void loadBusStops(String routeNameNew, JSONArray stops) {
        try {
            busStops.clear();
            stopMarkerMap = new HashMap<>();

            busStopNames.clear();
            stopMarkers.clear();
            busStopLatLngs.clear();
            geofenceList.clear();
            busStopNames.add(getResources().getString(R.string.busstop_spinner_hint));
            // A null or empty array leaves only the hint row and no stops.
            if (stops != null && !stops.toString().isEmpty()) {
                for (int i = 0; i < stops.length(); i++) {
                    JSONObject route = stops.getJSONObject(i);
                    // Compared, ignoring case, with the id getKeyByValue finds for the route name;
                    // a name with no id gives null, which matches no route.
                    if (route.getString("routeId").equalsIgnoreCase(getKeyByValue(routeNameNew))) {
                        JSONArray routeDetails = route.getJSONArray("routeDetails");
                        for (int j = 0; j < routeDetails.length(); j++) {
                            JSONObject stopDetail = routeDetails.getJSONObject(j);
                            double latitude = Double.valueOf(stopDetail.getString("latitude")),
                                    longitude = Double.valueOf(stopDetail.getString("longitude"));
                            @SuppressWarnings("UnusedAssignment") double latitudeArrival = latitude, longitudeArrival = longitude;
                            String locationName = stopDetail.getString("location"), locationType = stopDetail.getString("type");
                            // The stop named by currentStatus has its position kept in
                            // currentStopLocation.
                            if (locationName.equalsIgnoreCase(currentStatus)) {
                                currentStopLocation = new LatLng(latitude, longitude);
                            }
                            // A UPOINT entry is not a stop: it only sets destination, which
                            // splitWayPoints later uses to split the route.
                            if (locationType.equalsIgnoreCase("UPOINT")) {
                                destination = new LatLng(latitude, longitude);
                            }
                            if (locationType.equalsIgnoreCase("BUSSTOP")) {
                                busStop = new BusStop(locationName, new LatLng(latitude, longitude));
                                // addStopMarker appends to stopMarkers in the same step that
                                // busStops grows, keeping index i of both on the same stop.
                                addStopMarker(busStop, 0.0F, busStop.getLocationName());
                                busStops.add(busStop);
                                busStopNames.add(busStop.getLocationName());
                                busStopLatLngs.add(new LatLng(latitude, longitude));
                                // each stop is watched as a 100 m geofence (GeofenceTransitionReceiver)
                                geofenceList.add(new Geofence.Builder().setRequestId(locationName).setCircularRegion(latitude, longitude, 100)
                                        .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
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
                        break;
                    }
                }
            }

            // Resetting the adapter makes the spinner show the refilled busStopNames.
            busStopSpinner.setAdapter(busStopAdapter);
            busStopSpinner.setVisibility(View.VISIBLE);
            // the stops are in geofenceList now: onConnected registers them, at once for a later route
            if (apiClient.isConnected()) {
                onConnected(null);
            } else {
                apiClient.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Finds the first route point within 5 m of the bus's on-path point and tests for arrival only
     * there; the loop stops at that point either way. No point that close means no alarm from this
     * call.
     */
    private void checkArrival(List<LatLng> routePart, Location onPathLocation, Location busLocation, Location reminderStopLocation, String routeDirection) {

        try {
            for (int i = 0; i < routePart.size(); i++) {
                Location pointLocation = new Location("");
                pointLocation.setLatitude(routePart.get(i).latitude);
                pointLocation.setLongitude(routePart.get(i).longitude);
                // Location.distanceTo returns metres along the earth's surface.
                float distInMeters = pointLocation.distanceTo(onPathLocation);
                if (distInMeters <= 5) {
                    // An alarm needs all three checks: the two vehicle fixes within 100 metres of
                    // each other, the routeDirection matching currentDirection ignoring case, and no
                    // earlier alarm. A null busLocation skips the alarm quietly.
                    if (busLocation != null && busLocation.distanceTo(reminderStopLocation) <= 100
                            && routeDirection.equalsIgnoreCase(currentDirection) && !arrivalHandled) {
                        stopBeep();
                        playBeep(true);
                        arrivalHandled = true;
                        showBusStopAlarmDialog();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Rebuilds the route name lists from the routes JSON, each starting with the hint row, and
     * records id to name for getKeyByValue. Without network nothing is added, so the lists hold
     * only the hint.
     */
    private void loadRoutes(JSONArray routeArray) {
        try {

            routeNames.clear();
            pickupNames.clear();
            dropNames.clear();
            routeNames.add(getResources().getString(R.string.route_spinner_hint));
            pickupNames.add(getResources().getString(R.string.route_spinner_hint));
            dropNames.add(getResources().getString(R.string.route_spinner_hint));
            String storedRouteName = PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "routeName");
            if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                if (routeArray.toString().isEmpty()) {
                } else {
                    for (int i = 0; i < routeArray.length(); i++) {
                        JSONObject route = routeArray.getJSONObject(i);
                        String routeId, routeName, routeType;
                        if (route != null) {
                            routeName = "";
                            routeId = "";
                            routeType = "";
                            if (route.has("routeId")) {
                                routeId = route.getString("routeId");
                            }
                            if (route.has("routeName")) {
                                routeName = route.getString("routeName");
                            }
                            if (route.has("routeType")) {
                                routeType = route.getString("routeType");
                            }
                            // Routes without a name or an id are skipped; the rest are listed
                            // under pickup or drop by their routeType, ignoring case.
                            if (!routeName.trim().isEmpty() && !routeId.trim().isEmpty()) {
                                //Map routeId with route name for later use
                                routeNamesById.put(routeId, routeName);
                                routeNames.add(routeName);
                                if (routeType.equalsIgnoreCase("PICKUP")) {
                                    pickupNames.add(routeName);
                                } else if (routeType.equalsIgnoreCase("DROP")) {
                                    dropNames.add(routeName);
                                }
                            }
                        }
                    }
                }

                // Size 1 means only the hint row, so no route came back.
                if (routeNames.size() == 1) {
                    noBusesText.setText(getResources().getString(R.string.no_buses_running));
                    noBusesText.setVisibility(View.VISIBLE);
                }
            }

            if (null == routeTypeSpinner) {
                return;
            }
            // The stored route is selected by its index in the list of the chosen type;
            // setSelection on that row fires the route listener, which loads the route.
            if (routeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Pickup")) {
                routeSpinner.setAdapter(routeAdapter);
                for (int j = 0; j < pickupNames.size(); j++) {
                    if (!(storedRouteName == null) && storedRouteName.equalsIgnoreCase(pickupNames.get(j))) {
                        Log.d("VShuttleHomeActivity", "loadRouteSpinner: pickup" + j + " Routename " + pickupNames.get(j));
                        routeSpinner.setSelection(j);
                    }
                }
            } else if (routeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Drop")) {
                routeSpinner.setAdapter(routeAdapter);
                for (int j = 0; j < dropNames.size(); j++) {
                    if (!(storedRouteName == null) && storedRouteName.equalsIgnoreCase(dropNames.get(j))) {
                        Log.d("VShuttleHomeActivity", "loadRouteSpinner: Drop " + j + " Routename " + dropNames.get(j));
                        routeSpinner.setSelection(j);
                    }
                }
            } else {
                // With the type hint or any other value selected, the route list is cut back to
                // the hint row.
                routeNames.clear();
                routeNames.add(getResources().getString(R.string.route_spinner_hint));
                routeSpinner.setAdapter(routeAdapter);
            }

        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }

    }


    /** ----------------------------------------------------
     * Contact dialog & helper
     * ---------------------------------------------------- */
    private void showContactsDialog() {
        // Emergency contacts dialog. The first slot shows emergencyNumber, slots 2 and 3 the saved
        // share contacts, and each help-desk row is hidden when its number is blank. The add
        // buttons open the contact picker, and the save button validates and stores the share
        // contacts.
        try {
            final Dialog dialog = new Dialog(activityContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.select_contacts);

            // These views are fields so that onActivityResult and loadShareContacts can fill them
            // after the picker returns.
            alertNumberEdit1 = (EditText) dialog.findViewById(R.id.etAlertNo1);
            alertNumberEdit2 = (EditText) dialog.findViewById(R.id.etAlertNo2);
            alertNumberEdit3 = (EditText) dialog.findViewById(R.id.etAlertNo3);
            reachSafeDeskInput = (EditText) dialog.findViewById(R.id.reachsafedesk);
            companyDeskInput = (EditText) dialog.findViewById(R.id.companydesk);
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
            ImageButton companyDeskCallButton = (ImageButton) dialog.findViewById(R.id.btncompanyhelp1);

            Button changeAlertListStuff = (Button) dialog.findViewById(R.id.btnChangeAlerNos);
            Button cancelDilog = (Button) dialog.findViewById(R.id.cancel);

            // Must come after the lookups above, since it writes into these views.
            loadShareContacts();

            ImageButton alertNumber2AddContact = (ImageButton) dialog.findViewById(R.id.btnAlert2AddContact);
            ImageButton alertNumber3AddContact = (ImageButton) dialog.findViewById(R.id.btnAlert3AddContact);
            /* Help desk numbers shown in the emergency dialog; hidden when not configured */
            final String policeNum = app.getStringPreference("policeNum");
            if (InputValidator.getInstance().isNotBlank(policeNum)) {
                policeNumText.setText(policeNum);
            } else {
                policeNumText.setVisibility(View.GONE);
                policeCallButton.setVisibility(View.GONE);
            }
            final String ambulanceNum = app.getStringPreference("ambulanceNum");
            if (InputValidator.getInstance().isNotBlank(ambulanceNum)) {
                ambulanceNumText.setText(ambulanceNum);
            } else {
                ambulanceNumText.setVisibility(View.GONE);
                ambulanceCallButton.setVisibility(View.GONE);
            }

            String reachSafeDesk = app.getStringPreference("reachSafeDesk");
            if (InputValidator.getInstance().isNotBlank(reachSafeDesk)) {
                reachSafeDeskInput.setText(app.getStringPreference("reachSafeDesk"));
            } else {
                reachSafeDeskInput.setVisibility(View.GONE);
                reachSafeDeskCallButton.setVisibility(View.GONE);
            }

            String companyDesk = app.getStringPreference("company_Desk");
            if (InputValidator.getInstance().isNotBlank(companyDesk)) {
                companyDeskInput.setText(companyDesk);
            } else {
                companyDeskInput.setVisibility(View.GONE);
                companyDeskCallButton.setVisibility(View.GONE);
            }
            alertNumber2AddContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the contact picker for slot 2; the chosen number returns to
                    // onActivityResult with request code 2.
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

                    // This desk number is dialled only when isValidNumber accepts it; the other
                    // rows only require a non-blank value.
                    if (StringValidator.getInstance().isValidNumber(reachSafeDeskInput.getText().toString()))
                        StringValidator.getInstance().callNumber(reachSafeDeskInput.getText().toString(), VTShuttleHomeActivity.this);
                }
            });

            companyDeskCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (InputValidator.getInstance().isNotBlank(companyDeskInput.getText().toString())) {
                        StringValidator.getInstance().callNumber(companyDeskInput.getText().toString(), VTShuttleHomeActivity.this);
                    }
                }
            });

            changeAlertListStuff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Operation type 0: with no valid contact entered, saving shows the warning
                    // rather than the updated notice.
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
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Fills slots 2 and 3 from the saved share contacts. A single contact fills slot 2 and clears
     * slot 3's number and name; with no saved contacts, or any other count, the fields keep their
     * text.
     */
    private void loadShareContacts() {

        String sharedContactsStuff = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "shareContacts");
        // Gson returns null for a null or empty string, which the check below treats as no saved
        // contacts.
        StringPairList contactList = new Gson().fromJson(
                sharedContactsStuff, StringPairList.class);

        if (null != contactList) {
            ArrayList<StringPair> list = contactList.pairs;
            int size = list.size();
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
        // Profile editor showing the stored name, phone number and picture. The picture button
        // needs camera and storage permissions on API 23 and later; saving needs a non-blank name
        // and network, then calls updateProfile.
        try {

            profileDialog = new Dialog(activityContext);
            profileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            profileDialog.setContentView(R.layout.shuttle_profile_dilog);

            Button save = (Button) profileDialog.findViewById(R.id.edit_profile_validatea_and_register);
            Button updateProfileCancelButton = (Button) profileDialog.findViewById(R.id.edit_profile_cancel);
            pictureButton = (Button) profileDialog.findViewById(R.id.edit_profile_upload_picture);

            TextView phoneNumberET = (TextView) profileDialog.findViewById(R.id.currentPhoneNumber);
            nameEditText = (EditText) profileDialog.findViewById(R.id.edit_profile_personalize_act_user_name);

            nameEditText.setText(PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "employee_name"));
            final String phoneNumberString = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "msisdn");
            phoneNumberET.setText(phoneNumberString);
            String profilePicPath = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "picturePath");
            // A stored picture path is decoded and shown cropped to a circle on the picture
            // button.
            if (!(null == profilePicPath) && !profilePicPath.isEmpty()) {
                loadBackgroundImage(profilePicPath);
            }

            pictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CAMERA) !=
                                PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            app.showMessage(getResources().getString(R.string.camera_external_storage_permission), Toast.LENGTH_LONG);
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
                    // Cancel and back both discard a picture chosen in this session.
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
                    if (InputValidator.getInstance().isNotBlank(nameEditText.getText().toString())) {
                        if (NetworkMonitor.getInstance().isNetworkConnected(VTShuttleHomeActivity.this)) {
                            // The phone number sent is the stored msisdn read when the dialog
                            // opened; only the name is editable.
                            updateProfile(nameEditText.getText().toString(), phoneNumberString);
                        } else {
                            MessageHelper.getInstance(VTShuttleHomeActivity.this)
                                    .show("No internet connection", Toast.LENGTH_SHORT, getResources()
                                            .getColor(R.color.info_color));
                        }
                    } else {
                        MessageHelper.getInstance(VTShuttleHomeActivity.this)
                                .show("Display name cannot be empty", Toast.LENGTH_SHORT, getResources()
                                        .getColor(R.color.info_color));
                    }
                }
            });


            profileDialog.show();
            app.sendReport("Profile Update Menu Item", "showProfileUpdateDialog", "Profile Update dialog shown");
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Builds a chooser over the intents CameraIntentHelper returns for GET_CONTENT, or for PICK
     * when there are none. The last intent becomes the chooser's main intent and the rest its
     * initial intents; the result returns with request code 2017.
     */
    private void openImagePicker() {
        try {
            final List<Intent> cameraIntents = new ArrayList<Intent>();

            PackageManager packageManager = activityContext.getPackageManager();
            List<Intent> listCam = CameraIntentHelper
                    .getCameraIntents(packageManager, Intent.ACTION_GET_CONTENT,
                            false);
            if (0 == listCam.size())
                listCam = CameraIntentHelper
                        .getCameraIntents(packageManager, Intent.ACTION_PICK, false);
            cameraIntents.addAll(listCam);
            Intent mainIntent;
            // With no intents at all, the chooser wraps an empty intent.
            if (cameraIntents.isEmpty()) {
                mainIntent = new Intent();
            } else {
                mainIntent = cameraIntents.get(cameraIntents.size() - 1);
                cameraIntents.remove(cameraIntents.size() - 1);
            }

            Intent chooserIntent = Intent.createChooser(mainIntent, "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

            startActivityForResult(chooserIntent, 2017);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

	/**
	 * Starts the system crop action for a 1:1 crop scaled to 300 × 300 that returns the bitmap in
	 * the data extra, under request code 2018. A device without a handler shows a toast instead.
	 */
	private void cropImage(Uri url) {
		try {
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
	private void updateProfile(String name, String mobile) {
		// Sends name, phone, email, company, employee id, imagePath and date of birth through
		// ProfileUpdateTask. On 200 the new name and picture path are saved and the dialog closes;
		// other codes show the server's Status text and failures a generic notice.
		try {
			ProfileUpdateTask profileTask;
			app.getStringPreference("TenantId");

			String empId = PreferenceStore.getInstance().getString(
					VTShuttleHomeActivity.this, "rs_shuttle_users",
					"employee_id");

			String companyName = PreferenceStore.getInstance().getString(
					VTShuttleHomeActivity.this, "rs_shuttle_users",
					"company_name");

			String emailId = PreferenceStore.getInstance().getString(
					VTShuttleHomeActivity.this, "rs_shuttle_users", "email_id");

			String dobDate = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "dob");
			profileTask = new ProfileUpdateTask(mobile, name, emailId,
					companyName, empId, imagePath, dobDate, app);
			profileTask.execute("https://shuttle-service.example/user/profileUpdate.html");
			if(!this.isFinishing()&&!progressDialog.isShowing()){
				progressDialog.show();
			}
			profileTask.setCallback(new ResultCallback() {
				@Override
				public void onSuccess(
						String result) {
					if (!VTShuttleHomeActivity.this.isFinishing())
					if(progressDialog.isShowing())
					progressDialog.dismiss();
					Log.d("VTShuttleHomeActivity", "VTShuttleHomeActivity" + result);
					try {

						JSONObject profileJson = new JSONObject(result);
						String statusCode = profileJson.getString("StatusCode");
						String message = null;
						if (profileJson.has("Status"))
							message = profileJson.getString("Status");
						if (statusCode.equalsIgnoreCase("200")) {
							PreferenceStore
									.getInstance()
									.saveString(VTShuttleHomeActivity.this, "rs_shuttle_users", "employee_name", nameEditText.getText().toString());
							PreferenceStore
									.getInstance()
									.saveString(VTShuttleHomeActivity.this, "rs_shuttle_users", "picturePath", imagePath);
							MessageHelper.getInstance(VTShuttleHomeActivity.this).show(
									"Profile Updated successfully", 0,
									getResources().getColor(R.color.info_color));
							if(profileDialog!=null){
								if(profileDialog.isShowing())
									profileDialog.dismiss();
							}
						} else {
							MessageHelper.getInstance(VTShuttleHomeActivity.this).show(
									message,0,
									getResources().getColor(R.color.info_color));
						}
					} catch (Exception e) {
						MessageHelper.getInstance(VTShuttleHomeActivity.this).show(
								getResources()
										.getString(
												R.string.failure_to_udpate), 0,
								getResources().getColor(R.color.info_color));
						e.printStackTrace();
						app.reportException(e);
					}
				}

				@Override
				public void onFailure(String message) {
					if (!VTShuttleHomeActivity.this.isFinishing())
					if(progressDialog.isShowing())
					progressDialog.dismiss();
					MessageHelper.getInstance(VTShuttleHomeActivity.this).show(
							getResources().getString(
									R.string.failure_to_udpate), 0,
							getResources().getColor(R.color.info_color));
					Log.d("VTShuttleHomeActivity", "VTShuttleHomeActivity" + message);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * Builds routeAdapter over the given list with row 0 disabled as the hint. Opening the
	 * dropdown while the type spinner is at position 0 with text Trip also shows a notice to
	 * select the trip first.
	 */
	private void setupRouteAdapter(List<String> route_list) {
		routeAdapter = new ArrayAdapter<String>(this,
				R.layout.routes_dropdown_textview, R.id.route_list_item,
				route_list) {
			@Override
			public boolean isEnabled(int position) {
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

				if (position == 0) {
					if (routeTypeSpinner.getSelectedItemPosition() == 0
							&& routeTypeSpinner.getSelectedItem().toString()
									.equalsIgnoreCase("Trip"))
						MessageHelper.getInstance(VTShuttleHomeActivity.this).show(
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



	/**
	 * Shows or hides the stop-tracking menu item. optionsMenu must exist, so this depends on
	 * onCreateOptionsMenu having run.
	 */
	private void setStopTrackVisible(boolean isStart) {
		MenuItem stopTrack;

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
		// Sends one SMS and reports the outcome in notices. Each call registers a new receiver for
		// the SMS_SENT action and one for SMS_DELIVERED; the delivered receiver unregisters itself
		// only after an OK or CANCELED result.
		try {
			PendingIntent sentPI;

			String SENT = "SMS_SENT";

			String DELIVERED = "SMS_DELIVERED";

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
								MessageHelper
										.getInstance(VTShuttleHomeActivity.this)
										.show("SMS sent ",
												0,
												getResources()
														.getColor(
																R.color.info_color));
								break;
							case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
								MessageHelper
										.getInstance(VTShuttleHomeActivity.this)
										.show("Message sending failed ",
												0,
												getResources()
														.getColor(
																R.color.info_color));
								break;
							case SmsManager.RESULT_ERROR_NO_SERVICE:
								MessageHelper
										.getInstance(VTShuttleHomeActivity.this)
										.show("No Service ",
												0,
												getResources()
														.getColor(
																R.color.info_color));
								break;
							default:
								break;
							}
							// Any result, radio off and no PDU included, ends this send's receiver.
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
								MessageHelper
										.getInstance(VTShuttleHomeActivity.this)
										.show("SMS delivered",
												0,
												getResources()
														.getColor(
																R.color.info_color));
								break;
							case Activity.RESULT_CANCELED:
								MessageHelper
										.getInstance(VTShuttleHomeActivity.this)
										.show("SMS not delivered ",
												0,
												getResources()
														.getColor(
																R.color.info_color));
								break;
							default:
								return;
							}
							unregisterReceiver(this);
						}
					},
					new IntentFilter(
							DELIVERED));

			SmsManager sms = SmsManager
					.getDefault();
			// The PendingIntents fire the two broadcasts above when the platform reports sending
			// and delivery; no service centre is given, so the default one is used.
			sms.sendTextMessage(
					mobileNo,
					null,
					text,
					sentPI,
					deliveredPI);

		
		} catch (Exception e1) {
			e1.printStackTrace();
			app.reportException(e1);
		}
	}
	/**
	 * * This asynctask will subscribe to the topic
	 * 
	 * Subscribes off the UI thread. It must be executed with at least one argument. The topic is
	 * returned even when subscribing fails.
	 */
	class SubscribeTask extends AsyncTask<String, Void, String> {
		protected void finishPost(String result) {
			super.onPostExecute(result);
		}

		protected String doUpdate(String... params) {
			try {

				// Stores the topic and asks MqttService to subscribe, on this background thread.
				subscribeTopic(params[0]);

			} catch (Exception e) {
				e.printStackTrace();
				app.reportException(e);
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
		// Builds the topic rsshuttle/<tenant>/<route>/#, where the MQTT # wildcard covers every
		// bus under the route. The subscribe call takes only a context, so the topic travels
		// through the subscribeTopic preference: tenant T1 and route R5 give rsshuttle/T1/R5/#.
		try {
			String tenantid = app.getStringPreference("TenantId");
			PreferenceStore.getInstance().saveString(VTShuttleHomeActivity.this, "rs_shuttle_users",
							"subscribeTopic",
							"rsshuttle/" + tenantid + "/" + topic_name + "/#");
			Log.d("DEBUG kEY", "subscribeTopic from Activity:::");
			MqttService.subscribe(VTShuttleHomeActivity.this);
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	private void unsubscribeCurrentTopic(String string) {
		// Same topic format, stored under currentTopic before MqttService.unsubscribe is called.
		// RouteSelectTask calls this from its background thread.
		try {

			String tenantid = app.getStringPreference("TenantId");
			PreferenceStore.getInstance().saveString(VTShuttleHomeActivity.this, "rs_shuttle_users",
					"currentTopic",
					"rsshuttle/" + tenantid + "/" + string + "/#");
			MqttService.unsubscribe(VTShuttleHomeActivity.this);
			Log.d("VShuttleHomeActivity", "unsubsscribeTocurrentTopic try block");
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * For StatusCode 200, saves TrackURL when present, starts local tracking with the returned
	 * TrackId and opens the SMS share right away. The countdown started by startTracking(String)
	 * offers the share again later.
	 */
	private void handleTrackResponse(String result) {
		String code;
		try {
			JSONObject j = new JSONObject(result);

			code = j.getString("StatusCode");
			if (code.equals("200")) {
				// A reply without TrackId throws here, so neither tracking nor sharing starts; the
				// exception is only reported.
				String trackId = j.getString("TrackId");
				if (j.has("TrackURL")) {
					app.setStringPreference("TrackURL", j.getString("TrackURL"));
				}
				startTracking(trackId);
				shareTrackViaSms();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}

	}

	/**
	 * Local side of starting a track: the tracking flags and stop item turn on, the TrackId is
	 * stored, GPS updates start for trackingListener, the last fix is published at once with type
	 * 0, and the share countdown begins.
	 */
	private void startTracking(String trackId) {
		try {
			MessageHelper.getInstance(this).show("Tracking started", 0,
					getResources().getColor(R.color.info_color));
			app.trackingActive = true;
			setStopTrackVisible(true);
			closeNoticeEnabled = true;
			// Stored before requestLocationUpdates, because trackingListener reads the TrackId for
			// every fix it publishes.
			app.setStringPreference("TrackId", trackId);
			requestLocationUpdates();
			try {
				// publish the last known location right away when it is usable
				if (LocationHelper.getInstance().isValidLocation(app.lastLocation)
						&& NetworkMonitor.getInstance().isNetworkConnected(this)) {
					publishMessage(app.lastLocation.getLatitude(),
							app.lastLocation.getLongitude(),
							String.valueOf((int) app.lastLocation.getAccuracy()), "0",
							String.valueOf(new Date().getTime()),
							PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "TrackId"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				app.reportException(e);
			}
			// location_update_start_timer is in seconds. A missing or non-numeric value throws
			// here, after everything above has already taken effect, so only the delayed share is
			// lost.
			startCountdown(
					Long.valueOf(app.getStringPreference("location_update_start_timer")).longValue() * 1000L + 1000L,
					1000L);
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * Local side of ending a track: the close notice and pending share and deviation timers are
	 * turned off, tracking is marked inactive, the stop item hidden and GPS updates for
	 * trackingListener removed. The stored TrackId stays in the preferences.
	 */
	private void stopTracking(String trackId) {
		try {
			closeNoticeEnabled = false;
			MessageHelper.getInstance(this).show("Tracking stopped successfully", 0,
					getResources().getColor(R.color.info_color));
			if (deviationTimer != null) {
				deviationTimer.cancel();
			}
			if (shareTimer != null) {
				shareTimer.cancel();
			}
			app.trackingActive = false;
			setStopTrackVisible(false);
			removeLocationUpdates();
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	private boolean isTimedOut(String time) {
		// A null time never counts as timed out.
		if (time == null)
			return false;
		Date date = new Date();
		long current = date.getTime();

		long difference_ms = current - Long.valueOf(time);
		// Only whole minutes count: 150 000 ms is 2 minutes, which is not
		// over 2, so false; 200 000 ms is 3 minutes, so true. A null time is never timed out.
		long difference_minutes = difference_ms / (1000 * 60);
		if (difference_minutes > 2)
			return true;

		return false;
	}

	/**
	 * Reverse lookup in routeNamesById: returns an id whose name equals value exactly, case
	 * included, or null. A null value matches nothing; if two ids share a name, HashMap order
	 * decides which one is returned.
	 */
	private String getKeyByValue(String value) {
		try {
			for (String o : routeNamesById.keySet()) {
				if (routeNamesById.get(o).equals(value)) {
					return o;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
		return null;
	}

	/**
	 * Opens url in a browser only with network and a non-blank url; a blank url does nothing and
	 * shows no notice.
	 */
	private void openHelpUrl(String url) {
		if (NetworkMonitor.getInstance().isNetworkConnected(
				VTShuttleHomeActivity.this)) {
			if (InputValidator.getInstance().isNotBlank(url)) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));

				startActivity(browserIntent);
				app.sendReport("HELP MENU ITEM", "openUrl", "Help view shown");

			}
		} else
			MessageHelper.getInstance(VTShuttleHomeActivity.this).show(
					"Please connect to a network, and try again", 0,
					getResources().getColor(R.color.info_color));

	}

	/**
	 * Posts a notification that opens this activity as a launcher intent when tapped and then goes
	 * away, since auto-cancel is set.
	 */
	private void showNotification(String messageNotify) {
		Bitmap largeIcon;
		try {
			largeIcon = BitmapFactory.decodeResource(
			        getResources(), R.drawable.ic_launcher);
		} catch (Exception e) {
			e.printStackTrace();
			largeIcon = null;
		}
		NotificationCompat.Builder notificationBuilder;
		try {
			notificationBuilder = new NotificationCompat.Builder(activityContext);
			// The later setDefaults(2) replaces this -1 (DEFAULT_ALL), leaving only the vibrate
			// default (2); the sound comes from setSound.
			notificationBuilder.setAutoCancel(true).setDefaults(-1);
		   
	        PendingIntent resultPendingIntent;
	        notificationBuilder.setContentText(messageNotify).setAutoCancel(true)
					.setLargeIcon(largeIcon)
					.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
					.setDefaults(2)
					.setContentTitle(getResources().getString(R.string.app_name))
					.setSmallIcon(R.drawable.ic_stat_she_shuttle_notify)
	                .setTicker(getResources().getString(R.string.app_name));
	        Intent resultIntent = new Intent(activityContext, VTShuttleHomeActivity.class);
	        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        resultIntent.setAction(Intent.ACTION_MAIN);
	        
	        // Request code 0 and flags 0 give the same PendingIntent for every notification posted
	        // from here.
	        resultPendingIntent = PendingIntent.getActivity(activityContext, 0, resultIntent, 0);
				notificationBuilder.setContentIntent(resultPendingIntent);
				notifyTrackClosed(activityContext,
						notificationBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * Maps each vehicle's mobileNumber to its vehicleNumber from the cached vehiclesArray.
	 * updateEta looks up a bus's msisdn here to label its line, so buses missing from this map
	 * show as Unavailable.
	 */
	private void loadVehicles() {
		String vJson = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this,"rs_shuttle_users","vehiclesArray");
		try {
			// An empty cache leaves the map empty; a null value throws NullPointerException, which
			// this catch does not handle.
			if (!vJson.isEmpty()) {
				JSONArray array = new JSONArray(vJson);
				for (int i = 0; i < array.length(); i++) {
					JSONObject vJsonObject = array.getJSONObject(i);
					String mobileNumber = vJsonObject
							.getString("mobileNumber");

					vehicleNumbers.put(mobileNumber,
							vJsonObject.getString("vehicleNumber"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * This will internally call the location manager class to request for
	 * location updates.
	 * 
	 */
	private void requestLocationUpdates() {

		try {
			// Permission is checked only on API 23 and later; the update parameters are the same
			// on both paths.
			if (Build.VERSION.SDK_INT >= 23) {
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Without permission the settings dialog is shown and no GPS updates are
					// requested, while the tracking flags set by the caller stay on.
					showPermissionDialog();
					return;
				}
				// The minimum time is 0 and the minimum distance is parsed from userLocationUpdate, so
				// a null or non-numeric value throws and no updates are requested.
				LocationHelper.getInstance().requestUpdates(
						LocationManager.GPS_PROVIDER, 0, Float.valueOf(userLocationUpdate), trackingListener, locationManager);
			} else {
				LocationHelper.getInstance().requestUpdates(
						LocationManager.GPS_PROVIDER, 0, Float.valueOf(userLocationUpdate), trackingListener, locationManager);
			}

		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
			Log.d("VShuttleHomeActivity", "Exception occurred");
		}

	}

	/**
	 * Explains the location permission and offers this app's settings page; it does not request
	 * the permission itself. Touching outside does not close it.
	 */
	private void showPermissionDialog() {
		final Dialog permissionDialog = new Dialog(activityContext);
		permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		permissionDialog.setContentView(R.layout.permissions_view);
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
				// The package URI opens this app's details page, where permissions can be granted;
				// NO_HISTORY keeps that page off the back stack.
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

		// Removes trackingListener only; locationListener, which moves the camera, is removed in
		// refreshMap and onDestroy.
		try {
			if(Build.VERSION.SDK_INT>=23) {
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
			app.reportException(e);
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
			// The action string must match what MqttService broadcasts for a received message.
			registerReceiver(messageReceiver, new IntentFilter(
					"com.vt.shutttle.services.mqtt.MSGRECVD"));
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * This asynctask registers the message receiver and starts the mqtt
	 * service in the background
	 * 
	 * Registers the message receiver and starts the MQTT service off the main thread. The result
	 * is always null.
	 */
	class RefreshTask extends AsyncTask<String, Void, String> {
		private RefreshTask() {
		}

		protected void logPostExecute(String result) {
			Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
		}

		protected String refreshData(String... params) {
			// Registering the receiver before starting the service means a message broadcast right
			// after the start has a listener.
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

    // On a circular trip a start index past the end index wraps around through the start of the route.
    public float routeDistance(List<LatLng> routePoints, int start, int end) {
        float totalDistance = 0;
        // Route indexes come from findSplitIndex, so start and end are positions along
        // routePoints.
        if (circularTrip.equalsIgnoreCase("0")) {
            // A one-way route with the bus past the stop gives -1, the crossed marker that callers
            // test for with < 0.
            if (start > end) {
                return -1;
            }
            // Adds the segments between consecutive points from start up to point end; for
            // start 0 and end 3 that is 0→1, 1→2 and 2→3.
            for (int i = start; i < end; i++) {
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
            // Wrap on a circular route of 10 points: start 8 and end 2 sum 8→9, then 0→1 and 1→2;
            // the hop from the last point back to point 0 is not included.
            if (start > end) {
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
                for (int i = start; i < end; i++) {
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

    /**
     * Seconds to cover the route distance at speed: metres × 3600 / (speed × 1000), with speed in
     * km/h. 3000 m at 36 gives 3000 × 3600 / 36 000 = 300 s, and a -1 distance stays negative.
     */
    public float travelTime(List<LatLng> routePoints, int start, int end, float speed) {
        return (routeDistance(routePoints, start, end) * 60 * 60) / (speed * 1000);
    }

    /**
     * Draws an opaque oval the size of the bitmap, then draws the bitmap with SRC_IN so only
     * pixels inside the oval keep it and the corners stay transparent. A non-square bitmap gives
     * an ellipse.
     */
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
        // A fully transparent fill, so everything outside the oval stays clear after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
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
        // Inserts the bitmap as a new media store image titled Title and returns the content URI
        // parsed from insertImage's result.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String img = MediaStore.Images.Media.insertImage(
                context.getContentResolver(), bitmap, "Title", null);

        uri = Uri.parse(img);

        return uri;
    }

    // Formats a distance in meters as kilometers
    public String formatDistance(double meters) {
        return String.format("%.2f%s", Double.valueOf(meters / 1000.0), " kms");
    }

    /**
     * Gets path from uri
     *
     * @param uri Uri file
     * @return path of the file
     */
    public String getPathFromUri(Uri uri) {
        // Reads the DATA column from the first row; this works with providers that expose that
        // column, such as the media store URI saveBitmapToUri returns.
        Cursor cursor = getContentResolver().query(uri, null, null, null,
                null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    /**
     * Slides the bus marker from its current position to toPosition over 500 ms, interpolating
     * each frame and turning the flat icon toward the target. The marker is then recorded in
     * busMarkers under the bus's id.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition, final GeoInterpolator latLngInterpolator, final String busName) {
        try {
            final LatLng startPosition = marker.getPosition();

            ValueAnimator valueAnimator = new ValueAnimator();
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @SuppressLint("NewApi")
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Fraction 0 to 1 over the 500 ms; the interpolator maps it to a point between
                    // the start and the target.
                    float v = animation.getAnimatedFraction();
                    LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, toPosition);

                    final Location locationA = new Location("StartLocation");
                    locationA.setLatitude(marker.getPosition().latitude);
                    locationA.setLongitude(marker.getPosition().longitude);
                    final Location locationB = new Location("end");
                    locationB.setLatitude(toPosition.latitude);
                    locationB.setLongitude(toPosition.longitude);

                    // The heading is recomputed each frame from where the marker is now, so the
                    // icon keeps pointing at the target as it moves.
                    bearing = locationA.bearingTo(locationB);

                    marker.setFlat(true);
                    try {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Anchoring at the centre makes the rotation turn the icon about its middle.
                    marker.setAnchor(0.5f, 0.5f);
                    marker.setRotation(bearing);
                    marker.setPosition(newPosition);
                }
            });
            valueAnimator.setFloatValues(0f, 1f);
            valueAnimator.setDuration(500L);
            valueAnimator.start();
            if (busMarkers != null && busInfoMap != null) {
                // busInfoMap must already hold this bus; onMessageReceived animates only buses it
                // already has, and replaces their entries after this call.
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
                nm.cancel("trackClosenotify", 0);
            }
            else
            {
                nm.cancel("trackClosenotify".hashCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    public void addStopMarker(BusStop busStop, float angle, String stopName) {
        // The marker title is the stop name, which marker clicks, reminders and the info window
        // use to identify the stop.
        try {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(busStop.getBusStopLatLng())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop)).title(stopName);
            Marker marker = map.addMarker(markerOptions);
            stopMarkers.add(marker);
            putStopMarker(busStop, marker);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    public void putStopMarker(BusStop busStop, Marker marker) {
        // Creates the map on first use so the put below always has a target.
        initStopMarkers();
        stopMarkerMap.put(busStop, marker);
    }

    public void addBusMarker(ShuttleStatus shuttleStatus) {
        try {
            // Bus markers are titled with the route name, which the marker click listener uses to
            // tell them apart from stop markers.
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(shuttleStatus.getShuttleLatLng())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_icon)).title(shuttleStatus.getShuttleName());
            Marker marker = map.addMarker(markerOptions);
            putBusMarker(shuttleStatus, marker);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    public void putBusMarker(ShuttleStatus shuttleStatus, Marker marker) {
        initBusMarkers();
        busMarkers.put(shuttleStatus.getShuttleId(), marker);
    }

    @Override
    public void onResult(com.google.android.gms.common.api.Status status) {

    }

    public void parsePathResponse(String path) {
        // Runs on MenuRefreshTask's background thread. It reads circularTrip, stores the speed
        // details and route points as text in app preferences (AVERAGE_ETA reads the speed details
        // back from there), and turns the points into routePoints.
        try {
            Log.d("VShuttleHomeActivity", "parsePathResponse: " + path);


        final JSONObject jObject = new JSONObject(path);
        JSONObject wayPoints = null;
        JSONArray routeSpeedDetails = null;
        if (jObject.has("RoutePoints")) {
            wayPoints = jObject.getJSONObject("RoutePoints");
        }
        if (jObject.has("circularTrip")) {
            circularTrip = jObject.getString("circularTrip");
        }
        if (jObject.has("RouteSpeedDetails")) {
            routeSpeedDetails = jObject.getJSONArray("RouteSpeedDetails");
        } else {
            Log.e("VShuttleHomeActivity", "No Value for routeSpeedDetails");
        }

        app.setStringPreference("routeSpeedDetails", routeSpeedDetails.toString());
        app.setStringPreference("wayPointsArray", wayPoints.toString());
        List<List<HashMap<String, String>>> routes = null;
        try {
            DirectionsParser parser = new DirectionsParser();
            // DirectionsParser turns the RoutePoints object into lists of lat/lng maps; if it
            // throws, routes stays null and setRoutePoints leaves routePoints empty.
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
        // priority carries the category text. The request holds MSISDN, CLIENTTIME, FEEDBACK,
        // CATEGORY and tenantId, and an escalation also sets ESCALATION to true.
        try {
        String tenantId = app.getStringPreference("TenantId");
        // The client time here is local yyyy-MM-dd HH:mm:ss text from formatTimestamp, unlike the
        // epoch milliseconds in location messages.
        String clientTime = formatTimestamp(System.currentTimeMillis());
        String msisdn = PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "msisdn");
        String feedbackUrl = "https://api.example/user/feedback.html";
        JsonRequestTask reportTask = new JsonRequestTask(activityContext, feedbackUrl, getResources().getString(R.string.request_type_post), null);
        HashMap<String, String> params = new HashMap<>();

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
        if(!isFinishing() && !progressDialog.isShowing()){
            progressDialog.show();
        }
        // Both outcomes dismiss the progress and feedback dialogs and call resetFeedbackState, so the
        // feedback state is always cleared once the server answers.
        reportTask.setCallback(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if(!isFinishing() && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                try {
                    if (feedbackEscalationDialog != null && feedbackEscalationDialog.isShowing()) {
                        feedbackEscalationDialog.dismiss();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    app.reportException(e);
                }
                try
                {
                    if (feedbackDialog != null && feedbackDialog.isShowing()) {
                        feedbackDialog.dismiss();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    app.reportException(e);
                }
                try {

                    final JSONObject jObject = new JSONObject(result);
                    String statusCode = jObject.getString("StatusCode");
                    String message=null;
                    if (jObject.has("Status")) {
                        message = jObject.getString("Status");
                    } 
                    if (statusCode.equalsIgnoreCase("200")) {
                        MessageHelper.getInstance(VTShuttleHomeActivity.this).show("Thank you for your message.", 0, getResources().getColor(R.color.info_color));
                        resetFeedbackState();
                    }
                    else
                    {
                        // A non-200 reply shows the server's Status text, which is null when the
                        // reply has none.
                        MessageHelper.getInstance(VTShuttleHomeActivity.this).show(message, 0, getResources().getColor(R.color.info_color));
                        resetFeedbackState();
                    }

                }
                catch (Exception e)
                {
                    MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.failure_to_udpate), 0, getResources().getColor(R.color.info_color));
                    e.printStackTrace();
                    resetFeedbackState();
                    app.reportException(e);
                }
            }

            @Override
            public void onFailure(String result) {
                if(!isFinishing() && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                try {
                    if (feedbackEscalationDialog != null && feedbackEscalationDialog.isShowing()) {
                        feedbackEscalationDialog.dismiss();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    app.reportException(e);
                }
                try
                {
                    if (feedbackDialog != null && feedbackDialog.isShowing()) {
                        feedbackDialog.dismiss();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    app.reportException(e);
                }
                MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.failure_to_udpate), 0, getResources().getColor(R.color.info_color));
                resetFeedbackState();

            }
        });

    }catch (Exception e)
        {e.printStackTrace();
            app.reportException(e);
        }
    }

    public void startMqttService() {
        // Starting the service is left to MqttService.start; failures are only reported.
        try {
            MqttService.start(this);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Handles one MQTT message. Only topics under rsshuttle for the selected route are used.
     * Position messages on a started trip add or move the bus marker and store a fresh
     * ShuttleStatus, running the reminder check for the reminder's route; a removal message takes
     * the bus off the map.
     */
    @Override
    public void onMessageReceived(String string, byte[] bytes) {
        String topicMessage = string;
        Log.d("VShuttleHomeActivity", "handleMessage: Topic name" + topicMessage);
        try {
            // Topic segments: [0] app, [2] route id, [3] bus id
            String[] topicSplitter = topicMessage.split("/");
            topicApp = topicSplitter[0];
            messageRouteId = topicSplitter[2];
            busId = topicSplitter[3];
        } catch (Exception e) {
            // A topic with fewer than four segments throws here, and some of topicApp,
            // messageRouteId and busId keep the values of an earlier message.
            e.printStackTrace();
        }
        if (topicApp.equalsIgnoreCase("rsshuttle")) {
            if(selectedRoute != null && selectedRoute.equalsIgnoreCase(messageRouteId)) {
                try {
                    // The payload is decoded with the platform's default charset.
                    String message = new String(bytes);
                    JSONObject messageJson = new JSONObject(message);
                    if (messageJson.has("alerttype")) {
                        // alertType and clientTime are fields, so a message that lacks them keeps
                        // the previous message's values.
                        alertType = messageJson.getString("alerttype");
                    }
                    if (messageJson.has("clientTime")) {
                        clientTime = messageJson.getString("clientTime");
                    }

                    if(messageJson.has("isTripStarted") && !messageJson.getString("isTripStarted").toString().isEmpty()) {
                        tripStarted = messageJson.getString("isTripStarted");
                    }

                    // Ensures busInfoMap exists before the lookups below.
                    initShuttleMap();

                    // A bus not yet in busInfoMap, on a started trip, with a position alert type
                    // (0 or 10): a marker is created at its first position.
                    if (!busInfoMap.containsKey(busId) && (alertType.equalsIgnoreCase("0")|| alertType.equalsIgnoreCase("10")) && tripStarted.equalsIgnoreCase("YES")) {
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

                            // One shared flag, so isBusOnRoute reflects the latest message of any
                            // bus, not a per-bus value.
                            isBusOnRoute = RouteMatcher.isNearPath(busLatLng, routePoints, false, 200.0);
                            // The first bus seen hides the no-buses notice.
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
                            shuttleStatus.setTripStarted(tripStarted);
                            shuttleStatus.setClientTime(clientTime);
                            busInfoMap.put(busId, shuttleStatus);

                            // A new marker is placed directly at the first position; later
                            // messages animate it.
                            addBusMarker(shuttleStatus);

                            // The proximity check runs only when a reminder location is set and
                            // reminderRoute holds this message's route id.
                            if(reminderLocation != null && reminderRoute != null && reminderRoute.equalsIgnoreCase(messageRouteId)) {
                                // Runs for every position message of the reminder's route, so each
                                // bus on it is checked against the reminder stop.
                                checkShuttleProximity(busLatLng, reminderLocation, onPathBusLocation);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            app.reportException(e);
                        }
                    } else if ((alertType.equalsIgnoreCase("0")|| alertType.equalsIgnoreCase("10")) && tripStarted.equalsIgnoreCase("YES")) {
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

                            isBusOnRoute = RouteMatcher.isNearPath(busLatLng, routePoints, false, 200.0);

                            GeoInterpolator geoInterpolator = new GeoInterpolator.SphericalInterpolator();
                            geoInterpolator.interpolate(20.0F, findMarkerForBus(busInfoMap.get(busId)).getPosition(), busLatLng);
                            // findMarkerForBus finds the marker by the stored bus id;
                            // animateMarker then slides it to the new position.
                            animateMarker(findMarkerForBus(busInfoMap.get(busId)), busLatLng, geoInterpolator, busId);


                            ShuttleStatus shuttleStatus = new ShuttleStatus();
                            shuttleStatus.setShuttleId(busId);
                            shuttleStatus.setShuttleLatLng(busLatLng);
                            shuttleStatus.setShuttleName(selectedRoute);
                            shuttleStatus.setAlertType(alertType);
                            shuttleStatus.setOnPathPoint(onPathBusLocation);
                            shuttleStatus.setBusMsisdn(busMsisdn);
                            shuttleStatus.setDirection(direction);
                            shuttleStatus.setDToOpp(distanceLabel);
                            shuttleStatus.setTripStarted(tripStarted);
                            shuttleStatus.setClientTime(clientTime);
                            busInfoMap.put(busId, shuttleStatus);

                            if(reminderLocation != null && reminderRoute != null && reminderRoute.equalsIgnoreCase(messageRouteId)) {
                                checkShuttleProximity(busLatLng, reminderLocation, onPathBusLocation);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            app.reportException(e);
                        }
                    } else if ((alertType.equalsIgnoreCase("2") || tripStarted.equalsIgnoreCase("NO"))) {
                        try {
                            if(busInfoMap.containsKey(busId)) {
                                removeBusMarker(busInfoMap.get(busId));
                                busInfoMap.remove(busId);
                                // Removing the last bus brings back the no-buses notice for the
                                // route.
                                if (busInfoMap.size() == 0) {
                                    noBusesText.setText(getResources().getString(R.string.no_buses_running_in_route_alert));
                                    noBusesText.setVisibility((View.VISIBLE));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            app.reportException(e);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    app.reportException(e);
                }
            }
        }
    }

    /**
     * Replaces routePoints in place with the points of the last parsed route; each point map holds
     * lat and lng as text. With no parsed routes the list is left empty.
     */
    public void setRoutePoints(List<List<HashMap<String, String>>> result) {
        double lat = 0,lng = 0;
        try {
            if(routePoints != null){
                routePoints.clear();
            }
            if(result != null && result.size() > 0) {
                ArrayList<LatLng> points = new ArrayList<LatLng>();
                // Only the last route in the parser's result is used.
                List<HashMap<String, String>> routePointsFoRdirection = result.get(result.size()-1);
                for (int j = 0; j < routePointsFoRdirection.size(); j++) {
                    HashMap<String, String> point = routePointsFoRdirection.get(j);
                    lat = Double.parseDouble(point.get("lat"));
                    lng = Double.parseDouble(point.get("lng"));

                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                }
                // The points are collected first and added in one step, so a parse error leaves
                // routePoints empty rather than partly filled.
                routePoints.addAll(points);
            }
        }catch(Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    public Marker findMarkerForBus(ShuttleStatus bus){
        // Linear scan of busMarkers by the bus's id, returning null when the bus has no marker.
        // busMarkers must exist, which addBusMarker ensures through initBusMarkers.
        markerIterator = busMarkers.entrySet().iterator();
        while (markerIterator.hasNext()) {
            Map.Entry<String, Marker> pair = markerIterator.next();
            String key = pair.getKey();
            if (bus.getShuttleId().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }

    protected void saveEmergencyContacts(int i) {
        // Validates the two share numbers and saves them through shareWithContacts. Checks run in
        // order: the two must differ, each non-blank number must be valid, and neither may be the
        // user's own number. Blank fields are allowed and are simply not saved.
        String shuttleUserNo = PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "msisdn");
        String enteredNo1 = alertNumberEdit2.getText().toString();
        String enteredNo2 = alertNumberEdit3.getText().toString();

        if (isSamePhoneNumber(enteredNo1, enteredNo2)) {
            MessageHelper.getInstance(this).show("Both the emergency contacts should be different.", 0, getResources
                ().getColor(R.color.info_color));
        } else if (!InputValidator.getInstance().isValidPhoneNumber(enteredNo1) && !InputValidator.getInstance()
                .isValidPhoneNumber(enteredNo2)
                && InputValidator.getInstance().isNotBlank(enteredNo1) && InputValidator.getInstance().isNotBlank(enteredNo2)) {
            MessageHelper.getInstance(this).show("Please enter valid phone numbers for emergency contacts",
                0, getResources().getColor(R.color.info_color));
        } else if (!InputValidator.getInstance().isValidPhoneNumber(enteredNo1)
                && InputValidator.getInstance().isNotBlank(enteredNo1)) {
            MessageHelper.getInstance(this).show("Please enter valid phone number for Emergency number-1",
                    0, getResources().getColor(R.color.info_color));
        } else if (!InputValidator.getInstance().isValidPhoneNumber(enteredNo2) &&
                InputValidator.getInstance().isNotBlank(enteredNo2)) {
            MessageHelper.getInstance(this).show("Please enter valid phone number for Emergency number-2",
                    0, getResources().getColor(R.color.info_color));
        }
        else if( (InputValidator.getInstance().isValidPhoneNumber(enteredNo1) &&
                InputValidator.getInstance().isNotBlank(enteredNo1) && isSamePhoneNumber(shuttleUserNo, enteredNo1))
                || (InputValidator.getInstance().isValidPhoneNumber(enteredNo2) &&
                InputValidator.getInstance().isNotBlank(enteredNo2) && isSamePhoneNumber(shuttleUserNo, enteredNo2) ) ) {
            MessageHelper.getInstance(this).show(getString(R.string.cannotadd_selfno_inemergency_cntcts),
                    0, getResources().getColor(R.color.info_color));
        }
        else {
            shareWithContacts(enteredNo1, enteredNo2, i);
            // The toast depends on the size of shareContactList. When it is empty, i of 0 gives the warning
            // and any other i the "updated" message. Sizes 1 to 3 give "updated", and larger sizes
            // show nothing.
            switch (shareContactList.size()) {
                case 0:
                    if (i == 0) {
                        MessageHelper.getInstance(this).show(getResources().getString(R.string.emergency_contacts_warning),
                                0, getResources().getColor(R.color.info_color));
                    } else {
                        MessageHelper.getInstance(this).show(getResources().getString(R.string.emergency_contacts_updated),
                                0, getResources().getColor(R.color.info_color));
                    }
                    break;
                case 1:
                    MessageHelper.getInstance(this).show(getResources().getString(R.string.emergency_contacts_updated),
                            0, getResources().getColor(R.color.info_color));
                    break;
                case 2:
                    MessageHelper.getInstance(this).show(getResources().getString(R.string.emergency_contacts_updated),
                            0, getResources().getColor(R.color.info_color));
                    break;
                case 3:
                    MessageHelper.getInstance(this).show(getResources().getString(R.string.emergency_contacts_updated),
                            0, getResources().getColor(R.color.info_color));
                    break;
            }
        }
    }

    public void loadBackgroundImage(String path) {
        // Decodes the file at path and sets it, cropped to a circle, as the picture button
        // background; a file that does not decode leaves the button unchanged.
        if (!path.isEmpty()) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                bitmap = cropToCircle(bitmap);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                pictureButton.setBackgroundDrawable(drawable);
            }
        }
    }

    public void playBeep(boolean loop) {
        try {
            Context context = this;
            // Plays beep.wav through SoundPlayer, looping while loop is true until stopBeep is
            // called.
            SoundPlayer.getInstance().play(context, loop, 0, "beep.wav");
        } catch (Exception ex) {
            ex.printStackTrace();
            app.reportException(ex);
        }
    }

    public void removeBusMarker(ShuttleStatus shuttleStatus) {
        try {
            // A bus without a marker is skipped; otherwise the marker leaves the map and
            // busMarkers together.
            if(busMarkers != null && findMarkerForBus(shuttleStatus) != null) {
                findMarkerForBus(shuttleStatus).remove();
                busMarkers.remove(shuttleStatus.getShuttleId());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            app.reportException(ex);
        }
    }

    public void showAlertDialog(final String errorMessage) {
        // One non-cancelable alert at a time: any alert still showing is dismissed before the new
        // one is built.
        try {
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
                    // alertDialog is read when the button is pressed, which is this dialog unless
                    // a newer one has replaced it.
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
            if (!isFinishing()) {
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    public void sendPanicAlert(final String alertType) {
        try {
            // Sends an alert of the given type with the last known location. Without a valid fix
            // the coordinates are sent as null and accuracy defaults to 10; without network only a
            // notice is shown.
            if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                String tenantId = app.getStringPreference("TenantId");
                JsonRequestTask jsonRequest_alert = new JsonRequestTask(activityContext, "https://api.transit.example/user/locationUpdate.html", getResources().getString(R.string.request_type_post), null);
                PreferenceStore preference = PreferenceStore.getInstance();
                String user_mobile_num = (String) preference.getString(this, "rs_shuttle_users", "msisdn");
                String clientTime = String.valueOf(new Date().getTime());
                HashMap<String, String> panicParams = new HashMap<String, String>();
                String latitude = null;
                String longitude = null;
                String accuracy = null;
                if (LocationHelper.getInstance().isValidLocation(app.lastLocation)) {
                    latitude = String.valueOf(app.lastLocation.getLatitude());
                    longitude = String.valueOf(app.lastLocation.getLongitude());
                    // Accuracy is sent in whole metres, as in the other location messages: 12.5
                    // is sent as "12".
                    accuracy = String.valueOf((int) app.lastLocation.getAccuracy());
                }

                // While trackingActive is set, the request carries the stored TRACKID. Otherwise
                // the server's response supplies the TrackId that starts tracking.
                if (app.trackingActive) {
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
                            // A reply without StatusCode leaves statusCode null, which throws here
                            // and ends in the failure notice.
                            if (statusCode.equalsIgnoreCase("200")) {
                                // Tracking starts here only for a request sent without
                                // trackingActive, using the TrackId returned by the server. A
                                // response without TrackId throws and ends in the failure toast
                                // below.
                                if(!app.trackingActive) {
                                    String trackId = jObj.getString("TrackId");
                                    if (jObj.has("TrackURL")) {
                                        app.setStringPreference("TrackURL", jObj.getString("TrackURL"));
                                    }
                                    startTracking(trackId);
                                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        showGpsWarning(getString(R.string.gps_warning), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                }
                                // The three types offered by showAlarmDialog each get their own
                                // success notice and analytics event; any other type gets neither.
                                if (alertType.equals("1")) {
                                    MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.panic_alert_success),
                                            0, getResources().getColor(R.color.info_color));
                                    app.sendReport("PANIC_ALERT", "sendPanicToServer", "Alert sent to server");
                                } else if (alertType.equals("3")) {
                                    MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.police_alert_success),
                                            0, getResources().getColor(R.color.info_color));
                                    app.sendReport("POLICE_ALERT", "sendPanicToServer", "Alert sent to server");
                                } else if (alertType.equals("2")) {
                                    MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.ambulance_alert_success),
                                            0, getResources().getColor(R.color.info_color));
                                    app.sendReport("HOSPITAL_ALERT", "sendPanicToServer", "Alert sent to server");
                                }
                            } else {
                                MessageHelper
                                        .getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.alert_failure),
                                        0, getResources().getColor(R.color.info_color));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            MessageHelper
                                    .getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.alert_failure),
                                    0, getResources().getColor(R.color.info_color));
                            app.reportException(e);
                        }
                    }

                    @Override
                    public void onFailure(String result) {
                        MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.alert_failure),
                                0, getResources().getColor(R.color.info_color));
                        if (!isFinishing()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                });
            } else {
                MessageHelper.getInstance(this).show(getString(R.string.no_internet), 0, getResources().getColor(R
                        .color.info_color));
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

	/**
	 * Back never leaves directly; it always goes through the exit confirmation.
	 */
	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	/**
	 * Sets up the screen in a fixed order: app reference, action bar icon, MQTT receiver and
	 * service in the background, vehicle labels, the startup progress dialog, hint rows, views,
	 * then the location listeners and the location services client.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shuttle_home_layout);
		spinnerOptionList=new ArrayList<String>();
		this.app=(VTShuttleApplication)this.getApplication();
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		String imageModifiedData = app.getStringPreference("imageData");
		app.trackScreen("HomeScreen");
		// A stored icon image, Base64 text in app preferences, replaces the default action bar
		// icon.
		if (StringValidator.getInstance().isValid(imageModifiedData)) {
			byte[] data = Base64.decode(imageModifiedData, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			getSupportActionBar().setIcon(new BitmapDrawable(getResources(),bitmap));
		}
		else {
			getSupportActionBar().setIcon(R.drawable.ic_home_icon);
		}
		try{
			// RefreshTask registers the MQTT receiver and starts MqttService off the main thread.
			new RefreshTask().execute();
		}
		catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}
		loadVehicles();
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading please wait");
			progressDialog.setCancelable(false);
			if (!this.isFinishing() && !progressDialog.isShowing()) {
				// This progress dialog stays up until the map's load callback or a route request
				// closes it.
				progressDialog.show();
			}
		}
		catch(Exception e){
			e.printStackTrace();
			app.reportException(e);
		}
		// The hint rows go in before setupViews, so the adapters built there start with them at
		// index 0.
		routeNames.add(this.getResources().getString(R.string.route_spinner_hint));
		pickupNames.add(this.getResources().getString(R.string.route_spinner_hint));
		dropNames.add(this.getResources().getString(R.string.route_spinner_hint));
		busStopNames.add(this.getResources().getString(R.string.busstop_spinner_hint));
		// Row 0 of the type list is the trip hint; Pickup and Drop match the routeType values
		// loadRoutes sorts by.
		routeList.add(this.getResources().getString(R.string.trip_spinner_hint));
		routeList.add("Pickup");
		routeList.add("Drop");
		isAlarmSet=false;
		setupViews();
		// Tracking always starts off when this screen is created.
		this.app.trackingActive=false;

		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				try {
					app.lastLocation=location;
					// The camera follows the user only until refreshMap sets routeDrawn to true
					// after drawing a route. From then on, fixes still update lastLocation but no
					// longer pan the map. The camera goes to zoom 17 with no tilt and no bearing.
					if (!routeDrawn && LocationHelper.getInstance().isValidLocation(app.lastLocation) && map != null) {
						map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(app.lastLocation.getLatitude(), app.lastLocation.getLongitude()), 17.0f, 0f, 0f)));
					}
				} catch (Exception e) {
					e.printStackTrace();
					app.reportException(e);
				}
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		};

		try {
			// locationListener goes on every enabled provider with no time or distance minimum.
			// locationManager was set in setupViews, which therefore has to run before this loop.
			List<String> providers = locationManager.getProviders(true);
			for (String requestProvider : providers) {
				Log.i("VTShuttleRouteSelection", "Requesting location updates from provider" + requestProvider);
				if (Build.VERSION.SDK_INT >= 23) {
					if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) {
						showPermissionDialog();
						continue;
					}
					locationManager.requestLocationUpdates(requestProvider, 0, 0, locationListener);
				} else {
					locationManager.requestLocationUpdates(requestProvider, 0, 0, locationListener);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			app.reportException(e);
		}catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		} 


		trackingListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				Log.d("VShuttleHomeActivity", "Loction call back");
				app.lastLocation = location;
				try {
					if (LocationHelper.getInstance().isValidLocation(app.lastLocation) && NetworkMonitor.getInstance().isNetworkConnected(VTShuttleHomeActivity.this)) {
						try {
							// Fixes with an accuracy radius above accuracyThreshold are not
							// published, but still become app.lastLocation above.
							if (location.getAccuracy() <= accuracyThreshold) {
								publishMessage(app.lastLocation.getLatitude(), app.lastLocation.getLongitude(), String.valueOf((int) app.lastLocation.getAccuracy()), "0", String.valueOf(new Date().getTime()), PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "TrackId"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							app.reportException(e);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					app.reportException(e);
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		};

		// The geofence list is registered in onConnected once the client is connected, which
		// loadBusStops asks for when the stops are loaded.
		apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}



	/**
	 * Requests the route geometry for the stored route. A 200 reply clears routePoints and passes
	 * the body to MenuRefreshTask, which parses it and redraws; 209 or 201 shows the
	 * route-not-available alert.
	 */
	public void loadRouteMap(){
		try{
			JsonRequestTask routesTask=new JsonRequestTask(activityContext,"https://transit.example/user/showmap.html",getResources().getString(R.string.request_type_post),null);
			String routeid=getKeyByValue(PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "routeName"));
			String msisdn=PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "msisdn");
			String tenantId=app.getStringPreference("TenantId");
			// This local map shadows the static GoogleMap field within this method.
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
						app.reportException(e);
					}
				}
				@Override
				public void onFailure(String error) {
					if (!VTShuttleHomeActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					MessageHelper.getInstance(VTShuttleHomeActivity.this).show(getResources().getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
				}
			});
		}
		catch(Exception e){
			if (!VTShuttleHomeActivity.this.isFinishing() && progressDialog != null &&  progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			e.printStackTrace();
			app.reportException(e);
		}
	}
	
	/**
	 * Redraws the screen for the route now in routePoints. It clears bus state, shows the route
	 * message and the no-buses notice, and when points exist stops the camera following, draws the
	 * route, reloads the stops and splits the route. It ends by posting message 102 so the route
	 * topic is subscribed.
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
				// Cleared so that only a UPOINT entry on the new route, found by loadBusStops
				// below, sets it before splitWayPoints runs.
				destination=null;				
				showRouteMessage();
				noBusesText.setText(getResources().getString(R.string.no_buses_running_in_route_alert));
				noBusesText.setVisibility(View.VISIBLE);
				routeSpinner.setVisibility(View.VISIBLE);
				leftImageButton.setVisibility(View.VISIBLE);
				if (map!=null && routePoints!=null && routePoints.size()>0){		
					if (locationManager != null && locationListener != null) {
						LocationHelper.getInstance().removeUpdates(locationManager,locationListener);					
					}
					// Drawn in black with width 5.0 and padding 60, the same padding the route
					// button uses to fit the camera.
					LocationHelper.getInstance().drawRoute(map,routePoints,true,true,5.0f,Color.BLACK,60);
					String routesString=PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this, "rs_shuttle_users", "routesArray");
					// routeDrawn is set before the stops load, so the camera stops following the
					// user even if loading the stops fails.
					routeDrawn=true;
					JSONArray array=new JSONArray(routesString);
					loadBusStops(PreferenceStore.getInstance().getString(activityContext, "rs_shuttle_users", "routeName"),array);
					splitWayPoints();
				}
				if (!this.isFinishing() && progressDialog != null &&  progressDialog.isShowing()) {
					progressDialog.dismiss();					
				}
				// schedule the next bus position refresh
				Message message = new Message();
				// 102 is the code updateHandler acts on; it is sent without delay when MQTT is
				// connected and after refresh_interval_ms otherwise.
				message.what = 102;
				if(app.mqttConnected){
					updateHandler.sendMessageDelayed(message, 0);
				}
				else{
					updateHandler.sendMessageDelayed(message, VTShuttleHomeActivity.refresh_interval_ms);
				}
		}
		catch(Exception e){
			if (!this.isFinishing() && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			e.printStackTrace();
			app.reportException(e);
		}
	}		
	
	
	public void initBusMarkers(){
		// Created on first use; later calls keep the existing markers.
		if(busMarkers==null){
			busMarkers=new HashMap<>();
		}
	}
	
	/**
	 * Creates stopMarkerMap only when it is missing, so existing entries are kept.
	 */
	public void initStopMarkers(){
		if(stopMarkerMap==null){
			stopMarkerMap=new HashMap<>();
		}
	}	

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2017) {
			// -1 is Activity.RESULT_OK.
			if (resultCode == -1) {
				if (data == null)
					return;
				// From Lollipop on, the result URI is also resolved to a file path through the
				// MediaStore DATA column. The picked image is cropped to a circle and set as the
				// picture button background.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					// From Lollipop on, the chosen image is also shown at once, before the crop
					// result arrives.
					Uri resultUri = CameraIntentHelper.getResultUri(this, data);
					cropImage(resultUri);
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// A provider without the DATA column, or without an answer, leaves imagePath as it is.
					Cursor cursor = getContentResolver().query(resultUri, filePathColumn, null, null, null);
					if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0)
						imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
					try {
						photoBitmap = loadBitmap(resultUri);
						if (photoBitmap != null) {
							photoBitmap = cropToCircle(photoBitmap);
							pictureButton.setBackgroundDrawable(new BitmapDrawable(photoBitmap));
						}
					} catch (IOException e) {
						e.printStackTrace();
						app.reportException(e);
					} catch (Exception e) {
						app.reportException(e);
						e.printStackTrace();
					} finally {
						if (cursor != null)
							cursor.close();
					}
				} else {
					try {
						Uri resultUri = data.getData();
						cropImage(resultUri);
					}
					catch (Exception e) {
						app.reportException(e);
						e.printStackTrace();
					}
				}
			}
		}
		else if (requestCode == CAPTURE_IMAGE_ONLY_REQUEST_CODE) {
			try {
				if (resultCode == RESULT_OK) {
					cropImage(photoUri);
				}
			}
			catch (Exception e) {
				app.reportException(e);
			}
		}
		else if (requestCode == 2018){
			try{
				if (data == null)
					return;
				// The cropped bitmap comes back in the data extra because cropImage asked for
				// return-data.
				Bitmap photo = (Bitmap) data.getExtras().getParcelable("data");
				Uri tempUri = saveBitmapToUri(getApplicationContext(), photo);

				File finalFile = new File(getPathFromUri(tempUri));
				imagePath = finalFile.getAbsolutePath();
				if (imagePath != null && !imagePath.isEmpty()) {
					// The previous crop bitmap is recycled before being replaced.
					if (secondBitmap != null) {
						secondBitmap.recycle();
					}
					secondBitmap = photo;
					secondBitmap = cropToCircle(secondBitmap);
					pictureButton.setBackgroundDrawable(new BitmapDrawable(secondBitmap));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				app.reportException(e);
			}
		}
		else if (resultCode == RESULT_OK && requestCode == 2) {
			// The picked number must be valid before it fills slot 2; its contact name, or Unknown
			// when the lookup returns the number, fills the name label.
			String phone = getPhoneFromContact(data);
			if (InputValidator.getInstance().isValidPhoneNumber(phone)) {
				alertNumberEdit2.setText(phone);
				alertNumberEdit2.setSelection(alertNumberEdit2.getText().length());
				String name = WhatsAppContactManager.getInstance().getContactName(phone, app);
				if (!name.equalsIgnoreCase(phone)) {
					contactName1Text.setText(name);
				}
				else {
					name = "Unknown";
					contactName1Text.setText(name);
				}
			} else {
				MessageHelper.getInstance(this).show("Select valid Number", Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
			}
		}
		else if (resultCode == RESULT_OK && requestCode == 3) {
			// Same handling for slot 3 and its name label.
			String phone = getPhoneFromContact(data);
			if (InputValidator.getInstance().isValidPhoneNumber(phone)) {
				alertNumberEdit3.setText(phone);
				alertNumberEdit3.setSelection(alertNumberEdit3.getText().length());
				String name = WhatsAppContactManager.getInstance().getContactName(phone, app);
				if (!name.equalsIgnoreCase(phone)) {
					contactName2Text.setText(name);
				}
				else {
					name = "unknown";
					contactName2Text.setText(name);
				}
			} else {
				MessageHelper.getInstance(this).show("Select valid Number", Toast.LENGTH_SHORT, getResources().getColor(R.color.info_color));
			}
		}
	}

	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Registers every entry in geofenceList with the pending intent. The result is delivered to
	 * this activity as a ResultCallback. Exceptions here are only printed.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		try{
			geofencePendingIntent = getGeofencePendingIntent();
			LocationServices.GeofencingApi.addGeofences(apiClient,geofenceList,geofencePendingIntent).setResultCallback(this);			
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are shown by server flags. shareTrack appears only for TRUE; the messaging item
		// only with a configured number; the escalation item is titled by feedbackType (FEEDBACK,
		// ESCALATION or BOTH) and hidden for any other value.
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu=menu;
		shareTrackFlag=app.getStringPreference("shareTrackFlag");
		switch (shareTrackFlag) {
		case "TRUE":
			optionsMenu.findItem(R.id.shareTrack).setVisible(true);
			break;
		default:
			optionsMenu.findItem(R.id.shareTrack).setVisible(false);
		}
		String whatsAppNumber=app.getStringPreference("whatsAppNumber");
		if(!InputValidator.getInstance().isNotBlank(whatsAppNumber)) {
			optionsMenu.findItem(R.id.sendToWhatApp).setVisible(false);
		}
		MenuItem item;
		String escalationFlag=app.getStringPreference("feedbackType");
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

    /**
     * Tears down in order: the MQTT receiver, any activeDialog, camera-follow location updates,
     * then the app-closed or logout notification, a last location while tracking, and finally the
     * MQTT service.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            unregisterReceiver(messageReceiver);
        } catch (Exception e1) {
            e1.printStackTrace();
            app.reportException(e1);
        }
        if ((activeDialog != null) && activeDialog.isShowing())
            activeDialog.dismiss();
        try {
            if ((locationManager != null) && (locationListener != null)) {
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
            // A track started here and not ended by logout leaves a notification that the app
            // closed.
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
        // Publishes the last fix once more, with type 4, while tracking is active.
        if (app.trackingActive)
            sendCurrentLocation();
        try {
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

    /**
     * Dispatches menu actions. Items that start or use tracking check network, location permission
     * on API 23 and later and, for starting and alerts, that GPS is on, before opening their
     * dialogs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.about:
                showAboutDialog();
                break;

            case R.id.trackMe:
                // The item's current title text selects start or stop.
                String trackText = optionsMenu.findItem(R.id.trackMe).getTitle().toString();
                if (trackText.equalsIgnoreCase("Start Tracking")) {
                    if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    showGpsWarning(getResources().getString(R.string.gps_warning), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                } else {
                                    showStartTrackingDialog();
                                }
                            } else {
                                showPermissionDialog();
                            }
                        } else {
                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                showGpsWarning(getResources().getString(R.string.gps_warning), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            } else {
                                showStartTrackingDialog();
                            }
                        }
                    } else {
                        // A duration of 0 is passed to MessageHelper for all the no-network and
                        // no-contacts notices.
                        MessageHelper.getInstance(this).show(getResources().getString(R.string.no_internet), 0, getResources().getColor(R.color.info_color));
                    }
                } else if (trackText.equalsIgnoreCase("Stop Tracking")) {
                    if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                showStopTrackingDialog();
                            } else {
                                showPermissionDialog();
                            }
                        } else {
                            showStopTrackingDialog();
                        }
                    } else {
                        MessageHelper.getInstance(this).show(getResources().getString(R.string.no_internet), 0, getResources().getColor(R.color.info_color));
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
                        MessageHelper.getInstance(this).show(getString(R.string.no_emergency_contacts), 0, getResources().getColor(R.color.info_color));
                    }
                } else {
                    MessageHelper.getInstance(this).show(getString(R.string.no_internet), 0, getResources().getColor(R.color.info_color));
                }

                break;

            case R.id.alert:
                if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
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
                    MessageHelper.getInstance(this).show(getResources().getString(R.string.no_internet), 0, getResources().getColor(R.color.info_color));
                }
                break;

            case R.id.call:
                if (android.os.Build.VERSION.SDK_INT >= 23) {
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
                // The escalation item opens the dialog type set in feedbackType; any other value
                // opens nothing.
                String feedBackType = app.getStringPreference("feedbackType");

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

                // The chat opens only when the messaging app's package is installed; otherwise a
                // notice asks to install it.
                if (StringValidator.getInstance().isAppInstalled("com.whatsapp", app)) {
                    WhatsAppContactManager.getInstance().openChat(emergencyNumber, this);
                } else {
                    app.showMessage(getResources().getString(R.string.whatsapp_install_warning), Toast.LENGTH_SHORT);
                }
                break;
            case R.id.stopTrack:
                // Does nothing unless app.trackingActive is set.
                if (app.trackingActive) {
                    if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                showStopTrackingDialog();
                            } else {
                                showPermissionDialog();
                            }
                        } else {
                            showStopTrackingDialog();
                        }
                    } else {
                        MessageHelper.getInstance(this).show(getString(R.string.no_internet), 0, getResources().getColor(R.color.info_color));
                    }
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // isPaused is true only between onPause and the next onResume.
        isPaused = true;

    }

    @Override
    public void onResume() {
        super.onResume();
        if (isPaused) {
            // Cleared so background-only behaviour, such as the arrival notification, stops once
            // the screen is back.
            isPaused = false;
        }
    }

    public void stopBeep() {
        try {
            // Ends the beep started by playBeep, including a looping one.
            SoundPlayer.getInstance().stop();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * With app.trackingActive set, this goes straight to SMS sharing. Otherwise GPS must be enabled
     * before tracking starts.
     */
    public void startSharing() {
        // While tracking, sharing goes straight to the SMS dialog; otherwise tracking starts first
        // and its reply opens the dialog.
        if (app.trackingActive)
            shareTrackViaSms();
        else
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                showGpsWarning(getString(R.string.gps_warning), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            else
                startTracking();
    }

    protected void focusFirstInput() {
        // Focuses slot 2 and opens the contact picker with request code 2; focusSecondInput does
        // the same for slot 3 with code 3.
        alertNumberEdit2.requestFocus();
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

        // Camera or gallery choice; each option starts its own flow, and the results arrive in
        // onActivityResult.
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
        // Builds "This is <name>" plus the formatted share_track_sms text. The phone number stands
        // in when the name is Guest or empty; the text then goes to the send dialog for the saved
        // share contacts.
        String user = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this,
                "rs_shuttle_users",
                "employee_name");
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
        shareMessage += String.format(
                getResources().getString(R.string.share_track_sms),
                getResources().getString(R.string.app_name));
        try {
            String shareContactStr = PreferenceStore.getInstance().getString(this,
                    "rs_shuttle_users",
                    "shareContacts");
            StringPairList shareContacts =
                    new Gson().fromJson(shareContactStr, StringPairList.class);

            if (shareContacts != null) {
                ArrayList<StringPair> pairs = shareContacts.pairs;
                if (pairs.size() != 0) {
                    // Sharing needs an active track with a non-blank TrackId; with tracking off a
                    // start-tracking notice appears, and with a blank TrackId nothing happens.
                    if (app.trackingActive) {
                        String trackId = PreferenceStore.getInstance().getString(VTShuttleHomeActivity.this,
                                "rs_shuttle_users",
                                "TrackId");
                        if (InputValidator.getInstance().isNotBlank(trackId))
                            showTrackingDialog(trackId, pairs, shareMessage);
                    } else {
                        MessageHelper.getInstance(this).show("Please start the tracking",
                                0, getResources().getColor(R.color.info_color));
                    }
                } else
                    MessageHelper.getInstance(this).show(getResources().getString(R.string.no_emergency_contacts),
                            0, getResources().getColor(R.color.info_color));
            } else
                MessageHelper.getInstance(this).show(getResources().getString(R.string.no_emergency_contacts),
                        0, getResources().getColor(R.color.info_color));

        } catch (Exception e1) {
            e1.printStackTrace();
            app.reportException(e1);
        }
    }

    /**
     * Switches routes: the background step unsubscribes the previous route's topic, and
     * onPostExecute stores the spinner's choice as selectedRoute and routeName and starts
     * loadRouteMap.
     */
    class RouteSelectTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing() && (progressDialog != null) && !progressDialog.isShowing())
                progressDialog.show();
            Log.d("VShuttleHomeActivity", "onPreExecute()");

        }

        @Override
        protected String doInBackground(String... params) {

            // Null on the first selection, when no topic has been subscribed yet.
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
                // The spinner's text becomes both selectedRoute and the stored routeName that
                // loadRouteMap and loadBusStops read.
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
                if (!isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
                app.reportException(e);
            }
        }
    }

    /**
     * Parses the route-map reply off the main thread, then redraws with refreshMap.
     */
    class MenuRefreshTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing() && (progressDialog != null) && !progressDialog.isShowing())
                progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            // parsePathResponse fills routePoints here, on the background thread, before
            // refreshMap reads it.
            parsePathResponse(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!isFinishing() && (progressDialog != null) && progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                // onPostExecute already runs on the main thread, so runOnUiThread executes the
                // runnable at once.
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

	/**
	 * Fills etaList with one ETA or EDA line per bus for the stop, in the configured mode. Buses and
	 * stops are placed on the route by their nearest route point. With isRequestFromReminder the
	 * marker and camera are left as they are (see updateEta). busCrossed asks LIVE_ETA for a fresh
	 * etaRequest while no speed details are held or a bus has passed the stop.
	 */
	private void updateEtas(BusStop busStop, boolean isRequestFromReminder) {
		try {
			// Starting from an empty list means lines from an earlier stop never mix with this
			// one's.
			etaList = new ArrayList<String>();
			currentBusStopName = busStop.getLocationName();
			if (busInfoMap == null || routePoints.isEmpty())
				return;
			// Positions become route point indexes so comparisons follow the route: a bus at index
			// 30 and the stop at 50, with stops at 35 and 45 between, gives passedStops 2 and a
			// bus not past the stop.
			int busStopIndex = LocationHelper.getInstance().findSplitIndex(busStop.getBusStopLatLng(), routePoints);
			boolean crossed = false;
			for (ShuttleStatus bus : new ArrayList<ShuttleStatus>(busInfoMap.values())) {
				int busIndex = LocationHelper.getInstance().findSplitIndex(bus.getShuttleLatLng(), routePoints);
				// the stops between the bus and this stop
				int passedStops = 0;
				for (BusStop stop : busStops) {
					int stopIndex = LocationHelper.getInstance().findSplitIndex(stop.getBusStopLatLng(), routePoints);
					if (stopIndex > busIndex && stopIndex < busStopIndex)
						passedStops++;
				}
				if (busIndex > busStopIndex)
					crossed = true;
				// The bus msisdn is passed as the bus name; updateEta uses it to look up the
				// vehicle number for the line label.
				updateEta(busStop, isRequestFromReminder, passedStops, bus.getBusMsisdn(), String.valueOf(bus.getShuttleLatLng()),
						etaResponse, 0f, busStopIndex, busIndex, bus.getClientTime());
			}
			busCrossed = etaResponse.trim().isEmpty() || crossed;
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * Joins the ETA lines for the info window, one line per bus.
	 */
	private String joinLines(ArrayList<String> lines) {
		return TextUtils.join("<br>", lines);
	}

	/**
	 * Refreshes the ETA lines of the open info window when the timer runs out; updateStopInfo then
	 * starts the next round. A click on the map cancels it.
	 */
	private void startArrivalTimer(long originalTime, long period) {
		etaTimer = new CountDownTimer(originalTime, period) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				try {
					for (BusStop stop : busStops) {
						// Only the stop named currentBusStopName is refreshed, and only while the
						// active marker's window is still open.
						if (activeMarker != null && activeMarker.isInfoWindowShown() && stop.getLocationName().equalsIgnoreCase(currentBusStopName)) {
							updateEtas(stop, true);
							activeMarker.showInfoWindow();
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					app.reportException(e);
				}
			}
		};
		etaTimer.start();
	}

	/**
	 * Creates the bus status map before the first bus message is stored.
	 */
	private void initShuttleMap() {
		// Created once; later calls keep the existing entries.
		if (busInfoMap == null) {
			busInfoMap = new HashMap<String, ShuttleStatus>();
		}
	}

	/**
	 * Asks to be reminded when a bus reaches the stop. OK places the reminder marker on the stop
	 * and keeps its location and the route whose bus messages are checked (checkShuttleProximity).
	 */
	private void showReminderDialog(final Marker marker) {
		try {
			// The dialog reuses the remove-reminder layout with its own message text.
			final Dialog reminderDialog = new Dialog(this);
			reminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			reminderDialog.setContentView(R.layout.remove_marker_alarm);
			Button ok = reminderDialog.findViewById(R.id.dialog_ok);
			Button cancel = reminderDialog.findViewById(R.id.dialog_cancel);
			TextView reminderMessage = reminderDialog.findViewById(R.id.dialog_message);
			reminderMessage.setText("Remind me when a bus reaches " + marker.getTitle() + "?");
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					reminderDialog.dismiss();
					// a reminder already placed on another stop gives way to this one
					if (reminderStop != null) {
						reminderStop.remove();
					}
					// The alarm marker sits over the stop marker with the same title, so title
					// comparisons treat the two as the same stop.
					reminderStop = map.addMarker(new MarkerOptions().position(marker.getPosition())
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_alarm_24dp)).title(marker.getTitle()));
					reminderLocation = new Location("reminder");
					reminderLocation.setLatitude(marker.getPosition().latitude);
					reminderLocation.setLongitude(marker.getPosition().longitude);
					reminderRoute = selectedRoute;
					// Cleared so the new reminder can fire even if an earlier one already did.
					arrivalHandled = false;
					reminderSet = true;
				}
			});
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					reminderDialog.dismiss();
				}
			});
			reminderDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * The alert menu: panic, police and ambulance send alert types 1, 3 and 2.
	 */
	private void showAlarmDialog() {
		try {
			final String[] alertTypes = {"1", "3", "2"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setItems(new String[]{"Panic", "Police", "Ambulance"}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// which is the tapped row, 0 to 2, and indexes alertTypes in the same order as
					// the labels.
					sendPanicAlert(alertTypes[which]);
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * The server has closed the track: tracking ends here too.
	 */
	private void handleStopTrackingResponse(String result) {
		// The stored TrackId is passed along, and the tracking state is reset locally.
		stopTracking(PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "TrackId"));
	}

	/**
	 * True when at least one share contact is saved.
	 */
	private boolean hasShareContacts() {
		StringPairList contacts = new Gson().fromJson(
				PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "shareContacts"), StringPairList.class);
		return contacts != null && contacts.pairs != null && contacts.pairs.size() > 0;
	}

	/**
	 * Geofence transitions are broadcast to GeofenceTransitionReceiver; the same intent is reused.
	 */
	private PendingIntent getGeofencePendingIntent() {
		// Once onConnected has stored an intent, later registrations reuse it.
		if (geofencePendingIntent != null) {
			return geofencePendingIntent;
		}
		Intent intent = new Intent(this, GeofenceTransitionReceiver.class);
		// FLAG_UPDATE_CURRENT keeps a single PendingIntent for this receiver and updates its
		// extras.
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Opens the phone's contacts; the chosen number comes back to onActivityResult with the request
	 * code (2 for the first share contact, 3 for the second).
	 */
	private void pickContact(int requestCode) {
		try {
			// Picking from the phone-number content URI returns a data row whose NUMBER column
			// getPhoneFromContact reads.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}

	/**
	 * The number of the picked contact, without spaces or dashes; "" when it cannot be read.
	 */
	private String getPhoneFromContact(Intent data) {
		String phone = "";
		try {
			Cursor cursor = getContentResolver().query(data.getData(),
					new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Spaces and dashes are removed: "98765 43210" and "98765-43210" both become
					// "9876543210".
					phone = cursor.getString(0).replaceAll("[\\s-]", "");
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
		return phone;
	}

	/**
	 * Numbers are the same when their last 10 digits match, so +91 and 0 prefixes do not count; a
	 * blank number matches nothing.
	 */
	private boolean isSamePhoneNumber(String firstNumber, String secondNumber) {
		if (!InputValidator.getInstance().isNotBlank(firstNumber) || !InputValidator.getInstance().isNotBlank(secondNumber))
			return false;
		String first = firstNumber.replaceAll("[^0-9]", "");
		String second = secondNumber.replaceAll("[^0-9]", "");
		// Both reduce to their last ten digits: "+91 98765 43210" gives 919876543210 and
		// "09876543210" gives 09876543210, and both end in 9876543210, so they match.
		return first.substring(Math.max(0, first.length() - 10)).equals(second.substring(Math.max(0, second.length() - 10)));
	}

	/**
	 * Reads the picked image.
	 */
	private Bitmap loadBitmap(Uri uri) throws IOException {
		// A URI the resolver cannot open throws FileNotFoundException, an IOException that
		// onActivityResult catches.
		ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
		Bitmap image = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
		descriptor.close();
		return image;
	}

	/**
	 * Takes a photo into a new media store entry, photoUri, which onActivityResult crops.
	 */
	private void captureImageFromCamera() {
		try {
			// An empty ContentValues creates the entry with default columns; the camera writes the
			// photo into it through EXTRA_OUTPUT.
			photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, CAPTURE_IMAGE_ONLY_REQUEST_CODE);
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
	}
}
