/*
 * Starts the app's launcher activity, SplashActivity, and checks where it leads: setup when no
 * server is stored, otherwise a delayed login request followed by the dashboard or setup,
 * depending on the reply.
 */
package com.norrarel.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

/** Job 1: the launcher routes to setup or to the dashboard. */
public class LaunchTest extends AppTest {

    private SplashActivity launch() {
        Intent main = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(SplashActivity.class.getName(), main.getComponent().getClassName());
        return start(SplashActivity.class, main);
    }

    @Test
    public void nothingStoredOpensSetup() {
        SplashActivity splash = launch();
        assertEquals(UseOwnActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void acceptedLoginOpensDashboardAfterTheDelays() {
        configure(1, "prod", "secret");
        SplashActivity splash = launch();
        // Nothing is started or requested during the first three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(nextStarted(splash));
        assertTrue(requests.isEmpty());

        // By the fourth second the login request has been sent and accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("/nagios/nath_status.php?tag=login", requests.get(0));
        assertEquals(DashboardActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void refusedLoginOpensSetup() {
        configure(1, "prod", "wrong");
        SplashActivity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The refused request is recorded with its 401 prefix, and the splash falls back to setup.
        assertEquals("401 /nagios/nath_status.php?tag=login", requests.get(0));
        assertEquals(UseOwnActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
