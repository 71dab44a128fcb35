/*
 * Shows host and service status counts from a server on a home-screen widget. onReceive handles
 * the refresh and auto-update actions, and onEnabled handles a new widget: each copies the server
 * URL and credentials from shared preferences into static fields and starts a getDashboardStatus
 * fetch. That fetch parses the JSON reply in the background, counts problem hosts and services,
 * then turns the counts into static display strings and repaints every widget through onUpdate and
 * updateAppWidget. Counts and strings are static, so all widgets show the values of the last
 * completed fetch. onEnabled also starts the periodic alarm through AppWidgetAlarm, and onDisabled
 * stops it.
 */
package com.norrarel.nagios;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class NagiosAppWidget extends AppWidgetProvider {
    /**
     * Display strings read by updateAppWidget; the two totals start as "00", the others stay null
     * until the first successful fetch.
     */
    public static String h_up,h_down,s_ok,s_warning,s_critical, h_count="00",s_count="00";
    /**
     * Action of the widget's refresh button; onReceive answers it with a fetch and a repaint.
     */
    public final static String ACTION_REFRESH = "com.norrarel.nagios.OPEN_DASHBOARD";
    /**
     * Action onReceive handles exactly like ACTION_REFRESH: fetch, then repaint.
     */
    public final static String ACTION_AUTO_UPDATE = "com.norrarel.nagios.AUTO_UPDATE";
    /**
     * Copied from shared preferences before each fetch; the fetch task reads them on its
     * background thread.
     */
    public static String serverURL, username, password;
    public static Intent intent;
    /**
     * Reset to zero at the start of each fetch; the two ok counts are derived in onPostExecute as
     * totals minus the problem counts.
     */
    public static int hosts_ok_count, service_ok_count, hosts_down_count,service_down_count,warning_count,pending_count;

    /**
     * Arrays from the last parse; a parse failure sets hostsList to null, which tells
     * onPostExecute to skip the repaint.
     */
    static JSONArray hostsList;
    static JSONArray servicelist;
    /** The application context, which the fetch task uses to repaint the widgets. */
    Context context;

    /**
     * Builds one widget's view from the static strings, wires its two buttons and pushes it; it
     * fetches nothing itself.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.nagios_app_widget);
        // With 12 hosts in the last fetch this reads "HOSTS: 12"; before any fetch it reads
        // "HOSTS: 00".
        views.setTextViewText(R.id.txt_totoal_hosts_widget,"HOSTS: "+h_count);
        views.setTextViewText(R.id.txt_total_services_widget, "SERVICES: "+s_count);
        views.setTextViewText(R.id.txt_host_up_widget, h_up);
        views.setTextViewText(R.id.txt_host_down_wedget, h_down);
        views.setTextViewText(R.id.txt_service_ok_widget,s_ok);
        views.setTextViewText(R.id.txt_service_warning_widget,s_warning);
        views.setTextViewText(R.id.txt_service_critical_widget, s_critical);

        Intent i = new Intent(context, DashboardActivity.class);
        // NEW_TASK is required because the activity is started from the widget host, not from an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one PendingIntent,
        // refreshed with this intent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_opendashboard_widget,pi);

        // The refresh button broadcasts ACTION_REFRESH back to this provider, and onReceive
        // handles it.
        Intent refreshIntent = new Intent(context, NagiosAppWidget.class);
        refreshIntent.setAction(ACTION_REFRESH);
        // Flags 0 reuse any matching broadcast PendingIntent as it already is.
        pi=PendingIntent.getBroadcast(context,0,refreshIntent,0);
        views.setOnClickPendingIntent(R.id.btn_refresh_widget, pi);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Called by the framework and by this class after each fetch; repaints each given id from the
     * shared strings.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them

        for (int appWidgetId : appWidgetIds) {

            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
    @Override
    public void onReceive(Context context, Intent intent){
        // Kept so the fetch task can repaint after onReceive has returned.
        this.context = context.getApplicationContext();
        // The base class routes standard widget broadcasts such as updates, enable and disable to
        // onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
        // Mode 0 is private mode; the keys must match those the settings screen writes.
        SharedPreferences settings = context.getSharedPreferences("com.norrarel.nagios", 0);
        serverURL = settings.getString("ServerUrl", null);
        username = settings.getString("Username", null);
        password = settings.getString("Password", null);

        // execute returns at once, so the onUpdate below repaints with the values from the last
        // completed fetch. The fetch repaints again with the new values when it finishes.
        if (intent.getAction().equals(NagiosAppWidget.ACTION_AUTO_UPDATE)) {
            new getDashboardStatus().execute();
            AppWidgetManager mgr=AppWidgetManager.getInstance(context.getApplicationContext());
            ComponentName cn=new ComponentName(context.getApplicationContext(), NagiosAppWidget.class);
            int[] appWidgetIds = mgr.getAppWidgetIds(cn);
            // With no placed widget there is nothing to repaint now, though the fetch still runs.
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                onUpdate(context, mgr, appWidgetIds);
            }
        } else if(intent.getAction().equals(NagiosAppWidget.ACTION_REFRESH)) {
            new getDashboardStatus().execute();

            AppWidgetManager mgr=AppWidgetManager.getInstance(context.getApplicationContext());
            ComponentName cn=new ComponentName(context.getApplicationContext(), NagiosAppWidget.class);

            int[] appWidgetIds = mgr.getAppWidgetIds(cn);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                onUpdate(context, mgr, appWidgetIds);
            }
        }

    }

    @Override
    public void onEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences("com.norrarel.nagios", 0);
        serverURL = settings.getString("ServerUrl", null);
        username = settings.getString("Username", null);
        password = settings.getString("Password", null);

        // Gives a newly placed widget real counts without waiting for the first alarm.
        new getDashboardStatus().execute();
        Log.d("WID", "enabled");
        AppWidgetAlarm appWidgetAlarm = new AppWidgetAlarm(context.getApplicationContext());
        appWidgetAlarm.firstTimeLoad();
        AppWidgetAlarm alarm=new AppWidgetAlarm(context.getApplicationContext());
        alarm.startAlarm();
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("WID", "Disabled");
        new getDashboardStatus().execute();
        AppWidgetAlarm alarm=new AppWidgetAlarm(context.getApplicationContext());
        alarm.stopAlarm();
    }

    /**
     * Fetches the status JSON off the main thread and counts problems; onPostExecute then
     * publishes the results on the main thread.
     */
    private class getDashboardStatus extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            // Cleared first so counts from the previous fetch do not add to this one.
            hosts_ok_count = 0;
            service_ok_count = 0;
            hosts_down_count = 0;
            service_down_count=0;
            warning_count = 0;
            pending_count = 0;

            // serverURL is joined without a separator, so it has to end with a slash for the file
            // to sit under it.
            String dataUrl = serverURL+"nath_status.php";
            WebServiceAdapter webSvcObj = new WebServiceAdapter();
            String jsonProfile = webSvcObj.getJSONFromUrl(dataUrl, username, password);

            try
            {
                // A null reply becomes the text "null", which is not a JSON object, so it lands in
                // the catch below.
                JSONObject obj= new JSONObject(String.valueOf(jsonProfile));
                hostsList = obj.getJSONArray("hosts");
                servicelist = obj.getJSONArray("services");

                for (int i = 0; i < hostsList.length(); i++) {
                    JSONObject hostObject = hostsList.getJSONObject(i);
                    String cr="CRITICAL";
                    // A host counts as down when its plugin output contains "critical" in any
                    // case, for example "PING CRITICAL - Packet loss = 100%".
                    if (hostObject.getString("plugin_output").toLowerCase().indexOf(cr.toLowerCase()) != -1) hosts_down_count++;
                }
                for (int i = 0; i < servicelist.length(); i++) {
                    JSONObject serviceObject = servicelist.getJSONObject(i);
                    // State "2" counts as critical and "1" as warning; otherwise an empty output
                    // or output "3" counts as pending, and anything else is left for the ok count.
                    if (serviceObject.getString("current_state").equals("2")) {
                        service_down_count++;
                    } else if (serviceObject.getString("current_state").equals("1")) {
                        warning_count++;
                    }else if(serviceObject.getString("plugin_output").equals("") || serviceObject.getString("plugin_output").equals("3")){
                        pending_count++;
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // The widget keeps the values of the last fetch that worked.
                hostsList = null;
            }
            return null;
        }
        /**
         * Runs on the main thread, updates the shared strings and repaints every widget with them.
         */
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
            if (hostsList == null) {
                return;
            }
            // For example 10 hosts with 2 down give 8 up; 20 services with 3 critical, 2 warning
            // and 1 pending give 14 ok.
            hosts_ok_count = (hostsList.length()-hosts_down_count);
            int total_service_down=service_down_count+warning_count+pending_count;
            service_ok_count=(servicelist.length()-total_service_down);
            // An empty host list shows both totals as "00", matching their starting values.
            if(hostsList.length()>0) {
                h_count = String.valueOf(hostsList.length());
                s_count = String.valueOf(servicelist.length());
            } else {
                h_count = "00";
                s_count = "00";
            }
            h_up=String.valueOf(hosts_ok_count);
            h_down=String.valueOf(hosts_down_count);
            s_ok=String.valueOf(service_ok_count);
            s_warning=String.valueOf(warning_count);
            s_critical = String.valueOf(service_down_count);
            // Repaints every placed widget, not only the one whose button was pressed.
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            onUpdate(context, mgr, mgr.getAppWidgetIds(new ComponentName(context, NagiosAppWidget.class)));
        }
    }
}
