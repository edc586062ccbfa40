/*
 * Drives the app's opening screens under Robolectric, from the splash through registration and
 * sign-in to the home screen, against a server that Host starts and that answers with fixed data.
 * Helpers seed application preferences, launch an activity, act on a view, and then take the next
 * started intent or wait for the next dialog or toast. Each step therefore relies on the one
 * before having settled. Preferences must be seeded before splash() runs because the splash reads
 * them on start.
 */
package com.evvilix.cybershuttle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The entry jobs from the app's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {

    /**
     * Starts the server and launches a fresh splash; tests call it several times to watch the
     * splash branch on different saved state.
     */
    private static VTShuttleSplashScreenActivity splash() {
        Host.startServer();
        return Host.launch(VTShuttleSplashScreenActivity.class);
    }

    /** A user the splash finds registered, as a sign-in leaves it. */
    private static void registered(String msisdn, String password) {
        // Permissions are granted first so the splash goes straight to its checks; the msisdn and
        // password chosen decide how validate answers, as the unknown pair in splashValidateErrors
        // shows.
        Host.grantPermissions();
        Host.app().setBooleanPreference("is_registered", true);
        Host.app().setBooleanPreference("is_new_installation_done", true);
        Host.app().setStringPreference("msisdn", msisdn);
        Host.app().setStringPreference("password", password);
        Host.app().setStringPreference("passcode", "0");
    }

    /** The registration choice, reached from the start as an unregistered user. */
    private static Activity selection() {
        // Idles the 3000 ms splash delay, then requires the registration choice screen, which is
        // reached only when no registration is saved.
        Host.grantPermissions();
        Activity splash = splash();
        Host.idleFor(3000);
        Activity selection = Host.next(splash);
        assertTrue(selection instanceof RSShuttleSelectionScreen);
        return selection;
    }

    /**
     * Clicks and returns the activity the click started, so calls like open(open(a, x), y) walk
     * from screen to screen.
     */
    private static Activity open(Activity from, int button) {
        from.findViewById(button).performClick();
        return Host.next(from);
    }

    /**
     * Waits until something was started, then takes it: the short class name for an explicit
     * intent, such as ".VTShuttleHomeActivity", or the action for an implicit one such as a
     * settings screen.
     */
    private static String started(Activity from) {
        assertTrue(Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    private static String waitForMessage() {
        // the progress dialog is an AlertDialog too: wait for the message that follows it
        assertTrue(Host.waitFor(() -> Host.dialog() instanceof AlertDialog && !(Host.dialog() instanceof ProgressDialog)));
        // The text of the message dialog that followed the progress dialog.
        return String.valueOf(shadowOf((AlertDialog) Host.dialog()).getMessage());
    }

    /**
     * Clicks the current dialog's positive button and idles briefly so follow-up work, such as
     * starting an activity, runs.
     */
    private static void ok() {
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(10);
    }

    /**
     * Opens the link's dialog, reads its title and closes it with OK, so later steps do not find
     * it still showing.
     */
    private static String titledDialog(Activity activity, int link) {
        activity.findViewById(link).performClick();
        Host.idleFor(10);
        String title = String.valueOf(shadowOf((AlertDialog) Host.dialog()).getTitle());
        ok();
        return title;
    }

    /**
     * Returns the latest toast after the click, which is the click's own only when the click shows
     * it straight away.
     */
    private static String toastAfter(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The disclaimer loads (as the WebView reports it), Done shows and leads on to the logo and home. */
    private static void acceptDisclaimer(Activity activity, View disclaimerView) {
        // Robolectric loads no page, so onPageFinished is fired by hand; Done becomes visible only
        // after that, and its click stores DisclaimerVersion "1".
        assertTrue(Host.waitFor(() -> disclaimerView.getVisibility() == View.VISIBLE));
        WebView web = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("url=http://shuttle.example/disclaimer.pdf"));
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        View done = activity.findViewById(R.id.doneBtn);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertEquals("1", Host.app().getStringPreference("DisclaimerVersion"));
    }

    private static void goOffline() {
        // With the active network cleared, the app sees no connection from here on.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Denying every permission brings up a dialog whose button opens the app details settings;
     * then a registered user with no network is sent home, and a close broadcast finishes a splash
     * that is still waiting.
     */
    @Test
    public void splashRouting() {
        VTShuttleSplashScreenActivity first = splash();
        Host.idleFor(3000);
        // The splash asks for its permissions with request code 100, answered here with every one
        // denied.
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        first.onRequestPermissionsResult(100, request.requestedPermissions, denied);
        assertNotNull(Host.dialog().findViewById(R.id.permission_title));
        Host.dialog().findViewById(R.id.permission_settings_bt).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started(first));

        // With no network a registered user goes home directly, with no validate call and no
        // disclaimer.
        registered("9876500001", "asha@123");
        goOffline();
        VTShuttleSplashScreenActivity offline = splash();
        Host.idleFor(3000);
        assertEquals(".VTShuttleHomeActivity", started(offline));

        // No idling here: the close broadcast reaches the splash during its delay and finishes it.
        VTShuttleSplashScreenActivity closing = splash();
        assertFalse(closing.isFinishing());
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent("com.evvilix.rsshuttle.close"));
        assertTrue(Host.waitFor(closing::isFinishing));
    }

    /**
     * A successful validate stores the employee name, tenant id and route list from the server's
     * answer; the disclaimer comes between splash and home because no DisclaimerVersion is saved
     * yet.
     */
    @Test
    public void validateRegisteredUser() {
        registered("9876500001", "asha@123");
        VTShuttleSplashScreenActivity screen = splash();
        Host.idleFor(3000);
        acceptDisclaimer(screen, screen.disclaimerView);
        assertEquals(".VTShuttleHomeActivity", started(screen));
        assertEquals("Asha Rao", Host.app().getStringPreference("employee_name"));
        assertEquals("T100", Host.app().getStringPreference("TenantId"));
        assertTrue(Host.app().getStringPreference("routesArray").contains("Lakeview - Tech Park (Morning)"));
    }

    /**
     * The installed versionName is changed before each launch. The first gives a blocking dialog
     * whose OK opens the download link. The second shows the app_update_message toast and goes on
     * to the disclaimer.
     */
    @Test
    public void splashVersionCheckThroughValidate() {
        registered("9876500002", "vikram#456");
        PackageManager packages = Host.app().getPackageManager();
        shadowOf(packages).getInternalMutablePackageInfo(Host.app().getPackageName()).versionName = "2.0.3";
        VTShuttleSplashScreenActivity older = splash();
        Host.idleFor(3000);
        assertTrue(Host.waitFor(() -> Host.dialog() != null));
        Host.dialog().findViewById(R.id.dialog_ok).performClick();
        assertEquals("http://shuttle.example/download/cybershuttle.apk", shadowOf(older).getNextStartedActivity().getDataString());

        shadowOf(packages).getInternalMutablePackageInfo(Host.app().getPackageName()).versionName = "1.1.0";
        VTShuttleSplashScreenActivity minor = splash();
        Host.idleFor(3000);
        assertTrue(Host.waitFor(() -> minor.disclaimerView.getVisibility() == View.VISIBLE));
        assertEquals(Host.app().getString(R.string.app_update_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splashValidateErrors() {
        // Credentials the server does not know end in an "Invalid credentials" message, whose OK
        // returns to the registration choice.
        registered("9000000999", "guess");
        VTShuttleSplashScreenActivity unknown = splash();
        Host.idleFor(3000);
        assertEquals("Invalid credentials", waitForMessage());
        ok();
        assertEquals(".RSShuttleSelectionScreen", started(unknown));

        // the connection drops while validate is on its way
        List<Runnable> requests = new ArrayList<>();
        // AsyncTask work is queued in the list instead of run, so the network can be cut after the
        // request is created and before it runs.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        VTShuttleSplashScreenActivity dropped = splash();
        Host.idleFor(3000);
        goOffline();
        requests.forEach(Runnable::run);
        assertEquals("Unable to reach server", waitForMessage());
        ok();
        // With no reply from the server, OK closes the splash and starts nothing else.
        assertTrue(dropped.isFinishing());
        assertEquals(null, shadowOf(dropped).getNextStartedActivity());
    }

    /**
     * Each button opens its own registration form; a fresh choice screen is launched for the
     * second button because the first one has already moved on.
     */
    @Test
    public void registrationChoice() {
        assertTrue(open(selection(), R.id.enterpriseBtn) instanceof EmployeeRegistraionActivity);
        Activity again = Host.launch(RSShuttleSelectionScreen.class);
        assertTrue(open(again, R.id.collegeBtn) instanceof CollegeRegistrationActivity);
    }

    @Test
    public void employeeSignUp() {
        Activity signUp = open(selection(), R.id.enterpriseBtn);
        EditText name = signUp.findViewById(R.id.employeeUsername), mail = signUp.findViewById(R.id.employee_email),
                phone = signUp.findViewById(R.id.et_employeeMobileNumber);
        assertEquals("Please Enter Username", toastAfter(signUp, R.id.signUp));
        name.setText("Meera Nair");
        mail.setText("meera.nair@evvilix");
        assertEquals("Please Enter Valid E-Mail", toastAfter(signUp, R.id.signUp));
        mail.setText("meera.nair@evvilix.example");
        phone.setText("5876500003");
        assertEquals("Please Enter Valid Phone Number", toastAfter(signUp, R.id.signUp));
        phone.setText("9876500003");
        signUp.findViewById(R.id.signUp).performClick();
        // Success clears all three fields, checked as one concatenation that is empty only when
        // each field is.
        assertEquals("Success: Your ActivationLink Sent to your mailId.", waitForMessage());
        assertEquals("", name.getText().toString() + mail.getText() + phone.getText());
        ok();

        // The same address in different letter case, with the number in +91 form, is still refused
        // as already registered.
        name.setText("Meera N");
        mail.setText("Meera.Nair@evvilix.example");
        phone.setText("+919876500003");
        signUp.findViewById(R.id.signUp).performClick();
        assertEquals("E-mail already registered", waitForMessage());
        ok();
        assertEquals("Resend Activation Link", titledDialog(signUp, R.id.resendActivationLink));
        assertTrue(open(signUp, R.id.alreadyLogin) instanceof EmployeeLoginActivity);
    }

    @Test
    public void employeeSignIn() {
        Activity signUp = open(selection(), R.id.enterpriseBtn);
        Activity signUpAgain = open(open(signUp, R.id.alreadyLogin), R.id.employee_signup);
        EmployeeLoginActivity login = (EmployeeLoginActivity) open(signUpAgain, R.id.alreadyLogin);
        EditText mail = login.findViewById(R.id.et_employeeEmailAddress), password = login.findViewById(R.id.employeePassword);
        // The empty-fields check comes before the password check.
        assertEquals("Both E-mail Id and Password are mandatory", toastAfter(login, R.id.employee_reg));
        mail.setText("vikram.shetty@evvilix.example");
        assertEquals("Please give a password", toastAfter(login, R.id.employee_reg));
        password.setText("vikram#45");
        login.findViewById(R.id.employee_reg).performClick();
        assertEquals("Invalid password", waitForMessage());
        ok();
        assertEquals("Forgot Password", titledDialog(login, R.id.forgorPassword));

        // After the correct password, the msisdn saved is the one the server holds, since only the
        // e-mail was typed.
        password.setText("vikram#456");
        login.findViewById(R.id.employee_reg).performClick();
        acceptDisclaimer(login, login.disclaimerView);
        assertEquals(".VTShuttleHomeActivity", started(login));
        VTShuttleApplication app = Host.app();
        assertTrue(app.getBooleanPreference("is_registered") && app.getBooleanPreference("is_employee")
                && app.getBooleanPreference("is_new_installation_done") && !app.getBooleanPreference("is_guest"));
        assertEquals("9876500002/vikram#456/Vikram Shetty", app.getStringPreference("msisdn") + "/"
                + app.getStringPreference("password") + "/" + app.getStringPreference("employee_name"));
    }

    @Test
    public void collegeRegistration() {
        // System.out is teed so every println reaches both the console and a buffer, where the
        // server's log, including the SMS it would send, can be searched.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(printed, true) {
            @Override
            public void println(String line) {
                console.println(line);
                super.println(line);
            }
        });
        try {
            CollegeRegistrationActivity college = (CollegeRegistrationActivity) open(selection(), R.id.collegeBtn);
            EditText phone = college.findViewById(R.id.et_guest_mobilenumber);
            // An empty number, then one with a space, are both refused before any request is sent.
            assertEquals("Please Enter Phone Number", toastAfter(college, R.id.guest_reg));
            phone.setText("98765 00007");
            assertEquals("Please Enter Valid Phone Number", toastAfter(college, R.id.guest_reg));
            phone.setText("9876500007");
            college.findViewById(R.id.guest_reg).performClick();
            // Registering opens the passcode dialog; OK with an empty passcode only sets an error
            // on the field.
            assertTrue(Host.waitFor(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.passedittext) != null));
            Dialog passcodeDialog = Host.dialog();
            EditText passcode = passcodeDialog.findViewById(R.id.passedittext);
            passcodeDialog.findViewById(R.id.passcode_ok).performClick();
            assertEquals("Enter Passcode", String.valueOf(passcode.getError()));
            // Retry asks the server for a new passcode and shows the otp_success toast.
            passcodeDialog.findViewById(R.id.passcode_retry).performClick();
            assertTrue(Host.waitFor(() -> ShadowToast.showedToast(Host.app().getString(R.string.otp_success))));

            // Every matching line is read and the last kept, so the passcode from the retry wins
            // over the first one; the greedy .* makes the group the last four digits on its line.
            Matcher sms = Pattern.compile("SMS to 9876500007: .*(\\d{4})").matcher(printed.toString());
            String sent = null;
            while (sms.find()) {
                sent = sms.group(1);
            }
            passcode.setText(sent);
            passcodeDialog.findViewById(R.id.passcode_ok).performClick();
            acceptDisclaimer(college, college.disclaimerView);
            assertEquals(".VTShuttleHomeActivity", started(college));
            // the phone number and passcode go over TLS only
            for (String request : new String[]{"register", "resendOTP", "validate"}) {
                assertTrue(request, printed.toString().contains("POST https://app-server.example/user/" + request + ".html "));
            }
            VTShuttleApplication app = Host.app();
            // A guest gets is_guest without is_employee, the name "Guest" and the passcode that
            // was sent.
            assertTrue(app.getBooleanPreference("is_guest") && !app.getBooleanPreference("is_employee"));
            assertEquals("Guest/" + sent + "/T100", app.getStringPreference("employee_name") + "/"
                    + app.getStringPreference("passcode") + "/" + app.getStringPreference("TenantId"));
        } finally {
            // Restored in finally so a failed assertion does not leave the tee in place for later
            // tests.
            System.setOut(console);
        }
        // Both the back key and the toolbar's navigation button return to the choice screen.
        CollegeRegistrationActivity back = Host.launch(CollegeRegistrationActivity.class);
        back.onBackPressed();
        assertEquals(".RSShuttleSelectionScreen", started(back));
        CollegeRegistrationActivity arrow = Host.launch(CollegeRegistrationActivity.class);
        // The navigation button is an ImageButton child of the toolbar, so every such child is
        // clicked.
        for (int i = 0; i < arrow.toolbar.getChildCount(); i++) {
            if (arrow.toolbar.getChildAt(i) instanceof ImageButton) {
                arrow.toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(".RSShuttleSelectionScreen", started(arrow));
    }

    /**
     * With DisclaimerVersion "1" already saved, the splash goes straight home. The fetched logo is
     * stored Base64-encoded and must match the served bytes, and the saved timeStamp is replaced
     * by the server's value.
     */
    @Test
    public void companyLogo() throws Exception {
        registered("9876500002", "vikram#456");
        Host.app().setStringPreference("DisclaimerVersion", "1");
        Host.app().setStringPreference("timeStamp", "1700000000000");
        VTShuttleSplashScreenActivity screen = splash();
        Host.idleFor(3000);
        assertEquals(".VTShuttleHomeActivity", started(screen));
        byte[] served = new URL("http://app-server.example/images/logo.png").openStream().readAllBytes();
        assertArrayEquals(served, Base64.decode(Host.app().getStringPreference("imageData"), Base64.DEFAULT));
        assertEquals("1785542400000", Host.app().getStringPreference("timeStamp"));
    }

    @Test
    public void applicationServices() {
        VTShuttleApplication app = Host.app();
        // Keys never set read as "" and false, and reading a boolean key as a string also gives
        // "".
        app.setStringPreference("routeName", "R2");
        app.setBooleanPreference("is_guest", true);
        assertEquals("R2/true//false", app.getStringPreference("routeName") + "/" + app.getBooleanPreference("is_guest")
                + "/" + app.getStringPreference("never_set") + "/" + app.getBooleanPreference("never_set"));
        assertEquals("", app.getStringPreference("is_guest"));

        // Duration 1 is Toast.LENGTH_LONG.
        app.showMessage("Bus BUS102 is 2 stops away", 1);
        assertEquals("Bus BUS102 is 2 stops away", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.getLatestToast().getDuration());

        // The log is cleared so only these three calls' Analytics hits are counted, taken from
        // GAv4 lines that start with "Hit: ".
        ShadowLog.clear();
        app.trackScreen("RouteMapScreen");
        app.sendReport("route", "Selected", "r2 drop");
        app.reportException(new IllegalStateException("no route"));
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.msg.startsWith("Hit: ")) {
                hits.add(item.msg);
            }
        }
        assertEquals(3, hits.size());
        // The screen hit carries the screen name. The event's category gets an "Android - " prefix
        // and is upper-cased with the label, so "route" and "r2 drop" become "ROUTE" and "R2
        // DROP". The exception hit names the class and the throwing method, and exf=0 marks it
        // non-fatal.
        assertTrue(hits.get(0), hits.get(0).contains("&t=screenview") && hits.get(0).contains("&cd=RouteMapScreen"));
        assertTrue(hits.get(1), hits.get(1).contains("&ec=Android - ROUTE") && hits.get(1).contains("&ea=Selected")
                && hits.get(1).contains("&el=R2 DROP"));
        assertTrue(hits.get(2), hits.get(2).contains("&exd=IllegalStateException (@EntryJobsTest:applicationServices:")
                && hits.get(2).contains("&exf=0"));
    }
}
