/*
 * Parses a JSON configuration response and copies each recognized field into the application's
 * string preferences under a local key name. Absent keys are mostly skipped, but the ambulance,
 * police, feedback type, WhatsApp number, both desk keys, share-track and bus-stop reminder keys
 * are reset to an empty string, which clears any value an earlier response stored. When a police
 * WhatsApp number arrives and WhatsApp is installed, that number is added as a contact unless one
 * already exists. A failure stops processing at that field and is reported through the
 * application, while fields already written stay written.
 */
package unnamed;

import com.evvilix.cybershuttle.R;
import com.evvilix.cybershuttle.VTShuttleApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfigParser {

    /**
     * Preferences are written in the fixed order of the checks below, so if a getString or
     * getJSONArray call throws, every key before it is already saved and every key after it is
     * left as it was.
     */
    public static void applyConfig(String response, VTShuttleApplication application) {

        try {
            // A response that is not a JSON object throws here, before any preference changes, and
            // goes straight to the outer handler.
            JSONObject configJson = new JSONObject(response);
            if (configJson.has("UserName")) {
                application.setStringPreference("employee_name", configJson.getString("UserName"));
            }

            if (configJson.has("USER_LOCATION_UPDATE_START_TIMER")) {
                application.setStringPreference("location_update_start_timer",
                        configJson.getString("USER_LOCATION_UPDATE_START_TIMER"));
            }
            if (configJson.has("RSE_WEB_SITE_URL")) {
                application.setStringPreference("rseWebUrl", configJson.getString("RSE_WEB_SITE_URL"));
            }
            if (configJson.has("TWITTER_URL")) {
                application.setStringPreference("twitterUrl", configJson.getString("TWITTER_URL"));
            }
            if (configJson.has("FACEBOOK_URL")) {
                application.setStringPreference("facebookUrl", configJson.getString("FACEBOOK_URL"));
            }
            if (configJson.has("LINKEDIN_URL")) {
                application.setStringPreference("linkedInUrl", configJson.getString("LINKEDIN_URL"));
            }
            if (configJson.has("GOOGLE_PLUS_URL")) {
                application.setStringPreference("googlePlusUrl", configJson.getString("GOOGLE_PLUS_URL"));
            }
            if (configJson.has("YOUTUBE_URL")) {
                application.setStringPreference("youtubeUrl", configJson.getString("YOUTUBE_URL"));
            }
            if (configJson.has("COPYRIGHTS_TEXT")) {
                application.setStringPreference("copyRightText", configJson.getString("COPYRIGHTS_TEXT"));
            }
            if (configJson.has("TenantId")) {
                application.setStringPreference("TenantId", configJson.getString("TenantId"));
            }
            // Unlike most keys, a missing AMBULANCE_CALL stores an empty string rather than
            // leaving the old number in place; the police, feedback, WhatsApp, desk, share-track
            // and bus-stop reminder keys below follow the same rule.
            if (configJson.has("AMBULANCE_CALL")) {
                application.setStringPreference("ambulanceNum", configJson.getString("AMBULANCE_CALL"));
            } else {
                application.setStringPreference("ambulanceNum", "");

            }
            if (configJson.has("ABOUTUS_TEXT")) {
                application.setStringPreference("aboutText", configJson.getString("ABOUTUS_TEXT"));
            }
            if (configJson.has("Msisdn")) {
                application.setStringPreference("msisdn", configJson.getString("Msisdn"));
            }
            if (configJson.has("POLICE_CALL")) {
                application.setStringPreference("policeNum", configJson.getString("POLICE_CALL"));
            } else {
                application.setStringPreference("policeNum", "");

            }
            if (configJson.has("ETA_TYPE")) {
                application.setStringPreference("etaType", configJson.getString("ETA_TYPE"));
            }
            if (configJson.has("FEEDBACK_TYPE")) {
                application.setStringPreference("feedbackType", configJson.getString("FEEDBACK_TYPE"));
            } else {
                application.setStringPreference("feedbackType", "");

            }
            if (configJson.has("RSE_EMAIL_ID")) {
                application.setStringPreference("rseEmail", configJson.getString("RSE_EMAIL_ID"));
            }
            if (configJson.has("RSE_CONTACT_NUMBER")) {
                application.setStringPreference("rseConNum", configJson.getString("RSE_CONTACT_NUMBER"));
            }
            if (configJson.has("AppURL")) {
                application.setStringPreference("appUrl", configJson.getString("AppURL"));
            }
            if (configJson.has("AppVersion")) {
                application.setStringPreference("appVersion", configJson.getString("AppVersion"));
            }
            if (configJson.has("USER_LOCATION_UPDATE")) {
                application.setStringPreference("user_location_update", configJson.getString("USER_LOCATION_UPDATE"));
            }
            if (configJson.has("USER_LOCATION_UPDATE_NOTIFY_TIMER")) {
                application.setStringPreference("user_location_update_notify_timer",
                        configJson.getString("USER_LOCATION_UPDATE_NOTIFY_TIMER"));
            }
            if (configJson.has("USER_ACCURACY_THRESHOLD")) {
                application.setStringPreference("user_accuracy", configJson.getString("USER_ACCURACY_THRESHOLD"));
            }
            if (configJson.has("POLICE_WHATS_APP_CONTACT_NUMBER")) {
                String whatsAppNumber = configJson.getString("POLICE_WHATS_APP_CONTACT_NUMBER");
                // The number is stored before the contact step, so a failure while handling the
                // contact does not lose the preference.
                application.setStringPreference("whatsAppNumber", whatsAppNumber);

                // The contact step has its own try, so any exception in it is only printed and the
                // remaining fields are still applied.
                try {
                    // The contact is checked and added only when the WhatsApp package is
                    // installed, and its display name comes from an app string resource.
                    if (StringValidator.getInstance().isAppInstalled("com.whatsapp", application)) {
                        WhatsAppContactManager manager = WhatsAppContactManager.getInstance();
                        boolean status = manager.hasContact(application, whatsAppNumber);
                        // Adding is skipped when a contact with this number already exists, so
                        // repeated config responses do not add it again.
                        if (!status) {
                            manager.addContact(application.getResources().getString(R.string.whatsapp_contact_name),
                                    whatsAppNumber, application);
                        }
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            } else {
                application.setStringPreference("whatsAppNumber", "");
            }
            if (configJson.has("MQTT_IP")) {
                application.setStringPreference("MQTT_IP", configJson.getString("MQTT_IP"));
            }
            if (configJson.has("MQTT_PORT")) {
                application.setStringPreference("MQTT_PORT", configJson.getString("MQTT_PORT"));
            }
            if (configJson.has("REACHSAFE_DESK")) {
                application.setStringPreference("reachSafeDesk", configJson.getString("REACHSAFE_DESK"));
            } else {
                application.setStringPreference("reachSafeDesk", "");
            }
            if (configJson.has("COMPANY_DESK")) {
                application.setStringPreference("company_Desk", configJson.getString("COMPANY_DESK"));
            } else {
                application.setStringPreference("company_Desk", "");
            }
            if (configJson.has("SHARE_TRACK")) {
                application.setStringPreference("shareTrackFlag", configJson.getString("SHARE_TRACK"));
            } else {
                application.setStringPreference("shareTrackFlag", "");
            }
            if (configJson.has("BUS_STOP_REMINDERS")) {
                application.setStringPreference("busStopReminderFlag",
                        configJson.getString("BUS_STOP_REMINDERS"));
            } else {
                application.setStringPreference("busStopReminderFlag", "");
            }
            if(configJson.has("APP_SCROLLING_MESSAGE")){
                application.setStringPreference("app_message",
                        configJson.getString("APP_SCROLLING_MESSAGE"));
            }

            // The Vehicles array is stored as its JSON text, not as parsed objects, so readers
            // must rebuild a JSONArray from the string; a Vehicles value that is not an array
            // throws and ends processing here.
            if (configJson.has("Vehicles")) {
                JSONArray vehiclesJsonArray = configJson.getJSONArray("Vehicles");
                application.setStringPreference("vehiclesArray", vehiclesJsonArray.toString());
            }
            // Routes is stored the same way as JSON text under routesArray.
            if (configJson.has("Routes")) {
                JSONArray vehiclesJsonArray = configJson.getJSONArray("Routes");
                application.setStringPreference("routesArray", vehiclesJsonArray.toString());
            }
        } catch (Exception exp) {
            // Any failure, such as a malformed response or a value of the wrong type, is printed
            // and passed to the application's reportException; nothing is rethrown to the caller.
            exp.printStackTrace();
            application.reportException(exp);
        }
    }
}
