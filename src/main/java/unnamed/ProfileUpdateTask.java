/*
 * Sends a profile form on a background thread. The constructor fills the fixed fields and the
 * tenant ID from stored preferences. doInBackground checks the network, reads and encodes the
 * picture file, and posts everything to urls[0] through JsonRequestTask.sendForm. Errors are
 * reported to the application and delivered to the callback's onFailure.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Base64;

import com.evvilix.cybershuttle.VTShuttleApplication;

import java.io.FileInputStream;
import java.util.HashMap;

/**
 * Posts the user's profile, with the chosen picture as Base64 text when there is one, to the URL
 * given to execute, and hands the response body to the callback on the main thread.
 */
public class ProfileUpdateTask extends AsyncTask<String, Void, String> {

    private final HashMap<String, String> params = new HashMap<>();
    private final String imagePath;
    private final VTShuttleApplication application;
    private ResultCallback callback;
    private String failure;

    public ProfileUpdateTask(String msisdn, String name, String emailId, String companyName, String employeeId,
                             String imagePath, String dob, VTShuttleApplication application) {
        params.put("MSISDN", msisdn);
        params.put("NAME", name);
        params.put("EMAILID", emailId);
        params.put("COMPANYNAME", companyName);
        params.put("EMPLOYEEID", employeeId);
        params.put("DOB", dob);
        // The tenant ID is read once here, not when the request runs.
        params.put("tenantId", application.getStringPreference("TenantId"));
        this.imagePath = imagePath;
        this.application = application;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            JsonRequestTask.checkNetwork(application);
            // A null or empty path sends no PROFILEPIC field.
            if (imagePath != null && !imagePath.isEmpty()) {
                byte[] image = JsonRequestTask.readAll(new FileInputStream(imagePath));
                // NO_WRAP keeps the text on one line; sendForm then URL-encodes its '+', '/' and
                // '='.
                params.put("PROFILEPIC", Base64.encodeToString(image, Base64.NO_WRAP));
            }
            return JsonRequestTask.sendForm(urls[0], "POST", params);
        } catch (Exception e) {
            e.printStackTrace();
            application.reportException(e);
            failure = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the main thread, after doInBackground has either set failure or returned the
        // body.
        JsonRequestTask.deliver(callback, response, failure);
    }
}
