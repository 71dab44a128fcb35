/*
 * Shows up to four stored Nagios server slots. For each slot it can fetch the group key and
 * notification state from a notification web service, and it can switch that state on or off.
 * onCreate reads the slot names from the "com.norrarel.nagios" shared preferences, greys out the
 * fetch button of any empty slot and masks the key of filled ones. Pressing a slot's button shows
 * its switch and starts getNotificationStatusGN, which fills in the real key and switch position
 * on the UI thread. Flipping a switch stores "1" or "0" in the shared status field and starts
 * updateNotificationStatus, which sends that value along with the device's Firebase token.
 */
package com.norrarel.nagios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity {

    ImageButton btn_close_settings;
    TextView txt_settings_gn1, txt_settings_gn2, txt_settings_gn3, txt_settings_gn4;
    TextView txt_settings_gk1, txt_settings_gk2, txt_settings_gk3, txt_settings_gk4;
    public String groupname, groupapikey, notify_status;
    public String groupnameNew;
    Button btn_skey_nagios1, btn_skey_nagios2, btn_skey_nagios3, btn_skey_nagios4;
    /**
     * status holds "1" or "0" from the most recent switch change. updateNotificationStatus reads
     * it on its background thread, so each listener sets it before calling execute.
     */
    public String status, whichserver;
    public int count = 0;
    public Switch sw_nagios1, sw_nagios2, sw_nagios3, sw_nagios4;
    SharedPreferences sf;
    ProgressDialog dialog;
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        dialog = new ProgressDialog(this);

        // Mode 0 is a private preferences file. SplashActivity opens the same file name, so both
        // screens see the same stored servers and credentials.
        sf = context.getSharedPreferences("com.norrarel.nagios", 0);

        btn_skey_nagios1 = (Button) findViewById(R.id.btn_skey_nagios1);
        btn_skey_nagios2 = (Button) findViewById(R.id.btn_skey_nagios2);
        btn_skey_nagios3 = (Button) findViewById(R.id.btn_skey_nagios3);
        btn_skey_nagios4 = (Button) findViewById(R.id.btn_skey_nagios4);

        txt_settings_gn1 = (TextView) findViewById(R.id.txt_settings_gn1);
        txt_settings_gn2 = (TextView) findViewById(R.id.txt_settings_gn2);
        txt_settings_gn3 = (TextView) findViewById(R.id.txt_settings_gn3);
        txt_settings_gn4 = (TextView) findViewById(R.id.txt_settings_gn4);

        txt_settings_gk1 = (TextView) findViewById(R.id.txt_settings_gk1);
        txt_settings_gk2 = (TextView) findViewById(R.id.txt_settings_gk2);
        txt_settings_gk3 = (TextView) findViewById(R.id.txt_settings_gk3);
        txt_settings_gk4 = (TextView) findViewById(R.id.txt_settings_gk4);


        // TextUtils.isEmpty is true for both null and "", so a slot that was never saved and a
        // blank one are treated alike. Disabling the button means no lookup can start for a slot
        // without a name.
        if (TextUtils.isEmpty(sf.getString("nagios1_servername", null))) {

            txt_settings_gn1.setText("NAGIOS SERVER 1 - EMPTY");
            btn_skey_nagios1.setEnabled(false);
            btn_skey_nagios1.setBackgroundColor(Color.LTGRAY);


        } else {

            // getString is read a second time here, but the check above has ruled out null, so
            // toUpperCase cannot fail.
            txt_settings_gn1.setText(sf.getString("nagios1_servername", null).toUpperCase());
            // The real key stays hidden behind this mask until a lookup for this slot returns it.
            txt_settings_gk1.setText("****-****-****-****");
        }

        if (TextUtils.isEmpty(sf.getString("nagios2_servername", null))) {

            txt_settings_gn2.setText("NAGIOS SERVER 2 - EMPTY");
            btn_skey_nagios2.setEnabled(false);
            btn_skey_nagios2.setBackgroundColor(Color.LTGRAY);

        } else {

            txt_settings_gn2.setText(sf.getString("nagios2_servername", null).toUpperCase());
            txt_settings_gk2.setText("****-****-****-****");
        }

        if (TextUtils.isEmpty(sf.getString("nagios3_servername", null))) {

            txt_settings_gn3.setText("NAGIOS SERVER 3 - EMPTY");
            btn_skey_nagios3.setEnabled(false);
            btn_skey_nagios3.setBackgroundColor(Color.LTGRAY);

        } else {

            txt_settings_gn3.setText(sf.getString("nagios3_servername", null).toUpperCase());
            txt_settings_gk3.setText("****-****-****-****");
        }

        if (TextUtils.isEmpty(sf.getString("nagios4_servername", null))) {

            txt_settings_gn4.setText("NAGIOS SERVER 4 - EMPTY");
            btn_skey_nagios4.setEnabled(false);
            btn_skey_nagios4.setBackgroundColor(Color.LTGRAY);

        } else {

            txt_settings_gn4.setText(sf.getString("nagios4_servername", null).toUpperCase());
            txt_settings_gk4.setText("****-****-****-****");
        }


        //Send Nagios 1 GroupKey to get Notification Status
        btn_skey_nagios1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // sw_nagios1 is assigned further down in onCreate, but click callbacks only run
                // after onCreate has returned, so the field is set by the time this runs.
                sw_nagios1.setVisibility(View.VISIBLE);

                // The first argument is the slot tag that onPostExecute uses to pick the row to
                // fill. The second is the stored group key, which the task sends as the groupname
                // query value.
                new getNotificationStatusGN().execute("nagios1", sf.getString("nagios1_groupkey", null));

            }
        });


        //Send Nagios 2 GroupKey to get Notification Status
        btn_skey_nagios2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sw_nagios2.setVisibility(View.VISIBLE);

                new getNotificationStatusGN().execute("nagios2", sf.getString("nagios2_groupkey", null));

            }
        });


        //Send Nagios 3 GroupKey to get Notification Status
        btn_skey_nagios3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sw_nagios3.setVisibility(View.VISIBLE);

                new getNotificationStatusGN().execute("nagios3", sf.getString("nagios3_groupkey", null));

            }
        });


        //Send Nagios 4 GroupKey to get Notification Status
        btn_skey_nagios4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sw_nagios4.setVisibility(View.VISIBLE);

                new getNotificationStatusGN().execute("nagios4", sf.getString("nagios4_groupkey", null));

            }
        });


        // The switches are looked up after the click listeners that use them are registered. This
        // works because those listeners cannot fire during onCreate.
        sw_nagios1 = (Switch) findViewById(R.id.sw_nagios1);
        sw_nagios2 = (Switch) findViewById(R.id.sw_nagios2);
        sw_nagios3 = (Switch) findViewById(R.id.sw_nagios3);
        sw_nagios4 = (Switch) findViewById(R.id.sw_nagios4);

        // Each switch stays hidden until its slot's button is pressed, so a slot's state can only
        // be changed after a lookup has been started.
        sw_nagios1.setVisibility(View.GONE);
        sw_nagios2.setVisibility(View.GONE);
        sw_nagios3.setVisibility(View.GONE);
        sw_nagios4.setVisibility(View.GONE);


        //Switch Listener for server 1
        sw_nagios1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // For example, turning switch 1 on sets the label to "ON" and status to "1", then
                // sends nagios1_groupkey. Turning it off sends the same key with status "0".
                if (isChecked) {

                    sw_nagios1.setText("ON");

                    status = "1";
                    new updateNotificationStatus().execute(sf.getString("nagios1_groupkey", null));

                } else {

                    sw_nagios1.setText("OFF");

                    status = "0";
                    new updateNotificationStatus().execute(sf.getString("nagios1_groupkey", null));

                }

            }
        });


        //Switch Listener for server 2
        sw_nagios2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    sw_nagios2.setText("ON");

                    status = "1";
                    new updateNotificationStatus().execute(sf.getString("nagios2_groupkey", null));

                } else {

                    sw_nagios2.setText("OFF");

                    status = "0";
                    new updateNotificationStatus().execute(sf.getString("nagios2_groupkey", null));

                }

            }
        });


        //Switch Listener for server 3
        sw_nagios3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    sw_nagios3.setText("ON");

                    status = "1";
                    new updateNotificationStatus().execute(sf.getString("nagios3_groupkey", null));

                } else {

                    sw_nagios3.setText("OFF");

                    status = "0";
                    new updateNotificationStatus().execute(sf.getString("nagios3_groupkey", null));

                }

            }
        });


        //Switch Listener for server 4
        sw_nagios4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    sw_nagios4.setText("ON");

                    status = "1";
                    new updateNotificationStatus().execute(sf.getString("nagios4_groupkey", null));

                } else {

                    sw_nagios4.setText("OFF");

                    status = "0";
                    new updateNotificationStatus().execute(sf.getString("nagios4_groupkey", null));

                }

            }
        });


        //Close Settings page
        btn_close_settings = (ImageButton) findViewById(R.id.btn_close_settings);
        btn_close_settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Finishing after starting the dashboard removes this screen from the back stack.
                Intent intent = new Intent(context, DashboardActivity.class);
                context.startActivity(intent);
                finish();
            }

        });


        //Update URL
        Button btn_updateurl_settings = (Button) findViewById(R.id.btn_updateurl_settings);
        btn_updateurl_settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // This activity is not finished here, so pressing back from UseOwnActivity returns
                // to the settings screen.
                Intent intent = new Intent(context, UseOwnActivity.class);
                context.startActivity(intent);
            }
        });

    }


    //Update Notification Status
    private class updateNotificationStatus extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... params) {

            // The key is copied into the outer groupnameNew field, which is shared by every
            // running instance of this task.
            groupnameNew = params[0];

            // The query is appended to the stored NotificationUrl, or to the built-in default when
            // none is saved. The token, key and status are concatenated as they are.
            String dataUrl = sf.getString("NotificationUrl", "https://alerts-api.example/fcm/api.php") + "?tag=updatestatusnew&token=" + FirebaseInstanceId.getInstance().getToken() + "&groupname=" + groupnameNew + "&status=" + status;
            WebServiceForNotificationAdapter webSvcObj = new WebServiceForNotificationAdapter();

            String jsonProfile = webSvcObj.getJSONFromUrl(dataUrl);
            Log.d("*----jsonProfile  ", String.valueOf(jsonProfile));

            try {
                // String.valueOf turns a null reply into the text "null", which JSONObject rejects
                // with a JSONException. That exception is caught below, so a failed request only
                // produces a stack trace.
                JSONObject json = new JSONObject(String.valueOf(jsonProfile));
                String success = json.getString("success");
                if (success.equals("1")) {

                } else {

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is only dismissed when it is showing, so this does nothing if the dialog
            // was never opened.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }



    //Get Notification Status & Group Key for Nagios server
    private class getNotificationStatusGN extends AsyncTask<String, Void, Void> {
        // Each lookup keeps its own slot and result, so overlapping lookups fill their own rows.
        String whichserver, groupnameNew, notify_status, groupapikey;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... params) {

            // groupapikey stays null when the request fails or the reply cannot be parsed.
            notify_status = "0";
            whichserver = params[0];
            groupnameNew = params[1];

            // This uses the same base URL rule as updateNotificationStatus. The key is sent as
            // groupname along with the device's Firebase token.
            String dataUrl = sf.getString("NotificationUrl", "https://alerts-api.example/fcm/api.php") + "?tag=getstatusgn&groupname=" + groupnameNew + "&token=" + FirebaseInstanceId.getInstance().getToken();

            WebServiceForNotificationAdapter webSvcObj = new WebServiceForNotificationAdapter();

            String jsonProfile = webSvcObj.getJSONFromUrl(dataUrl);
            Log.d("*----jsonProfile  ", String.valueOf(jsonProfile));

            try {

                JSONObject json = new JSONObject(String.valueOf(jsonProfile));
                // The reply must look like {"user":{"notify_status":…,"groupapikey":…}}. A missing
                // object or key throws before groupapikey is assigned, which leaves it null.
                JSONObject jsonObject = json.getJSONObject("user");

                notify_status = jsonObject.getString("notify_status");
                groupapikey = jsonObject.getString("groupapikey");

                // Any flag other than exactly "1" is normalised to "0". For example, "true" or "2"
                // both end up shown as OFF.
                if (notify_status.equals("1")) {

                    notify_status = "1";

                } else {

                    notify_status = "0";

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A failed lookup leaves the row, its key and its switch as they were.
            if (groupapikey == null) {
                return;
            }
            // The slot tag selects the row. A tag other than nagios1 to nagios4 matches no branch,
            // so nothing on screen changes.
            if (whichserver.equals("nagios1")) {

                txt_settings_gk1.setText(groupapikey);

                if (notify_status.equals("1")) {

                    sw_nagios1.setChecked(true);
                    sw_nagios1.setText("ON");

                } else {

                    sw_nagios1.setChecked(false);
                    sw_nagios1.setText("OFF");

                }

            } else if (whichserver.equals("nagios2")) {

                txt_settings_gk2.setText(groupapikey);

                if (notify_status.equals("1")) {

                    sw_nagios2.setChecked(true);
                    sw_nagios2.setText("ON");

                } else {

                    sw_nagios2.setChecked(false);
                    sw_nagios2.setText("OFF");

                }

            } else if (whichserver.equals("nagios3")) {

                txt_settings_gk3.setText(groupapikey);

                if (notify_status.equals("1")) {

                    sw_nagios3.setChecked(true);
                    sw_nagios3.setText("ON");

                } else {

                    sw_nagios3.setChecked(false);
                    sw_nagios3.setText("OFF");

                }

            } else if (whichserver.equals("nagios4")) {

                txt_settings_gk4.setText(groupapikey);

                if (notify_status.equals("1")) {

                    sw_nagios4.setChecked(true);
                    sw_nagios4.setText("ON");

                } else {

                    sw_nagios4.setChecked(false);
                    sw_nagios4.setText("OFF");

                }

            }

        }
    }


}
