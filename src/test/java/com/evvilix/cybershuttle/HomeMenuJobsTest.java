/*
 * Drives the home screen's menu jobs end to end under Robolectric: each test reaches the home
 * activity as a registered user through HomeJobsTest.reachHome, then works menus, dialogs and
 * clicks with the helpers imported from HomeJobsTest and the small ones defined here. Results are
 * read back from Robolectric shadows (sent SMS, started activities and services, notifications,
 * registered geofences), from shared preferences, from what the server side prints to System.out,
 * and from an MQTT subscriber for the logout publish. Host supplies the application, the dialog
 * now showing, looper idling and polling waits, and every asynchronous step is followed by one of
 * these before the next assertion.
 */
package com.evvilix.cybershuttle;

import static com.evvilix.cybershuttle.HomeJobsTest.chooseRoute;
import static com.evvilix.cybershuttle.HomeJobsTest.click;
import static com.evvilix.cybershuttle.HomeJobsTest.dialogText;
import static com.evvilix.cybershuttle.HomeJobsTest.fix;
import static com.evvilix.cybershuttle.HomeJobsTest.menu;
import static com.evvilix.cybershuttle.HomeJobsTest.reachHome;
import static com.evvilix.cybershuttle.HomeJobsTest.saveContacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvilix.cybershuttle.util.MqttService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The home screen's menu jobs, as a registered user reaches and uses them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuJobsTest {

    /**
     * Returns the text of the latest toast Robolectric recorded; after ShadowToast.reset this
     * stays null until a new toast appears.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the server stand-in logs while the action runs and the condition comes true. */
    static String serverLog(Runnable action, String awaited) {
        // Everything the server side prints while the action runs lands here, so the caller can
        // match on request and response lines.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush is on, so each println reaches the buffer at once rather than sitting in the
        // PrintStream when the wait ends.
        System.setOut(new PrintStream(log, true));
        // Without the reset, an identical toast from an earlier step would satisfy the wait before
        // the action's reply arrives.
        ShadowToast.reset();
        try {
            action.run();
            // The awaited text doubles as the assertion message, so a timeout names the toast that
            // never came.
            assertTrue(awaited, Host.waitFor(() -> awaited.equals(toast())));
        } finally {
            // The finally block restores stdout even when the wait fails, then echoes the captured
            // text so it still shows in the test output.
            System.setOut(out);
            System.out.print(log);
        }
        return log.toString();
    }

    /**
     * Callers depend on tracking being on when this returns: the logout and exit dialogs change
     * their wording, and the logout test reads the TrackId preference that tracking has just
     * stored.
     */
    static void startTracking(VTShuttleHomeActivity home) {
        menu(home, R.id.trackMe);
        click(R.id.dialog_ok);
        assertTrue(Host.waitFor(() -> Host.app().trackingActive));
    }

    @Test
    public void shareTrack() throws Exception {
        VTShuttleHomeActivity home = reachHome("shareTrack", null);
        menu(home, R.id.shareTrack);
        // With no emergency contacts saved, the menu item only shows this toast, and neither
        // tracking nor a dialog is started.
        assertEquals("Please add emergency contacts first", toast());
        saveContacts(home, "9845012345", "9845067890");
        // not tracking yet: sharing starts the tracking and then offers the SMS
        menu(home, R.id.shareTrack);
        // Both conditions are awaited together because sharing first switches tracking on and
        // offers the SMS dialog only after that.
        assertTrue(Host.waitFor(() -> Host.app().trackingActive && Host.dialog() != null));
        assertEquals("Your trip link will be sent by SMS to your emergency contacts.", dialogText(R.id.dialog_message));
        click(R.id.dialog_ok);
        // Robolectric keeps only the last SMS's parameters, so this checks the second contact
        // saved; the first is covered by the receiver count below.
        TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9845067890", sms.getDestinationAddress());
        // The link ends in the TrackId that tracking stored, so the message can only be built
        // after tracking has started.
        assertEquals("This is Asha Rao and I am travelling by Cyber Shuttle. Track my trip here: http://shuttle.example/track/"
                + Host.app().getStringPreference("TrackId"), sms.getText());
        Intent sent = new Intent("SMS_SENT");
        assertEquals(2, shadowOf(Host.app()).getReceiversForIntent(sent).size()); // one SMS per contact
        // Firing the sent PendingIntent with RESULT_OK broadcasts SMS_SENT, and that one broadcast
        // reaches both registered receivers.
        sms.getSentIntent().send(home, Activity.RESULT_OK, null); // the phone reports it sent
        Host.idleFor(50);
        // The expected text ends in a space and is matched exactly.
        assertEquals("SMS sent ", toast());
        // Both receivers unregister once they have handled the report, so none outlive the send.
        assertTrue(shadowOf(Host.app()).getReceiversForIntent(sent).isEmpty());
    }

    /** The phone's contacts app: keeps the contacts added and finds a name by number. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static so the rows outlive the provider instance and the test can read them directly;
         * whatsApp clears the list before use because it persists across tests.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows keep their insertion order, which is why the test finds the name at index 1 and
            // the number at index 2; the returned id is the new row count, so the first insert
            // yields id 1.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each matching row carries a single value, so this fits only single-column
            // projections.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues phone : rows) {
                // The looked-up number is the URI's last path segment. Phone.NUMBER and Data.DATA1
                // name the same column, so only a row whose data1 equals that number matches; the
                // name row's data1 never does.
                if (uri.getLastPathSegment().equals(phone.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER))) {
                    // A match always reports this fixed display name, whatever name row was
                    // stored.
                    cursor.addRow(new Object[]{"Cyber Shuttle Help"});
                }
            }
            // When nothing matches, the cursor is empty but still has the requested columns.
            return cursor;
        }
    }

    @Test
    public void whatsApp() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing a package with this name is all it takes for the app to treat the messaging
        // app as present.
        shadowOf(Host.app().getPackageManager()).installPackage(whatsApp);
        // Registered under the contacts authority, so the app's resolver calls during config
        // handling reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // Cleared before reachHome, because applying the config at sign-in performs the three
        // inserts checked below.
        PhoneBook.rows.clear();
        VTShuttleHomeActivity home = reachHome("whatsApp", null);
        // the config's WhatsApp number was added as a contact: raw contact, name, mobile number
        assertEquals(3, PhoneBook.rows.size());
        assertEquals("Cyber Shuttle Help", PhoneBook.rows.get(1).getAsString(ContactsContract.Data.DATA1));
        assertEquals("9480800100", PhoneBook.rows.get(2).getAsString(ContactsContract.Data.DATA1));

        menu(home, R.id.sendToWhatApp);
        // getNextStartedActivity removes the intent it returns, which lets the assertNull at the
        // end prove that nothing new was started.
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, chat.getAction());
        assertEquals(Uri.parse("smsto:9480800100"), chat.getData());
        assertEquals("com.whatsapp", chat.getPackage());

        // the config applied again at the next start finds the contact and adds none
        Activity splash = Host.launch(VTShuttleSplashScreenActivity.class);
        // Advancing the clock and then waiting for the splash's next activity ensures the config
        // has been applied again before the row count is read.
        Host.idleFor(3000);
        assertTrue(Host.waitFor(() -> shadowOf(splash).getNextStartedActivity() != null));
        // Still three rows: the number lookup matched PhoneBook's row, so no second contact was
        // inserted.
        assertEquals(3, PhoneBook.rows.size());

        shadowOf(Host.app().getPackageManager()).deletePackage("com.whatsapp");
        menu(home, R.id.sendToWhatApp);
        assertEquals("WhatsApp is not installed", toast());
        // With the package gone, the menu item gives only a toast and starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Positions index the dialog's category list, and that list differs with the feedback type.
     * The idle gives the spinner's selection callback time to run before the next click.
     */
    static void choose(int spinner, int position) {
        ((Spinner) Host.dialog().findViewById(spinner)).setSelection(position, false);
        Host.idleFor(100);
    }

    /**
     * Sets the text directly on the dialog now showing, with no key events.
     */
    static void type(int field, String text) {
        ((TextView) Host.dialog().findViewById(field)).setText(text);
    }

    @Test
    public void feedbackAndEscalation() {
        VTShuttleHomeActivity home = reachHome("feedback", null);
        // BOTH (the config's type): choose escalation or feedback, a category, a message
        assertEquals("Feedback / Escalation", home.optionsMenu.findItem(R.id.escalation).getTitle());
        // The checks run in a fixed order (type, then category, then message). Each missing value
        // produces its own toast and leaves the dialog open for the next step.
        menu(home, R.id.escalation);
        assertEquals("Feedback / Escalation", dialogText(R.id.dialog_title));
        click(R.id.pt_input_ok);
        assertEquals("Please choose Escalation or Feedback", toast());
        click(R.id.radio_bt_escalation);
        click(R.id.pt_input_ok);
        assertEquals("Please select an escalation type", toast());
        choose(R.id.feeb_back_selector, 2);
        click(R.id.pt_input_ok);
        assertEquals("Please enter a message", toast());
        // The server line below shows this message trimmed, with its newline turned into a single
        // space: " Bus came 15 minutes late\nat North Gate " arrives as "Bus came 15 minutes late
        // at North Gate".
        type(R.id.pt_text_input, " Bus came 15 minutes late\nat North Gate ");
        String log = serverLog(() -> click(R.id.pt_input_ok), "Thank you for your message.");
        assertTrue(log, log.contains("ESCALATION #") && log.contains("from 9876500001 [Punctuality]: Bus came 15 minutes late at North Gate"));
        // A successful send closes the dialog.
        assertNull(Host.dialog());

        // FEEDBACK and ESCALATION open their own dialogs
        String[][] types = {{"FEEDBACK", "Feedback", "Driver/Attendant", "Kind and careful driver"},
                {"ESCALATION", "Escalation", "Rash Driving", "Overtook on the flyover"}};
        for (String[] type : types) {
            // With a single type configured, the dialog title names that type and no
            // Escalation/Feedback choice is needed before the category.
            Host.app().setStringPreference("feedbackType", type[0]);
            menu(home, R.id.escalation);
            assertEquals(type[1], dialogText(R.id.dialog_title));
            // The same category is reached at different positions: position 2 in the FEEDBACK list
            // and position 3 in the ESCALATION list.
            choose(R.id.feeb_back_selector, type[0].equals("FEEDBACK") ? 2 : 3);
            type(R.id.pt_text_input, type[3]);
            log = serverLog(() -> click(R.id.pt_input_ok), "Thank you for your message.");
            assertTrue(log, log.contains(type[0] + " #") && log.contains("[" + type[2] + "]: " + type[3]));
        }
    }

    /**
     * Height is three quarters of the width, so 640 gives 640×480 and 480 gives 480×360; the width
     * alone tells these pictures apart from the 300 px crop.
     */
    static Bitmap picture(int width, int colour) {
        Bitmap picture = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        return picture;
    }

    /** The crop app's answer: the 300 px square it cut. */
    static void crop(VTShuttleHomeActivity home) {
        // The crop request must be the next activity started for result, carrying the crop action
        // and request code 2018.
        IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(2018, crop.requestCode);
        Bitmap square = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        square.eraseColor(0xff3366cc);
        // The cropped bitmap comes back in the "data" extra; callers then check for a width of 300
        // to confirm the dialog shows it.
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", square));
    }

    static Bitmap photo(Dialog profile) {
        // Reads the photo from the upload view's background, so that background must be a
        // BitmapDrawable.
        return ((BitmapDrawable) profile.findViewById(R.id.edit_profile_upload_picture).getBackground()).getBitmap();
    }

    @Test
    public void profile() throws Exception {
        VTShuttleHomeActivity home = reachHome("profile", null);
        // storage is one permission group: the WRITE the user granted brings READ with it
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        menu(home, R.id.profile);
        // The dialog is read from the activity's field; the later sections use home.profileDialog,
        // which is replaced each time the menu is reopened.
        Dialog profile = home.profileDialog;
        assertEquals("Asha Rao", dialogText(R.id.edit_profile_personalize_act_user_name));
        assertEquals("9876500001", dialogText(R.id.currentPhoneNumber));
        click(R.id.edit_profile_upload_picture);
        // Tapping the picture opens the source choice; the camera layout starts the capture intent
        // for result.
        click(R.id.cameralayout);
        IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null); // the photo is in the output uri
        crop(home);
        assertEquals(300, photo(profile).getWidth());

        ((TextView) profile.findViewById(R.id.edit_profile_personalize_act_user_name)).setText(" ");
        profile.findViewById(R.id.edit_profile_validatea_and_register).performClick();
        assertEquals("Display name cannot be empty", toast());
        ((TextView) profile.findViewById(R.id.edit_profile_personalize_act_user_name)).setText("Asha R.");
        String log = serverLog(() -> profile.findViewById(R.id.edit_profile_validatea_and_register).performClick(),
                "Profile Updated successfully");
        // The request carries the picture and the new name, and the server answers 200 before the
        // success toast appears.
        assertTrue(log, log.contains("PROFILEPIC=/9j/") && log.contains("NAME=Asha R. ") && log.contains("-> 200 Profile updated"));
        assertTrue(log, log.contains("POST https://shuttle-service.example/user/profileUpdate.html "));
        // On success the dialog closes, the new name is stored as employee_name, and the picture
        // is written to the file named by picturePath.
        assertFalse(profile.isShowing());
        assertEquals("Asha R.", Host.app().getStringPreference("employee_name"));
        assertTrue(new File(Host.app().getStringPreference("picturePath")).isFile());

        // from the gallery: the picked photo is shown at once, then cropped
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.PickActivity";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        // Stores a 640-wide picture in MediaStore and returns its content URI as a string, which
        // is handed back as the gallery's answer.
        String picked = MediaStore.Images.Media.insertImage(home.getContentResolver(), picture(640, 0xff22aa44), "Campus", null);
        menu(home, R.id.profile);
        // Reopening the dialog shows the saved 300 px picture rather than a default.
        assertEquals(300, photo(home.profileDialog).getWidth()); // the saved picture
        click(R.id.edit_profile_upload_picture);
        click(R.id.gallerylayout);
        IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        // The app starts a chooser, and the actual pick intent sits inside it as EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.gallery", pick.getPackage());
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
        // A width of 640 shows the picked picture is displayed uncropped before the crop request
        // follows.
        assertEquals(640, photo(home.profileDialog).getWidth());
        crop(home);
        assertEquals(300, photo(home.profileDialog).getWidth());
        ((TextView) home.profileDialog.findViewById(R.id.edit_profile_personalize_act_user_name)).setText("Asha Rao");
        log = serverLog(() -> home.profileDialog.findViewById(R.id.edit_profile_validatea_and_register).performClick(),
                "Profile Updated successfully");
        assertTrue(log, log.contains("PROFILEPIC=/9j/") && log.contains("NAME=Asha Rao") && log.contains("-> 200 Profile updated"));

        // a file manager hands back a file, which no provider describes
        File file = new File(home.getCacheDir(), "campus.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a 480×360 PNG; the file URI handed back has no content provider behind it, so
            // the app must read the file itself.
            picture(480, 0xffaa2244).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        menu(home, R.id.profile);
        click(R.id.edit_profile_upload_picture);
        click(R.id.gallerylayout);
        chooser = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(480, photo(home.profileDialog).getWidth());
        crop(home);
        assertEquals(300, photo(home.profileDialog).getWidth());
    }

    @Test
    public void aboutAndHelp() {
        VTShuttleHomeActivity home = reachHome("about", null);
        menu(home, R.id.about);
        assertTrue(dialogText(R.id.aboutUsText).startsWith("Evvilix Demo Campus Shuttle runs two routes"));
        assertEquals("(c) 2026 Evvilix Demo Campus. All rights reserved.", dialogText(R.id.copyRightText));
        assertEquals("help@shuttle.example", dialogText(R.id.rechsafemail));
        assertEquals("08040001000", dialogText(R.id.rechsafephnNumber));
        assertEquals("http://shuttle.example/", dialogText(R.id.reachsafeWebSite));
        // The buttons and urls arrays are parallel: index i pairs each social button with the link
        // it must open through ACTION_VIEW.
        int[] buttons = {R.id.facebook, R.id.googleplus, R.id.twitter, R.id.youtube, R.id.linkedin};
        String[] urls = {"https://facebook.example/evvilixshuttle", "https://plus.example/evvilixshuttle",
                "https://twitter.example/evvilixshuttle", "https://youtube.example/evvilixshuttle",
                "https://linkedin.example/company/evvilix"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(urls[i]), view.getData());
        }
        menu(home, R.id.help);
        assertEquals(Uri.parse("http://shuttle.example/PassengerGuide.pdf"), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void logout() throws Exception {
        VTShuttleHomeActivity home = reachHome("logout", null);
        menu(home, R.id.logout);
        assertEquals("Do you want to logout?", dialogText(R.id.dialog_message));
        click(R.id.dialog_cancel);
        // Cancelling logout leaves the activity running.
        assertFalse(home.isFinishing());

        MqttClient watcher = new MqttClient("tcp://127.0.0.1:1883", "watch-logout", new MemoryPersistence());
        List<String> published = new CopyOnWriteArrayList<>();
        watcher.connect();
        // Subscribed before tracking starts, so the final publish sent on logout cannot be missed;
        // the topic path contains the user's route and number.
        watcher.subscribe("rsshuttleuser/locationUpdate/T100/9876500001", (topic, message) -> published.add(new String(message.getPayload())));
        startTracking(home);
        String trackId = Host.app().getStringPreference("TrackId");
        // A location fix gives the tracking service a position to include in its final message.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(12.9501, 77.6254, 9f));
        Host.idleFor(50);
        // Running the services lets the tracking service handle the fix before logout.
        Host.runServices();
        menu(home, R.id.logout);
        // Once tracking is on, the logout prompt warns that tracking will stop.
        assertEquals("Tracking is on and stops when you logout. Do you want to logout?", dialogText(R.id.dialog_message));
        click(R.id.dialog_ok);
        Host.runServices();
        // the last position, alert type 4, of the track
        assertTrue(Host.waitFor(() -> published.stream().anyMatch(m -> m.contains("\"trackId\":\"" + trackId + "\",\"alerttype\":\"4\"")
                && m.contains("\"latitude\":12.9501"))));
        watcher.disconnect();
        // Logout clears every stored user preference except msisdn.
        assertEquals("{msisdn=9876500001}", Host.app().getSharedPreferences("rs_shuttle_users", 0).getAll().toString());
        assertFalse(Host.app().trackingActive);
        assertTrue(home.isFinishing());
        // After logout the activity finishes and hands over to the registration screen.
        assertEquals(EmployeeRegistraionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exit() {
        VTShuttleHomeActivity home = reachHome("exit", null);
        chooseRoute(home, 2, 1);
        List<String> closed = new ArrayList<>();
        // Records the close broadcast sent on exit; the action string must match the one the app
        // sends, or nothing is counted.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed.add(intent.getAction());
            }
        }, new IntentFilter("com.evvilix.rsshuttle.close"));
        home.onBackPressed();
        assertEquals("Do you want to exit?", dialogText(R.id.dialog_message));
        click(R.id.dialog_cancel);
        assertFalse(home.isFinishing());

        startTracking(home);
        Host.runServices();
        home.onBackPressed();
        assertEquals("Tracking is on. Do you want to exit?", dialogText(R.id.dialog_message));
        click(R.id.dialog_ok);
        assertTrue(home.isFinishing());
        // Exactly one close broadcast is sent per confirmed exit.
        assertEquals(1, closed.size());
        // Exit asks MqttService to unsubscribe, yet currentTopic keeps the chosen route's wildcard
        // topic.
        assertEquals("MqttService.UNSUBSCRIBE", shadowOf(Host.app()).getNextStartedService().getAction());
        assertEquals("rsshuttle/T100/Tech Park - Lakeview (Evening)/#", Host.app().getStringPreference("currentTopic"));

        // Ends the home activity's lifecycle through the controller held by HomeJobsTest, while
        // tracking is still on.
        HomeJobsTest.controller.pause().stop().destroy();
        Host.runServices();
        assertNull(Host.service(MqttService.class)); // stopped
        List<Notification> notices = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Closing the app during tracking leaves exactly one notification, which asks the user to
        // reopen it.
        assertEquals(1, notices.size());
        assertEquals("The app was closed while tracking is on. Open it to keep sharing your trip.",
                notices.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void geofencing() throws Exception {
        VTShuttleHomeActivity home = reachHome("geofencing", null);
        // Geofences registered before the route choice, kept so each new fence can be shown to be
        // new.
        List<Geofence> before = LocationServices.GeofencingApi.getRegisteredGeofences();
        chooseRoute(home, 1, 1);
        // Choosing route 1 registers one fence per stop (five here), and registration is awaited
        // because it completes asynchronously.
        assertTrue(Host.waitFor(() -> LocationServices.GeofencingApi.getRegisteredGeofences().size() == 5));
        List<Geofence> stops = LocationServices.GeofencingApi.getRegisteredGeofences();
        assertEquals("Geofence[North Gate CIRCLE 12.9543, 77.629 100.0m, transitions 3, expires -1]", stops.get(3).toString());
        for (Geofence stop : stops) {
            assertFalse(before.contains(stop)); // registered now, for this route
        }
        // Transitions are delivered through the registered PendingIntent, whose saved intent
        // targets the geofence receiver by class name.
        Intent target = shadowOf(LocationServices.GeofencingApi.getRegisteredPendingIntent()).getSavedIntent();
        assertEquals("com.evvilix.cybershuttle.geofence.GeofenceTransitionReceiver", target.getComponent().getClassName());

        // the phone enters North Gate's fence: the receiver named in the manifest gets it
        LocationServices.GeofencingApi.performTransition(home, Geofence.GEOFENCE_TRANSITION_ENTER, "North Gate");
        Host.idleFor(50);
        List<Notification> notices = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Entered North Gate", notices.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the Drop route next: its stops alone are handed over and registered
        chooseRoute(home, 2, 1);
        // The wait ends once the first registered fence is the Drop route's first stop.
        assertTrue(Host.waitFor(() -> "Evvilix Tech Park".equals(LocationServices.GeofencingApi.getRegisteredGeofences().get(0).getRequestId())));
        List<ShadowLog.LogItem> registrations = ShadowLog.getLogsForTag("GeofencingApi");
        // Splitting on "Geofence[" yields one more piece than there are occurrences, so
        // subtracting 1 counts the fences in the last registration log: five pieces plus one gives
        // six, minus one is five. This shows only the new route's stops were handed over.
        assertEquals(5, registrations.get(registrations.size() - 1).msg.split("Geofence\\[").length - 1);
    }

    @Test
    public void permissionAndGpsDialogs() {
        VTShuttleHomeActivity home = reachHome("permissions", null);
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the alert menu first asks the user to turn it on; OK opens the location
        // settings and closes the dialog.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        menu(home, R.id.alert);
        click(R.id.dialog_ok);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());
        assertNull(Host.dialog());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on but the location permission denied, the permission dialog appears, and its
        // settings button opens this app's details page.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        menu(home, R.id.alert);
        assertEquals("Please grant the location permission to see your position and share your trip", dialogText(R.id.permission_description));
        click(R.id.permission_settings_bt);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.evvilix.cybershuttle"), settings.getData());
    }

    /** The config's switches for the share, WhatsApp and feedback items, the values matched exactly. */
    @Test
    public void menuItemsFollowTheConfig() {
        VTShuttleHomeActivity home = reachHome("menu", null);
        // Each row holds feedbackType, shareTrackFlag, whatsAppNumber and the expected escalation
        // title, with null meaning hidden. The second row shows that "true" in lower case hides
        // sharing and that a blank number hides the messaging item. The third row shows that a
        // lower-case type hides the escalation item.
        String[][] configs = {{"FEEDBACK", "TRUE", "9480800100", "Feedback"}, {"ESCALATION", "true", " ", "Escalations"},
                {"feedback", "FALSE", "", null}};
        for (String[] config : configs) {
            Host.app().setStringPreference("feedbackType", config[0]);
            Host.app().setStringPreference("shareTrackFlag", config[1]);
            Host.app().setStringPreference("whatsAppNumber", config[2]);
            // Invalidating the options menu rebuilds it from the new preferences, and idling lets
            // that rebuild run before the items are read.
            home.invalidateOptionsMenu();
            Host.idleFor(50);
            MenuItem escalation = home.optionsMenu.findItem(R.id.escalation);
            assertEquals(config[0], config[3] != null, escalation.isVisible());
            if (config[3] != null) {
                assertEquals(config[3], escalation.getTitle());
            }
            // Only the exact upper-case "TRUE" makes sharing visible.
            assertEquals(config[1], config[1].equals("TRUE"), home.optionsMenu.findItem(R.id.shareTrack).isVisible());
            // The number is trimmed first, so a value of only spaces counts as empty.
            assertEquals(config[2], !config[2].trim().isEmpty(), home.optionsMenu.findItem(R.id.sendToWhatApp).isVisible());
        }
    }
}
