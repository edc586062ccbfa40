/*
 * Splash screen that waits briefly, then decides where the user goes: registration, straight to
 * home, or a server check of the stored credentials. The delayed message to splashHandler starts
 * the flow; on Android M and later it first asks for missing permissions, and
 * onRequestPermissionsResult resumes the same routing. validateUser posts the saved credentials
 * and, on a good reply, checks the app version, then parseValidateResponse applies the config and
 * either shows a disclaimer in the WebView or goes on to fetchCompanyLogo. Every path ends in
 * openHome, openRegistration, an update dialog, an error dialog or finish; a local broadcast can
 * also close the screen.
 */
package com.evvilix.cybershuttle;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AppConfigParser;
import unnamed.AppConstants;
import unnamed.ImageDownloadTask;
import unnamed.JsonRequestTask;
import unnamed.MessageDialogFragment;
import unnamed.MessageHelper;
import unnamed.NetworkMonitor;
import unnamed.PreferenceStore;
import unnamed.ResultCallback;
import unnamed.StringValidator;

/**
 * Implements the dialog listener so onDialogResult decides what happens after an error dialog from
 * showErrorDialog is answered.
 */
public class VTShuttleSplashScreenActivity extends AppCompatActivity implements MessageDialogFragment.Listener {
    private Context context;
    VTShuttleApplication app;
    ImageView splashImage;
    FrameLayout disclaimerView;
    WebView disclaimerWebView;
    ProgressBar progressBar;
    Button doneButton;
    Dialog updateDialog;
    Toolbar toolbar;
    TextView toolbarTitle;
    /**
     * Set by parseValidateResponse and passed to showDisclaimer; empty until a validate reply
     * carries a disclaimer URL.
     */
    String disclaimerUrl = "";
    /**
     * Held until the Done button is pressed, which stores it; the disclaimer then shows again only
     * when the server reports a different version.
     */
    String disclaimerVersion = "";

    // Once the splash delay has passed, checks permissions and routes to home, validation or registration
    @SuppressLint("HandlerLeak")
    Handler splashHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Only the message posted by onCreate is handled; any other what value falls
                // through and is ignored.
                case 300: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // A result other than 0 (granted) for any of these five permissions
                        // triggers the request; routing then goes on in
                        // onRequestPermissionsResult, which checks the same request code, 100.
                        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != 0 ||
                                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != 0 ||
                                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0 ||
                                context.checkSelfPermission(Manifest.permission.WAKE_LOCK) != 0 ||
                                context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != 0) {
                            requestPermissions(AppConstants.PERMISSIONS, 100);
                        } else if (!NetworkMonitor.getInstance().isNetworkConnected(context)) {
                            // Offline, only a user who is registered and has finished a new
                            // installation goes home without a server check; everyone else goes to
                            // registration.
                            if (app.getBooleanPreference("is_registered") &&
                                    PreferenceStore.getInstance().getBoolean(VTShuttleSplashScreenActivity.this,
                                            "rs_shuttle_users", "is_new_installation_done")) {
                                openHome();
                            } else {
                                openRegistration();
                            }
                        } else if (app.getBooleanPreference("is_registered")) {
                            validateUser();
                        } else {
                            openRegistration();
                        }
                    } else {
                        // Before M, permissions are granted at install time, so the same routing
                        // runs with no request.
                        if (!NetworkMonitor.getInstance().isNetworkConnected(context)) {
                            if (app.getBooleanPreference("is_registered") &&
                                    PreferenceStore.getInstance().getBoolean(VTShuttleSplashScreenActivity.this,
                                            "rs_shuttle_users", "is_new_installation_done")) {
                                openHome();
                            } else {
                                openRegistration();
                            }
                        } else if (app.getBooleanPreference("is_registered")) {
                            validateUser();
                        } else {
                            openRegistration();
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Registered in onCreate for a local close action; any non-null intent finishes this screen,
     * so another screen can close the splash.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    app.reportException(e);
                }
            }
        }
    };

    private void showErrorDialog(String tag, String title, String message) {
        // Any dialog already shown under the same tag is removed first, so repeated errors replace
        // one another instead of stacking.
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
        MessageDialogFragment alertDialog = MessageDialogFragment.newInstance(title, message);
        alertDialog.show(fm, tag);
    }

    private boolean hasPermission(String permission) {
        // Before M always true, since permissions were granted at install; from M on, 0 from
        // checkSelfPermission means granted.
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ||
                (context.checkSelfPermission(permission) == 0);
    }

    // A different major version requires an update; other differences only show a notice
    private boolean isVersionCompatible(String remoteVersion) {
        // Starts as true, so a null installed version or any exception while comparing leaves the
        // app treated as compatible. With "2.3.1" installed: remote "3.0.0" differs in the first
        // part and returns false; remote "2.4.1" has the same length and a different second part,
        // so a notice is shown and true is returned; remote "2.3" differs in length and returns
        // true with no notice.
        boolean compatible = true;
        try {
            String[] remoteComponents = remoteVersion.split("\\.");
            String[] currentComponents = getInstalledVersionParts();
            if (currentComponents != null) {
                if (!remoteComponents[0].equals(currentComponents[0])) {
                    compatible = false;
                } else if (remoteComponents.length == currentComponents.length
                        && (!remoteComponents[2].equals(currentComponents[2]) || !remoteComponents[1].equals(currentComponents[1]))) {
                    MessageHelper.getInstance(this).show(getResources().getString(R.string.app_update_message), 0,
                            getResources().getColor(R.color.info_color));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
        return compatible;
    }

    private void showUpdateDialog(final String url) {
        try {
            // Any update dialog already showing is dismissed before a new one is built, so a
            // second call does not leave two open.
            if (!this.isFinishing() && this.updateDialog != null) {
                if (this.updateDialog.isShowing()) {
                    this.updateDialog.dismiss();
                }
            }
            this.updateDialog = new Dialog(this);
            this.updateDialog.requestWindowFeature(1);
            this.updateDialog.setContentView(R.layout.udpate_app_dialog);
            // Not cancelable, so the user can only leave through the button, which opens the given
            // URL with a VIEW intent.
            this.updateDialog.setCancelable(false);
            Button dialogButton = (Button) this.updateDialog.findViewById(R.id.dialog_ok);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    VTShuttleSplashScreenActivity.this.updateDialog.dismiss();
                    Intent i = new Intent("android.intent.action.VIEW");
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
            // The dialog is shown only while the activity is not finishing and the dialog is not
            // already showing.
            if (!this.isFinishing()) {
                if (this.updateDialog != null) {
                    if (!this.updateDialog.isShowing()) {
                        this.updateDialog.show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    private boolean hasRequiredPermissions() {
        // Only storage and phone state are needed to go on after the request; a user who denies
        // location still passes, though the splash handler asks for all five on every launch.
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    private void showPermissionDialog() {
        // A dialog that cannot be cancelled or dismissed by touching outside it; its button shows
        // a toast and opens this app's details settings as a new task with no history, so the user
        // can grant permissions by hand. The dialog is not dismissed here.
        final Dialog dialog = new Dialog(this.context);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.permissions_view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TextView title = (TextView) dialog.findViewById(R.id.permission_title);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.permission_image);
        Button permissionBt = (Button) dialog.findViewById(R.id.permission_settings_bt);
        permissionBt.getBackground().setLevel(3);
        title.getBackground().setLevel(3);
        imageView.getBackground().setLevel(2);
        dialog.show();
        permissionBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(context, getResources().getString(R.string.grant_all_permissions), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.fromParts("package", getPackageName(), null));
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });
    }

    private void showDisclaimer() {
        app.trackScreen("Disclaimer Screen");
        // The disclaimer address is wrapped in a hosted document viewer, which needs JavaScript,
        // so the WebView shows the document instead of downloading it.
        String url = "http://docs.google.com/gview?embedded=true&url=" + disclaimerUrl;
        disclaimerWebView.getSettings().setJavaScriptEnabled(true);
        disclaimerWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        disclaimerWebView.getSettings().setSupportZoom(true);
        disclaimerWebView.getSettings().setBuiltInZoomControls(true);
        disclaimerWebView.loadUrl(url);
        // DisclaimerWebViewClient keeps navigation inside this WebView and reveals the Done button
        // once a page finishes.
        disclaimerWebView.setWebViewClient(new DisclaimerWebViewClient());
    }

    /**
     * Returns null when package info cannot be read; isVersionCompatible then skips the
     * comparison.
     */
    private String[] getInstalledVersionParts() {
        String[] components = null;
        try {
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            components = pinfo.versionName.split("\\.");
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
        return components;
    }

    private void openRegistration() {
        // Clears trackingActive, starts the selection screen and finishes, so back does not return
        // to the splash; openHome follows the same steps.
        if (app != null) {
            app.trackingActive = false;
        }
        Intent regIntent = new Intent(this, RSShuttleSelectionScreen.class);
        startActivity(regIntent);
        finish();
    }

    private void validateUser() {
        try {
            // Credentials saved at registration are read from the shared store; the device id,
            // model, tenant and app version go with them, and newinstallation is always "false" on
            // this path.
            String msisdn = PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "msisdn");
            String passcode = PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "passcode");
            String password = PreferenceStore.getInstance().getString(this, "rs_shuttle_users", "password");
            String imei = StringValidator.getInstance().getImei(app);
            String model = Build.MODEL;
            String tenantId = app.getStringPreference("TenantId");
            JsonRequestTask request = new JsonRequestTask(context, "https://transit-api.example/user/validate.html",
                    getResources().getString(R.string.request_type_post), null);
            HashMap<String, String> params = new HashMap<>();
            params.put("MSISDN", msisdn);
            params.put("PASSCODE", passcode);
            params.put("password", password);
            params.put("device_os", "Android");
            params.put("DEVICE_MODEL", model);
            params.put("APP_VERSION", getAppVersionName());
            params.put("PNSID", "1234");
            params.put("IMEINO", imei);
            params.put("newinstallation", "false");
            params.put("tenantId", tenantId);

            request.execute(params);
            request.setCallback(new ResultCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        String status;
                        boolean success;
                        JSONObject serverSuccessResponse = new JSONObject(response);
                        success = serverSuccessResponse.getString("StatusCode").
                                equalsIgnoreCase("200");
                        if (serverSuccessResponse.has("Status")) {
                            status = serverSuccessResponse.getString("Status");
                        } else {
                            status = "";
                        }
                        if (success) {
                            String version = serverSuccessResponse.getString("AppVersion");
                            String remoteUrl = serverSuccessResponse.getString("AppURL");
                            // Compatible and installation done leads to parseValidateResponse;
                            // compatible but not done leads to registration; an incompatible
                            // version shows the update dialog pointing at AppURL.
                            if (isVersionCompatible(version)) {
                                if (app.getBooleanPreference("is_new_installation_done")) {
                                    parseValidateResponse(response);
                                } else {
                                    openRegistration();
                                }
                            } else {
                                showUpdateDialog(remoteUrl);
                            }
                        } else {
                            showErrorDialog("error_message", getResources().getString(R.string.app_name), status);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        app.reportException(e);
                        showErrorDialog("error_message",
                                VTShuttleSplashScreenActivity.this.getResources().getString(R.string.app_name), "Unable to reach server");
                    }
                }

                @Override
                public void onFailure(String response) {
                    Log.d("response","response"+response);
                    showErrorDialog("error_message",
                            VTShuttleSplashScreenActivity.this.getResources().getString(R.string.app_name), "Unable to reach server");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Sent as APP_VERSION; returns the fixed "1.0.3" when package info cannot be read.
     */
    private String getAppVersionName() {
        try {
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            return pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
            return "1.0.3";
        }
    }

    /**
     * Sends the stored timestamp (or "0" when none is valid) and the tenant id. A reply with an
     * image path starts a download whose result is saved as imageData, with the server's new
     * timestamp saved for the next request. Every outcome, whether success, missing path, failure
     * or exception, ends in openHome.
     */
    private void fetchCompanyLogo() {
        try {
            final String tenantId = app.getStringPreference("TenantId");
            String timestamp = app.getStringPreference("timeStamp");
            if (!StringValidator.getInstance().isValid(timestamp)) {
                timestamp = "0";
            }
            final String timeStampValue = timestamp;
            JsonRequestTask request = new JsonRequestTask(context, "http://transit-api.example/user/companyLogo.html",
                    getResources().getString(R.string.request_type_post), null);
            HashMap<String, String> params = new HashMap<>();
            params.put("timeStamp", timeStampValue);
            params.put("tenantId", tenantId);
            request.execute(params);
            request.setCallback(new ResultCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        boolean success;
                        JSONObject serverSuccessResponse = new JSONObject(response);
                        success = serverSuccessResponse.getString("StatusCode").
                                equalsIgnoreCase("200");
                        if (serverSuccessResponse.has("Status")) {
                            serverSuccessResponse.getString("Status");
                        }
                        if (success) {
                            Log.d("VTShuttleSplash", "getCompanyLogo serverSuccessResponse: " + serverSuccessResponse);
                            if (serverSuccessResponse.has("imagePath")) {
                                String url = serverSuccessResponse.getString("imagePath");
                                // This local shadows the outer timeStampValue, so the download
                                // callback stores the server's timestamp, not the one sent.
                                final String timeStampValue = serverSuccessResponse.getString("timeStamp");
                                if (StringValidator.getInstance().isValid(url)) {
                                    ImageDownloadTask task = new ImageDownloadTask(context);
                                    task.execute(url);
                                    task.setCallback(new ResultCallback() {
                                        @Override
                                        public void onSuccess(String response) {
                                            Log.d("VTShuttleSplash", "serverSuccessResponse: " + response);
                                            app.setStringPreference("imageData", response);
                                            // The timestamp is saved only after a good download,
                                            // so the next launch sends the new value.
                                            app.setStringPreference("timeStamp", timeStampValue);
                                            openHome();
                                        }

                                        @Override
                                        public void onFailure(String response) {
                                            Log.d("VTShuttleSplash", "serverSuccessResponse: " + response);
                                            // On download failure the image is cleared but the old
                                            // timestamp stays, so the next launch asks again with
                                            // it.
                                            app.setStringPreference("imageData", "");
                                            openHome();
                                        }
                                    });
                                } else {
                                    openHome();
                                }
                            } else {
                                openHome();
                            }
                        } else {
                            openHome();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        openHome();
                    }
                }

                @Override
                public void onFailure(String response) {
                    openHome();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            openHome();
            app.reportException(e);
        }
    }

    private void openHome() {
        if (app != null) {
            app.trackingActive = false;
        }
        Intent homeIntent = new Intent(this.context, VTShuttleHomeActivity.class);
        startActivity(homeIntent);
        finish();
    }

    @Override
    public void onDialogResult(String message) {
        // Text matching "Unable to reach server", ignoring case, closes the screen; any other
        // text, such as a server Status from validateUser, leads to registration.
        if (message.equalsIgnoreCase("Unable to reach server")) {
            finish();
        } else {
            openRegistration();
        }
    }

    public void parseValidateResponse(String serverResponse) {
        try {
            JSONObject responseObject = new JSONObject(serverResponse);
            // The config is applied before the disclaimer check, whatever the disclaimer outcome.
            AppConfigParser.applyConfig(serverResponse, this.app);
            if (StringValidator.getInstance().isValid(serverResponse)) {
                if (responseObject.has(AppConstants.DISCLAIMER_URL_KEY)) {
                    disclaimerUrl = responseObject.getString(AppConstants.DISCLAIMER_URL_KEY);
                    Log.d("VTShuttleSplash","parseValidateResponse: "+disclaimerUrl);
                    app.setStringPreference(AppConstants.DISCLAIMER_URL_KEY, disclaimerUrl);
                }
                if (responseObject.has(AppConstants.DISCLAIMER_VERSION_KEY)) {
                    disclaimerVersion = responseObject.getString(AppConstants.DISCLAIMER_VERSION_KEY);
                    String storedVersion = app.getStringPreference(AppConstants.DISCLAIMER_VERSION_KEY);
                    // The stored version is "" on a first run, so any server version shows the
                    // disclaimer: with server "2", the splash image hides and the WebView shows;
                    // after Done stores "2", the next launch matches and goes straight to the logo
                    // fetch or home.
                    if (!storedVersion.equalsIgnoreCase(disclaimerVersion)) {
                        splashImage.setVisibility(View.GONE);
                        disclaimerView.setVisibility(View.VISIBLE);
                        // The action bar hidden in onCreate is shown again so the disclaimer title
                        // is visible.
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().show();
                        }
                        showDisclaimer();
                    } else {
                        if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                            fetchCompanyLogo();
                        } else {
                            openHome();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    public boolean trackSplashScreen() {
        try {
            // Returns false only if tracking throws.
            app.trackScreen("SplashScreen");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        if (disclaimerWebView != null) {
            // Back steps through WebView history first and finishes the screen at the first page.
            if (disclaimerWebView.canGoBack()) {
                disclaimerWebView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shuttle_splash_screen);
        this.context = this;
        try {
            // When the splash is not the root of its task, as when the launcher reopens it over a
            // running task, it finishes at once. The return comes before app and the views are set
            // and before the routing message is posted.
            if (!isTaskRoot()) {
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.app = (VTShuttleApplication) getApplication();
        splashImage = (ImageView) findViewById(R.id.splashImage);
        disclaimerView = (FrameLayout) findViewById(R.id.disclaimerView);
        disclaimerWebView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        doneButton = (Button) findViewById(R.id.doneBtn);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        doneButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        disclaimerView.setVisibility(View.GONE);
        trackSplashScreen();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbarTitle.setText(R.string.disclaimer);
        getSupportActionBar().hide();
        // Pending messages are cleared, then the routing message is posted 3000 ms later, which
        // sets how long the splash stays on screen.
        if (splashHandler != null) {
            splashHandler.removeCallbacksAndMessages(null);
            Message message = new Message();
            message.what = 300;
            splashHandler.sendMessageDelayed(message, 3000L);
        }
        // Done stores the shown disclaimer version so it is not shown again, then fetches the logo
        // when online or goes home.
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                app.setStringPreference(AppConstants.DISCLAIMER_VERSION_KEY, disclaimerVersion);
                if (NetworkMonitor.getInstance().isNetworkConnected(VTShuttleSplashScreenActivity.this)) {
                    fetchCompanyLogo();
                } else {
                    openHome();
                }
            }
        });
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("com.evvilix.rsshuttle.close"));
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending handler messages are removed so routing does not fire after the activity is
        // gone, then the close receiver from onCreate is unregistered.
        try {
            splashHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request made by the splash handler is handled here. With the required
        // permissions: online and registered validates; offline, registered and installation done
        // goes home; every other case falls through to registration. Without them, the settings
        // dialog is shown.
        if (requestCode == 100) {
            if (hasRequiredPermissions()) {
                if (NetworkMonitor.getInstance().isNetworkConnected(this.context)) {
                    if (app.getBooleanPreference("is_registered")) {
                        validateUser();
                        return;
                    }
                } else if (app.getBooleanPreference("is_registered") &&
                        PreferenceStore.getInstance().getBoolean(this, "rs_shuttle_users",
                                "is_new_installation_done")) {
                    openHome();
                    return;
                }
                openRegistration();
                return;
            }
            showPermissionDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows the progress bar while a page loads and reveals Done once a page finishes, so the user
     * can accept only after the disclaimer has loaded.
     */
    class DisclaimerWebViewClient extends WebViewClient {

        private DisclaimerWebViewClient() {
        }

        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            progressBar.setProgress(100);
            super.onPageFinished(view, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Loading the link in this same view and returning true keeps links inside the disclaimer
         * WebView instead of handing them to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
