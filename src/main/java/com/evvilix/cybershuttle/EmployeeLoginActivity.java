/*
 * Signs an employee in with email and password and then leads to the home screen, sometimes by way
 * of a disclaimer page and a company logo download. A login click checks the fields and calls
 * signIn, which posts the credentials and device details. A 200 reply goes to
 * parseValidateResponse, which stores the session flags and the disclaimer data. If the server's
 * disclaimer version differs from the stored one, the login layout is swapped for a WebView
 * showing the disclaimer, and the Done button records acceptance. Otherwise, or after Done,
 * fetchCompanyLogo runs when the device is online, and every path ends in openHomeScreen, which
 * finishes this activity.
 */
package com.evvilix.cybershuttle;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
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

import unnamed.ImageDownloadTask;
import unnamed.AppConfigParser;
import unnamed.JsonRequestTask;
import unnamed.MessageDialogFragment;
import unnamed.NetworkMonitor;
import unnamed.InputValidator;
import unnamed.AppConstants;
import unnamed.ResultCallback;
import unnamed.StringValidator;
import unnamed.TitleDialogFragment;

public class EmployeeLoginActivity extends AppCompatActivity implements MessageDialogFragment.Listener{

    private static final String TAG = EmployeeLoginActivity.class.getSimpleName();

    /**
     * Set in onCreate. Every preference read and write, screen-tracking call, message and
     * exception report goes through it, so it must be assigned before any request or click handler
     * runs.
     */
    VTShuttleApplication app;
    Context context;
    Button loginButton;
    TextView forgotPasswordView;
    Button signUpButton;
    EditText emailField;
    EditText passwordField;
    Typeface typeface;
    /**
     * One non-cancelable dialog shared by signIn, fetchCompanyLogo and parseValidateResponse. Each
     * caller shows it only when it is hidden and dismisses it only when it is showing, so a
     * repeated show or dismiss is skipped.
     */
    ProgressDialog progressDialog;
    WebView webView;
    LinearLayout loginView;
    FrameLayout disclaimerView;
    Button doneButton;
    ProgressBar progressBar;
    Toolbar toolbar;
    TextView toolbarTitle;

    /**
     * Filled by parseValidateResponse from the sign-in reply and empty until a reply carries them.
     * showDisclaimer loads the URL, and the Done button saves the version as the accepted one.
     */
    String disclaimerUrl = "";
    String disclaimerVersion = "";


    /**
     * Posts the credentials with device model, IMEI from StringValidator, app version, the given
     * key as PNSID and a new-installation flag, and shows the progress dialog while the request
     * runs. Both callbacks re-enable the login button, which the click handler disabled. A
     * transport failure shows the server-unreachable message.
     */
    private void signIn(final String username, final String password, final String key) {

        try {

            final String imei = StringValidator.getInstance().getImei(app);
            final String deviceModel = Build.MODEL;

            JsonRequestTask jsonRequestTask = new JsonRequestTask(context,
                    "https://api.example/user/signin.html",
                    getResources().getString(R.string.request_type_post), null);

            HashMap<String, String> hashMap = new HashMap<>();

            hashMap.put("EMAILID", username);
            hashMap.put("PASSWORD", password);
            hashMap.put("DEVICE_OS", "Android");
            hashMap.put("DEVICE_MODEL", deviceModel);
            hashMap.put("APP_VERSION", getAppVersion());
            hashMap.put("PNSID", key);
            hashMap.put("IMEINO", imei);
            hashMap.put("NEWINSTALLATION", "true");

            jsonRequestTask.execute(hashMap);

            if (!progressDialog.isShowing()) {

                progressDialog.show();
            }


            jsonRequestTask.setCallback(new ResultCallback() {
                @Override
                public void onSuccess(String serverSuccessResponse) {

                    Log.d(TAG, "Sign In serverSuccessResponse: " + serverSuccessResponse);

                    try {
                        // Kept in its own try so that a failure here cannot stop the reply from
                        // being parsed.
                        loginButton.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {

                        JSONObject responseObject = new JSONObject(serverSuccessResponse);
                        // StatusCode and Status stay null when missing.
                        // "200".equalsIgnoreCase(null) is false, so a reply with no status code
                        // takes the error branch. Example: a StatusCode of "200" goes to
                        // parseValidateResponse, while "401" shows the reply's Status text.
                        String statusCode = null;
                        if (responseObject.has("StatusCode")) {

                            statusCode = responseObject.getString("StatusCode");
                        }

                        String status = null;
                        if (responseObject.has("Status")) {

                            status = responseObject.getString("Status");
                        }

                        if ("200".equalsIgnoreCase(statusCode)) {

                            // Hands the full reply and the typed password to
                            // parseValidateResponse, which stores them and picks the next screen.
                            parseValidateResponse(serverSuccessResponse, password);
                        } else {

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            showDialog ("error_message", getResources().getString(R.string.app_name), status);
                        }

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        app.reportException(e);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onFailure(String serverFailureMessage) {

                    try {
                        loginButton.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    showDialog ("error_message", getResources().getString(R.string.app_name), getResources().getString(R.string.server_not_reachable));
                }
            });

        } catch (Exception e) {


            // Covers failures while building or starting the request, such as reading the IMEI or
            // resources. Re-enabling the button lets the user retry.
            try {
                loginButton.setEnabled(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                app.reportException(ex);
            }

            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Removes any fragment already registered under the tag before showing a new one, so a
     * repeated error replaces the earlier dialog instead of adding a second one under the same
     * tag.
     */
    private void showDialog (String tag, String dialogTitle, String dialogMessage) {

        FragmentManager fm = getFragmentManager();

        Fragment fragment = fm.findFragmentByTag(tag);

        if (fragment != null) {

            fm.beginTransaction().remove(fragment).commit();
        }

        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(
                dialogTitle,
                dialogMessage
        );
        messageDialogFragment.show(fm, tag);
    }

    /**
     * Required by MessageDialogFragment.Listener; this screen takes no action on a dialog result.
     */
    @Override
    public void onDialogResult(String message) {

    }

    /**
     * Asks the server for the tenant's logo, sending the stored TenantId and the timeStamp of the
     * last saved logo. When a 200 reply carries a non-empty imagePath, it downloads the image and
     * stores the result and the reply's timeStamp. Every other outcome, including parse errors and
     * failures, still calls openHomeScreen, so login never stops at the logo step.
     */
    private void fetchCompanyLogo() {

        try {

            String tenantId = app.getStringPreference("TenantId");
            String timeStamp = app.getStringPreference("timeStamp");

            // imageData is cleared first, so any path that does not finish a download leaves it
            // empty rather than keeping an older logo.
            app.setStringPreference("imageData","");

            // When the stored timeStamp does not pass StringValidator, "0" is sent in its place.
            if (!StringValidator.getInstance().isValid(timeStamp)) {
                timeStamp="0";
            }


            final JsonRequestTask jsonRequestTask = new JsonRequestTask(context,
                    "https://api.example/user/companyLogo.html",
                    getResources().getString(R.string.request_type_post), null);

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("timeStamp", timeStamp);
            hashMap.put("tenantId", tenantId);

            jsonRequestTask.execute(hashMap);

            if (!progressDialog.isShowing()) {

                progressDialog.show();
            }

            jsonRequestTask.setCallback(new ResultCallback() {
                @Override
                public void onSuccess(String response) {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    try {

                        JSONObject responseObject = new JSONObject(response);
                        // getString throws if StatusCode is missing, which lands in the catch
                        // below, and the home screen still opens.
                        String statusCode = responseObject.getString("StatusCode");

                        String statusMessage = "";
                        if (responseObject.has("Status")) {

                            statusMessage = responseObject.getString("Status");
                        }

                        if (statusCode.equalsIgnoreCase("200")) {

                            Log.d(TAG, "getCompanyLogo serverSuccessResponse: " + responseObject);

                            if (responseObject.has("imagePath")) {

                                String path = responseObject.getString("imagePath");
                                // The reply's timeStamp is required alongside imagePath. If it is
                                // missing, getString throws and the catch opens the home screen
                                // without downloading.
                                final String timeStamp = responseObject.getString("timeStamp");

                                if (StringValidator.getInstance().isValid(path)) {

                                    ImageDownloadTask imageDownloadTask = new ImageDownloadTask(context);
                                    imageDownloadTask.execute(path);
                                    imageDownloadTask.setCallback(new ResultCallback() {
                                        @Override
                                        public void onSuccess(String serverSuccessResponse) {

                                            Log.d(TAG, "serverSuccessResponse: " + serverSuccessResponse);
                                            // The download's success string is stored as-is. The
                                            // timeStamp is saved only here, so a failed download
                                            // keeps the older timestamp for the next request.
                                            app.setStringPreference("imageData",serverSuccessResponse);
                                            app.setStringPreference("timeStamp",timeStamp);

                                            openHomeScreen();

                                        }

                                        @Override
                                        public void onFailure(String serverFailureMessage) {

                                            Log.d(TAG, "serverSuccessResponse: " + serverFailureMessage);

                                            app.setStringPreference("imageData","");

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
                public void onFailure(String serverFailureMessage) {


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
     * Returns versionName from the package manager. The literal assigned first is returned only
     * when that lookup throws, and the exception is reported.
     */
    private String getAppVersion() {

        String version = "1.0.3";

        try {

            PackageInfo packageInfo =getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),0);
            version = packageInfo.versionName;

        } catch (Exception e) {

            e.printStackTrace();
            app.reportException(e);
        }

        return version;
    }

    /**
     * Shows disclaimerUrl through the embedded Google Docs viewer, with JavaScript, plugins and
     * zoom enabled. The client set after loadUrl reveals the Done button in onPageFinished, so the
     * user can accept only after a page has finished loading.
     */
    private void showDisclaimer () {

        app.trackScreen("Disclaimer Screen");

        String url = "http://docs.google.com/gview?embedded=true&url=" + disclaimerUrl;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadUrl(url);

        webView.setWebViewClient(new ProgressWebViewClient());

    }

    /**
     * Keeps navigation inside the WebView and drives the progress bar and Done button. The bar
     * shows at page start and hides at finish, when the Done button appears and stays visible.
     */
    class ProgressWebViewClient extends WebViewClient {

        private ProgressWebViewClient() {
        }

        /**
         * Loading the URL here and returning true keeps links tapped in the disclaimer inside this
         * WebView instead of handing them to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            progressBar.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            progressBar.setProgress(100);
            super.onPageFinished(view, url);
        }

    }

    /**
     * Starts the home activity and finishes this one, so pressing back on the home screen does not
     * return to login.
     */
    private void openHomeScreen() {

        try {

            Intent homeActivityIntent = new Intent(EmployeeLoginActivity.this, VTShuttleHomeActivity.class);
            startActivity(homeActivityIntent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Applies the server config via AppConfigParser and stores the password, passcode "0",
     * registered, non-guest, employee and installation-done flags, and clears routeName. It then
     * picks the next step. If the reply's disclaimer version differs from the stored one, ignoring
     * case, it shows the disclaimer. Otherwise it fetches the logo when online or opens the home
     * screen. Any exception is only reported, leaving the user on the current screen.
     */
    public void parseValidateResponse(String serverResponse, String password) {
        try {
            // Parsed first, so a reply that is not JSON throws before any preference is written.
            JSONObject jsondata = new JSONObject(serverResponse);
            AppConfigParser.applyConfig(serverResponse, app);
            app.setStringPreference("password", password);
            app.setStringPreference("passcode", "0");
            app.setBooleanPreference("is_registered", true);
            app.setBooleanPreference("is_guest", false);
            app.setBooleanPreference("is_new_installation_done", true);
            app.setBooleanPreference("is_employee", true);

            app.setStringPreference("routeName", null);



            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (StringValidator.getInstance().isValid(serverResponse)) {

                if (jsondata.has(AppConstants.DISCLAIMER_URL_KEY)) {

                    // Saved both in the field, for showDisclaimer, and in preferences.
                    disclaimerUrl = jsondata.getString(AppConstants.DISCLAIMER_URL_KEY);

                    Log.d(TAG, "parseValidateResponse: " + disclaimerUrl);

                    app.setStringPreference(AppConstants.DISCLAIMER_URL_KEY,disclaimerUrl);
                }

                if (jsondata.has(AppConstants.DISCLAIMER_VERSION_KEY)) {

                    disclaimerVersion = jsondata.getString(AppConstants.DISCLAIMER_VERSION_KEY);


                    // A new disclaimer version has to be accepted before continuing
                    if(!app.getStringPreference(AppConstants.DISCLAIMER_VERSION_KEY).equalsIgnoreCase(disclaimerVersion)) {

                        // Example: stored version "2" and reply version "3" differ, so the
                        // disclaimer is shown. The layouts are swapped within this activity, and
                        // the back arrow is removed. onBackPressed only moves within WebView
                        // history, so the Done button is the way forward.
                        loginView.setVisibility(View.GONE);
                        disclaimerView.setVisibility(View.VISIBLE);
                        toolbar.setNavigationIcon(null);
                        toolbarTitle.setText(R.string.disclaimer);

                        showDisclaimer();
                    } else {

                        if (NetworkMonitor.getInstance().isNetworkConnected(this)) {

                            fetchCompanyLogo();
                        } else {

                            openHomeScreen();
                        }
                    }


                } else if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                    fetchCompanyLogo();
                } else {
                    openHomeScreen();
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * super is never called, so the back key only steps back through the WebView's history and
     * otherwise does nothing; it never leaves this screen.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {

            webView.goBack();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_login_activity);
        context = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.app_name);

        // The arrow is shown, but its listener does nothing. parseValidateResponse removes the
        // arrow when the disclaimer appears.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Navigation icon click does nothing on this screen
            }
        });

        typeface = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

        app = (VTShuttleApplication)getApplication();

        loginView = (LinearLayout)findViewById(R.id.employeeLoginView);
        disclaimerView = (FrameLayout)findViewById(R.id.disclaimerView);
        webView = (WebView)findViewById(R.id.webview);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        doneButton = (Button)findViewById(R.id.doneBtn);

        app.trackScreen("EmployeeLoginScreen");

        // The disclaimer frame, its progress bar and the Done button start hidden.
        // parseValidateResponse and ProgressWebViewClient reveal them.
        doneButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        disclaimerView.setVisibility(View.GONE);

        // Saves the shown disclaimerVersion as accepted, so a later login with the same version
        // skips the disclaimer. It then continues exactly like the path where no disclaimer is
        // needed.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                app.setStringPreference(AppConstants.DISCLAIMER_VERSION_KEY,disclaimerVersion);

                if (NetworkMonitor.getInstance().isNetworkConnected(EmployeeLoginActivity.this)) {

                    fetchCompanyLogo();
                } else {

                    openHomeScreen();
                }
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading please wait");
        progressDialog.setCancelable(false);

        loginButton = (Button) findViewById(R.id.employee_reg);
        forgotPasswordView = (TextView) findViewById(R.id.forgorPassword);
        signUpButton = (Button) findViewById(R.id.employee_signup);

        // The underline comes from the HTML. A tap opens a TitleDialogFragment rather than
        // following a link.
        forgotPasswordView.setText(Html.fromHtml("<u>Forgot Password ?</u>"));
        forgotPasswordView.setMovementMethod(LinkMovementMethod.getInstance());
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TitleDialogFragment titleDialogFragment = TitleDialogFragment.newInstance(getResources().getString(R.string.forgotpassworddialogtitle));
                titleDialogFragment.show(getFragmentManager(), "Forgot Password");
            }
        });

        emailField = (EditText) findViewById(R.id.et_employeeEmailAddress);
        passwordField = (EditText) findViewById(R.id.employeePassword);

        emailField.setTypeface(typeface);
        passwordField.setTypeface(typeface);
        loginButton.setTypeface(typeface);

        // Going to registration finishes this screen; the registration screen's login link starts
        // a new one.
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent registrationActivityIntent = new Intent(EmployeeLoginActivity.this, EmployeeRegistraionActivity.class);
                startActivity(registrationActivityIntent);
                finish();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This check passes if either field has text, so the "mandatory" message appears
                // only when both fields are blank. Other combinations are caught by the email and
                // password checks below.
                if(InputValidator.getInstance().isNotBlank(emailField.getText().toString()) ||
                        InputValidator.getInstance().isNotBlank(passwordField.getText().toString())) {

                    if(InputValidator.getInstance().isValidEmail(emailField.getText().toString())) {

                        if (InputValidator.getInstance().isNotBlank(passwordField.getText().toString())) {

                            if (NetworkMonitor.getInstance().isNetworkConnected(app)) {

                                // Disabled to block repeated taps until signIn's callbacks or its
                                // catch enable it again.
                                loginButton.setEnabled(false);
                                signIn(emailField.getText().toString(), passwordField.getText().toString(), "1234");
                            } else {
                                app.showMessage("No internet connection", 0);
                            }
                        } else {

                            app.showMessage("Please give a password", 0);
                        }
                    } else {

                        app.showMessage("Enter Valid E-mail Address", 0);
                    }

                } else {

                    app.showMessage("Both E-mail Id and Password are mandatory", 0);
                }

            }
        });


    }
}
