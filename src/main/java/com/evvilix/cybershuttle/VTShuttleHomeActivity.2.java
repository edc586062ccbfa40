package com.evvilix.cybershuttle;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import com.evvilix.cybershuttle.util.MapWrapperLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import unnamed.CameraMoves;
import unnamed.MapController;
import unnamed.MarkerIcons;
import unnamed.PressListener;
import unnamed.LocationHelper;
import unnamed.MessageBar;
import unnamed.BusStop;
import unnamed.ShuttleStatus;
import unnamed.LongPressTouchListener;
import unnamed.NetworkMonitor;
import unnamed.PreferenceStore;
import unnamed.FragmentRegistry;
import unnamed.PlayServicesUtil;
import unnamed.ApiClient;
import unnamed.ResultHandler;

/**
 * Home screen showing the shuttle map, the route and bus stop selection and the ETA/EDA of the selected stop.
 */
@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements View.OnClickListener, MqttServiceDelegate.MessageListener,
		ApiClient.ConnectionCallbacks,
		ApiClient.OnConnectionFailedListener, ResultHandler<Status> {

	/**
	 * Map reference.
	 */
	public static MapController map;

	/**
	 * List of bus stop markers on the map.
	 */
	ArrayList<PressListener> stopMarkers = new ArrayList<>();

	/**
	 * Custom information view shown when a bus stop marker is selected on the map.
	 */
	private ViewGroup markerInfoView;

	/**
	 * Handles long presses on the reminder button of the marker's information window.
	 */
	private LongPressTouchListener infoWindowHelper;

	Dialog dialog;

	/**
	 * {@link SupportMapFragment} reference for showing the map.
	 */
	private SupportMapFragment mapFragment;

	/**
	 * Used to look up the map fragment.
	 */
	private FragmentRegistry fragmentManager;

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
	PressListener activeMarker;

	/**
	 * Name of the selected bus stop.
	 */
	String currentBusStopName = "";

	String appMessage = "";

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
	public List<LatLng> routePoints = new ArrayList<>();

	/**
	 * Name list of bus stops
	 */
	ArrayList<String> busStopNames = new ArrayList<>();

	/**
	 * {@link ArrayList} of Route Names.
	 */
	ArrayList<String> routeNames2 = new ArrayList<>();

	/**
	 * Items of the route type filter spinner.
	 */
	ArrayList<String> routeList = new ArrayList<>();

	/**
	 * Name list of pickup routes
	 */
	ArrayList<String> pickupNames = new ArrayList<>();

	/**
	 * Name list of drop routes
	 */
	ArrayList<String> dropNames = new ArrayList<>();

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
	ArrayAdapter<String> routeAdapter2;

	/**
	 * Currently selected route
	 */
	String selectedRoute = null;

	/**
	 * {@link ProgressDialog} instance.
	 */
	ProgressDialog progressDialog;

	/**
	 * While false, setup shows the scrolling app message.
	 */
	boolean followCamera = false;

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
	ArrayAdapter<String> routeAdapter3;

	/**
	 * {@link ArrayAdapter} instance for busStop spinner.
	 */
	ArrayAdapter<String> busStopAdapter;

	/**
	 * {@link Spinner} for selecting a bus stop.
	 */
	Spinner busStopSpinner;

	/**
	 * Entries containing the crossed-stop text mark buses that have passed; null until ETAs
	 * arrive.
	 */
	ArrayList<String> etaList = null;

	/**
	 * Compared with "LIVE_ETA" ignoring case; any other value skips live ETA requests on stop
	 * selection.
	 */
	String etaMode = "";

	/**
	 * Last route spinner position chosen while online; restored when the network is down.
	 */
	int alarmCount = 0;

	/**
	 * Together with LIVE_ETA mode, makes selecting a stop request a fresh ETA.
	 */
	boolean busCrossed = false;

	/**
	 * The marker that holds the current reminder, compared by title on long press.
	 */
	PressListener reminderMarker = null;

	/**
	 * Also used to prompt for a route when none is stored.
	 */
	TextView noBusesText;

	boolean reminderSet = false;

	/**
	 * Cancelled when the map is clicked outside a marker.
	 */
	CountDownTimer etaTimer;

	class SubscribeTask extends AsyncTask {

		protected String doUpdate(String... params) {
			try {
				// params[0] is the topic; it is returned even when subscribing fails, after the
				// failure is reported.
				subscribeTopic(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				app.reportException(e);
			}
			return params[0];
		}

		protected void finishPost(String aString) {
			super.onPostExecute(aString);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Callers must pass String arguments, or this cast throws.
			return doUpdate((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishPost((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	@SuppressLint("InflateParams")
	class MarkerInfoAdapter implements MapController.InfoWindowAdapter {

		@Override
		public View getInfoContents(PressListener marker) {
			return null;
		}

		@Override
		public View getInfoWindow(PressListener stopMarker) {
			// The same markerInfoView is reused for every marker, so its text is refreshed before
			// it is handed to the wrapper.
			updateStopInfo(stopMarker);
			infoWindowHelper.setPressListener(stopMarker);
			mapWrapper.setMarkerWithInfoWindow(stopMarker, markerInfoView);
			return markerInfoView;
		}
	}

	class AsyncTaskRunner extends AsyncTask {

		private AsyncTaskRunner() {
		}

		protected String runInBackground(String... params) {
			// Both steps run off the main thread, in this order; the result is always null and is
			// only logged.
			loadBackgroundData();
			completeBackgroundLoad();
			return null;
		}

		protected void onResult(String result) {
			Log.d("VShuttleHomeActivity", "onPostExecute AsyncTaskRunner");
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((String) result);
		}
	}

	@SuppressLint("InflateParams")
	private void setupViews() {

		fragmentManager = getSupportFragmentManager();
		mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.mapview);
		mapWrapper = (MapWrapperLayout) findViewById(R.id.map_wrapper_layout);
		// map keeps its previous value when getMap returns null, so later steps check it for null.
		if (mapFragment.getMap() != null) {
			map = mapFragment.getMap();
			map.setInfoWindowAdapter(new MarkerInfoAdapter());
		}
		try {
			map.setOnMarkerClickListener(new MapController.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(PressListener marker) {

					try {

						BusStop stop = new BusStop(marker.getTitle(), marker.getPosition());
						currentBusStopName = stop.getLocationName();
						// busStopNames carries the hint at index 0, so its index i is already the
						// spinner position for that stop.
						for (int i = 0; i < busStopNames.size(); i++) {
							if (busStopNames.get(i).equals(currentBusStopName)) {
								busStopSpinner.setSelection(i);
								break;
							}
						}
						// stopMarkers is indexed in step with busStops and must hold at least
						// busStops.size() entries, or get(i) throws.
						for (int i = 0; i < busStops.size(); i++) {
							stopMarkers.get(i).setIcon(MarkerIcons.fromResource(R.drawable.ic_bus_stop));
						}

						// A marker titled like selectedRoute, ignoring case, keeps the plain icon
						// and is not made the active marker.
						if (selectedRoute != null && marker.getTitle().toString().equalsIgnoreCase(selectedRoute)) {
							return true;
						}
						marker.setIcon(MarkerIcons.fromResource(R.drawable.bus_stop_selected));
						activeMarker = marker;
						// With an empty busInfoMap the stop is only highlighted and no ETA is
						// requested; a null map still goes on to request one.
						if (busInfoMap != null && busInfoMap.size() == 0) {
							return false;
						}
						app.sendReport("ETA_REQUESTS", "Bus Stop Marker Clicked", "ETA/EDA Request for " + currentBusStopName + " stop");
						updateEtas(stop, true);
						// Only in LIVE_ETA mode with busCrossed set is a fresh ETA fetched; true
						// is returned only on this path and the route-title path.
						if (etaMode.equalsIgnoreCase("LIVE_ETA") && busCrossed) {
							requestEta(stop, true);
							return true;
						}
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
			// The offset passed is 59 dp converted to pixels for the current screen.
			if (map != null)
				mapWrapper.init(map, dpToPx(this, 59));
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		leftImageButton = (ImageButton) findViewById(R.id.routeButton);
		noBusesText = (TextView) findViewById(R.id.nobusesalert);

		markerInfoView = (ViewGroup) getLayoutInflater().inflate(R.layout.marker_info, null);
		etaText = (TextView) markerInfoView.findViewById(R.id.marke_info);
		busStopNameText = (TextView) markerInfoView.findViewById(R.id.busStopName);
		reminderButton = (ImageButton) markerInfoView.findViewById(R.id.reminderAboutBusStop);

		infoWindowHelper = new LongPressTouchListener(reminderButton) {
			@Override
			public void onLongPress(View view, PressListener marker) {
				// Ends true only when etaList has at least one entry without the crossed-stop
				// text; a null or empty etaList leads to the warning.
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
						// reminderSet without a reminderMarker leaves the long press with no
						// effect.
						if (reminderMarker == null) {
							return;
						}
						// Markers are matched by title, ignoring case, so a second press on the
						// reminded stop offers removal instead of a new reminder.
						if (marker.getTitle().equalsIgnoreCase(reminderMarker.getTitle())) {
							showRemoveReminderDialog();
						} else {
							showReminderDialog(marker);
						}
					} else {
						showReminderDialog(marker);
					}
				} else {
					MessageBar.from(VTShuttleHomeActivity.this).show(getResources().getString(R.string.bus_crossed_warning_to_set_reminder), 0,
							getResources().getColor(R.color.info_color));
				}
			}
		};
		reminderButton.setOnTouchListener(infoWindowHelper);

		leftImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens until route points exist; 60 is passed as the fitting padding.
				if (routePoints != null && routePoints.size() != 0)
					LocationHelper.getInstance().fitRoute(routePoints, map, 60);

			}
		});

		statusText = (TextView) findViewById(R.id.tv_app_scroll_message);
		routeTypeSpinner = (Spinner) findViewById(R.id.routesFilter);
		routeAdapter2 = new ArrayAdapter<String>(this, R.layout.routes_dropdown_textview, R.id.route_list_item, routeList) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView.findViewById(R.id.route_list_item);
				// Position 0 is the hint: it alone carries the arrow drawable and is disabled
				// below.
				if (position == 0) {
					mTextView.setTextColor(Color.WHITE);
					mTextView.setCompoundDrawables(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp), null);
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
		routeAdapter2.setDropDownViewResource(R.layout.routes_dropdown_textview);
		routeTypeSpinner.setAdapter(routeAdapter2);

		busStopSpinner = (Spinner) findViewById(R.id.bus_stop_spinner);
		busStopSpinner.setVisibility(View.VISIBLE);
		busStopAdapter = new ArrayAdapter<String>(this, R.layout.routes_dropdown_textview, R.id.route_list_item, busStopNames) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView.findViewById(R.id.route_list_item);
				if (position == 0) {
					mTextView.setTextColor(Color.WHITE);
					mTextView.setCompoundDrawables(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp), null);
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
		setupRouteAdapter(routeNames2);
		routeAdapter3.setDropDownViewResource(R.layout.routes_dropdown_textview);
		// Read once; the route type listener below parses this same string again, so preference
		// changes made after setup are not seen there.
		String routesJson = PreferenceStore.getInstance().getString2(VTShuttleHomeActivity.this, "rs_shuttle_users", "routesArray");
		try {restoreRouteSelection();} catch (Exception e) {e.printStackTrace();app.reportException(e);}
		try {
			// An empty stored value means no routes are loaded and routesArray stays null.
			if (!routesJson.isEmpty()) {
				routesArray = new JSONArray(routesJson);
				loadRoutes(routesArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
			app.reportException(e);
		}
		try {resetBusStops();}catch (Exception e) {e.printStackTrace();app.reportException(e);}
		routeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				//check if routeNames list isn't empty and has values
				if (routeNames2 != null && routeNames2.size() > 0) {
					String text = routeTypeSpinner.getSelectedItem().toString();
					// Only "Pickup" and "Drop", ignoring case, act; each stores the choice, swaps
					// in the filtered route list and reloads the routes.
					if (text.equalsIgnoreCase("Pickup")) {
						PreferenceStore.getInstance().saveString(VTShuttleHomeActivity.this, "rs_shuttle_users", "routeType", "Pickup");
						Log.d("VShuttleHomeActivity", "routeFilterSpinner onItemSelected: Pickup");
						setupRouteAdapter(pickupNames);
						routeSpinner.setAdapter(routeAdapter3);
						try {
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
						routeSpinner.setAdapter(routeAdapter3);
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

				if (NetworkMonitor.getInstance().isNetworkConnected(VTShuttleHomeActivity.this)) {
					try {
						if (routeSpinner.getSelectedItemPosition() != 0) {

							Log.d("VShuttleHomeActivity", "routeName in RouteSpinner" + selectedRoute);
							app.sendReport("Route Change Request", "Route Spinner selection", "Route Updated - " + routeSpinner.getSelectedItem().toString());
							// Keeps the last real route position so it can be selected again when
							// the network is down; 0 means none yet.
							alarmCount = position;
							new RouteSelectTask().execute(new String[]{selectedRoute});
						} else {
							// Dialogs are only touched while the activity is not finishing.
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
					// With no stored position the spinner is left on the choice the user just
					// made.
					if (alarmCount != 0)
						routeSpinner.setSelection(alarmCount);
					MessageBar.from(VTShuttleHomeActivity.this).show(getResources().getString(R.string.no_internet), 0,
							getResources().getColor(R.color.info_color));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Cap the zoom level at 17
		if (map != null) {
			map.setOnCameraChangeListener(new MapController.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {
					// Each camera change past 17 snaps back, so the map never stays zoomed beyond
					// that level.
					if (position.zoom > 17.0f) {
						map.updateCamera(CameraMoves.zoomTo(17.0f));
					}
				}
			});
		}
		busStopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (position != 0) {
					try {
						// Spinner position p maps to busStops and stopMarkers index p - 1, since
						// position 0 is the disabled hint; the name check skips the update when
						// the lists are out of step.
						if (busStopSpinner.getSelectedItem().toString().equalsIgnoreCase(busStops.get(position - 1).getLocationName())) {
							currentBusStopName = busStops.get(position - 1).getLocationName();
							for (int i = 0; i < busStops.size(); i++) {
								stopMarkers.get(i).setIcon(MarkerIcons.fromResource(R.drawable.ic_bus_stop));
							}
							if (busInfoMap != null && busInfoMap.size() == 0) {
								activeMarker = stopMarkers.get(busStopSpinner.getSelectedItemPosition() - 1);
								activeMarker.setIcon(MarkerIcons.fromResource(R.drawable.bus_stop_selected));
								map.updateCamera(CameraMoves.newLatLng(activeMarker.getPosition()));
								if (activeMarker.isInfoWindowShown()) {
									activeMarker.hideInfoWindow();
								}
								activeMarker.showInfoWindow();
							} else {
								app.sendReport("ETA_REQUESTS", "Bus Stop Spinner Clicked", "ETA/EDA Request for " + currentBusStopName + " stop");
								updateEtas(busStops.get(position - 1), false);
								// Outside LIVE_ETA mode no marker is highlighted or centred here.
								if (!etaMode.equalsIgnoreCase("LIVE_ETA"))
									return;
								if (busCrossed) {
									requestEta(busStops.get(position - 1), false);
								} else {
									activeMarker = stopMarkers.get(busStopSpinner.getSelectedItemPosition() - 1);
									activeMarker.setIcon(MarkerIcons.fromResource(R.drawable.bus_stop_selected));
									map.updateCamera(CameraMoves.newLatLng(activeMarker.getPosition()));
									// Hidden first so showInfoWindow builds the window again
									// through MarkerInfoAdapter, which refreshes the stop info.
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
		int hasGooglePlayService;
		hasGooglePlayService = PlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (LocationHelper.getInstance().checkPlayServices(this)) {
			if (map != null) {
				map.setOnMapLoadedCallback(new MapController.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						if (!isFinishing()) {
							if (progressDialog.isShowing())
								progressDialog.dismiss();
						}
						configureMap();
						String routeToShow = PreferenceStore.getInstance().getString2(VTShuttleHomeActivity.this, "rs_shuttle_users", "routeName");
						// ask for a route when none is stored yet
						if ((routeToShow == null || routeToShow.toString().isEmpty()) && routeNames2 != null && routeNames2.size() != 1) {
							noBusesText.setVisibility(View.VISIBLE);
							noBusesText.setText(getResources().getString(R.string.select_route));
						}

					}
				});

				if (!followCamera)
					showAppMessage();
				map.setOnMapClickListener(new MapController.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {
						for (int i = 0; i < busStops.size(); i++) {
							stopMarkers.get(i).setIcon(MarkerIcons.fromResource(R.drawable.ic_bus_stop));
						}
						// Resetting to the hint position makes the bus stop listener do nothing,
						// since it ignores position 0.
						busStopSpinner.setSelection(0);
						// The running ETA countdown is stopped once no stop is selected.
						if (etaTimer != null)
							etaTimer.cancel();
					}
				});

			}
		} else {
			//show the error dialog instead
			PlayServicesUtil.getErrorDialog(hasGooglePlayService, VTShuttleHomeActivity.this, 9000).show();
		}

		// Runs last, after every view and listener above is set.
		loadSettings();
	}
}
