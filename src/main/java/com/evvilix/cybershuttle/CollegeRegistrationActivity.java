/*
 * Walks a guest through phone-number registration, passcode verification, an optional disclaimer
 * screen and a logo fetch before opening the home screen. A tap on the register button leads to
 * submitRegistration, then registerUser, whose 200 reply stores TenantId and opens the passcode
 * dialog. Entering a passcode calls validatePasscode, and its 200 reply goes to
 * parseValidateResponse, which saves the guest's preferences. It then either shows the disclaimer
 * or moves on to fetchCompanyLogo and openHomeScreen. Every network step posts through
 * JsonRequestTask and shares one progressDialog, which each callback dismisses before moving on.
 */
package com.evvilix.cybershuttle;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AppConfigParser;
import unnamed.AppConstants;
import unnamed.ImageDownloadTask;
import unnamed.JsonRequestTask;
import unnamed.MessageDialogFragment;
import unnamed.NetworkMonitor;
import unnamed.InputValidator;
import unnamed.ResultCallback;
import unnamed.StringValidator;

/**
 * Receives MessageDialogFragment results through onDialogResult, whose body is empty, so closing
 * an error dialog only closes it.
 */
public class CollegeRegistrationActivity extends AppCompatActivity implements MessageDialogFragment.Listener {
    private static final String TAG = CollegeRegistrationActivity.class.getSimpleName();
    /**
     * Holds the last text typed in the passcode dialog; the value sent to the server is the copy
     * taken when the enter button is tapped.
     */
    String passcode = "";
    String guestName = "";
    /**
     * Filled from the validate reply under DISCLAIMER_URL_KEY and read by showDisclaimer; it stays
     * empty until parseValidateResponse finds that key.
     */
    String termsUrl = "";
    /**
     * The disclaimer version from the validate reply, written to preferences only when the done
     * button is tapped, so a guest who leaves before tapping sees the disclaimer again next time.
     */
    String versionStamp = "";
    Button registerButton;
    Button doneButton;
    /**
     * Recreated on every showPasscodeDialog call; validatePasscode's callbacks dismiss whichever
     * instance is current.
     */
    Dialog passcodeDialog;
    EditText mobileNumberInput;
    EditText nameInput;
    /**
     * Shared by every request in this activity and created in onCreate, so any request must start
     * after onCreate has run or the isShowing checks would meet a null field.
     */
    ProgressDialog progressDialog;
    Toolbar toolbar;
    TextView toolbarTitle;
    Typeface typeface;
    /**
     * The registration form and the disclaimer frame take turns on screen: onCreate hides the
     * frame and parseValidateResponse swaps the two when a new disclaimer version arrives.
     */
    LinearLayout registrationView;
    FrameLayout disclaimerView;
    WebView webView;
    ProgressBar progressBar;
    /**
     * Set in onCreate from getApplication(); nearly every method reads and writes preferences and
     * reports errors through it.
     */
    VTShuttleApplication app;
    /**
     * Set to this in onCreate and handed to the request tasks as their context.
     */
    private Context context;

    /**
     * Builds a title-less, non-cancellable dialog for the passcode sent to phoneNumber. The button
     * listeners keep phoneNumber, so both the resend and validate calls go to the number that was
     * registered. The register button is enabled again once the dialog shows, and also on any
     * failure while building it.
     */
    private void showPasscodeDialog(final String phoneNumber) {
        try {
            passcodeDialog = new Dialog(this);
            passcodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            passcodeDialog.setContentView(R.layout.custom_passcode_dialog);

            Button enter_passcode = (Button) passcodeDialog.findViewById(R.id.passcode_ok);
            Button resend_passcode = (Button) passcodeDialog.findViewById(R.id.passcode_retry);
            final EditText pwd = (EditText) passcodeDialog.findViewById(R.id.passedittext);

            // Back and outside taps cannot close the dialog; it closes only when a passcode is
            // submitted or a validate callback dismisses it.
            passcodeDialog.setCancelable(false);

            enter_passcode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (NetworkMonitor.getInstance().isNetworkConnected(app)) {
                        passcode = pwd.getText().toString();
                        // An empty passcode leaves the dialog open with an inline error and sends
                        // no request.
                        if ((passcode.isEmpty())) {
                            pwd.setError("Enter Passcode");
                        } else {
                            try {
                                // Handed the EditText itself and the application; a failure here
                                // is only printed, so the submit goes on anyway.
                                StringValidator.getInstance().storePasscode(pwd, app);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // Dismissed before the request is sent, so a rejected passcode
                                // leaves no dialog open and the guest has to register again to get
                                // a new one.
                                passcodeDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Connectivity is checked a second time here, right before the
                            // request; the outer check ran when the button was tapped.
                            if (NetworkMonitor.getInstance().isNetworkConnected(app)) {
                                // validate passcode
                                validatePasscode(phoneNumber, passcode);

                            } else {
                                app.showMessage(getResources().getString(R.string.no_internet), 0);
                            }
                        }
                    } else {
                        app.showMessage(getResources().getString(R.string.no_internet), 0);
                    }
                }

            });

            // Resend posts only the number and tenant and keeps this dialog open, so the guest can
            // type the new passcode into the same field.
            resend_passcode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (NetworkMonitor.getInstance().isNetworkConnected(app)) {
                        resendOtp(phoneNumber);
                    } else {
                        app.showMessage(getResources().getString(R.string.no_internet), 0);
                    }
                }

            });

            passcodeDialog.show();
            try {
                // The register button was disabled in submitRegistration; enabling it once the
                // dialog is up lets the guest start over.
                registerButton.setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
                app.reportException(e);
            }
        } catch (Exception e) {
            try {
                registerButton.setEnabled(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                app.reportException(ex);
            }
            e.printStackTrace();
        }
    }

    /**
     * Posts the phone number and passcode with device details to the validate endpoint. A reply
     * whose StatusCode equals 200 (case ignored) goes to parseValidateResponse; any other code
     * shows the server's Status text in an error dialog. A transport failure shows the
     * server-not-reachable message instead. Both paths enable the register button again and
     * dismiss the passcode dialog.
     */
    private void validatePasscode(final String phoneNumber, final String pass) {
        try {
            String deviceIMEINumber = StringValidator.getInstance().getImei(app);
            String deviceModel = android.os.Build.MODEL;
            // TenantId was stored by registerUser's success path, so a validate request sent
            // without a prior registration carries whatever that preference holds.
            String tenantId = app.getStringPreference("TenantId");
            JsonRequestTask new_req = new JsonRequestTask(context, "https://app-server.example/user/validate.html", getResources().getString(R.string.request_type_post), null);
            HashMap<String, String> request = new HashMap<String, String>();
            request.put("MSISDN", phoneNumber);
            request.put("PASSCODE", pass);
            request.put("password", "");
            request.put("device_os", "Android");
            request.put("DEVICE_MODEL", deviceModel);
            request.put("APP_VERSION", getAppVersion());
            request.put("PNSID", "1234");
            request.put("IMEINO", deviceIMEINumber);
            request.put("newinstallation", "false");
            request.put("tenantId", tenantId);

            // The request is started before the progress dialog shows and before the callback is
            // attached.
            new_req.execute(request);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            new_req.setCallback(new ResultCallback() {
                @Override
                public void onSuccess(String serverSuccessResponse) {
                    Log.d(TAG, "validate serverSuccessResponse: " + serverSuccessResponse);
                    try {
                        registerButton.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JSONObject responseData;
                    try {
                        responseData = new JSONObject(serverSuccessResponse);
                        // A reply without StatusCode leaves statusCode null, so the comparison
                        // below throws and ends in the catch, which dismisses the progress dialog
                        // and reports the error without showing any message.
                        String statusCode = responseData.has("StatusCode") ? responseData.getString("StatusCode") : null;
                        String statusText = responseData.has("Status") ? responseData.getString("Status") : null;

                        // On this branch the progress dialog stays up; parseValidateResponse
                        // dismisses it after storing the preferences.
                        if (statusCode.equalsIgnoreCase("200")) {
                            parseValidateResponse(serverSuccessResponse, pass);
                        } else {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            showMessageDialog("error_message", getResources().getString(R.string.app_name), statusText);
                        }

                    } catch (Exception e) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                        app.reportException(e);
                    }

                    // Runs after either branch and after the catch, so the passcode dialog is gone
                    // whatever the reply held.
                    try {
                        passcodeDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        app.reportException(e);
                    }
                }

                // Reached when the request itself fails; the argument is only logged, and the
                // guest sees the fixed server-not-reachable text.
                @Override
                public void onFailure(String serverSuccessResponse) {
                    try {
                        registerButton.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        app.reportException(e);
                    }
                    try {
                        passcodeDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        app.reportException(e);
                    }
                    Log.d("response", "response" + serverSuccessResponse);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showMessageDialog("error_message", getResources().getString(R.string.app_name), getResources().getString(R.string.server_not_reachable));

                }
            });
        } catch (Exception e) {
            // Only failures while building or starting the request land here; the progress dialog
            // may already be showing and is not dismissed on this path.
            try {
                registerButton.setEnabled(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                app.reportException(ex);
            }
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Shows a message dialog, removing any dialog already shown with the same tag.
     *
     * @param tag     This dialog's tag
     * @param title   This dialogs title(Text)
     * @param message This dialogs message
     */
    private void showMessageDialog(final String tag, final String title, final String message) {
        // Removing an existing fragment with the same tag first means repeated errors replace one
        // another rather than stacking; every caller in this activity uses "error_message".
        final FragmentManager mFragmentManager = getFragmentManager();
        final Fragment mFragment = mFragmentManager.findFragmentByTag(tag);
        if (mFragment != null) {
            mFragmentManager.beginTransaction()
                    .remove(mFragment)
                    .commit();
        }
        final MessageDialogFragment mMessageDialog = MessageDialogFragment.newInstance(title, message);
        mMessageDialog.show(mFragmentManager, tag);
    }

    /**
     * Asks the server to send a new passcode to phone_number for the stored tenant. On success a
     * toast-style message confirms the resend; on failure the progress dialog only closes, with no
     * message.
     */
    private void resendOtp(String phone_number) {
        try {
            String tenantId = app.getStringPreference("TenantId");
            JsonRequestTask new_req = new JsonRequestTask(context, "https://app-server.example/user/resendOTP.html", getResources().getString(R.string.request_type_post), null);
            HashMap<String, String> request = new HashMap<String, String>();
            request.put("MSISDN", phone_number);
            request.put("tenantId", tenantId);

            new_req.execute(request);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            new_req.setCallback(new ResultCallback() {
                @Override
                public void onSuccess(String serverSuccessResponse) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    app.showMessage(getResources().getString(R.string.otp_success), 0);
                }

                @Override
                public void onFailure(String serverSuccessResponse) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Loads the stored terms URL inside the web view through a document viewer, with JavaScript,
     * plugins and zoom enabled. termsUrl is appended as it stands, so it must already be a full
     * address.
     */
    private void showDisclaimer() {
        app.trackScreen("Disclaimer Screen");
        // the terms document is shown through the Google Docs viewer
        String tc_url = "http://docs.google.com/gview?embedded=true&url=" + this.termsUrl;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadUrl(tc_url);
        // The client is attached after loadUrl is called; it shows the progress bar while pages
        // load and reveals the done button when a page finishes.
        webView.setWebViewClient(new DisclaimerWebViewClient());
    }

    /**
     * Checks connectivity, then that the number is not blank, then that it is a valid phone
     * number, each failure showing its own message. A blank or missing name becomes "Guest". The
     * number is sent untrimmed, even though the validity check uses the trimmed text.
     */
    private void submitRegistration() {
        if (!NetworkMonitor.getInstance().isNetworkConnected(this)) {
            app.showMessage(getResources().getString(R.string.no_internet), 0);
        } else {
            if (mobileNumberInput != null && (InputValidator.getInstance().isNotBlank(mobileNumberInput.getText().toString()))) {
                if (InputValidator.getInstance().isValidPhoneNumber(mobileNumberInput.getText().toString().trim())) {
                    if (nameInput != null && (InputValidator.getInstance().isNotBlank(nameInput.getText().toString()))) {
                        guestName = nameInput.getText().toString();
                    } else {
                        guestName = "Guest";
                    }

                    // Disabled to stop a second tap from sending a second registration; every
                    // callback and error path in registerUser and showPasscodeDialog enables it
                    // again.
                    registerButton.setEnabled(false);

                    // The third argument is sent as PNSID in the registration request.
                    registerUser(mobileNumberInput.getText().toString(), guestName, "1234");
                } else {
                    app.showMessage("Please Enter Valid Phone Number", 0);
                }
            } else {
                app.showMessage("Please Enter Phone Number", 0);
            }
        }
    }

    /**
     * Returns the installed package's versionName. The literal is returned only if the package
     * lookup throws; for example, a lookup that fails with an exception yields "1.0.3".
     */
    private String getAppVersion() {
        String versionName = "1.0.3";
        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
        return versionName;
    }

    /**
     * Required by MessageDialogFragment.Listener; nothing happens when the guest answers an error
     * dialog.
     */
    @Override
    public void onDialogResult(String message) {

    }

    /**
     * Called only for a 200 validate reply. It applies the reply through AppConfigParser and marks
     * the device as a registered guest, not an employee, with the typed number and name. Then it
     * decides the next screen from the disclaimer version: a differing version shows the
     * disclaimer, and a matching one fetches the logo when online or opens home directly. If the
     * reply lacks the version key, nothing further happens and the guest stays on this screen.
     */
    public void parseValidateResponse(String serverSuccessResponse, String pass) {
        try {
            JSONObject responseData = new JSONObject(serverSuccessResponse);
            AppConfigParser.applyConfig(serverSuccessResponse, app);
            // storing required values
            app.setStringPreference("passcode", pass);

            // The name is read again from the field rather than taken from the value
            // submitRegistration chose, so an edit made while the passcode dialog was up is what
            // gets saved.
            if (nameInput != null && (InputValidator.getInstance().isNotBlank(nameInput.getText().toString()))) {
                guestName = nameInput.getText().toString();
            } else {
                guestName = "Guest";
            }

            // These flags are written before the disclaimer decision, so the guest counts as
            // registered even if they leave during the disclaimer.
            app.setBooleanPreference("is_registered", true);
            app.setBooleanPreference("is_new_installation_done", true);
            app.setBooleanPreference("is_guest", true);
            app.setBooleanPreference("is_employee", false);
            app.setStringPreference("msisdn", mobileNumberInput.getText().toString());
            app.setStringPreference("employee_name", guestName);
            app.setStringPreference("password", "");
            app.setStringPreference("routeName", null);

            // Closes the progress dialog that validatePasscode left open on its 200 branch.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A reply that fails the StringValidator check skips both the disclaimer and the
            // home-screen steps after the preferences are saved.
            if (StringValidator.getInstance().isValid(serverSuccessResponse)) {
                if (responseData.has(AppConstants.DISCLAIMER_URL_KEY)) {
                    termsUrl = responseData.getString(AppConstants.DISCLAIMER_URL_KEY);
                    Log.d(TAG, "parseValidateResponse: " + termsUrl);
                    app.setStringPreference(AppConstants.DISCLAIMER_URL_KEY, termsUrl);
                }
                if (responseData.has(AppConstants.DISCLAIMER_VERSION_KEY)) {
                    versionStamp = responseData.getString(AppConstants.DISCLAIMER_VERSION_KEY);
                    String appSavedVer = app.getStringPreference(AppConstants.DISCLAIMER_VERSION_KEY);
                    // a version differing from the stored one means the disclaimer must be shown again
                    if (!appSavedVer.equalsIgnoreCase(versionStamp)) {
                        // Hides the form and drops the back arrow so the only way forward is the
                        // done button, which appears when the page finishes loading.
                        registrationView.setVisibility(View.GONE);
                        disclaimerView.setVisibility(View.VISIBLE);
                        toolbar.setNavigationIcon(null);
                        toolbarTitle.setText(R.string.disclaimer);
                        showDisclaimer();
                    } else {
                        // With no connection the logo step is skipped and the home screen opens
                        // with the empty imageData set earlier, or whatever value is already
                        // stored.
                        if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                            fetchCompanyLogo();
                        } else {
                            openHomeScreen();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Asks the server for a tenant logo newer than the stored timeStamp, then downloads it and
     * saves the image data and the new stamp before opening home. Every branch ends in
     * openHomeScreen: non-200 replies, missing or invalid paths, parse errors and failed requests
     * included. For example, with no saved stamp the request sends "0".
     */
    private void fetchCompanyLogo() {
        try {
            String tenantId = app.getStringPreference("TenantId");
            String savedTimeStamp = app.getStringPreference("timeStamp");
            // imageData is cleared before the request, so after any failure the home screen sees
            // no image rather than an older one.
            app.setStringPreference("imageData", "");
            if (!StringValidator.getInstance().isValid(savedTimeStamp)) {
                savedTimeStamp = "0";
            }

            JsonRequestTask new_req = new JsonRequestTask(context, "http://app-server.example/user/companyLogo.html", getResources().getString(R.string.request_type_post), null);
            HashMap<String, String> request = new HashMap<String, String>();
            request.put("timeStamp", savedTimeStamp);
            request.put("tenantId", tenantId);

            new_req.execute(request);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            new_req.setCallback(new ResultCallback() {
                @Override
                public void onSuccess(String serverSuccessResponse) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    JSONObject responseData;
                    try {
                        responseData = new JSONObject(serverSuccessResponse);
                        String statusCode = responseData.getString("StatusCode");
                        String statusText = responseData.has("Status") ? responseData.getString("Status") : null;

                        // This success callback dismisses the progress dialog first, so any image
                        // download below runs with no progress dialog showing.
                        if (statusCode.equalsIgnoreCase("200")) {
                            Log.d(TAG, "getCompanyLogo serverSuccessResponse: " + responseData);

                            if (responseData.has("imagePath")) {
                                String imagePath = responseData.getString("imagePath");
                                // Read only when imagePath is present; a reply with imagePath but
                                // no timeStamp throws here, and the catch still opens home.
                                final String stamp = responseData.getString("timeStamp");
                                if (StringValidator.getInstance().isValid(imagePath)) {
                                    ImageDownloadTask newTask = new ImageDownloadTask(context);
                                    newTask.execute(imagePath);
                                    newTask.setCallback(new ResultCallback() {
                                        @Override
                                        public void onSuccess(String imageString) {
                                            Log.d(TAG, "serverSuccessResponse: " + imageString);
                                            // The stamp is saved only after a successful download,
                                            // so a failed download makes the next request send the
                                            // older stamp again.
                                            app.setStringPreference("imageData", imageString);
                                            app.setStringPreference("timeStamp", stamp);
                                            openHomeScreen();
                                        }

                                        @Override
                                        public void onFailure(String imageString) {
                                            Log.d(TAG, "serverSuccessResponse: " + imageString);
                                            app.setStringPreference("imageData", "");
                                            openHomeScreen();
                                        }
                                    });
                                } else {
                                    openHomeScreen();
                                }
                            } else {
                                openHomeScreen();
                            }
                        } else {
                            openHomeScreen();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        app.reportException(e);
                        openHomeScreen();
                    }
                }

                @Override
                public void onFailure(String serverSuccessResponse) {
                    openHomeScreen();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
            openHomeScreen();
        }
    }

    /**
     * Starts the home activity and finishes this one, so back from home does not return to
     * registration.
     */
    private void openHomeScreen() {
        try {
            startActivity(new Intent(CollegeRegistrationActivity.this, VTShuttleHomeActivity.class));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Posts the number, name, device id, PNSID, model, OS and app version to the register
     * endpoint. A 200 reply clears picturePath, stores the returned TenantId (empty when absent)
     * and opens the passcode dialog for num. Any other code shows the server's Status text. A
     * failed request shows the server-not-reachable message.
     */
    public void registerUser(final String num, String name, String pnsId) {
        try {
            // The device id is read straight from TelephonyManager here, while validatePasscode
            // gets its id from StringValidator.getImei.
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceIMEINumber = manager.getDeviceId();
            String deviceModel = android.os.Build.MODEL;

            JsonRequestTask new_req = new JsonRequestTask(context, "https://app-server.example/user/register.html", getResources().getString(R.string.request_type_post), null);
            HashMap<String, String> request = new HashMap<String, String>();
            request.put("MSISDN", num);
            request.put("NAME", name);
            request.put("IMEINO", deviceIMEINumber);
            request.put("PNSID", pnsId);
            request.put("DEVICE_MODEL", deviceModel);
            request.put("DEVICE_OS", "ANDROID");
            request.put("APP_VERSION", getAppVersion());

            new_req.execute(request);

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            new_req.setCallback(new ResultCallback() {
                @Override
                public void onSuccess(String serverSuccessResponse) {
                    Log.d("CollegeRegistration", "serverSuccessResponse: " + serverSuccessResponse);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        registerButton.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        app.reportException(e);
                    }
                    JSONObject responseData;
                    try {
                        responseData = new JSONObject(serverSuccessResponse);
                        // getString throws when StatusCode is missing; the catch only logs and
                        // reports, leaving the guest on the form with the button enabled and no
                        // message.
                        String statusCode = responseData.getString("StatusCode");
                        String statusText = responseData.has("Status") ? responseData.getString("Status") : "";

                        if (statusCode.equalsIgnoreCase("200")) {
                            app.setStringPreference("picturePath", "");

                            // Stored before the passcode dialog opens because validatePasscode and
                            // resendOtp both read TenantId from preferences.
                            String tenantId = responseData.has("TenantId") ? responseData.getString("TenantId") : "";
                            app.setStringPreference("TenantId", tenantId);

                            showPasscodeDialog(num);
                        } else {
                            showMessageDialog("error_message", getResources().getString(R.string.app_name), statusText);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        app.reportException(e);
                    }
                }

                // Mirrors the success path's cleanup, enabling the button and closing the progress
                // dialog, so the guest can retry.
                @Override
                public void onFailure(String serverSuccessResponse) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        registerButton.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        app.reportException(e);
                    }
                    showMessageDialog("error_message", getResources().getString(R.string.app_name), getResources().getString(R.string.server_not_reachable));

                }
            });
        } catch (Exception e) {
            try {
                registerButton.setEnabled(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                app.reportException(ex);
            }
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Sends the registration screen name to the app's tracker and reports whether that call threw.
     */
    public boolean trackScreen() {
        try {
            app.trackScreen("CollegeRegistrationScreen");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * While the disclaimer page has history, back moves within the web view; otherwise it leaves
     * for the selection screen. The view is inflated in onCreate, so the null check only guards
     * against a layout without it.
     */
    @Override
    public void onBackPressed() {
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Intent back = new Intent(CollegeRegistrationActivity.this, RSShuttleSelectionScreen.class);
                startActivity(back);
                finish();
            }
        }
    }

    /**
     * Inflates the form, sets up the toolbar with a back arrow that returns to the selection
     * screen, and binds the views. It hides the disclaimer frame, done button and progress bar,
     * then creates the shared progress dialog and wires the register and done buttons. app and
     * progressDialog are assigned here, and every later method depends on them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guest_registration_frag);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Up navigation from the action bar is turned off; the arrow set on the toolbar below
        // handles the tap instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.app_name);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gotoHome = new Intent(context, RSShuttleSelectionScreen.class);
                startActivity(gotoHome);
                finish();
            }
        });

        // Loaded from assets but not applied to any view in this activity.
        typeface = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        app = (VTShuttleApplication) getApplication();
        registrationView = (LinearLayout) findViewById(R.id.guestRegView);
        disclaimerView = (FrameLayout) findViewById(R.id.disclaimerView);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        doneButton = (Button) findViewById(R.id.doneBtn);
        doneButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        disclaimerView.setVisibility(View.GONE);

        trackScreen();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the shown version here makes the version check in parseValidateResponse
                // match next time, so the same disclaimer is not shown twice.
                app.setStringPreference(AppConstants.DISCLAIMER_VERSION_KEY, versionStamp);
                if (NetworkMonitor.getInstance().isNetworkConnected(CollegeRegistrationActivity.this)) {
                    fetchCompanyLogo();
                } else {
                    openHomeScreen();
                }
            }
        });

        progressDialog = new ProgressDialog(CollegeRegistrationActivity.this);
        progressDialog.setMessage("Loading please wait");
        // Not cancellable, so the guest cannot dismiss it; each request callback is responsible
        // for closing it.
        progressDialog.setCancelable(false);

        mobileNumberInput = (EditText) findViewById(R.id.et_guest_mobilenumber);
        nameInput = (EditText) findViewById(R.id.et_guest_username);
        registerButton = (Button) findViewById(R.id.guest_reg);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });
    }

    /**
     * Loads every link inside the web view and uses page start and finish to toggle the progress
     * bar and reveal the done button.
     */
    class DisclaimerWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            super.onPageStarted(webView, url, favicon);
        }

        /**
         * Returning true after loading the URL ourselves keeps navigation inside this web view,
         * which is what gives onBackPressed its history to go back through.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            // The done button appears once any page finishes, so it stays visible through later
            // link navigation too.
            doneButton.setVisibility(View.VISIBLE);
            progressBar.setProgress(100);
            super.onPageFinished(view, url);
        }
    }
}
