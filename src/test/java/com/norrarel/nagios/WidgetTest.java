/*
 * Tests NagiosAppWidget on a widget placed through the shadow AppWidgetManager. Enabling it
 * fetches the status page and schedules an alarm carrying ACTION_AUTO_UPDATE. Each update repaints
 * seven count fields from the served lists, and an unreadable answer keeps the old counts. The
 * refresh and dashboard buttons are clicked on the rendered view, and disabling the widget must
 * leave no alarm.
 */
package com.norrarel.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 12: the home-screen widget and its alarm. */
public class WidgetTest extends AppTest {

    private ShadowAppWidgetManager widgets;
    private int id;

    @Before
    public void place() {
        configure(1, "production", "secret");
        widgets = shadowOf(AppWidgetManager.getInstance(context()));
        id = widgets.createWidget(NagiosAppWidget.class, R.layout.nagios_app_widget);
    }

    /**
     * Joins the text of the seven count fields with semicolons: host total, service total, hosts
     * up, hosts down, and services OK, warning and critical.
     */
    private String shown() {
        View view = widgets.getViewFor(id);
        StringBuilder all = new StringBuilder();
        for (int field : new int[] {R.id.txt_totoal_hosts_widget, R.id.txt_total_services_widget, R.id.txt_host_up_widget,
                R.id.txt_host_down_wedget, R.id.txt_service_ok_widget, R.id.txt_service_warning_widget,
                R.id.txt_service_critical_widget}) {
            all.append(((TextView) view.findViewById(field)).getText()).append(";");
        }
        return all.toString();
    }

    /**
     * Broadcasts the alarm's action and then runs pending work, so the repaint has finished before
     * the fields are read.
     */
    private void autoUpdate() {
        context().sendBroadcast(new Intent(NagiosAppWidget.ACTION_AUTO_UPDATE));
        idle();
    }

    @Test
    public void enabledWidgetFetchesSetsAlarmsAndRepaints() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        // The receiver is called directly with the enable action, as the system would call it.
        new NagiosAppWidget().onReceive(context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        idle();
        assertEquals("/nagios/nath_status.php", requests.get(0));
        assertEquals(NagiosAppWidget.ACTION_AUTO_UPDATE,
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());

        serve(host("web", "0", "PING OK") + "," + host("db", "1", "PING CRITICAL"),
                service("web", "HTTP", "0", "OK") + "," + service("web", "LOAD", "1", "WARNING") + ","
                        + service("db", "PING", "2", "CRITICAL"));
        autoUpdate();
        // Two hosts (web up with 0, db down with 1) and three services, one each in states 0, 1
        // and 2, give the expected "1;1;1;1;1;".
        assertEquals("HOSTS: 2;SERVICES: 3;1;1;1;1;1;", shown());
        // With a status answer that is not JSON, the update keeps the previous counts.
        status = "not json";
        autoUpdate();
        assertEquals("HOSTS: 2;SERVICES: 3;1;1;1;1;1;", shown());

        serve("", service("web", "HTTP", "0", "OK"));
        // The refresh button fetches again; with no hosts and one OK service the fields are
        // expected to read as shown.
        widgets.getViewFor(id).findViewById(R.id.btn_refresh_widget).performClick();
        idle();
        assertEquals("HOSTS: 00;SERVICES: 00;0;0;1;0;0;", shown());

        widgets.getViewFor(id).findViewById(R.id.btn_opendashboard_widget).performClick();
        Intent dashboard = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());

        // Disabling the widget must cancel the auto-update alarm.
        new NagiosAppWidget().onReceive(context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
