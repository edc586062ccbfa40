/*
 * Does the Android system's part for Robolectric tests: starting ShuttleServer, granting every
 * permission the app asks for, running the main looper until a condition holds, and starting the
 * activity that another activity asked for. runServices passes the service starts and stops
 * recorded by the shadow Application to ServiceControllers kept in SERVICES, one per class name,
 * so repeated starts reach the same instance until a stop destroys it. screen and views list the
 * visible views with their ids and texts, for printing.
 */
package com.evvilix.cybershuttle;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvilix.stubserver.ShuttleServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part, as a phone does it, for the tests and the start example: the server
 * stand-in running, the permissions a user grants, the main looper run, the next screen started.
 */
public final class Host {

    /**
     * grantPermissions grants all of these at once, as a user accepting every prompt would.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA};

    /** The services the host runs, one instance per class, as the system keeps them. */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    private Host() {
    }

    /** Delivers each startService / stopService the app asked for to its service, as the system does. */
    public static void runServices() {
        // All queued starts are delivered before any stop, so a start and a stop in the same batch
        // create and run the service and then destroy it.
        Intent intent;
        while ((intent = shadowOf((Application) app()).getNextStartedService()) != null) {
            // Every start is delivered with flags 0 and start id 1.
            service(intent).withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf((Application) app()).getNextStoppedService()) != null) {
            // A stop for a class that was never started finds no controller and does nothing.
            ServiceController<? extends Service> controller = SERVICES.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    public static <T extends Service> T service(Class<T> type) {
        // Null when the class was never started or has since been stopped.
        ServiceController<? extends Service> controller = SERVICES.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    private static ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = SERVICES.get(name);
        // SERVICES is static and outlives a test, so a controller whose service belongs to an
        // earlier Application instance is replaced by a new one instead of being reused.
        if (controller == null || controller.get().getApplication() != app()) {
            try {
                // create() runs onCreate once; later starts of the same class go to this
                // controller.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            SERVICES.put(name, controller);
        }
        return controller;
    }

    public static void startServer() {
        try {
            // The checked exception is wrapped, so callers need no throws clause.
            ShuttleServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static VTShuttleApplication app() {
        return (VTShuttleApplication) RuntimeEnvironment.getApplication();
    }

    static void grantPermissions() {
        shadowOf((Application) app()).grantPermissions(PERMISSIONS);
    }

    /** Runs the main looper, letting background requests finish, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The limit is 20 seconds of wall-clock time; on timeout the result is false, and callers
        // assert it.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each round runs the work posted to the main looper, then sleeps 20 ms so other
            // threads have time to post theirs.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    public static void idleFor(long millis) {
        // Moves the looper's clock forward and runs delayed tasks that fall due within that time;
        // waitFor instead waits in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends Activity> T launch(Class<T> screen) {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Waits for the activity to start another screen, and starts that one as the system would. */
    static Activity next(Activity from) {
        // If no activity was started within 20 s, the intent read next is null and so is the
        // result.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // The same intent is passed on, so the new screen sees its extras.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at, and a dismissed one counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What a screen holds: each visible view's id and text, one a line; the dialog over it too. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        views(activity.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            views(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void views(View view, StringBuilder out) {
        // Children of an invisible view are never visited, so a hidden container hides its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // the app's own ids, and the framework's in dialogs (title, message, buttons)
        if (view.getId() > 0 && (view.getId() >>> 24 == 0x7f || view.getId() >>> 24 == 0x01)) {
            out.append("  ").append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                out.append(": ").append(((TextView) view).getText());
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views(group.getChildAt(i), out);
            }
        }
    }
}
