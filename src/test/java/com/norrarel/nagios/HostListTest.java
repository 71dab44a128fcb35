/*
 * Drives the host list of MonitorListActivity over three hosts that each differ in one field: db 1
 * is down with notifications off and a downtime, and webx1 has active checks off. Their services
 * are spread so that each row's ok, warning and critical counts differ. The zone is fixed so that
 * the formatted check times do not depend on the machine that runs the tests.
 */
package com.norrarel.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.TimeZone;

/** Job 7: the host list in MonitorListActivity. */
public class HostListTest extends AppTest {

    private TimeZone zone;

    @Before
    public void hosts() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        configure(1, "production", "secret");
        // The replace calls flip single fields inside CHECKS, so their search strings must match
        // those fields exactly.
        serve(host("web.1", "0", "PING OK") + ","
                + host("db 1", "1", "PING CRITICAL").replace("\"notifications_enabled\":\"1\"", "\"notifications_enabled\":\"0\"")
                        .replace("\"scheduled_downtime_depth\":\"0\"", "\"scheduled_downtime_depth\":\"1\"") + ","
                + host("webx1", "0", "PING OK").replace("\"active_checks_enabled\":\"1\"", "\"active_checks_enabled\":\"0\""),
                service("db 1", "disk", "2", "DISK CRITICAL") + "," + service("db 1", "load", "2", "LOAD CRITICAL") + ","
                        + service("db 1", "ping", "0", "PING OK") + "," + service("web.1", "http", "1", "HTTP WARNING") + ","
                        + service("webx1", "http", "2", "HTTP CRITICAL"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private MonitorListActivity open(String state) {
        return start(MonitorListActivity.class, intent(MonitorListActivity.class, "all", state));
    }

    private static String names(MonitorListActivity screen) {
        return rows(screen, R.id.listview, R.id.txt_host_name_hostlist);
    }

    private static View row(MonitorListActivity screen, int position) {
        return row(screen, R.id.listview, position);
    }

    @Test
    public void rowsShowEachHostAndOpenItsServices() {
        MonitorListActivity screen = open("all");
        // Rows keep the order of the reply rather than sorting by name or state.
        assertEquals("web.1;db 1;webx1;", names(screen));

        View up = row(screen, 0);
        assertEquals("PING OK", text(up, R.id.txt_plugin_output_hostlist));
        // last_check and next_check are 300 seconds apart, so they are shown five minutes apart.
        assertEquals("11/15/2023 09:13:20 AM", text(up, R.id.txt_last_check_hostlist));
        assertEquals("11/15/2023 09:18:20 AM", text(up, R.id.txt_next_check_hostlist));
        assertEquals("ON", text(up, R.id.txt_statusonoff_list_item));
        assertEquals("Check: 24x7", text(up, R.id.txt_check_period_hostlist));
        assertEquals("Notification: workhours", text(up, R.id.txt_notification_period_hostlist));
        assertEquals(View.GONE, up.findViewById(R.id.txt_scheduled_downtime_momitorlist).getVisibility());

        View down = row(screen, 1);
        assertEquals("OFF", text(down, R.id.txt_statusonoff_list_item));
        assertEquals("Notification: OFF", text(down, R.id.txt_notification_period_hostlist));
        assertEquals(View.VISIBLE, down.findViewById(R.id.txt_scheduled_downtime_momitorlist).getVisibility());
        assertEquals("Check: OFF", text(row(screen, 2), R.id.txt_check_period_hostlist));
        // Per host, the counts of services in states 0, 1 and 2: web.1 has one warning, db 1 has
        // one ok and two critical, and webx1 has one critical.
        assertEquals("0 1 0;1 0 2;0 0 1;", rows(screen, R.id.listview,
                R.id.txt_service_ok_monitorlist, R.id.txt_warning_monitorlist, R.id.txt_critical_monitorlist));

        // A row click opens that host's services with every state.
        down.performClick();
        Intent services = nextStarted(screen);
        assertEquals(ServiceListActivity.class.getName(), services.getComponent().getClassName());
        assertEquals("db 1", services.getStringExtra("host_name"));
        assertEquals("all", services.getStringExtra("current_state"));
    }

    @Test
    public void filtersSearchRefreshAndClose() {
        MonitorListActivity screen = open("1");
        // State filter 1 keeps only db 1, the one host in state 1.
        assertEquals("db 1;", names(screen));

        ((EditText) screen.findViewById(R.id.txt_search_monitorlist)).setText("WEB.");
        // The search ignores case, takes the dot literally and runs over all hosts, not only the
        // state-1 list, so WEB. finds web.1 but not webx1.
        click(screen, R.id.btn_search_monitorlist);
        assertEquals("web.1;", names(screen));

        click(screen, R.id.btn_filter_clear_monitorlist);
        assertEquals("web.1;db 1;webx1;", names(screen));
        assertEquals("", text(screen, R.id.txt_search_monitorlist));

        Spinner spinner = screen.findViewById(R.id.spinner_monitorlist);
        // Spinner entry 2 keeps the two state-0 hosts; entry 5 opens the service list instead of
        // filtering.
        spinner.setSelection(2);
        idle();
        assertEquals("web.1;webx1;", names(screen));
        spinner.setSelection(5);
        idle();
        Intent services = nextStarted(screen);
        assertEquals(ServiceListActivity.class.getName(), services.getComponent().getClassName());
        assertEquals("1", services.getStringExtra("current_state"));

        // Refresh sends exactly one new request; an unparseable reply after it shows the
        // connection error.
        int before = requests.size();
        click(screen, R.id.btn_refresh_monitorlist);
        assertEquals(before + 1, requests.size());
        status = "not json";
        click(screen, R.id.btn_refresh_monitorlist);
        assertTrue(dialogText().contains("Connection Error!"));
        click(screen, R.id.btn_close_listview);
        assertTrue(screen.isFinishing());
    }
}
