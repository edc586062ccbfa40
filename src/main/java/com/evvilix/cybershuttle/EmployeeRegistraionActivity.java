/*
 * Registers a new employee account. The Sign Up button runs validateAndSignUp, which checks
 * network, name, email and phone in that order and shows the first failing message; signUp then
 * posts the details with device information. A 200 reply clears the form and shows either a fixed
 * success message or the server's Status text, and other codes and failures show a dialog. The
 * activity is the click listener for the sign-up button, the login link, which replaces this
 * screen with EmployeeLoginActivity, and the resend-activation link, which opens a
 * TitleDialogFragment.
 */
package com.evvilix.cybershuttle;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.JsonRequestTask;
import unnamed.MessageDialogFragment;
import unnamed.NetworkMonitor;
import unnamed.InputValidator;
import unnamed.ResultCallback;
import unnamed.StringValidator;
import unnamed.TitleDialogFragment;

public class EmployeeRegistraionActivity extends AppCompatActivity implements View.OnClickListener, MessageDialogFragment.Listener {

    private static final String TAG = EmployeeRegistraionActivity.class.getSimpleName();

    VTShuttleApplication app;
    private Context context;
    private EditText mobileField;
    private EditText usernameField;
    private EditText emailField;
    private Button signUpButton;

    private TextView loginLinkView;
    private TextView resendLinkView;

    private Toolbar toolbar;
    TextView toolbarTitle;

    ProgressDialog progressDialog;

    /**
     * Removes any fragment already registered under the tag before showing a new one, so only one
     * message dialog exists under that tag.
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

    @Override
    public void onDialogResult(String message) {

    }

    /**
     * Posts email, name, phone (as MSISDN), device model, IMEI, app version and key; unlike
     * sign-in, no new-installation flag is sent. The progress dialog stays up until one of the
     * callbacks dismisses it.
     */
    private void signUp(final String email, final String username, final String phoneNumber, final String key) {

        final String imei = StringValidator.getInstance().getImei(app);
        final String deviceModel = Build.MODEL;

        JsonRequestTask jsonRequestTask = new JsonRequestTask(context,
                "https://api.example/user/signup.html",
                getResources().getString(R.string.request_type_post), null);

        HashMap<String, String> hashMap = new HashMap<>();

        hashMap.put("EMAIL", email);
        hashMap.put("NAME", username);
        hashMap.put("MSISDN", phoneNumber);
        hashMap.put("DEVICE_OS", "Android");
        hashMap.put("DEVICE_MODEL", deviceModel);
        hashMap.put("APP_VERSION", getAppVersion());
        hashMap.put("PNSID", key);
        hashMap.put("IMEINO", imei);

        jsonRequestTask.execute(hashMap);

        if (!progressDialog.isShowing()) {

            progressDialog.show();
        }


        jsonRequestTask.setCallback(new ResultCallback() {
            @Override
            public void onSuccess(String serverSuccessResponse) {

                Log.d(TAG, "Sign up serverSuccessResponse: " + serverSuccessResponse);

                try {

                    JSONObject responseObject = new JSONObject(serverSuccessResponse);
                    String statusCode = null;
                    if (responseObject.has("StatusCode")) {

                        statusCode = responseObject.getString("StatusCode");
                    }

                    String status = null;
                    if (responseObject.has("Status")) {

                        status = responseObject.getString("Status");
                    }

                    // A 200 code clears the form even when Status is not "Success". Example: "200"
                    // with Status "Success" shows the activation-link message, and "200" with any
                    // other Status shows that Status text.
                    if ("200".equalsIgnoreCase(statusCode)) {

                        try {

                            usernameField.setText("");
                            emailField.setText("");
                            mobileField.setText("");
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        if ("Success".equalsIgnoreCase(status)) {
                            showDialog("error_message", getResources().getString(R.string.app_name), "Success: Your ActivationLink Sent to your mailId.");
                        } else {

                            showDialog("error_message", getResources().getString(R.string.app_name), status);
                        }

                    } else {

                        // Any other StatusCode, including a missing one, keeps the form filled and
                        // shows the Status text.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        showDialog("error_message", getResources().getString(R.string.app_name), status);

                    }

                    // Closes the dialog for the 200 branch, which does not dismiss it itself.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } catch (Exception e) {
                    // A reply that is not valid JSON is reported and then shown to the user as an
                    // unreachable server.
                    e.printStackTrace();
                    app.reportException(e);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showDialog("error_message", getResources().getString(R.string.app_name), getResources().getString(R.string.server_not_reachable));
                }
            }

            @Override
            public void onFailure(String serverFailureMessage) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showDialog("error_message", getResources().getString(R.string.app_name), getResources().getString(R.string.server_not_reachable));
            }
        });
    }

    /**
     * Called once from onCreate after setContentView. All three clickable views route to this
     * activity's onClick.
     */
    private void setupViews() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.app_name);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading please wait");
        progressDialog.setCancelable(false);

        usernameField = (EditText) findViewById(R.id.employeeUsername);
        emailField = (EditText) findViewById(R.id.employee_email);
        mobileField = (EditText) findViewById(R.id.et_employeeMobileNumber);
        signUpButton = (Button) findViewById(R.id.signUp);

        resendLinkView = (TextView)findViewById(R.id.resendActivationLink);

        resendLinkView.setText(Html.fromHtml("<u>Resend Activation Link</u>"));
        resendLinkView.setMovementMethod(LinkMovementMethod.getInstance());

        loginLinkView = (TextView) findViewById(R.id.alreadyLogin);
        loginLinkView.setText(Html.fromHtml("<u>Already Registered? Login</u>"));
        loginLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        loginLinkView.setOnClickListener(this);
        resendLinkView.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
    }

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
     * Checks run in a fixed order: network, username, email presence, email format, phone presence
     * and phone format. Only the first failure is shown. Each value is trimmed and stays null if
     * its view is missing before the isNotBlank check.
     */
    private void validateAndSignUp() {

        if (NetworkMonitor.getInstance().isNetworkConnected(this)) {

            String username = null;

            if (usernameField != null) {

                username = usernameField.getText().toString().trim();
            }

            if (InputValidator.getInstance().isNotBlank(username)) {

                String email = null ;

                if (emailField != null) {

                    email = emailField.getText().toString().trim();

                }
                if (InputValidator.getInstance().isNotBlank(email)) {

                    if (InputValidator.getInstance().isValidEmail(emailField.getText().toString().trim())) {

                        String mobileNumber = null;

                        if(mobileField != null) {

                            mobileNumber = mobileField.getText().toString().trim();

                        }

                        if (InputValidator.getInstance().isNotBlank(mobileNumber)) {

                            if(InputValidator.getInstance().isValidPhoneNumber(mobileField.getText().toString().trim())){

                                // The trimmed values are sent, and the key argument is passed
                                // through unchanged as PNSID.
                                signUp(email, username, mobileNumber, "1234");

                            } else {

                                app.showMessage("Please Enter Valid Phone Number", 0);
                            }

                        } else {

                            app.showMessage("Please Enter Phone Number", 0);
                        }
                    } else {

                        app.showMessage("Please Enter Valid E-Mail", 0);
                    }

                } else {

                    app.showMessage("Please Enter E-Mail", 0);
                }
            } else {

                app.showMessage("Please Enter Username", 0);
            }
        } else {

            app.showMessage(getResources().getString(R.string.no_internet), 0);
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id; ids not listed here are ignored.
        switch (v.getId()) {

            case R.id.alreadyLogin:
                Intent loginActivityIntent = new Intent(EmployeeRegistraionActivity.this, EmployeeLoginActivity.class);
                startActivity(loginActivityIntent);
                finish();
                break;

            case R.id.signUp:

                validateAndSignUp();
                break;

            case R.id.resendActivationLink:

                TitleDialogFragment titleDialogFragment = TitleDialogFragment.newInstance(getResources().getString(R.string.resendactivationlinkdialogtitle));
                titleDialogFragment.show(getFragmentManager(), "Resend Activation Link");

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_screen);

        context = this;
        // app must be set before setupViews and any click, since messages and exception reports go
        // through it.
        app = (VTShuttleApplication) getApplication();
        app.trackScreen("EmployeeRegistrationScreen");
        setupViews();
    }
}
