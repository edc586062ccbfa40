/*
 * Checks the home screen's route rules against the points of R1: routeDistance and travelTime on
 * one-way and circular trips, the EDA info window built from four bus positions of different ages,
 * and the checks on the two emergency contacts. metres adds Location.distanceBetween over
 * consecutive points, so expected values come from the same arithmetic the screen is held to. bus
 * and kms build the test inputs and expected strings from the same point indexes. The EDA and
 * contact tests reach the screen and talk to the broker through HomeJobsTest's helpers, and every
 * test ends with HomeJobsTest's disconnectBus.
 */
package com.evvilix.cybershuttle;

import static com.evvilix.cybershuttle.HomeJobsTest.chooseRoute;
import static com.evvilix.cybershuttle.HomeJobsTest.dialogText;
import static com.evvilix.cybershuttle.HomeJobsTest.map;
import static com.evvilix.cybershuttle.HomeJobsTest.marker;
import static com.evvilix.cybershuttle.HomeJobsTest.menu;
import static com.evvilix.cybershuttle.HomeJobsTest.position;
import static com.evvilix.cybershuttle.HomeJobsTest.publish;
import static com.evvilix.cybershuttle.HomeJobsTest.publishUntil;
import static com.evvilix.cybershuttle.HomeJobsTest.reachHome;
import static com.evvilix.cybershuttle.HomeJobsTest.saveContacts;
import static com.evvilix.cybershuttle.HomeJobsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The rules the home jobs rest on: distances along the route, the ETA lines and their age, the contact checks. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    /** The route points of R1 (Lakeview - Tech Park), as the server draws them. */
    static final double[][] R1 = {{12.9352, 77.6146}, {12.9371, 77.6162}, {12.939, 77.6179}, {12.9412, 77.6193},
            {12.9435, 77.6205}, {12.9458, 77.6218}, {12.948, 77.6235}, {12.9501, 77.6254}, {12.9522, 77.6273},
            {12.9543, 77.629}, {12.9565, 77.6306}, {12.9587, 77.6321}, {12.9609, 77.6337}};

    @After
    public void disconnectBus() throws Exception {
        // The clean-up is HomeJobsTest's own disconnectBus, run on a fresh instance after every
        // test here, so the helpers imported from that class start the next test the same way.
        new HomeJobsTest().disconnectBus();
    }

    /** Metres along R1 from point a to point b, one segment after another. */
    static float metres(int a, int b) {
        // Segments run from point a up to and including point b, so metres(0, 3) adds 0-1, 1-2 and
        // 2-3; with a >= b the loop never runs and the result is 0.
        float total = 0;
        float[] d = new float[1];
        for (int i = a; i < b; i++) {
            // distanceBetween writes metres into d[0], so one array serves every segment.
            Location.distanceBetween(R1[i][0], R1[i][1], R1[i + 1][0], R1[i + 1][1], d);
            total += d[0];
        }
        return total;
    }

    /**
     * Builds a position message for a bus standing on R1's point of that index; the "0" and "YES"
     * arguments are the same for every bus, and ageMs sets how old the update claims to be.
     */
    static String bus(int point, String msisdn, long ageMs) {
        return position(R1[point][0], R1[point][1], "0", "YES", msisdn, ageMs);
    }

    @Test
    public void routeDistanceAndTravelTime() {
        // Made with new rather than launched, so no lifecycle runs and routeDistance and
        // travelTime work only on the list passed in.
        VTShuttleHomeActivity home = new VTShuttleHomeActivity();
        List<LatLng> route = new ArrayList<>();
        for (double[] point : R1) {
            route.add(new LatLng(point[0], point[1]));
        }
        // a one-way trip: up to and with the end point; a start past the end is not reachable
        assertEquals(metres(0, 3), home.routeDistance(route, 0, 3), 0.01);
        // On a one-way trip a start index after the end index gives -1, and travelTime turns that
        // into a negative value instead of a time.
        assertEquals(-1, home.routeDistance(route, 5, 2), 0);
        assertTrue(home.travelTime(route, 5, 2, 30) < 0);
        // km/h: metres * 3.6 / speed seconds
        assertEquals(metres(0, 12) * 3.6 / 20, home.travelTime(route, 0, 12, 20), 0.01);
        // a circular trip wraps round through the start of the route
        home.circularTrip = "1";
        // From 10 to 2 counts segments 10-11, 11-12, 0-1 and 1-2; the expectation never adds a
        // segment from point 12 back to point 0.
        assertEquals(metres(10, 12) + metres(0, 2), home.routeDistance(route, 10, 2), 0.01);
    }

    @Test
    public void edaLinesAndTheAgeOfUpdates() throws Exception {
        // The etaType preference is set to EDA before the screen comes up, which is why the info
        // window below shows kilometres rather than times.
        VTShuttleHomeActivity home = reachHome("eda", () -> Host.app().setStringPreference("etaType", "EDA"));
        chooseRoute(home, 1, 1);
        // the route split at its turning point (the UPOINT, its last point)
        LatLng end = new LatLng(12.9609, 77.6337);
        assertEquals(end, home.destination);
        // forwardRoute holds 12 entries while R1 has 13 points, and reverseRoute begins at the
        // turning point.
        assertEquals(12, home.forwardRoute.size());
        assertEquals(end, home.reverseRoute.get(0));
        assertEquals(4, home.forwardBoundary.size());
        assertEquals(Collections.singletonList(end), home.remainingWayPoints);

        // publishUntil waits for the map to hold six markers after the first bus; each further bus
        // adds one marker, hence nine after all four.
        publishUntil("BUS101", bus(8, "9000000101", 90000), () -> map().getMarkers().size() == 6);
        publish("BUS102", bus(3, "9000000102", 200000));
        publish("BUS103", bus(1, "9000000199", 62 * 60000));
        publish("BUS104", bus(11, "9000000198", 0));
        assertTrue(Host.waitFor(() -> map().getMarkers().size() == 9));
        // Choosing the fifth spinner entry opens North Gate's info window; every distance below
        // ends at point 9.
        select(home, R.id.bus_stop_spinner, 4);
        Marker northGate = marker("North Gate");
        assertTrue(Host.waitFor(() -> northGate.isInfoWindowShown()));
        Spanned shown = (Spanned) ((TextView) northGate.getInfoWindowView().findViewById(R.id.marke_info)).getText();
        String text = shown.toString();
        // Ages are shown in whole minutes, rounded down: 90000 ms is 1.5 min and shows as 1 Min,
        // 200000 ms is about 3.33 min and shows as 3 Mins.
        assertTrue(text, text.contains("KA01 AB 1234:\t\t" + kms(8, 9) + ", (Updated 1 Min ago)"));
        assertTrue(text, text.contains("KA01 AB 5678:\t\t" + kms(3, 9) + ", (Updated 3 Mins ago)"));
        assertTrue(text, text.contains("Unavailable:\t\t" + kms(1, 9) + ", (Updated 62 Mins ago)"));
        // BUS104 stands at point 11, beyond point 9, so it gets the crossed-the-stop line and no
        // distance.
        assertTrue(text, text.contains("Unavailable\t\tBus crossed the stop"));
        // updates more than 2 minutes old are shown in red
        StringBuilder red = new StringBuilder();
        // Joins the text under every ForegroundColorSpan with '|', so the check below can tell
        // which age texts were coloured.
        for (ForegroundColorSpan span : shown.getSpans(0, shown.length(), ForegroundColorSpan.class)) {
            red.append(shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span))).append('|');
        }
        // 1.5 minutes stays uncoloured while 3.33 and 62 minutes are coloured.
        assertTrue(red.toString(), red.indexOf("3 Mins") > 0 && red.indexOf("62 Mins") > 0 && red.indexOf("1 Min ago") < 0);
    }

    /**
     * Kilometres with two decimals in the default locale, so 1234.5 m gives "1.23 kms" and the
     * decimal mark follows the locale just as the screen's text does.
     */
    static String kms(int a, int b) {
        return String.format(Locale.getDefault(), "%.2f kms", metres(a, b) / 1000.0);
    }

    @Test
    public void emergencyContactRules() {
        VTShuttleHomeActivity home = reachHome("contacts", null);
        // Each row is contact one, contact two and the toast expected after saving them. The rows
        // run in order on the same screen: a number written with and without +91 counts as the
        // same number, and only the last row is accepted.
        String[][] cases = {
                {"9845012345", "+919845012345", "Both the emergency contacts should be different."},
                {"123", "456", "Please enter valid phone numbers for emergency contacts"},
                {"9845012345", "98450", "Please enter valid phone number for Emergency number-2"},
                {"", "09876500001", "Your own number cannot be an emergency contact"},
                {"", "", "Please add at least one emergency contact"},
                {"", "9845067890", "Emergency contacts updated"}};
        for (String[] entry : cases) {
            saveContacts(home, entry[0], entry[1]);
            assertEquals(entry[0] + " / " + entry[1], entry[2], ShadowToast.getTextOfLatestToast());
        }
        // The stored JSON holds a single pair named Unknown, so the empty first contact is left
        // out rather than saved.
        assertEquals("{\"pairs\":[{\"first\":\"Unknown\",\"second\":\"9845067890\"}]}", Host.app().getStringPreference("shareContacts"));
        // The call menu item opens a dialog whose second field shows the saved number and whose
        // third field is empty.
        menu(home, R.id.call);
        assertEquals("9845067890", dialogText(R.id.etAlertNo2));
        assertEquals("", dialogText(R.id.etAlertNo3));
    }
}
