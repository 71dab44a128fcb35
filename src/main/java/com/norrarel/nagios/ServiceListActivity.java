/*
 * Shows Nagios service status as a filtered list and sends host commands from a drop-down.
 * onCreate reads the server URL and credentials from shared preferences and the host and state
 * filters from the intent. onResume then starts getMonitorslist, which fetches nath_status.php,
 * keeps the services matching both filters and hands them to ServiceListAdapter. Picking a command
 * in the spinner either sets urlString and runs updateDateHostsServices, which sends it and then
 * reloads the list, or opens ScheduleDowntimeActivity. Both tasks share the one ProgressDialog and
 * the filter fields, and the command task reads urlString, so it must be set before execute is
 * called.
 */
package com.norrarel.nagios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yarolegovich.lovelydialog.LovelyInfoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceListActivity extends Activity {

    // JSON Node names
    static String HOST_NAME = "host_name";
    /**
     * These constants, with HOST_NAME above, are the keys read from each service object in the
     * JSON reply and also the keys of each row map, which the adapter reads back through the same
     * names.
     */
    static String SERVICE_DESCRIPTION = "service_description";
    static String CURRENT_STATE = "current_state";
    static String CHECK_PERIOD = "check_period";
    static String NOTIFICATION_PERIOD = "notification_period";
    static String CHECK_INTERVAL = "check_interval";
    static String RETRY_INTERVAL = "retry_interval";
    static String LAST_CHECK = "last_check";
    static String NEXT_CHECK = "next_check";
    static String PLUGIN_OUTPUT = "plugin_output";
    static String CURRENT_ATTEMPT = "current_attempt";
    static String MAX_ATTEMPTS = "max_attempts";
    static String EVENT_HANDLER = "event_handler";
    static String PERFORMANCE_DATA = "performance_data";
    static String NOTIFICATIONS_ENABLE = "notifications_enabled";
    static String ACTIVE_CHECKS_ENABLED = "active_checks_enabled";
    static String PASSIVE_CHECKS_ENABLED = "passive_checks_enabled";
    static String EVENT_HANDLER_ENABLE = "event_handler_enabled";
    static String FLAP_DETECTION_ENABLED = "flap_detection_enabled";
    static String IS_FLAPPING = "is_flapping";
    /**
     * NOTIFICATION_ENABLE and ACTIVE_CHECKS_ENABLE hold the same strings as NOTIFICATIONS_ENABLE
     * and ACTIVE_CHECKS_ENABLED, so each pair maps to one entry in a row, written twice with the
     * same value.
     */
    static String NOTIFICATION_ENABLE = "notifications_enabled";
    static String ACTIVE_CHECKS_ENABLE = "active_checks_enabled";
    static String SCHEDULED_DOWNTIME_DEPTH = "scheduled_downtime_depth";

    ListView listview;
    /**
     * Shared by both background tasks; each sets its own message before showing it.
     */
    ProgressDialog dialog;
    /**
     * Rows built by getMonitorslist, one map per matching service; a new list replaces it on every
     * load.
     */
    ArrayList<HashMap<String, String>> arraylist;
    ServiceListAdapter adapter;

    /**
     * Filters applied to every service in getMonitorslist; the value "all" matches any host or any
     * state.
     */
    public String host_name = "all";
    public String filter_current_state = "all";
    Context context = this;
    TextView txt_hostname_servicelist;
    Spinner spinner_servicelist;
    ImageButton btn_close_listview;
    ImageButton btn_services_settings;

    public String serverURL;
    /**
     * Relative command path that updateDateHostsServices appends to serverURL; the spinner
     * listener sets it before starting the task, and the task clears it once the URL is built.
     */
    public String urlString ;
    public String username;
    public String password;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hosts_service_list_activity);
        // Each value is null if it was never saved; the server URL is used as a plain prefix, so
        // relative paths such as nath_status.php are appended directly to it.
        SharedPreferences sf = context.getSharedPreferences("com.norrarel.nagios",0);
        serverURL = sf.getString("ServerUrl", null);
        username = sf.getString("Username", null);
        password = sf.getString("Password", null);

        dialog = new ProgressDialog(this);
        Bundle extras = getIntent().getExtras();
        host_name = extras.getString("host_name");
        filter_current_state = extras.getString("current_state");

        // An empty extra means no filter, e.g. host_name "" becomes "all", so every host passes
        // the check in getMonitorslist.
        if(host_name.equals("")){
            host_name = "all";
        }

        if(filter_current_state.equals("")){
            filter_current_state = "all";
        }

        spinner_servicelist = (Spinner) findViewById(R.id.spinner_servicelist);

        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        // Position 0 is a placeholder that the listener ignores, so neither the selection made
        // when the adapter is set nor the reset to 0 after each command sends anything.
        categories.add("APPLY COMMANDS");
        categories.add("Enable Host Notification");
        categories.add("Disable Host Notification");
        categories.add("Enable notifications (All services)");
        categories.add("Disable notifications (All services)");
        categories.add("Schedule Downtime this host");
        categories.add("Schedule Downtime this host - All Services");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_servicelist.setAdapter(dataAdapter);

        spinner_servicelist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                Log.d("---Selectio---", item);
                if (!item.equals("APPLY COMMANDS")) {

                    if (item.equals("Enable Host Notification")) {
                        // The host name is appended as given, e.g. host web1 gives
                        // cgi-bin/cmd.cgi?cmd_typ=24&cmd_mod=2&host=web1&btnSubmit=Commit; the
                        // other three commands differ only in cmd_typ.
                        urlString = "cgi-bin/cmd.cgi?cmd_typ=24&cmd_mod=2&host=" + host_name + "&btnSubmit=Commit";
                        Log.d("-----",  "Enable Host Notification");
                        // Runs in the background; its onPostExecute resets the spinner and reloads
                        // the list.
                        new updateDateHostsServices().execute();
                    }
                    else if (item.equals("Disable Host Notification")) {
                        urlString = "cgi-bin/cmd.cgi?cmd_typ=25&cmd_mod=2&host=" + host_name + "&btnSubmit=Commit";
                        new updateDateHostsServices().execute();
                    }
                    else if (item.equals("Enable notifications (All services)")) {
                        urlString = "cgi-bin/cmd.cgi?cmd_typ=28&cmd_mod=2&host=" + host_name + "&btnSubmit=Commit";
                        new updateDateHostsServices().execute();
                    }
                    else if (item.equals("Disable notifications (All services)")) {
                        urlString = "cgi-bin/cmd.cgi?cmd_typ=29&cmd_mod=2&host=" + host_name + "&btnSubmit=Commit";
                        new updateDateHostsServices().execute();
                    }
                    else if (item.equals("Schedule Downtime this host")) {
                        // Finishes and restarts this activity, then opens ScheduleDowntimeActivity
                        // with the host and command number 55; the branch below differs only in
                        // passing 86.
                        finish();
                        startActivity(getIntent());
                        Intent intent = new Intent(context, ScheduleDowntimeActivity.class);
                        intent.putExtra("host_name", host_name);
                        intent.putExtra("commandno", "55");
                        finish();
                        context.startActivity(intent);
                    }
                    else if (item.equals("Schedule Downtime this host - All Services")) {
                        finish();
                        startActivity(getIntent());
                        Intent intent = new Intent(context, ScheduleDowntimeActivity.class);
                        intent.putExtra("host_name", host_name);
                        intent.putExtra("commandno", "86");
                        finish();
                        context.startActivity(intent);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btn_close_listview = (ImageButton) findViewById(R.id.btn_close_listview);
        btn_services_settings = (ImageButton) findViewById(R.id.btn_services_settings);
        txt_hostname_servicelist = (TextView) findViewById(R.id.txt_hostname_servicelist);
        // States "0" and "1" get a fixed title, and "2" leaves the title as the layout sets it.
        // Any other filter, including "all", shows the host name and reveals the settings button
        // and the command spinner, so commands are offered only in that case.
        if(filter_current_state.equals("0")){
            txt_hostname_servicelist.setText("SERVICE OK");
        }else  if(filter_current_state.equals("1")){
            txt_hostname_servicelist.setText("SERVICES WARNING");
        }else if(!filter_current_state.equals("2")) {
            txt_hostname_servicelist.setText(host_name);
            btn_services_settings.setVisibility(View.VISIBLE);
            spinner_servicelist.setVisibility(View.VISIBLE);
        }

        // Capture button clicks
        btn_close_listview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    /**
     * Runs after onCreate on first start and again whenever the activity returns to the
     * foreground, e.g. after ScheduleDowntimeActivity, so the list is fetched anew each time.
     */
    public void onResume() {
        super.onResume();
        new getMonitorslist().execute();
    }

    /**
     * Shows a titled info dialog; used to report the outcome of a command.
     */
    private void alertmessage(String titlemsg, String detailmsg) {
        new LovelyInfoDialog(this)
                .setTopColorRes(R.color.color_uptime_dark_blue)
                .setIcon(R.drawable.logo_small)
                .setTitle(titlemsg)
                .setMessage(detailmsg)
                .show();
    }

    /**
     * Sends one command URL built from serverURL and urlString, then reloads the list and shows
     * whether the server took the request.
     */
    private class updateDateHostsServices extends AsyncTask<Void, Void, Void> {
        /**
         * Raw reply to the command; null marks a failed request and decides which message
         * onPostExecute shows.
         */
        String jsonProfile;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            dialog.setMessage("Please wait.\nLoading Status.......");
            dialog.setCancelable(false);
            // Show progressdialog
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {


            // Spaces are encoded so names with blanks survive in the URL, e.g. host=web server
            // becomes host=web%20server.
            String dataUrl = (serverURL + urlString).replaceAll(" ", "%20");
            // Cleared as soon as the URL is built, so the next spinner choice has to set a new
            // command.
            urlString ="";
            WebServiceAdapter webSvcObj = new WebServiceAdapter();
            jsonProfile = webSvcObj.getJSONFromUrl(dataUrl, username, password);

            try {
                // String.valueOf turns a null reply into the text "null", which JSONObject rejects
                // with a JSONException, so a failed request ends up in the log. The parsed object
                // is not used: cmd.cgi answers in HTML, and only a missing reply is a failure.
                JSONObject json = new JSONObject(String.valueOf(jsonProfile));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
            @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
                // The dialog is dismissed here, then shown again at once by the getMonitorslist
                // started below, which reuses it.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Back to the first entry, so the same command can be picked again.
                spinner_servicelist.setSelection(0);
                new getMonitorslist().execute();
                // The list reload has already started by now, so it happens whether or not the
                // command went through.
                if (jsonProfile == null) {
                    alertmessage("Failed!", "Request could not be submitted. Please check the Nagios server.");
                } else {
                    alertmessage("Success!", "Request submitted successfully. After 15 seconds status will update.");
                }
            }
    }

    private class getMonitorslist extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            dialog.setMessage("Please wait.\nLoading Services List.......");
            dialog.setCancelable(false);
            // Show progressdialog
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Create an array
            arraylist = new ArrayList<HashMap<String, String>>();
            // Retrieve JSON Objects from the given URL address

            String dataUrl = serverURL + "nath_status.php";
            WebServiceAdapter webSvcObj = new WebServiceAdapter();
            String jsonProfile = webSvcObj.getJSONFromUrl(dataUrl, username, password);

        try {
            // A null reply becomes the text "null", which fails to parse and leaves the list
            // empty.
            JSONObject json = new JSONObject(String.valueOf(jsonProfile));

            // Locate the array name in JSON
            JSONArray getdata = json.getJSONArray("services");
            for (int i = 0; i < getdata.length(); i++)
            {

                JSONObject serviceObject = getdata.getJSONObject(i);
                // A service is kept only when both tests pass, e.g. host "web1" with filter "2"
                // keeps only web1 services whose current_state is "2", while "all" with "all"
                // keeps every service.
                if((serviceObject.getString("host_name").equals(host_name) || host_name.equals("all"))
                        && (serviceObject.getString(CURRENT_STATE).equals(filter_current_state) || filter_current_state.equals("all"))) {
                        // Retrive JSON Objects
                        HashMap<String, String> map = new HashMap<String, String>();

                        // getString throws if a key is absent, which ends the loop in the catch
                        // below; services added before that point stay in the list.
                        map.put(HOST_NAME, serviceObject.getString(HOST_NAME));
                        map.put(SERVICE_DESCRIPTION, serviceObject.getString(SERVICE_DESCRIPTION));
                        map.put(CURRENT_STATE, serviceObject.getString(CURRENT_STATE));
                        map.put(CHECK_PERIOD, serviceObject.getString(CHECK_PERIOD));
                        map.put(NOTIFICATION_PERIOD, serviceObject.getString(NOTIFICATION_PERIOD));
                        map.put(CHECK_INTERVAL, serviceObject.getString(CHECK_INTERVAL));
                        map.put(RETRY_INTERVAL, serviceObject.getString(RETRY_INTERVAL));
                        map.put(LAST_CHECK, serviceObject.getString(LAST_CHECK));
                        map.put(NEXT_CHECK, serviceObject.getString(NEXT_CHECK));
                        map.put(PLUGIN_OUTPUT, serviceObject.getString(PLUGIN_OUTPUT));
                        map.put(CURRENT_ATTEMPT, serviceObject.getString(CURRENT_ATTEMPT));
                        map.put(MAX_ATTEMPTS, serviceObject.getString(MAX_ATTEMPTS));
                        map.put(EVENT_HANDLER, serviceObject.getString(EVENT_HANDLER));
                        map.put(PERFORMANCE_DATA, serviceObject.getString(PERFORMANCE_DATA));
                        map.put(NOTIFICATIONS_ENABLE, serviceObject.getString(NOTIFICATIONS_ENABLE));
                        map.put(ACTIVE_CHECKS_ENABLED, serviceObject.getString(ACTIVE_CHECKS_ENABLED));
                        map.put(PASSIVE_CHECKS_ENABLED, serviceObject.getString(PASSIVE_CHECKS_ENABLED));
                        map.put(EVENT_HANDLER_ENABLE, serviceObject.getString(EVENT_HANDLER_ENABLE));
                        map.put(FLAP_DETECTION_ENABLED, serviceObject.getString(FLAP_DETECTION_ENABLED));
                        map.put(IS_FLAPPING, serviceObject.getString(IS_FLAPPING));
                        map.put(NOTIFICATION_ENABLE, serviceObject.getString(NOTIFICATION_ENABLE));
                        map.put(ACTIVE_CHECKS_ENABLE, serviceObject.getString(ACTIVE_CHECKS_ENABLE));
                        map.put(SCHEDULED_DOWNTIME_DEPTH, serviceObject.getString(SCHEDULED_DOWNTIME_DEPTH));




                        // Set the JSON Objects into the array
                        arraylist.add(map);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Locate the listview in hosts_service_list_activity.xml
        listview = (ListView) findViewById(R.id.listview_services);
        // Pass the results into ServiceListAdapter
        adapter = new ServiceListAdapter(ServiceListActivity.this, arraylist);
        // Binds the Adapter to the ListView
        listview.setAdapter(adapter);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        listview.requestFocus();
    }
}
}
