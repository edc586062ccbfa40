/*
 * Exercises a registered user's home screen under Robolectric: route choice, live buses over MQTT,
 * stop ETAs and reminders, tracking, alerts and emergency contacts. reachHome goes through the
 * splash, builds home from the intent the splash started, and runs the MQTT service until the
 * application reports a connection. Tests then publish bus position messages to the broker the app
 * subscribes to, and wait on the map's markers and polylines. The activity controller and the
 * publishing client are static so helpers share them, and @After disconnects the client between
 * tests.
 */
package com.evvilix.cybershuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvilix.cybershuttle.util.MqttService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The home screen's jobs, as a registered user reaches and uses it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The morning route's name, also the topic segment the buses below publish under.
     */
    static final String PICKUP = "Lakeview - Tech Park (Morning)";
    /**
     * Kept so a test can pause and resume the home activity.
     */
    static ActivityController<VTShuttleHomeActivity> controller;
    /**
     * Created on the first publish and reused for the rest of the test.
     */
    static MqttClient bus;

    @After
    public void disconnectBus() throws Exception {
        // Disconnected and cleared so the next test connects a client of its own.
        if (bus != null) {
            bus.disconnect();
            bus = null;
        }
    }

    /** Asha, registered, starts the app: the splash validates her, applies the config, fetches the logo, opens home. */
    static VTShuttleHomeActivity reachHome(String name, Runnable beforeHome) {
        // Each test saves its own deviceId. beforeHome runs after the splash has started home but
        // before home is built, so it can rewrite what home will read.
        Host.startServer();
        VTShuttleApplication app = Host.app();
        app.setStringPreference("msisdn", "9876500001");
        app.setStringPreference("password", "asha@123");
        app.setBooleanPreference("is_registered", true);
        app.setBooleanPreference("is_new_installation_done", true);
        app.setStringPreference("DisclaimerVersion", "1");
        app.setStringPreference("deviceId", "home-" + name);
        Host.grantPermissions();
        Activity splash = Host.launch(VTShuttleSplashScreenActivity.class);
        Host.idleFor(3000);
        assertTrue(Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        if (beforeHome != null) {
            beforeHome.run();
        }
        controller = Robolectric.buildActivity(VTShuttleHomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // Home's start launches a service that Robolectric does not run by itself, so it is run by
        // hand until MQTT connects.
        Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Host.runServices();
        assertTrue("MQTT connected", Host.waitFor(() -> app.mqttConnected));
        return controller.get();
    }

    static void select(Activity home, int spinner, int position) {
        ((Spinner) home.findViewById(spinner)).setSelection(position, false);
        Host.idleFor(100);
    }

    /** Picks the trip type and a route, waits for the route drawn and its topic subscribed. */
    static void chooseRoute(Activity home, int type, int route) {
        select(home, R.id.routesFilter, type);
        select(home, R.id.route_change_dialog_spinner, route);
        // The route is ready once a polyline is drawn and a service has been started for the
        // subscription; running that service completes the subscribe.
        assertTrue(Host.waitFor(() -> map().getPolylines().size() > 0 && shadowOf(Host.app()).peekNextStartedService() != null));
        Host.runServices();
    }

    /** A bus's position message, as its device sends it; clientTime is ageMs ago. */
    static String position(double lat, double lng, String alert, String trip, String msisdn, long ageMs) {
        // Every value is a quoted string, the on-path location repeats the given point, and
        // direction is always "F"; position(12.939, 77.6179, ...) gives onpathbuslocation
        // "12.939,77.6179".
        return "{\"latitude\":\"" + lat + "\",\"longitude\":\"" + lng + "\",\"alerttype\":\"" + alert
                + "\",\"isTripStarted\":\"" + trip + "\",\"msisdn\":\"" + msisdn + "\",\"clientTime\":\""
                + (System.currentTimeMillis() - ageMs) + "\",\"direction\":\"F\",\"onpathbuslocation\":\"" + lat + "," + lng + "\"}";
    }

    static void publish(String busName, String json) throws Exception {
        if (bus == null) {
            bus = new MqttClient("tcp://127.0.0.1:1883", "bus-" + System.nanoTime(), new MemoryPersistence());
            bus.connect();
        }
        // QoS 1 and not retained: a message sent before the app has subscribed is lost, which is
        // why publishUntil repeats the first one.
        bus.publish("rsshuttle/T100/" + PICKUP + "/" + busName, json.getBytes(), 1, false);
    }

    /** The first message is sent again until the app, just subscribed, shows it. */
    static void publishUntil(String busName, String json, BooleanSupplier seen) throws Exception {
        // Up to 20 sends, each followed by up to 500 ms of idling in 20 ms steps, so about 10
        // seconds in all before the final assert.
        for (int i = 0; i < 20 && !seen.getAsBoolean(); i++) {
            publish(busName, json);
            long end = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < end && !seen.getAsBoolean()) {
                Host.idleFor(20);
            }
        }
        assertTrue(seen.getAsBoolean());
    }

    static GoogleMap map() {
        return VTShuttleHomeActivity.map;
    }

    static Marker marker(String title) {
        // The first marker with that title, or null when none has it.
        for (Marker marker : map().getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    static boolean hasIcon(Marker marker, int drawable) {
        // The marker's text form includes its icon descriptor, so a contains check tells which
        // drawable it shows.
        return marker.toString().contains(BitmapDescriptorFactory.fromResource(drawable).toString());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity home, int id) {
        return text(home.getWindow().getDecorView(), id);
    }

    static String info(Marker marker) {
        return text(marker.getInfoWindowView(), R.id.marke_info);
    }

    static String dialogText(int id) {
        return text(Host.dialog().getWindow().getDecorView(), id);
    }

    static void menu(VTShuttleHomeActivity home, int id) {
        // Calls the menu action directly with the item from the saved options menu, skipping the
        // toolbar UI.
        home.onOptionsItemSelected(home.optionsMenu.findItem(id));
        Host.idleFor(50);
    }

    static void click(int id) {
        Host.dialog().findViewById(id).performClick();
        Host.idleFor(50);
    }

    /** A finger held on the info window's reminder button, through the map wrapper as on the phone. */
    static void pressReminder(Activity home, Marker marker, long holdMs) {
        // The touch point follows how the map places an info window: centred on the marker and its
        // bottom 59 dp above the marker's point, then shifted to the button's centre. With the
        // marker at x 500, a 300 px window and a 40 px button at left 200, x is 500 - 150 + 200 +
        // 20 = 570.
        View window = marker.getInfoWindowView();
        View button = window.findViewById(R.id.reminderAboutBusStop);
        Point at = map().getProjection().toScreenLocation(marker.getPosition());
        float x = at.x - window.getWidth() / 2f + button.getLeft() + button.getWidth() / 2f;
        float y = at.y - VTShuttleHomeActivity.dpToPx(home, 59) - window.getHeight() + button.getTop() + button.getHeight() / 2f;
        View wrapper = home.findViewById(R.id.map_wrapper_layout);
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, holdMs apart; the reminder test uses 100 ms as a tap and
        // 700 ms as a long press.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.idleFor(holdMs);
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        Host.idleFor(50);
    }

    static Location fix(double lat, double lng, float accuracy) {
        // A GPS fix whose accuracy is in metres.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        return fix;
    }

    /** Types the two emergency contacts in the contacts dialog and saves them. */
    static void saveContacts(VTShuttleHomeActivity home, String first, String second) {
        // Opens the contacts dialog from the menu, fills emergency slots 2 and 3 and saves.
        menu(home, R.id.call);
        ((TextView) Host.dialog().findViewById(R.id.etAlertNo2)).setText(first);
        ((TextView) Host.dialog().findViewById(R.id.etAlertNo3)).setText(second);
        click(R.id.btnChangeAlerNos);
    }

    /**
     * Checks what home shows on arrival: trip filters, the stop prompt, the scroll message, route
     * lists per trip type, the company logo, and the MQTT service with its receiver.
     */
    @Test
    public void openHome() {
        VTShuttleHomeActivity home = reachHome("openHome", null);
        Spinner filter = home.findViewById(R.id.routesFilter);
        assertEquals("Trip Pickup Drop", filter.getItemAtPosition(0) + " " + filter.getItemAtPosition(1) + " " + filter.getItemAtPosition(2));
        assertEquals("Select Bus Stop", ((Spinner) home.findViewById(R.id.bus_stop_spinner)).getSelectedItem());
        assertTrue(text(home, R.id.tv_app_scroll_message).startsWith("Welcome aboard the Evvilix campus shuttle."));
        Spinner routes = home.findViewById(R.id.route_change_dialog_spinner);
        select(home, R.id.routesFilter, 2);
        assertEquals("Tech Park - Lakeview (Evening)", routes.getItemAtPosition(1));
        select(home, R.id.routesFilter, 1);
        assertEquals(PICKUP, routes.getItemAtPosition(1));
        // the company logo, a 96 px square at the server, is the home icon
        assertEquals(96, ((BitmapDrawable) ((Toolbar) home.findViewById(R.id.action_bar)).getLogo()).getBitmap().getWidth());
        assertNotNull(Host.service(MqttService.class));
        // The receiver for the MQTT message-received broadcast is how bus messages reach the
        // screen.
        assertFalse(shadowOf(Host.app()).getReceiversForIntent(new Intent("com.vt.shutttle.services.mqtt.MSGRECVD")).isEmpty());
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // Home asks for GPS updates as soon as it opens.
        assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void routeChoice() throws Exception {
        VTShuttleHomeActivity home = reachHome("routeChoice", () -> {
            // a route kept from an earlier config, which the server no longer runs
            String routes = Host.app().getStringPreference("routesArray");
            // The saved list is a JSON array, so its closing bracket is cut off and the extra
            // route appended before closing it again.
            Host.app().setStringPreference("routesArray", routes.substring(0, routes.length() - 1)
                    + ",{\"routeId\":\"R9\",\"routeName\":\"Old Campus Loop\",\"routeType\":\"PICKUP\",\"routeDetails\":[]}]");
        });
        chooseRoute(home, 1, 1);
        assertEquals(PICKUP, Host.app().getStringPreference("routeName"));
        assertEquals(new LatLng(12.9609, 77.6337), map().getPolylines().get(0).getPoints().get(12));
        // The route's five stops are the only markers until a bus reports; the stop list holds one
        // more entry, the "Select Bus Stop" prompt.
        assertEquals(5, map().getMarkers().size());
        Spinner stops = home.findViewById(R.id.bus_stop_spinner);
        assertEquals(6, stops.getCount());
        assertEquals("Market Square", stops.getItemAtPosition(2));
        // The # wildcard subscribes to every bus on the route.
        assertEquals("rsshuttle/T100/" + PICKUP + "/#", Host.app().getStringPreference("subscribeTopic"));
        assertTrue(text(home, R.id.tv_app_scroll_message).contains("Selected Route: " + PICKUP));
        assertEquals("No buses are running on this route now", text(home, R.id.nobusesalert));

        // a bus on the Pickup route, then the Drop route: only the Drop route's line and stops stay
        publishUntil("BUS101", position(12.939, 77.6179, "0", "YES", "9000000101", 0), () -> map().getMarkers().size() == 6);
        select(home, R.id.routesFilter, 2);
        select(home, R.id.route_change_dialog_spinner, 1);
        // Waits for the evening topic and its last stop marker; then one polyline and five markers
        // show the morning bus and stops are gone.
        assertTrue(Host.waitFor(() -> Host.app().getStringPreference("subscribeTopic").contains("(Evening)")
                && map().getMarkers().get(map().getMarkers().size() - 1).getTitle().equals("Lakeview Junction")));
        assertEquals(1, map().getPolylines().size());
        assertEquals(5, map().getMarkers().size());
        Host.runServices();

        // Position 2 of the Pickup list is the route added from the old config; the server refuses
        // it with a message and the no-buses notice is hidden.
        select(home, R.id.routesFilter, 1);
        select(home, R.id.route_change_dialog_spinner, 2);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        assertEquals("This route is not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, home.findViewById(R.id.nobusesalert).getVisibility());
    }

    @Test
    public void liveBuses() throws Exception {
        VTShuttleHomeActivity home = reachHome("liveBuses", null);
        chooseRoute(home, 1, 1);
        View notice = home.findViewById(R.id.nobusesalert);
        publishUntil("BUS101", position(12.9371, 77.6162, "0", "YES", "9000000101", 0), () -> map().getMarkers().size() == 6);
        publish("BUS102", position(12.9501, 77.6254, "0", "YES", "9000000102", 0));
        assertTrue(Host.waitFor(() -> map().getMarkers().size() == 7));
        // Markers 0 to 4 are stops, so the first bus is index 5.
        Marker first = map().getMarkers().get(5);
        assertTrue(hasIcon(first, R.drawable.ic_bus_icon));
        assertEquals(View.GONE, notice.getVisibility());

        publish("BUS101", position(12.939, 77.6179, "0", "YES", "9000000101", 0));
        // Marker movement is animated, so each check idles the looper until the latitude has
        // passed.
        assertTrue(Host.waitFor(() -> {
            Host.idleFor(100);
            return first.getPosition().latitude > 12.9389;
        }));

        // alerttype "2" removes that bus while the notice stays hidden for the other;
        // isTripStarted "NO" removes the other, and with no bus left the notice returns.
        publish("BUS101", position(12.939, 77.6179, "2", "YES", "9000000101", 0));
        assertTrue(Host.waitFor(() -> !map().getMarkers().contains(first)));
        assertEquals(View.GONE, notice.getVisibility());
        publish("BUS102", position(12.9501, 77.6254, "0", "NO", "9000000102", 0));
        assertTrue(Host.waitFor(() -> map().getMarkers().size() == 5));
        assertEquals(View.VISIBLE, notice.getVisibility());
    }

    @Test
    public void stopAndEta() throws Exception {
        VTShuttleHomeActivity home = reachHome("stopAndEta", null);
        chooseRoute(home, 1, 1);
        publishUntil("BUS101", position(12.939, 77.6179, "0", "YES", "9000000101", 0), () -> map().getMarkers().size() == 6);
        publish("BUS102", position(12.9501, 77.6254, "0", "YES", "9000000102", 0));
        assertTrue(Host.waitFor(() -> map().getMarkers().size() == 7));

        // LIVE_ETA (the config's mode): the stop chosen from the list asks the server's etaRequest
        select(home, R.id.bus_stop_spinner, 4);
        Marker northGate = marker("North Gate");
        assertTrue(Host.waitFor(() -> northGate.isInfoWindowShown() && !home.etaResponse.isEmpty()));
        assertEquals("Bus Stop : North Gate", text(northGate.getInfoWindowView(), R.id.busStopName));
        // Each ETA line is a plate, two tabs and minutes, with the s of "mins" optional.
        String[] lines = info(northGate).split("\n");
        assertTrue(lines[0], lines[0].matches("KA01 AB 1234\t\t\\d+ mins?"));
        assertTrue(lines[1], lines[1].matches("KA01 AB 5678\t\t\\d+ mins?"));
        assertTrue(hasIcon(northGate, R.drawable.bus_stop_selected));

        Marker riverside = marker("Riverside Hospital");
        // Tapping another stop moves the selection: the list follows it, its icon becomes
        // selected, the earlier stop's resets, and a bus already past shows "Bus crossed the
        // stop".
        map().performMarkerClick(riverside);
        assertTrue(Host.waitFor(() -> riverside.isInfoWindowShown() && info(riverside).contains("5678")));
        assertTrue(info(riverside).contains("KA01 AB 5678\t\tBus crossed the stop"));
        assertEquals("Riverside Hospital", ((Spinner) home.findViewById(R.id.bus_stop_spinner)).getSelectedItem());
        assertTrue(hasIcon(riverside, R.drawable.bus_stop_selected));
        assertTrue(hasIcon(northGate, R.drawable.ic_bus_stop));

        // A tap on empty map closes the window and resets both the icon and the stop list.
        map().performMapClick(new LatLng(12.92, 77.60));
        Host.idleFor(100);
        assertFalse(riverside.isInfoWindowShown());
        assertTrue(hasIcon(riverside, R.drawable.ic_bus_stop));
        assertEquals("Select Bus Stop", ((Spinner) home.findViewById(R.id.bus_stop_spinner)).getSelectedItem());
    }

    @Test
    public void stopReminder() throws Exception {
        VTShuttleHomeActivity home = reachHome("stopReminder", null);
        chooseRoute(home, 1, 1);
        publishUntil("BUS101", position(12.939, 77.6179, "0", "YES", "9000000101", 0), () -> map().getMarkers().size() == 6);
        select(home, R.id.bus_stop_spinner, 4);
        Marker northGate = marker("North Gate");
        assertTrue(Host.waitFor(() -> northGate.isInfoWindowShown() && !home.etaResponse.isEmpty()));
        pressReminder(home, northGate, 100);
        assertNull("a tap sets no reminder", Host.dialog());
        pressReminder(home, northGate, 700);
        assertEquals("Remind me when a bus reaches North Gate?", dialogText(R.id.dialog_message));
        click(R.id.dialog_ok);
        // Confirming adds an alarm marker after the five stops and the bus, at index 6.
        assertTrue(hasIcon(map().getMarkers().get(6), R.drawable.ic_alarm_24dp));
        northGate.showInfoWindow();
        pressReminder(home, northGate, 700);
        assertEquals("Do you want to remove the reminder for this stop?", dialogText(R.id.dialog_message));
        click(R.id.dialog_cancel);

        // Asha leaves the app; the bus comes within 290 m, then within 100 m of North Gate
        List<String> sounds = new CopyOnWriteArrayList<>();
        // Every MediaPlayer source is recorded and given a 300 ms length, so the sounds played can
        // be counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(String.valueOf(source));
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        // Paused, as if the user had left the app.
        controller.pause();
        publish("BUS101", position(12.9522, 77.6273, "0", "YES", "9000000101", 0));
        assertTrue(Host.waitFor(() -> {
            Host.idleFor(100);
            return map().getMarkers().get(5).getPosition().latitude > 12.952;
        }));
        // Within 290 m no alert is raised yet.
        assertNull(Host.dialog());
        // 50 m before the stop, on the route at North Gate's point
        publish("BUS101", position(12.9539, 77.6287, "0", "YES", "9000000101", 0).replace("12.9539,77.6287", "12.9543,77.629"));
        assertTrue(Host.waitFor(() -> Host.dialog() != null));
        assertEquals("Bus is at North Gate", dialogText(R.id.dialog_message));
        // Exactly one sound and one notification for the arrival.
        assertEquals(1, sounds.size());
        NotificationManager notices = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
        // Resuming and confirming clears the notification and the alarm marker, after which the
        // stop can take a new reminder.
        controller.resume();
        click(R.id.dialog_ok);
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
        assertFalse("alarm icon gone", map().getMarkers().stream().anyMatch(marker -> hasIcon(marker, R.drawable.ic_alarm_24dp)));
        northGate.showInfoWindow();
        pressReminder(home, northGate, 700);
        assertEquals("Remind me when a bus reaches North Gate?", dialogText(R.id.dialog_message));
    }

    @Test
    public void trackMe() throws Exception {
        VTShuttleHomeActivity home = reachHome("trackMe", null);
        saveContacts(home, "9845012345", "9845067890");
        // A second client subscribes to the user's location topic to see what the app publishes.
        MqttClient watcher = new MqttClient("tcp://127.0.0.1:1883", "watch-trackMe", new MemoryPersistence());
        List<String> published = new CopyOnWriteArrayList<>();
        watcher.connect();
        watcher.subscribe("rsshuttleuser/locationUpdate/T100/9876500001", (topic, message) -> published.add(new String(message.getPayload())));
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, confirming opens the location settings instead of starting tracking.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        menu(home, R.id.trackMe);
        click(R.id.dialog_ok);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        menu(home, R.id.trackMe);
        assertEquals("Start tracking? Your location is shared while tracking is on.", dialogText(R.id.dialog_message));
        click(R.id.dialog_ok);
        assertTrue(Host.waitFor(() -> Host.app().trackingActive));
        String trackId = Host.app().getStringPreference("TrackId");
        assertTrue(trackId.matches("\\d+"));
        assertTrue(home.optionsMenu.findItem(R.id.stopTrack).isVisible());
        assertEquals("Your trip link will be sent by SMS to your emergency contacts.", dialogText(R.id.dialog_message));
        click(R.id.dialog_cancel);

        // The fix is published with the TrackId once the started service has been run.
        shadowOf(locations).simulateLocation(fix(12.9401, 77.6185, 12f));
        Host.idleFor(50);
        Host.runServices();
        assertTrue(Host.waitFor(() -> published.stream().anyMatch(m -> m.contains("\"trackId\":\"" + trackId + "\",")
                && m.contains("\"latitude\":12.9401"))));
        watcher.disconnect();
        // Stopping tracking removes exactly one GPS request, its own.
        int requests = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size();

        menu(home, R.id.stopTrack);
        assertEquals("Stop tracking?", dialogText(R.id.dialog_message));
        click(R.id.dialog_ok);
        assertTrue(Host.waitFor(() -> !Host.app().trackingActive));
        assertTrue(ShadowToast.showedToast("Tracking stopped successfully"));
        assertFalse(home.optionsMenu.findItem(R.id.stopTrack).isVisible());
        assertEquals(requests - 1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void alerts() {
        VTShuttleHomeActivity home = reachHome("alerts", null);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(12.9412, 77.6193, 8.5f));
        Host.idleFor(50);
        // During the alerts System.out goes only to the buffer; finally restores it and replays
        // the buffer.
        ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(serverLog, true));
        String[] toasts = {"Panic alert sent", "Police alert sent", "Ambulance alert sent"};
        try {
            for (int item = 0; item < 3; item++) {
                menu(home, R.id.alert);
                // Items 0, 1 and 2 are panic, police and ambulance, in the order of the toasts.
                shadowOf((AlertDialog) Host.dialog()).clickOnItem(item);
                String toast = toasts[item];
                assertTrue(toast, Host.waitFor(() -> ShadowToast.showedToast(toast)));
                assertTrue(Host.app().trackingActive); // the first alert's TrackId starts tracking
            }
        } finally {
            System.setOut(out);
            System.out.print(serverLog);
        }
        String log = serverLog.toString(), trackId = Host.app().getStringPreference("TrackId");
        for (String kind : new String[]{"PANIC", "POLICE", "AMBULANCE"}) {
            assertTrue(kind, log.contains("ALERT " + kind + " from 9876500001 at 12.9412,77.6193 (track " + trackId + ")"));
        }
        // Accuracy is logged as a whole number: 8 for the 8.5 m fix.
        assertTrue(log.contains("accuracy=8 "));
        assertTrue(home.optionsMenu.findItem(R.id.stopTrack).isVisible());
    }

    /** The phone's contacts: one contact, Ravi Kumar, 98450-11223. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Answers contact queries with one fixed contact; it changes nothing and stores nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row has a single value, so this suits one-column projections only.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Anything but a phone lookup, such as the picked data row, gets the number with a
            // dash; a lookup matches only the digits-only form, so the name appears only if the
            // app strips the dash first.
            if (!uri.getPath().startsWith("/phone_lookup")) {
                cursor.addRow(new Object[]{"98450-11223"});
            } else if (uri.getLastPathSegment().equals("9845011223")) {
                cursor.addRow(new Object[]{"Ravi Kumar"});
            }
            return cursor;
        }
    }

    @Test
    public void emergencyContacts() {
        VTShuttleHomeActivity home = reachHome("emergencyContacts", null);
        // Registered after home is up; from then on it serves every ContactsContract query.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // A five-digit first number is refused with a toast naming slot 1.
        saveContacts(home, "12345", "9845067890");
        assertEquals("Please enter valid phone number for Emergency number-1", ShadowToast.getTextOfLatestToast());

        menu(home, R.id.call);
        // The police and ambulance numbers start at 100 and 108.
        assertEquals("100", dialogText(R.id.policeNumEdt));
        assertEquals("108", dialogText(R.id.ambulanceNumEdt));
        click(R.id.btnAlert2AddContact);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning a data URI fills the slot with the number, dash removed, and the contact's
        // name.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        assertEquals("9845011223", dialogText(R.id.etAlertNo2));
        assertEquals("Ravi Kumar", dialogText(R.id.textView3));
        ((TextView) Host.dialog().findViewById(R.id.etAlertNo3)).setText("9845067890");
        click(R.id.btnChangeAlerNos);
        assertEquals("Emergency contacts updated", ShadowToast.getTextOfLatestToast());

        menu(home, R.id.call);
        assertEquals("Ravi Kumar", dialogText(R.id.textView3));
        assertEquals("9845067890", dialogText(R.id.etAlertNo3));
        // The police button starts a tel:100 intent, and the slot-3 button an ACTION_CALL to the
        // saved number.
        click(R.id.policeCallButton);
        assertEquals(Uri.parse("tel:100"), shadowOf(home).getNextStartedActivity().getData());
        click(R.id.btncallcontact3);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:9845067890"), call.getData());
    }
}
