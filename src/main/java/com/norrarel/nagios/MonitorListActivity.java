/*
 * Lists Nagios hosts fetched from the server's status endpoint, filtered by host name and by host
 * state. Every reload runs through the getMonitorslist task, which shows the shared progress
 * dialog, then downloads and parses the hosts and services JSON on a background thread. It builds
 * one map per matching host, including that host's service counts, and binds the rows to a new
 * MonitorListAdapter. The spinner, search, clear and refresh controls only change the shared
 * fields currentState and searchText and then start a new task, which reads those fields while
 * filtering. The spinner's service filters open ServiceListActivity instead of filtering here.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.yarolegovich.lovelydialog.LovelyInfoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show the all the Active, Hosts or Monitors using the API from your Nagios Server.
 **/

public class MonitorListActivity extends Activity {
    ListView listview;
    MonitorListAdapter adapter;
    /**
     * Rows for the list view, replaced with a fresh list at the start of each load and handed to a
     * new adapter when the load finishes.
     */
    ArrayList<HashMap<String, String>> arraylist;
    ProgressDialog dialog;
    ImageButton btn_close_listview, btn_filter_clear_monitorlist, btn_search_monitorlist, btn_refresh_monitorlist;
    EditText txt_search_monitorlist;
    public String username, password, serverURL;

    /**
     * Services array from the last load. Besides feeding the per-host counts, it serves as the
     * error flag: it is set to null when parsing fails, so onPostExecute can show the connection
     * alert.
     */
    public JSONArray serviceList;
    /* API params from nagios */
    static String HOST_NAME = "host_name";
    static String CURRENT_STATE = "current_state";
    static String CHECK_PERIOD = "check_period";
    static String NOTIFICATION_PERIOD = "notification_period";
    static String CHECK_INTERVAL = "check_interval";
    static String RETRY_INTERVAL = "retry_interval";
    static String PLUGIN_OUTPUT = "plugin_output";
    static String LAST_CHECK = "last_check";
    static String NEXT_CHECK = "next_check";
    static String CURRENT_ATTEMPT = "current_attempt";
    static String MAX_ATTEMPTS = "max_attempts";
    /**
     * These count keys are not JSON fields; their values are computed per host from the services
     * array, while every other key equals the JSON field it is copied from.
     */
    static String OK_COUNT = "ok_count";
    static String WARNING_COUNT = "warning_count";
    static String CRITICAL_COUNT = "critical_count";

    /**
     * MonitorListAdapter reads these three keys to colour the check and notification labels and to
     * show or hide the downtime marker.
     */
    static String NOTIFICATION_ENABLE = "notifications_enabled";
    static String ACTIVE_CHECKS_ENABLE = "active_checks_enabled";
    static String SCHEDULED_DOWNTIME_DEPTH = "scheduled_downtime_depth";

    /**
     * Host state filter: "all" keeps every host; otherwise only hosts whose current_state string
     * equals it are kept. The spinner sets "0" for up and "1" for down.
     */
    public String currentState;
    Spinner spinner_monitorlist;
    /**
     * Host name filter; "all" or an empty string matches every host, as containsIgnoreCase checks.
     */
    public String searchText = "all";
    Context context = this;
    /**
     * Per-host service tallies, shared between iterations of the load loop and reset before each
     * host is counted.
     */
    public int serviceOkCount = 0, serviceWarningCount = 0, serviceCriticalCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitor_list_activity);
        Bundle extras = getIntent().getExtras();
        // The launching intent supplies the first filters, which the load at the end of onCreate
        // uses.
        currentState = extras.getString("current_state");
        searchText = extras.getString("host_name");

        /* Server details from shared preferences */
        SharedPreferences sf = context.getSharedPreferences("com.norrarel.nagios", 0);
        // Server base URL and credentials come from the app's private preferences (mode 0). The
        // URL is used as a prefix, so nath_status.php is appended straight to it.
        serverURL = sf.getString("ServerUrl", null);
        username = sf.getString("Username", null);
        password = sf.getString("Password", null);

        dialog = new ProgressDialog(MonitorListActivity.this);
        btn_close_listview = (ImageButton) findViewById(R.id.btn_close_listview);
        btn_filter_clear_monitorlist = (ImageButton) findViewById(R.id.btn_filter_clear_monitorlist);
        btn_refresh_monitorlist = (ImageButton) findViewById(R.id.btn_refresh_monitorlist);
        spinner_monitorlist = (Spinner) findViewById(R.id.spinner_monitorlist);
        List<String> categories = new ArrayList<String>();
        // Position 0 is a placeholder. A spinner reports its initial selection when laid out, and
        // the check on this label below keeps that first callback from starting a load.
        categories.add("----FILTER HOSTS----");
        categories.add("All Hosts");
        categories.add("Hosts UP");
        categories.add("Hosts Down");
        categories.add("Services OK");
        categories.add("Services WARNING");
        categories.add("Services CRITICAL");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_monitorlist.setAdapter(dataAdapter);
        spinner_monitorlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                String selection = adapter.getItemAtPosition(position).toString();
                Log.d("---Selectio---", selection);
                if (!selection.equals("----FILTER HOSTS----")) {
                    if (selection.equals("All Hosts")) {
                        currentState = "all";
                        new getMonitorslist().execute();

                    } else if (selection.equals("Hosts UP")) {
                        currentState = "0";
                        new getMonitorslist().execute();
                    } else if (selection.equals("Hosts Down")) {
                        currentState = "1";
                        new getMonitorslist().execute();
                    } else if (selection.equals("Services OK")) {
                        // Service filters are handled by ServiceListActivity across all hosts,
                        // with the service state passed as "0", "1" or "2".
                        Intent intent = new Intent(context, ServiceListActivity.class);
                        intent.putExtra("host_name", "all");
                        intent.putExtra("current_state", "0");
                        context.startActivity(intent);
                        new getMonitorslist().execute();
                    } else if (selection.equals("Services WARNING")) {
                        Intent intent = new Intent(context, ServiceListActivity.class);
                        intent.putExtra("host_name", "all");
                        intent.putExtra("current_state", "1");
                        context.startActivity(intent);
                    } else if (selection.equals("Services CRITICAL")) {
                        Intent intent = new Intent(context, ServiceListActivity.class);
                        intent.putExtra("host_name", "all");
                        intent.putExtra("current_state", "2");
                        context.startActivity(intent);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        btn_refresh_monitorlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new getMonitorslist().execute();
            }
        });
        btn_filter_clear_monitorlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both filters so the reload lists every host. txt_search_monitorlist is
                // looked up later in onCreate, but it is set before any click can arrive.
                txt_search_monitorlist.setText("");
                searchText = "";
                currentState = "all";
                new getMonitorslist().execute();
            }
        });
        btn_close_listview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txt_search_monitorlist = (EditText) findViewById(R.id.txt_search_monitorlist);
        btn_search_monitorlist = (ImageButton) findViewById(R.id.btn_search_monitorlist);
        btn_search_monitorlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard, then searches across all host states with the typed text.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txt_search_monitorlist.getWindowToken(), 0);

                currentState = "all";
                searchText = txt_search_monitorlist.getText().toString();
                new getMonitorslist().execute();
            }
        });
        // Initial load, using the filters from the intent.
        new getMonitorslist().execute();


    }

    public void onResume() {
        super.onResume();
    }


    /**
     * One load cycle: the dialog is shown and made non-cancelable on the UI thread, the request
     * and parsing run in the background, and the list and any error alert are bound back on the UI
     * thread.
     */
    private class getMonitorslist extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Please wait.\nLoading Hosts .......");
            dialog.setCancelable(false);
            dialog.show();
        }

        protected Void doInBackground(final Void... args) {
            arraylist = new ArrayList<HashMap<String, String>>();
            // WebServiceAdapter fetches the body with the saved credentials. The body must be a
            // JSON object with "hosts" and "services" arrays, or a JSONException ends the parse.
            String dataUrl = serverURL + "nath_status.php";
            WebServiceAdapter webSvcObj = new WebServiceAdapter();
            String jsonProfile = webSvcObj.getJSONFromUrl(dataUrl, username, password);
            JSONObject MonitorListObject;
            try {
                JSONObject statusObject = new JSONObject(String.valueOf(jsonProfile));
                JSONArray monitorList = statusObject.getJSONArray("hosts");
                serviceList = statusObject.getJSONArray("services");
                if (monitorList == null) {
                    alertmessage("Connection Error!", "Unable to Connect to Nagios Server.");
                } else {
                    for (int i = 0; i < monitorList.length(); i++) {
                        MonitorListObject = monitorList.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // The tallies are instance fields, so they are zeroed for each host;
                        // without this, one host's counts would carry into the next.
                        serviceOkCount = 0;
                        serviceWarningCount = 0;
                        serviceCriticalCount = 0;
                        // Each host scans the whole services array, matching on host_name and
                        // counting states "0", "1" and "2"; other states are not counted. For
                        // example, services of host db1 in states 0, 0 and 2 give ok 2, warning 0,
                        // critical 1.
                        for (int j = 0; j < serviceList.length(); j++) {
                            JSONObject serviceObject = serviceList.getJSONObject(j);
                            if (serviceObject.getString("host_name").equals(MonitorListObject.getString("host_name"))) {
                                if (serviceObject.getString("current_state").equals("0")) {
                                    serviceOkCount = serviceOkCount + 1;
                                } else if (serviceObject.getString("current_state").equals("1")) {
                                    serviceWarningCount = serviceWarningCount + 1;
                                } else if (serviceObject.getString("current_state").equals("2")) {
                                    serviceCriticalCount = serviceCriticalCount + 1;
                                }
                            }
                        }
                        if (containsIgnoreCase(MonitorListObject.getString("host_name"), searchText)) {
                            // A host is kept only if its name matches searchText and its state
                            // equals currentState or the filter is "all". getString throws if any
                            // field listed below is missing, which ends the load at that host.
                            if ((currentState.equals(MonitorListObject.getString("current_state")) || currentState.equals("all"))) {
                                map.put(HOST_NAME, MonitorListObject.getString("host_name"));
                                map.put(CURRENT_STATE, MonitorListObject.getString("current_state"));
                                map.put(CHECK_PERIOD, MonitorListObject.getString("check_period"));
                                map.put(NOTIFICATION_PERIOD, MonitorListObject.getString("notification_period"));
                                map.put(CHECK_INTERVAL, MonitorListObject.getString("check_interval"));
                                map.put(RETRY_INTERVAL, MonitorListObject.getString("retry_interval"));
                                map.put(PLUGIN_OUTPUT, MonitorListObject.getString("plugin_output"));
                                map.put(LAST_CHECK, MonitorListObject.getString("last_check"));

                                map.put(NEXT_CHECK, MonitorListObject.getString("next_check"));
                                map.put(CURRENT_ATTEMPT, MonitorListObject.getString("current_attempt"));
                                map.put(MAX_ATTEMPTS, MonitorListObject.getString("max_attempts"));
                                map.put(NOTIFICATION_ENABLE, MonitorListObject.getString("notifications_enabled"));
                                map.put(ACTIVE_CHECKS_ENABLE, MonitorListObject.getString("active_checks_enabled"));
                                map.put(SCHEDULED_DOWNTIME_DEPTH, MonitorListObject.getString("scheduled_downtime_depth"));

                                // Counts are stored as strings because every row value in the map
                                // is a string.
                                map.put(OK_COUNT, String.valueOf(serviceOkCount));
                                map.put(WARNING_COUNT, String.valueOf(serviceWarningCount));
                                map.put(CRITICAL_COUNT, String.valueOf(serviceCriticalCount));
                                arraylist.add(map);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Rows added before a parse error are kept, so the list shows every host read up
                // to that point, and onPostExecute reports the error.
                e.printStackTrace();
                serviceList = null;
            }
            return null;
        }


        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A new adapter is set each time over the list built by this load, so earlier rows are
            // dropped.
            listview = (ListView) findViewById(R.id.listview);
            adapter = new MonitorListAdapter(MonitorListActivity.this, arraylist);
            listview.setAdapter(adapter);
            listview.requestFocus();
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Also reached when the server's answer was not parseable JSON, since the catch clears
            // serviceList.
            if (serviceList == null) {
                alertmessage("Connection Error!", "Unable to Connect to Nagios Server.");
            }
        }
    }


    /**
     * Case-insensitive substring test; a searchStr of "" or "all" matches any host. For example,
     * str "WebServer01" gives true with searchStr "web" and false with "db". A null or empty str
     * gives false for any other search.
     */
    public boolean containsIgnoreCase(String str, String searchStr) {
        boolean find = false;
        if ((!(searchStr.equals(""))) && (!(searchStr.equals("all")))) {
            if ((str != null) && (searchStr != null) && (!str.equals(""))) {
                // Search text is matched literally, ignoring case
                Pattern p = Pattern.compile(searchStr, Pattern.CASE_INSENSITIVE + Pattern.LITERAL);
                Matcher m = p.matcher(str);
                find = m.find();
            }

        } else {
            find = true;
        }
        return find;
    }

    /**
     * Shows the title and message in a LovelyInfoDialog with the app's blue header and small logo.
     * It builds views, so it has to run on the UI thread.
     */
    private void alertmessage(String title, String message) {
        new LovelyInfoDialog(this)
                .setTopColorRes(R.color.color_uptime_dark_blue)
                .setIcon(R.drawable.logo_small)
                .setTitle(title)
                .setMessage(message)
                .show();
    }

}
