/*
 * Tests for ServiceListActivity against the shared test server. The setup serves one host and four
 * services: three on "web 1" and one on "db", with states 0 to 3. The screen is opened with a host
 * name and a state, and the tests read its rows, header and spinner. They then pick spinner items
 * and check that the first four send host commands and that the last two open the downtime screen.
 */
package com.norrarel.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;

/** Jobs 8 and 9: the service list and the host commands on its spinner. */
public class ServiceListTest extends AppTest {

    /**
     * Runs before each test. It stores slot 1 and serves the host and service lists the screens
     * below read.
     */
    @Before
    public void services() {
        configure(1, "production", "secret");
        // The replace applies only to the DISK service string, because the method call binds
        // tighter than the string concatenation. So only DISK has passive checks set to "1", which
        // the "YES" on its row checks.
        serve(host("web 1", "0", "PING OK"),
                service("web 1", "HTTP", "0", "HTTP OK") + "," + service("web 1", "LOAD", "1", "LOAD WARNING") + ","
                        + service("db", "PING", "2", "PING CRITICAL") + "," + service("web 1", "DISK", "3", "UNKNOWN")
                        .replace("\"passive_checks_enabled\":\"0\"", "\"passive_checks_enabled\":\"1\""));
    }

    /**
     * Both values go into the launch intent. The host "all" shows services of every host, filtered
     * by state.
     */
    private ServiceListActivity open(String hostName, String state) {
        return start(ServiceListActivity.class, intent(ServiceListActivity.class, hostName, state));
    }

    private static View row(ServiceListActivity screen, int position) {
        return row(screen, R.id.listview_services, position);
    }

    /**
     * Each expected row is the host name, service description and short state label separated by
     * spaces, and every row ends in a semicolon.
     */
    private static String rows(ServiceListActivity screen) {
        return rows(screen, R.id.listview_services, R.id.txt_hostname_servicelist,
                R.id.txt_service_desc_servicedetails, R.id.txt_statusonoff_servicedetails);
    }

    @Test
    public void servicesOfTheHostAreListed() {
        ServiceListActivity screen = open("web 1", "all");
        // Rows keep the served order and leave out the "db" service. States 1 and 3 show as "WR"
        // and "UN".
        assertEquals("web 1 HTTP OK;web 1 LOAD WR;web 1 DISK UN;", rows(screen));
        assertEquals("web 1", text(screen, R.id.txt_hostname_servicelist));
        // With a single host, the spinner of host commands and the settings button are shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.spinner_servicelist).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_services_settings).getVisibility());

        // Position 2 is the third row, DISK. Except for passive checks, its detail texts come from
        // the fields the shared service helper builds.
        View disk = row(screen, 2);
        assertEquals("UNKNOWN", text(disk, R.id.txt_plugin_output_servicedetails));
        assertEquals("5 Min", text(disk, R.id.txt_check_interval_servicedetails));
        assertEquals("1 Min", text(disk, R.id.txt_retry_interval_servicedetails));
        assertEquals("YES", text(disk, R.id.txt_notification_servicedetails));
        assertEquals("YES", text(disk, R.id.txt_passivechecks_servicedetails));
        assertEquals("NO", text(disk, R.id.txt_flapping_servicedetails));
        assertEquals("NO", text(disk, R.id.txt_scheduled_downtime_servicedetails));
        assertEquals("Check: 24x7", text(disk, R.id.txt_check_period_servicedetails));
    }

    @Test
    public void stateFilterAndHeader() {
        // Each entry is a state code, the header expected for it and the one row with that state.
        // The header for state 0 reads "SERVICE OK", in the singular.
        String[][] expected = {
                {"0", "SERVICE OK", "web 1 HTTP OK;"},
                {"1", "SERVICES WARNING", "web 1 LOAD WR;"},
                {"2", "SERVICES CRITICAL", "db PING CR;"}};
        for (String[] row : expected) {
            ServiceListActivity screen = open("all", row[0]);
            assertEquals(row[1], text(screen, R.id.txt_hostname_servicelist));
            // For all hosts there is no single host to command, and the spinner is gone.
            assertEquals(View.GONE, screen.findViewById(R.id.spinner_servicelist).getVisibility());
            assertEquals(row[2], rows(screen));
        }
        // An empty host and state apply no filter: all four services are listed in served order.
        assertEquals("web 1 HTTP OK;web 1 LOAD WR;db PING CR;web 1 DISK UN;", rows(open("", "")));
    }

    @Test
    public void commandsAreSentForTheHost() {
        ServiceListActivity screen = open("web 1", "all");
        Spinner spinner = screen.findViewById(R.id.spinner_servicelist);
        // Spinner positions 1 to 4 are expected to send cmd_typ 24, 25, 28 and 29. Position 0 is
        // not used as a command.
        String[] types = {"24", "25", "28", "29"};
        for (int i = 0; i < types.length; i++) {
            // Clearing the log keeps this round's command at index 0.
            requests.clear();
            spinner.setSelection(i + 1);
            idle();
            // The host name goes URL-encoded, so "web 1" becomes "web%201", with cmd_mod=2.
            assertEquals("/nagios/cgi-bin/cmd.cgi?cmd_typ=" + types[i] + "&cmd_mod=2&host=web%201&btnSubmit=Commit",
                    requests.get(0));
            // Each command is followed by a request to the status page.
            assertEquals("/nagios/nath_status.php", requests.get(1));
            assertTrue(dialogText().contains("Success!"));
            assertFalse(screen.isFinishing());
        }

        // The activity reads this field when it sends a command. The test server is expected to
        // refuse the wrong password, which gives the failure dialog.
        screen.password = "wrong";
        spinner.setSelection(1);
        idle();
        assertTrue(dialogText().contains("Failed!"));
    }

    @Test
    public void downtimeItemsOpenTheDowntimeScreen() {
        // Positions 5 and 6 send no request. They start ScheduleDowntimeActivity with command
        // numbers 55 and 86.
        String[] commands = {"55", "86"};
        for (int i = 0; i < commands.length; i++) {
            // Each downtime item is tried on a newly opened screen.
            ServiceListActivity screen = open("web 1", "all");
            ((Spinner) screen.findViewById(R.id.spinner_servicelist)).setSelection(5 + i);
            idle();
            Intent downtime = nextStarted(screen);
            assertEquals(ScheduleDowntimeActivity.class.getName(), downtime.getComponent().getClassName());
            assertEquals("web 1", downtime.getStringExtra("host_name"));
            assertEquals(commands[i], downtime.getStringExtra("commandno"));
        }
    }
}
