/*
 * Shows a status dashboard for one of up to four saved monitoring servers, whose settings live in
 * one shared preferences file. onCreate does three things: it labels the four server slot buttons,
 * wires the navigation and menu handlers, and loads the active server's URL and credentials from
 * the ServerName, ServerUrl, Username and Password keys. onResume, the refresh button and each
 * slot button all start a getDashboardStatus task. The task fetches status JSON on a background
 * thread and tallies hosts and services into count fields the activity shares. Its onPostExecute
 * step turns those tallies into the six numbers on screen. A side menu panel slides in and out
 * through hideMenu and showMenu.
 */
package com.norrarel.nagios;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must fill serverURL, username, password and the dialog before onResume starts the first
 * status task, because that task reads all four.
 */
public class DashboardActivity extends Activity {


    /**
     * Alias for this activity, used inside the anonymous listeners where "this" would mean the
     * listener itself.
     */
    Context context = this;
    /**
     * Built near the end of onCreate. Every status task shows it before fetching and dismisses it
     * afterwards.
     */
    ProgressDialog dialog;

    /**
     * Prefix for the status request. The task appends the script name directly, so the stored
     * value must end with its path separator.
     */
    public String serverURL;

    public String ServerOwner;

    /**
     * Credentials sent with each status request. A slot button replaces them without touching the
     * preferences file again.
     */
    public String username;
    public String password;
    JSONObject monitorStatusObj = null;

    Button btn_hosts_ok, btn_hosts_down, btn_services_ok, btn_services_down,btn_warning,btn_pending;
    Button btn_dashboard_1,btn_dashboard_2,btn_dashboard_3,btn_dashboard_4;

    TextView txt_hosts_ok, txt_hosts_down, txt_services_ok, txt_services_down,txt_warnings,txt_pending,txt_greetings_dashboard,txt_username_dashboard,txt_dashboard_servername;

    ImageButton  btn_settings_dashboard,btn_monitorlist_dashboard,btn_menu_dashboard,btn_refresh_dashboard;
    Button btn_menuclose_dashboard,btn_suupport_dashboard;

    FrameLayout menu_bg_dashboard;
    DisplayMetrics metrics;
    public float density;

    /**
     * Tallies rebuilt by every status task. doInBackground resets and fills the down, warning and
     * pending counts, and onPostExecute derives the two OK counts by subtraction.
     */
    public int hosts_ok_count=0;
    public int service_ok_count=0;
    public int hosts_down_count=0;
    public int service_down_count=0;
    public int warning_count=0;
    public int pending_count=0;

    /**
     * Arrays from the last parsed response, written on the background thread and read in
     * onPostExecute, where null on hostsList means the load failed.
     */
    JSONArray hostsList;
    JSONArray servicelist;
    SharedPreferences sf;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_activity);

        // Mode 0 is MODE_PRIVATE. All slot settings (nagiosN_*) and the active-server keys are
        // read from and written to this one file.
        sf = context.getSharedPreferences("com.norrarel.nagios", 0);

        /*Linking controls*/
        txt_hosts_ok = (TextView)findViewById(R.id.txt_hosts_ok);
        txt_hosts_down = (TextView)findViewById(R.id.txt_hosts_down);
        txt_services_ok = (TextView)findViewById(R.id.txt_services_ok);
        txt_services_down = (TextView)findViewById(R.id.txt_services_down);
        txt_warnings = (TextView)findViewById(R.id.txt_warnings);
        txt_pending = (TextView)findViewById(R.id.txt_pending);
        txt_dashboard_servername = (TextView)findViewById(R.id.txt_dashboard_servername);


        btn_hosts_ok = (Button)findViewById(R.id.btn_hosts_ok) ;
        btn_hosts_down = (Button)findViewById(R.id.btn_hosts_down);
        btn_services_ok = (Button)findViewById(R.id.btn_services_ok) ;
        btn_services_down = (Button)findViewById(R.id.btn_services_down) ;
        btn_warning = (Button)findViewById(R.id.btn_warning);
        btn_pending = (Button)findViewById(R.id.btn_pending);

        txt_greetings_dashboard = (TextView)findViewById(R.id.txt_greetings_dashboard);
        txt_username_dashboard = (TextView)findViewById(R.id.txt_username_dashboard);

        btn_menu_dashboard = (ImageButton) findViewById(R.id.btn_menu_dashboard);
        btn_monitorlist_dashboard = (ImageButton) findViewById(R.id.btn_monitorlist_dashboard);
        btn_settings_dashboard = (ImageButton) findViewById(R.id.btn_settings_dashboard) ;
        btn_menuclose_dashboard = (Button) findViewById(R.id.btn_menuclose_dashboard);
        btn_refresh_dashboard = (ImageButton) findViewById(R.id.btn_refresh_dashboard) ;
        btn_suupport_dashboard = (Button) findViewById(R.id.btn_suupport_dashboard);

        btn_dashboard_1 = (Button) findViewById(R.id.btn_dashboard_1);
        btn_dashboard_2 = (Button) findViewById(R.id.btn_dashboard_2);
        btn_dashboard_3 = (Button) findViewById(R.id.btn_dashboard_3);
        btn_dashboard_4 = (Button) findViewById(R.id.btn_dashboard_4);

        // Each slot button shows its saved name uppercased and cut to eight characters, or EMPTY
        // when no name is stored (TextUtils.isEmpty covers null). For example, "primary-core" (12
        // characters) becomes "PRIMARY-".
        if(TextUtils.isEmpty(sf.getString("nagios1_servername",null)))
        {
            btn_dashboard_1.setText("EMPTY");
        }
        else
        {
            if(sf.getString("nagios1_servername",null).length()>8)
            {
                btn_dashboard_1.setText(TextUtils.substring(sf.getString("nagios1_servername",null).toUpperCase(),0,8));
            }
            else {
                btn_dashboard_1.setText(sf.getString("nagios1_servername", null).toUpperCase());

            }
        }


        // Same labelling rule as slot 1, applied to slot 2's name.
        if(TextUtils.isEmpty(sf.getString("nagios2_servername",null)))
        {
            btn_dashboard_2.setText("EMPTY");
        }
        else
        {
            if(sf.getString("nagios2_servername",null).length()>8)
            {
                btn_dashboard_2.setText(TextUtils.substring(sf.getString("nagios2_servername",null).toUpperCase(),0,8));
            }
            else {
                btn_dashboard_2.setText(sf.getString("nagios2_servername", null).toUpperCase());

            }
        }


        if(TextUtils.isEmpty(sf.getString("nagios3_servername",null)))
        {
            btn_dashboard_3.setText("EMPTY");
        }
        else
        {
            if(sf.getString("nagios3_servername",null).length()>8)
            {
                btn_dashboard_3.setText(TextUtils.substring(sf.getString("nagios3_servername",null).toUpperCase(),0,8));
            }
            else {
                btn_dashboard_3.setText(sf.getString("nagios3_servername", null).toUpperCase());

            }
        }


        if(TextUtils.isEmpty(sf.getString("nagios4_servername",null)))
        {
            btn_dashboard_4.setText("EMPTY");
        }
        else
        {
            if(sf.getString("nagios4_servername",null).length()>8)
            {
                btn_dashboard_4.setText(TextUtils.substring(sf.getString("nagios4_servername",null).toUpperCase(),0,8));
            }
            else {
                btn_dashboard_4.setText(sf.getString("nagios4_servername", null).toUpperCase());

            }
        }

        // Slot 1 can only be selected when its URL, username and password are all non-empty.
        // Otherwise the setup hint is shown and the early return leaves the active server
        // unchanged.
        btn_dashboard_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(sf.getString("nagios1_url",null)) || TextUtils.isEmpty(sf.getString("nagios1_username",null)) || TextUtils.isEmpty(sf.getString("nagios1_password",null)))
                {
                    alertmessage("Not Configured!","Nagios Server is not configured! Go to Menu -> Settings -> UPDATE (Nagios URL) -> Select Server and Update");
                    return;
                }

                txt_dashboard_servername.setText(sf.getString("nagios1_servername", null).toUpperCase());

                // Light gray marks the selected slot, and the other three are reset to white so
                // only one looks active.
                btn_dashboard_1.setBackgroundColor(Color.LTGRAY);
                btn_dashboard_2.setBackgroundColor(Color.WHITE);
                btn_dashboard_3.setBackgroundColor(Color.WHITE);
                btn_dashboard_4.setBackgroundColor(Color.WHITE);

                // Copies the slot into the active-server keys that onCreate reads on a later
                // start. commit writes synchronously, and ServerOwner is always set to thirdparty
                // whichever slot is chosen.
                SharedPreferences.Editor ed = sf.edit();
                ed.putString("ServerName", sf.getString("nagios1_servername",null));
                ed.putString("ServerUrl", sf.getString("nagios1_url",null));
                ed.putString("Username", sf.getString("nagios1_username",null));
                ed.putString("Password", sf.getString("nagios1_password",null));
                ed.putString("groupname", sf.getString("nagios1_groupkey",null));
                ed.putString("ServerOwner", "thirdparty");
                ed.commit();

                // The in-memory fields must change too, because getDashboardStatus reads these
                // fields rather than the preferences.
                username = sf.getString("nagios1_username", null);
                password = sf.getString("nagios1_password", null);
                serverURL = sf.getString("nagios1_url", null);

                // Reloads the counts from the newly selected server. The toast below appears at
                // once, while the fetch is still running.
                new getDashboardStatus().execute();

                Toast.makeText(getApplicationContext(),"Nagios Server has been changed.",Toast.LENGTH_LONG).show();


            }
        });

        btn_dashboard_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same three non-empty checks as slot 1, written as a conjunction. A passing slot
                // follows the same steps as slot 1, using slot 2's keys.
                if (!TextUtils.isEmpty(sf.getString("nagios2_url",null)) && (!TextUtils.isEmpty(sf.getString("nagios2_username",null)) && (!TextUtils.isEmpty(sf.getString("nagios2_password",null)))))
                {
                    txt_dashboard_servername.setText(sf.getString("nagios2_servername", null).toUpperCase());

                    btn_dashboard_1.setBackgroundColor(Color.WHITE);
                    btn_dashboard_2.setBackgroundColor(Color.LTGRAY);
                    btn_dashboard_3.setBackgroundColor(Color.WHITE);
                    btn_dashboard_4.setBackgroundColor(Color.WHITE);

                    SharedPreferences.Editor ed = sf.edit();
                    ed.putString("ServerName", sf.getString("nagios2_servername",null));
                    ed.putString("ServerUrl", sf.getString("nagios2_url",null));
                    ed.putString("Username", sf.getString("nagios2_username",null));
                    ed.putString("Password", sf.getString("nagios2_password",null));
                    ed.putString("groupname", sf.getString("nagios2_groupkey",null));
                    ed.putString("ServerOwner", "thirdparty");
                    ed.commit();

                    username = sf.getString("nagios2_username", null);
                    password = sf.getString("nagios2_password", null);
                    serverURL = sf.getString("nagios2_url", null);

                    new getDashboardStatus().execute();

                    Toast.makeText(getApplicationContext(),"Nagios Server has been changed.",Toast.LENGTH_LONG).show();
                }
                else
                {

                    alertmessage("Not Configured!","Nagios Server is not configured! Go to Menu -> Settings -> UPDATE (Nagios URL) -> Select Server and Update");

                }



            }
        });

        btn_dashboard_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Slot 3 follows the slot 2 flow with its own keys and highlights itself.
                if (!TextUtils.isEmpty(sf.getString("nagios3_url",null)) && (!TextUtils.isEmpty(sf.getString("nagios3_username",null)) && (!TextUtils.isEmpty(sf.getString("nagios3_password",null)))))
                {

                    txt_dashboard_servername.setText(sf.getString("nagios3_servername", null).toUpperCase());

                    btn_dashboard_1.setBackgroundColor(Color.WHITE);
                    btn_dashboard_2.setBackgroundColor(Color.WHITE);
                    btn_dashboard_3.setBackgroundColor(Color.LTGRAY);
                    btn_dashboard_4.setBackgroundColor(Color.WHITE);

                    SharedPreferences.Editor ed = sf.edit();
                    ed.putString("ServerName", sf.getString("nagios3_servername",null));
                    ed.putString("ServerUrl", sf.getString("nagios3_url",null));
                    ed.putString("Username", sf.getString("nagios3_username",null));
                    ed.putString("Password", sf.getString("nagios3_password",null));
                    ed.putString("groupname", sf.getString("nagios3_groupkey",null));
                    ed.putString("ServerOwner", "thirdparty");
                    ed.commit();

                    username = sf.getString("nagios3_username", null);
                    password = sf.getString("nagios3_password", null);
                    serverURL = sf.getString("nagios3_url", null);

                    new getDashboardStatus().execute();

                    Toast.makeText(getApplicationContext(),"Nagios Server has been changed.",Toast.LENGTH_LONG).show();

                }
                else
                {
                    alertmessage("Not Configured!","Nagios Server is not configured! Go to Menu -> Settings -> UPDATE (Nagios URL) -> Select Server and Update");
                }



            }
        });

        btn_dashboard_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Slot 4 follows the slot 2 flow with its own keys and highlights itself.
                if (!TextUtils.isEmpty(sf.getString("nagios4_url",null)) && (!TextUtils.isEmpty(sf.getString("nagios4_username",null)) && (!TextUtils.isEmpty(sf.getString("nagios4_password",null)))))
                {
                    txt_dashboard_servername.setText(sf.getString("nagios4_servername", null).toUpperCase());

                    btn_dashboard_1.setBackgroundColor(Color.WHITE);
                    btn_dashboard_2.setBackgroundColor(Color.WHITE);
                    btn_dashboard_3.setBackgroundColor(Color.WHITE);
                    btn_dashboard_4.setBackgroundColor(Color.LTGRAY);

                    SharedPreferences.Editor ed = sf.edit();
                    ed.putString("ServerName", sf.getString("nagios4_servername",null));
                    ed.putString("ServerUrl", sf.getString("nagios4_url",null));
                    ed.putString("Username", sf.getString("nagios4_username",null));
                    ed.putString("Password", sf.getString("nagios4_password",null));
                    ed.putString("groupname", sf.getString("nagios4_groupkey",null));
                    ed.putString("ServerOwner", "thirdparty");
                    ed.commit();

                    username = sf.getString("nagios4_username", null);
                    password = sf.getString("nagios4_password", null);
                    serverURL = sf.getString("nagios4_url", null);

                    new getDashboardStatus().execute();
                    Toast.makeText(getApplicationContext(),"Nagios Server has been changed.",Toast.LENGTH_LONG).show();

                }
                else
                {
                    alertmessage("Not Configured!","Nagios Server is not configured! Go to Menu -> Settings -> UPDATE (Nagios URL) -> Select Server and Update");
                }

            }
        });


        btn_refresh_dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refetches using the current fields. It does not reread the preferences, so it
                // always queries the server selected most recently.
                new getDashboardStatus().execute();
            }
        });


        btn_settings_dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dashboard closes after opening settings. A later visit therefore starts it
                // afresh, and onCreate reads the active-server keys again.
                hideMenu();
                Intent i = new Intent(context, SettingsActivity.class);
                context.startActivity(i);
                finish();
            }
        });


        //Animation controls

        //INITIATING VALUES FOR DEVICE DESITY
        metrics = new DisplayMetrics();
        // metrics is filled from the default display, but the menu offset uses the resource
        // density read on the next line.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = getResources().getDisplayMetrics().density;

        menu_bg_dashboard = (FrameLayout) findViewById(R.id.menu_bg_dashboard);
        // The panel starts at translation 0, so this call slides it off to the left over 600 ms
        // rather than placing it hidden instantly.
        hideMenu();

        //Hosts OK button click
        btn_hosts_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                // The host list is opened with host_name "all". The OK host button passes state
                // "0" and the DOWN host button passes "1".
                Intent i = new Intent(context, MonitorListActivity.class);
                i.putExtra("host_name","all");
                i.putExtra("current_state", "0");
                context.startActivity(i);

            }
        });

        //Hosts DOWN button click
        btn_hosts_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                Intent i = new Intent(context, MonitorListActivity.class);
                i.putExtra("host_name","all");
                i.putExtra("current_state", "1");
                context.startActivity(i);

            }
        });

        //Services OK button click
        btn_services_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                // Service buttons pass these states: "0" for OK, "2" for the DOWN button, "1" for
                // warning, and an empty string for pending.
                Intent i = new Intent(context, ServiceListActivity.class);
                i.putExtra("host_name","all");
                i.putExtra("current_state", "0");
                context.startActivity(i);

            }
        });

        //Services DOWN button click
        btn_services_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                Intent i = new Intent(context, ServiceListActivity.class);
                i.putExtra("host_name","all");
                i.putExtra("current_state", "2");
                context.startActivity(i);

            }
        });

        //Warning Button click
        btn_warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                Intent i = new Intent(context, ServiceListActivity.class);
                i.putExtra("host_name","all");
                i.putExtra("current_state", "1");
                context.startActivity(i);

            }
        });

        //Pending Button to get the list of pending services
        btn_pending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                Intent i = new Intent(context, ServiceListActivity.class);
                i.putExtra("host_name","all");
                i.putExtra("current_state", "");
                context.startActivity(i);

            }
        });

        //Main Menu bar icon click
        btn_menu_dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getX includes the translation, so a negative X means hideMenu has pushed the
                // panel left. The check reads the live position, so a tap during a slide toggles
                // based on where the panel currently is.
                if (menu_bg_dashboard.getX ()<0)
                    showMenu();
                else
                    hideMenu();

            }
        });


        //Monitor list button click
        btn_monitorlist_dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                Intent i = new Intent(context, MonitorListActivity.class);
                i.putExtra("host_name","all");
                // The monitor list button asks for every host in every state by passing "all" for
                // both extras.
                i.putExtra("current_state", "all");
                context.startActivity(i);
            }
        });

        //Menu close button click
        btn_menuclose_dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });


        //Support button click
        btn_suupport_dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto data URI hands the message to an email app, with the
                // subject prefilled and an empty body.
                final Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Nagios Client - Need help");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.setData(Uri.parse("mailto:support@helpdesk.example"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Created here, after the listeners are set, and first shown by the task that onResume
        // starts.
        dialog = new ProgressDialog(this);

        //Greeting based on the time of day
        Date dt = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(dt);

        // The branches are tested in order, so boundary hours go to the earlier greeting. Hour 12
        // gives morning, 13 to 17 give afternoon, and 18 to 23 give evening. HOUR_OF_DAY never
        // reaches 24.
        if (c.get(Calendar.HOUR_OF_DAY) >= 0 && c.get(Calendar.HOUR_OF_DAY) <= 12)
        {
            txt_greetings_dashboard.setText("GOOD MORNING!");
        }
        else if (c.get(Calendar.HOUR_OF_DAY) >= 12 && c.get(Calendar.HOUR_OF_DAY) <= 17)
        {
            txt_greetings_dashboard.setText("GOOD AFTERNOON!");
        }
        else if (c.get(Calendar.HOUR_OF_DAY) >= 17 && c.get(Calendar.HOUR_OF_DAY) <= 24)
        {
            txt_greetings_dashboard.setText("GOOD EVENING!!");
        }



        sf = context.getSharedPreferences("com.norrarel.nagios", 0);
        // These values are the active server as last committed by a slot button.
        txt_dashboard_servername.setText(sf.getString("ServerName",null).toUpperCase());
        txt_username_dashboard.setText(sf.getString("Username",null));

        serverURL = sf.getString("ServerUrl",null);
        ServerOwner = sf.getString("ServerOwner",null);
        username = sf.getString("Username", null);
        password = sf.getString("Password", null);

        // Fetches the current messaging registration token and writes it to the debug log.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("ContentValues", "Refreshed Token: " + refreshedToken);


    }

    /**
     * Shows a titled info dialog in the app's colours. show returns immediately, so callers keep
     * running, for example to dismiss the progress dialog.
     */
    private void alertmessage(String title,String message)
    {
        new LovelyInfoDialog(this)
                .setTopColorRes(R.color.uptimeDKBlue)
                .setIcon(R.drawable.logo_small)
                .setTitle(title)
                .setMessage(message)
                .show();
    }



    private void hideMenu() {
        // Moves the panel left by 130 density-independent units converted to pixels; at density
        // 3.0 that is -390 px. Alpha stays 1, so the panel is hidden only by its position.
        menu_bg_dashboard.animate().translationX(-130*density).alpha(1f).setDuration(600).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }

    private void showMenu() {
        // Returns the panel to its laid-out position over the same 600 ms used for hiding.
        menu_bg_dashboard.animate().translationX(0).alpha(1f).setDuration(600).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }


    //Get status of targets from Server
    private class getDashboardStatus extends AsyncTask<Void, Void, Void> {


        /**
         * Runs on the UI thread before the fetch. The dialog cannot be cancelled, so the user
         * waits until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Please wait.\n"+"Loading Status.......");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // The counts are fields that outlive each run. Without this reset, every refresh would
            // add onto the previous totals.
            hosts_ok_count=0;
            service_ok_count=0;
            hosts_down_count =0;
            service_down_count=0;
            warning_count=0;
            pending_count=0;

            // The script name is appended to the server URL with no separator.
            String dataUrl = serverURL + "nath_status.php";

            WebServiceAdapter webSvcObj = new WebServiceAdapter();

            // Sends the active username and password with the request to the status script.
            String jsonProfile = webSvcObj.getJSONFromUrl(dataUrl, username, password);

            try {
                // A null response becomes the text "null", which is not a JSON object, so parsing
                // throws and control goes to the catch block.
                JSONObject statusObject = new JSONObject(String.valueOf(jsonProfile));


                 // getJSONArray throws JSONException if either key is missing or is not an array.
                 // That also sends control to the catch block.
                 hostsList = statusObject.getJSONArray("hosts");
                 servicelist = statusObject.getJSONArray("services");

                //Get the list of HOSTS
                for (int i = 0; i < hostsList.length(); i++) {

                    // A host counts as down only when its plugin_output contains "critical" in any
                    // letter case. For example, "CRITICAL - Host Unreachable" counts as down.
                    // Every other host is later counted as OK.
                    JSONObject hostObject = hostsList.getJSONObject(i);

                    String cr="CRITICAL";

                    if (((hostObject.getString("plugin_output").toLowerCase()).indexOf(cr.toLowerCase()))!=-1)
                    {

                        hosts_down_count = hosts_down_count+1;
                    }


                }

                //Get the list of Services
                for (int i = 0; i < servicelist.length(); i++) {

                    // The tests run in a fixed order. State "2" counts as down and "1" as a
                    // warning. Only services in other states are checked for pending, meaning an
                    // empty plugin_output or an output of "3". For example, state "0" with empty
                    // output counts as pending, while state "2" with empty output counts as down.
                    JSONObject serviceObject = servicelist.getJSONObject(i);


                    if (serviceObject.getString("current_state").equals("2")) {
                        service_down_count = service_down_count + 1;

                    }
                    else if  (serviceObject.getString("current_state").equals("1")) {
                        warning_count = warning_count + 1;

                    }
                    else if  ((serviceObject.getString("plugin_output").equals("")) ||(serviceObject.getString("plugin_output").equals("3")))
                    {
                        pending_count = pending_count + 1;
                    }


                }

            }
            catch (JSONException e) {
                e.printStackTrace();
                // A failed load leaves hostsList null, so neither the last lists nor counts read
                // before the error are shown.
                hostsList = null;
            }
            // The results are passed through the shared fields, not through the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread, so it can update the text views from the counts written in
            // the background.
            super.onPostExecute(aVoid);


            // Lists stay null when the status could not be loaded
            if (hostsList != null && servicelist != null) {
                // The OK counts are whatever remains after subtraction. For example, 12 hosts with
                // 3 critical give 9 OK. 10 services with 2 down, 1 warning and 1 pending give 6
                // OK.
                hosts_ok_count = hostsList.length() - hosts_down_count;

                int total_service_down=service_down_count + warning_count + pending_count;
                service_ok_count=servicelist.length() - total_service_down;


                /*set the values to the control*/
                txt_hosts_ok.setText(String.valueOf(hosts_ok_count));
                txt_hosts_down.setText(String.valueOf(hosts_down_count));

                txt_services_ok.setText(String.valueOf(service_ok_count));
                txt_services_down.setText(String.valueOf(service_down_count));

                txt_warnings.setText(String.valueOf(warning_count));
                txt_pending.setText(String.valueOf(pending_count));
            } else {
                // On failure the six text views keep their previous numbers and only the error
                // dialog appears.
                alertmessage("Connection Error!", "Unable to Connect to Nagios Server.");
            }

            // Dismissed on both paths, so the non-cancellable dialog never stays on screen after a
            // load.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }


    /**
     * Runs after onCreate at startup and again on every return to this screen, so the first status
     * load happens here rather than in onCreate.
     */
    @Override
    public void onResume(){  // After a pause OR at startup
        super.onResume();

        //Refresh your stuff here

        new getDashboardStatus().execute();

    }
}
