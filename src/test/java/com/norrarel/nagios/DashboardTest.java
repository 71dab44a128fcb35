/*
 * Drives DashboardActivity against the local server: the counts computed from nath_status.php, the
 * refresh button, the slot buttons that switch the active server in the preferences, the sliding
 * menu, and the buttons that launch other screens. Each test configures a slot first because the
 * activity loads the status as soon as it starts. counts() reads the six totals in a fixed order
 * so that one string compares them all.
 */
package com.norrarel.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

/** Jobs 4, 5 and 6: the dashboard's status, server switching and navigation. */
public class DashboardTest extends AppTest {

    private DashboardActivity open() {
        return start(DashboardActivity.class, new Intent(context(), DashboardActivity.class));
    }

    private static String counts(DashboardActivity screen) {
        // Order: hosts ok, hosts down, services ok, services down, warnings, pending, each read
        // from its text view.
        return text(screen, R.id.txt_hosts_ok) + " " + text(screen, R.id.txt_hosts_down) + " "
                + text(screen, R.id.txt_services_ok) + " " + text(screen, R.id.txt_services_down) + " "
                + text(screen, R.id.txt_warnings) + " " + text(screen, R.id.txt_pending);
    }

    @Test
    public void statusIsShownRefreshedAndKeptOnFailure() {
        configure(1, "production", "secret");
        serve(host("web", "0", "PING OK") + "," + host("db", "1", "PING CRITICAL - Packet loss = 100%"),
                service("web", "HTTP", "0", "HTTP OK") + "," + service("db", "PING", "2", "CRITICAL"));
        DashboardActivity screen = open();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Uses the same hour bands as the screen: up to 12 is morning, 13 to 17 afternoon, later
        // evening; e.g. hour 17 expects GOOD AFTERNOON!.
        assertEquals(hour <= 12 ? "GOOD MORNING!" : hour <= 17 ? "GOOD AFTERNOON!" : "GOOD EVENING!!",
                text(screen, R.id.txt_greetings_dashboard));
        assertEquals("PRODUCTION", text(screen, R.id.txt_dashboard_servername));
        assertEquals("admin", text(screen, R.id.txt_username_dashboard));
        // The dashboard's first request asks for the status without the login tag.
        assertEquals("/nagios/nath_status.php", requests.get(0));
        // web in state 0 and db in state 1 give 1 host ok and 1 down; HTTP in state 0 and PING in
        // state 2 give 1 service ok and 1 down.
        assertEquals("1 1 1 1 0 0", counts(screen));

        serve(host("web", "0", "PING OK"), service("web", "HTTP", "1", "WARNING"));
        click(screen, R.id.btn_refresh_dashboard);
        assertEquals("1 0 0 0 1 0", counts(screen));

        // On an unparseable reply the counts from the previous refresh stay, the progress dialog
        // is closed and an error dialog is shown.
        status = "not json";
        click(screen, R.id.btn_refresh_dashboard);
        assertEquals("1 0 0 0 1 0", counts(screen));
        assertFalse(screen.dialog.isShowing());
        assertTrue(dialogText().contains("Connection Error!"));
    }

    @Test
    public void countsFollowTheDashboardRules() {
        configure(1, "production", "secret");
        serve(host("a", "0", "PING OK") + "," + host("b", "0", "check critical") + "," + host("c", "1", "DOWN"),
                service("a", "1", "2", "") + "," + service("a", "2", "1", "3") + "," + service("a", "3", "0", "")
                        + "," + service("a", "4", "3", "3") + "," + service("a", "5", "3", "UNKNOWN"));
        // Only current_state decides: host b counts as ok despite its critical output, service 2
        // counts as a warning despite its output "3", and the two state-3 services make pending 2.
        assertEquals("2 1 1 1 1 2", counts(open()));
    }

    @Test
    public void menuSlidesInAndOut() {
        configure(1, "production", "secret");
        DashboardActivity screen = open();
        // The menu slides by animation, so the looper is advanced a second each time for it to
        // reach its end position; a negative x means the menu is off screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.findViewById(R.id.menu_bg_dashboard).getX() < 0);
        click(screen, R.id.btn_menu_dashboard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, screen.findViewById(R.id.menu_bg_dashboard).getX(), 0f);
        click(screen, R.id.btn_menuclose_dashboard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.findViewById(R.id.menu_bg_dashboard).getX() < 0);
    }

    @Test
    public void slotButtonsSwitchTheActiveServer() {
        configure(2, "backup", "secret");
        configure(1, "production", "secret");
        serve(host("web", "0", "PING OK"), "");
        DashboardActivity screen = open();
        // The slot label is the server name uppercased and cut to eight characters; a slot with no
        // name shows EMPTY.
        assertEquals("PRODUCTI", text(screen, R.id.btn_dashboard_1));
        assertEquals("EMPTY", text(screen, R.id.btn_dashboard_3));

        serve(host("web", "0", "PING OK") + "," + host("db", "0", "PING OK"), "");
        click(screen, R.id.btn_dashboard_2);
        assertEquals("BACKUP", text(screen, R.id.txt_dashboard_servername));
        assertEquals("backup", sf.getString("ServerName", null));
        assertEquals("nc-127001n2", sf.getString("groupname", null));
        assertEquals("thirdparty", sf.getString("ServerOwner", null));
        // Two requests: the load at start and the reload after switching; switching also copies
        // the slot's group key into groupname.
        assertEquals(2, requests.size());
        assertEquals("2", text(screen, R.id.txt_hosts_ok));

        click(screen, R.id.btn_dashboard_1);
        assertEquals("production", sf.getString("ServerName", null));
        assertEquals("nc-127001n1", sf.getString("groupname", null));
        assertEquals(3, requests.size());
    }

    @Test
    public void unconfiguredSlotIsRefused() {
        configure(2, "production", "secret");
        // Slot 3 has a name and a URL but no credentials or group key, and the test expects it to
        // be refused like the empty slots 1 and 4.
        sf.edit().putString("nagios3_servername", "half").putString("nagios3_url", nagiosUrl()).commit();
        DashboardActivity screen = open();
        for (int id : new int[] {R.id.btn_dashboard_1, R.id.btn_dashboard_3, R.id.btn_dashboard_4}) {
            click(screen, id);
            assertTrue(dialogText().contains("Not Configured!"));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals("production", sf.getString("ServerName", null));
        // Only the load at start reached the server, so the refused slots neither fetch nor change
        // ServerName.
        assertEquals(1, requests.size());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        configure(1, "production", "secret");
        DashboardActivity screen = open();
        // Each row holds a button, the screen it must start and the current_state extra; host_name
        // is all every time, and pending passes an empty state.
        Object[][] expected = {
                {R.id.btn_hosts_ok, MonitorListActivity.class, "0"},
                {R.id.btn_hosts_down, MonitorListActivity.class, "1"},
                {R.id.btn_monitorlist_dashboard, MonitorListActivity.class, "all"},
                {R.id.btn_services_ok, ServiceListActivity.class, "0"},
                {R.id.btn_services_down, ServiceListActivity.class, "2"},
                {R.id.btn_warning, ServiceListActivity.class, "1"},
                {R.id.btn_pending, ServiceListActivity.class, ""}};
        for (Object[] row : expected) {
            click(screen, (Integer) row[0]);
            Intent started = nextStarted(screen);
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
            assertEquals("all", started.getStringExtra("host_name"));
            assertEquals(row[2], started.getStringExtra("current_state"));
        }

        click(screen, R.id.btn_suupport_dashboard);
        Intent mail = nextStarted(screen);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Nagios Client - Need help", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(screen, R.id.btn_settings_dashboard);
        assertEquals(SettingsActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // Opening settings also finishes the dashboard.
        assertTrue(screen.isFinishing());
    }
}
