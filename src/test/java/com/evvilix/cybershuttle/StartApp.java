/*
 * Starts ShuttleServer, launches the splash screen, prints its views, grants permissions, and
 * prints the next screen it opens.
 */
package com.evvilix.cybershuttle;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches the app's launcher screen as a phone would, with the server
 * stand-in running, and prints what each screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.startServer();
        Activity screen = Host.launch(VTShuttleSplashScreenActivity.class);
        System.out.println(Host.screen(screen));
        Host.grantPermissions();
        // Runs the work due within three seconds before waiting for the next screen.
        Host.idleFor(3000);
        Activity next = Host.next(screen);
        System.out.println(next == null ? "(no next screen)" : Host.screen(next));
    }
}
