/*
 * Checks how AppConfigParser.applyConfig writes a JSON config into the app's string preferences
 * under Robolectric. Each test first seeds every key with applyFullConfig. It then applies a
 * second config, either one lacking most keys or one that fails to parse partway, and asserts
 * which stored values survive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvilix.cybershuttle.VTShuttleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** How a config from validate or sign-in lands in the preferences. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigParserTest {

    /**
     * Preferences expected to become empty when a config omits their keys; aboutText, etaType and
     * TenantId are expected to keep their old values instead.
     */
    private static final String[] RESET = {"ambulanceNum", "policeNum", "feedbackType", "whatsAppNumber",
            "reachSafeDesk", "company_Desk", "shareTrackFlag", "busStopReminderFlag"};

    private final VTShuttleApplication app = (VTShuttleApplication) RuntimeEnvironment.getApplication();

    private void apply(String config) {
        AppConfigParser.applyConfig(config, app);
    }

    private void applyFullConfig() {
        apply("{\"AMBULANCE_CALL\":\"108\",\"POLICE_CALL\":\"100\",\"FEEDBACK_TYPE\":\"BOTH\","
                + "\"POLICE_WHATS_APP_CONTACT_NUMBER\":\"9480800100\",\"REACHSAFE_DESK\":\"08040001001\","
                + "\"COMPANY_DESK\":\"08040001002\",\"SHARE_TRACK\":\"TRUE\",\"BUS_STOP_REMINDERS\":\"TRUE\","
                + "\"ABOUTUS_TEXT\":\"Two routes\",\"ETA_TYPE\":\"EDA\",\"TenantId\":\"T100\","
                + "\"Vehicles\":[{\"busName\":\"BUS101\"}],\"Routes\":[{\"routeId\":\"R1\"}]}");
    }

    @Test
    public void missingKeysResetOnlyTheListedValues() {
        applyFullConfig();
        // Proves the seed landed, so the empty values checked later show a reset rather than a key
        // that was never set.
        assertEquals("108|EDA", app.getStringPreference("ambulanceNum") + "|" + app.getStringPreference("etaType"));
        apply("{\"UserName\":\"Ravi Kumar\"}");
        for (String key : RESET) {
            assertEquals(key, "", app.getStringPreference(key));
        }
        assertEquals("Two routes", app.getStringPreference("aboutText"));
        assertEquals("EDA", app.getStringPreference("etaType"));
        assertEquals("T100", app.getStringPreference("TenantId"));
        assertEquals("Ravi Kumar", app.getStringPreference("employee_name"));
    }

    @Test
    public void parseErrorKeepsWhatWasWritten() {
        applyFullConfig();
        // Cleared so that any GAv4 exception hit found below comes from this apply call.
        ShadowLog.clear();
        // Vehicles holds a string where an array is expected, so parsing fails. The asserts expect
        // UserName, MQTT_PORT and the reset to be saved, yet both arrays keep their seeded values
        // and R9 is never stored.
        apply("{\"UserName\":\"Ravi Kumar\",\"MQTT_PORT\":\"1884\",\"Vehicles\":\"none\",\"Routes\":[{\"routeId\":\"R9\"}]}");
        assertEquals("Ravi Kumar|1884|", app.getStringPreference("employee_name") + "|"
                + app.getStringPreference("MQTT_PORT") + "|" + app.getStringPreference("ambulanceNum"));
        assertEquals("[{\"busName\":\"BUS101\"}]", app.getStringPreference("vehiclesArray"));
        assertEquals("[{\"routeId\":\"R1\"}]", app.getStringPreference("routesArray"));
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            reported |= item.msg.contains("&t=exception") && item.msg.contains("&exd=JSONException");
        }
        assertTrue(reported);

        // Truncated JSON: nothing is expected to change, so employee_name stays Ravi Kumar.
        apply("{\"UserName\":\"Someone Else\",");
        assertEquals("Ravi Kumar", app.getStringPreference("employee_name"));
    }
}
