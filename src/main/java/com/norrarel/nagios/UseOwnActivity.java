/*
 * Lets the user edit up to four stored server profiles and choose which one is active, keeping
 * everything in one SharedPreferences file. The four slot buttons load a slot's name, URL,
 * username and password into the text fields and record that slot in nagios_servername. Saving
 * runs updateDeviceToken, which derives a notification group key from the URL, registers this
 * device's Firebase token under that key, writes the fields into the selected slot and copies the
 * slot into the active-server keys. When registration answers success, or when the close button is
 * pressed with an active account saved, loginCheck queries the active server and either reports
 * the result or opens the dashboard. Both tasks share one ProgressDialog and pass their results to
 * each other through fields.
 */
package com.norrarel.nagios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each slot is stored under keys nagios1_ to nagios4_ followed by servername, url, username,
 * password and groupkey. The active server is stored under ServerName, ServerUrl, Username,
 * Password, groupname and ServerOwner, and loginCheck reads only these.
 */
public class UseOwnActivity extends Activity {
    EditText txt_servername_useown,txt_serverurl_useown,txt_useown_usrname,txt_useown_password;
    /**
     * Holds the selected slot, one of NAGIOS1 to NAGIOS4. It starts at NAGIOS1 because onCreate
     * fills the fields from the nagios1 keys, so saving without pressing a slot button writes to
     * slot 1.
     */
    public String nagios_servername="NAGIOS1";
    Button btn_useown_nagios1, btn_useown_nagios2,btn_useown_nagios3,btn_useown_nagios4,btn_update_nagios_url;
    ImageButton btn_close_useown;
    /**
     * One dialog is shared by both tasks, and each task dismisses it before showing its own
     * message.
     */
    ProgressDialog dialog;
    SharedPreferences sf ;
    /**
     * Field initialisers run once the Activity object exists, so this is the activity itself. It
     * is used to read preferences and to start DashboardActivity.
     */
    Context context = this;
    public String password;
    public String username;
    public String serverURL;
    public String success;
    /**
     * Set from the URL field in updateDeviceToken.onPreExecute. It is sent in the registration
     * request and saved as the slot's groupkey.
     */
    public String groupname;
    /**
     * Holds the msg value of the registration response. onPostExecute starts loginCheck only when
     * this equals success.
     */
    public String jsonResult;
    /**
     * The save button sets this to "test" and the close button sets it to "close". On a successful
     * login, "test" shows a message and any other value opens the dashboard.
     */
    public String loginCheckType;
    /**
     * Holds the success value from the login response. It is reset to null at the start of every
     * loginCheck, so null afterwards means no usable answer was received.
     */
    public String successUpdate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.use_own_activity);
        dialog = new ProgressDialog(this);
        // Mode 0 is MODE_PRIVATE. Every slot key and active-server key on this screen is read from
        // and written to this one file.
        sf = context.getSharedPreferences("com.norrarel.nagios", 0);
        txt_servername_useown = (EditText) findViewById(R.id.txt_servername_useown);
        txt_serverurl_useown = (EditText) findViewById(R.id.txt_serverurl_useown);
        txt_useown_usrname = (EditText) findViewById(R.id.txt_useown_usrname);
        txt_useown_password = (EditText) findViewById(R.id.txt_useown_password);
        btn_close_useown = (ImageButton) findViewById(R.id.btn_close_useown);

        // A missing key gives null, and setText(null) shows an empty field, so on a first run slot
        // 1 appears blank.
        txt_servername_useown.setText(sf.getString("nagios1_servername", null));
        txt_serverurl_useown.setText(sf.getString("nagios1_url", null));
        txt_useown_usrname.setText(sf.getString("nagios1_username", null));
        txt_useown_password.setText(sf.getString("nagios1_password", null));

        // define button
        btn_update_nagios_url = (Button) findViewById(R.id.btn_update_nagios_url);
        btn_useown_nagios1 = (Button) findViewById(R.id.btn_useown_nagios1);
        btn_useown_nagios2 = (Button) findViewById(R.id.btn_useown_nagios2);
        btn_useown_nagios3 = (Button) findViewById(R.id.btn_useown_nagios3);
        btn_useown_nagios4 = (Button) findViewById(R.id.btn_useown_nagios4);
        // The slot labels set next show the saved name upper-cased and cut to 8 characters. A
        // missing or empty name shows EMPTY, "production" (10 characters) shows PRODUCTI, and
        // "web01" shows WEB01. isEmpty is tested first because the later branches call length()
        // and toUpperCase() on the stored value.
        txt_servername_useown.requestFocus();
        // set text to button
        // nagios 1
        if (TextUtils.isEmpty(sf.getString("nagios1_servername", null))) {btn_useown_nagios1.setText("EMPTY");}
        else if (sf.getString("nagios1_servername", null).length()>8){btn_useown_nagios1.setText(TextUtils.substring(sf.getString("nagios1_servername", null).toUpperCase(),0,8));}
        else {btn_useown_nagios1.setText(sf.getString("nagios1_servername", null).toUpperCase());}
        // nagios 2
        if (TextUtils.isEmpty(sf.getString("nagios2_servername", null))) {btn_useown_nagios2.setText("EMPTY");}
        else if (sf.getString("nagios2_servername", null).length()>8)   {btn_useown_nagios2.setText(TextUtils.substring(sf.getString("nagios2_servername", null).toUpperCase(),0,8));}
        else {btn_useown_nagios2.setText(sf.getString("nagios2_servername", null).toUpperCase());}
        // nagios 3
        if (TextUtils.isEmpty(sf.getString("nagios3_servername", null))) {btn_useown_nagios3.setText("EMPTY");}
        else if (sf.getString("nagios3_servername", null).length()>8)   {btn_useown_nagios3.setText(TextUtils.substring(sf.getString("nagios3_servername", null).toUpperCase(),0,8));}
        else {btn_useown_nagios3.setText(sf.getString("nagios3_servername", null).toUpperCase());}
        // nagios 4
        if (TextUtils.isEmpty(sf.getString("nagios4_servername", null))) {btn_useown_nagios4.setText("EMPTY");}
        else if (sf.getString("nagios4_servername", null).length()>8)   {btn_useown_nagios4.setText(TextUtils.substring(sf.getString("nagios4_servername", null).toUpperCase(),0,8));}
        else {btn_useown_nagios4.setText(sf.getString("nagios4_servername", null).toUpperCase());}

        // A slot button only changes the selection and reloads the fields from that slot's keys.
        // Nothing is written until the save button is used, so unsaved edits are replaced when
        // another slot is chosen.
        btn_useown_nagios1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This value decides which slot's keys updateDeviceToken.onPostExecute writes, so
                // it must match the keys loaded just below.
                nagios_servername = "NAGIOS1";
                txt_servername_useown.setText(sf.getString("nagios1_servername", null));
                txt_serverurl_useown.setText(sf.getString("nagios1_url", null));
                txt_useown_usrname.setText(sf.getString("nagios1_username", null));
                txt_useown_password.setText(sf.getString("nagios1_password", null));
            }
        });
        btn_useown_nagios2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nagios_servername = "NAGIOS2";
                txt_servername_useown.setText(sf.getString("nagios2_servername", null));
                txt_serverurl_useown.setText(sf.getString("nagios2_url", null));
                txt_useown_usrname.setText(sf.getString("nagios2_username", null));
                txt_useown_password.setText(sf.getString("nagios2_password", null));
            }
        });
        btn_useown_nagios3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nagios_servername = "NAGIOS3";
                txt_servername_useown.setText(sf.getString("nagios3_servername", null));
                txt_serverurl_useown.setText(sf.getString("nagios3_url", null));
                txt_useown_usrname.setText(sf.getString("nagios3_username", null));
                txt_useown_password.setText(sf.getString("nagios3_password", null));
            }
        });
        btn_useown_nagios4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nagios_servername = "NAGIOS4";
                txt_servername_useown.setText(sf.getString("nagios4_servername", null));
                txt_serverurl_useown.setText(sf.getString("nagios4_url", null));
                txt_useown_usrname.setText(sf.getString("nagios4_username", null));
                txt_useown_password.setText(sf.getString("nagios4_password", null));
            }
        });

        btn_update_nagios_url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this run as a test, so a successful loginCheck shows a message instead of
                // leaving the screen.
                loginCheckType = "test";
                // The checks stop at the first problem: an empty name, then an empty URL, then a
                // URL that URLUtil rejects. Username and password are not checked here.
                if (TextUtils.isEmpty(txt_servername_useown.getText().toString())) {
                    txt_servername_useown.setError("Server Name is Empty");
                } else if (TextUtils.isEmpty(txt_serverurl_useown.getText().toString())) {
                    txt_serverurl_useown.setError("Server URL is Empty!");
                } else if (!URLUtil.isValidUrl(txt_serverurl_useown.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "Invalid Nagios Server's URL!", Toast.LENGTH_LONG).show();
                } else{
                    // An AsyncTask instance can run only once, so each click creates a new one.
                    new updateDeviceToken().execute();
                }
            }
        });

        btn_close_useown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginCheckType = "close";
                if (loginCheckType.equals("close")){
                    // A null active Username means no account has ever been made active, so the
                    // user is told to add one. Otherwise the saved active account is tried, and
                    // loginCheck opens the dashboard if the login succeeds.
                    if(sf.getString("Username", null)== null){
                        alertmessage("Login Failed!", "Please check your username, password and Nagios server's URL. You need to add at least one Nagios account to use this Alertdesk app.");
                    } else {
                        // loginCheck reads these three keys again in doInBackground, so these
                        // assignments do not decide which account is checked.
                        username = sf.getString("Username", null);
                        password = sf.getString("Password", null);
                        serverURL = sf.getString("ServerUrl", null);
                        new loginCheck().execute();
                    }
                } else {
                    username = txt_useown_usrname.getText().toString();
                    password = txt_useown_password.getText().toString();
                    serverURL = txt_serverurl_useown.getText().toString();
                    SharedPreferences.Editor ed = sf.edit();
                    ed.putString("ServerName", sf.getString(txt_servername_useown.getText().toString(), null));
                    ed.putString("ServerUrl", sf.getString(txt_serverurl_useown.getText().toString(), null));
                    ed.putString("Username", sf.getString(txt_useown_usrname.getText().toString(), null));
                    ed.putString("Password", sf.getString(txt_useown_password.getText().toString(), null));
                    ed.putString("groupname",groupname);
                    ed.putString("ServerOwner","thirdparty");
                    ed.commit();
                    new loginCheck().execute();
                }
            }
        });

    }

    /**
     * Shows a titled message in a LovelyInfoDialog with the app's blue header and small logo. It
     * only informs the user and changes no state.
     */
    private void alertmessage(String title, String s) {

        new LovelyInfoDialog(this)
                .setTopColorRes(R.color.uptimeDKBlue)
                .setIcon(R.drawable.logo_small)
                .setTitle(title)
                .setMessage(s)
                .show();
    }

    /**
     * Performs a save: it registers the device for notifications, stores the fields in the
     * selected slot and makes that slot the active server.
     */
    private class updateDeviceToken extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is not cancelable, so the screen stays blocked until onPostExecute
            // dismisses it.
            dialog.setMessage("Please wait.\nUpdating Nagios URL and Notification Group Key.......");
            dialog.setCancelable(false);
            dialog.show();
            // derive the notification group key from the server URL
            groupname = txt_serverurl_useown.getText().toString();
            groupname = groupname.replace("https://", "nc-");
            groupname = groupname.replace("http://", "nc-");
            groupname = groupname.replace("nagios", "n");
            groupname = groupname.replace("cgi-bin", "cb");
            groupname = groupname.replace("/", "");
            groupname = groupname.replace(".", "");
            groupname = groupname.replace(":", "");

        }
        @Override
        protected Void doInBackground(Void... arg0) {
            // The base address comes from the NotificationUrl preference, with a built-in default.
            // groupname and the Firebase token are appended as they are, without URL encoding.
            String dataUrl = sf.getString("NotificationUrl", "https://alertdesk.example/fcm/api.php") + "?tag=register&appid=1&groupname=" + groupname
                    + "&phonetype=Android&token=" + FirebaseInstanceId.getInstance().getToken();
            Log.d("Register Token  URL: ", dataUrl);
            WebServiceForNotificationAdapter webSvcObj = new WebServiceForNotificationAdapter();
            String jsonProfile = webSvcObj.getJSONFromUrl(dataUrl);
            Log.d("*----jsonProfile  ",String.valueOf(jsonProfile));
            try {
                // String.valueOf turns a null response into the text "null". JSONObject rejects
                // that with a JSONException, so jsonResult is not assigned on this run.
                JSONObject jsonObject = new JSONObject(String.valueOf(jsonProfile));
                jsonResult = jsonObject.getString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The fields are saved under the selected slot whatever registration answered. Only
            // the login check at the end depends on the answer.
            SharedPreferences.Editor ed = sf.edit();
            if (nagios_servername.equals("NAGIOS1")){
                btn_useown_nagios1.setText(txt_servername_useown.getText().toString());
                ed.putString("nagios1_servername", txt_servername_useown.getText().toString());
                ed.putString("nagios1_url", txt_serverurl_useown.getText().toString());
                ed.putString("nagios1_username", txt_useown_usrname.getText().toString());
                ed.putString("nagios1_password", txt_useown_password.getText().toString());
                ed.putString("nagios1_groupkey",groupname);
                ed.commit();
            }else if (nagios_servername.equals("NAGIOS2")){
                btn_useown_nagios2.setText(txt_servername_useown.getText().toString());
                ed.putString("nagios2_servername", txt_servername_useown.getText().toString());
                ed.putString("nagios2_url", txt_serverurl_useown.getText().toString());
                ed.putString("nagios2_username", txt_useown_usrname.getText().toString());
                ed.putString("nagios2_password", txt_useown_password.getText().toString());
                ed.putString("nagios2_groupkey",groupname);
                ed.commit();
            }else if (nagios_servername.equals("NAGIOS3")){
                btn_useown_nagios3.setText(txt_servername_useown.getText().toString());
                ed.putString("nagios3_servername", txt_servername_useown.getText().toString());
                ed.putString("nagios3_url", txt_serverurl_useown.getText().toString());
                ed.putString("nagios3_username", txt_useown_usrname.getText().toString());
                ed.putString("nagios3_password", txt_useown_password.getText().toString());
                ed.putString("nagios3_groupkey",groupname);
                ed.commit();
            }else if (nagios_servername.equals("NAGIOS4")){
                btn_useown_nagios4.setText(txt_servername_useown.getText().toString());
                ed.putString("nagios4_servername", txt_servername_useown.getText().toString());
                ed.putString("nagios4_url", txt_serverurl_useown.getText().toString());
                ed.putString("nagios4_username", txt_useown_usrname.getText().toString());
                ed.putString("nagios4_password", txt_useown_password.getText().toString());
                ed.putString("nagios4_groupkey",groupname);
                ed.commit();
            }

            // The slot just saved becomes the active server.
            String slot = nagios_servername.replace("NAGIOS", "nagios");
            // The slot keys were committed just above, so these reads return the new values. For
            // example, NAGIOS3 becomes nagios3, so this line reads nagios3_servername. The slot
            // block must run first; otherwise the active keys would copy the slot's old contents.
            ed.putString("ServerName", sf.getString(slot + "_servername", null));
            ed.putString("ServerUrl", sf.getString(slot + "_url", null));
            ed.putString("Username", sf.getString(slot + "_username", null));
            ed.putString("Password", sf.getString(slot + "_password", null));
            ed.putString("groupname",sf.getString(slot + "_groupkey", null));
            ed.putString("ServerOwner","thirdparty");
            ed.commit();

            Toast.makeText(getApplicationContext(), "Nagios Server URL has been updated.", Toast.LENGTH_LONG).show();
            // Comparing from the literal means a null jsonResult just skips the login check
            // instead of throwing.
            if ("success".equals(jsonResult)){
                // Start check login
                new loginCheck().execute();

            }
        }
    }

    /**
     * Logs in to the active server's status script with the active credentials and reads the
     * success field of the reply.
     */
    private class loginCheck extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Closing the dialog first lets the shared dialog be shown again with this task's
            // message.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            successUpdate = null;
            dialog.setMessage("Please wait........");
            dialog.setCancelable(false);
            dialog.show();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            // These values come from preferences, not from the fields, so the check always targets
            // the account last made active.
            username = sf.getString("Username", null);
            password = sf.getString("Password", null);
            serverURL = sf.getString("ServerUrl", null);
            Log.d("server url",serverURL);
            // The script name is appended directly after the saved URL, so the URL must end with a
            // slash. A saved address ending in /cgi-bin/ gives /cgi-bin/nath_status.php?tag=login.
            String dataUrl = serverURL+"nath_status.php?tag=login";
            Log.d("Get Login URL: ", dataUrl);
            WebServiceAdapter webSvcObj = new WebServiceAdapter();
            String jsonProfile = webSvcObj.getJSONFromUrl(dataUrl,username,password);
            // A null response skips parsing and leaves successUpdate null.
            if (jsonProfile != null) {
                try {
                    JSONObject jsonLoginObject = new JSONObject(jsonProfile);
                    successUpdate = jsonLoginObject.getString("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Check success number
            if (successUpdate == null){
                // Null covers no response, unreadable JSON and a missing success key, and all
                // three are reported as the same login failure.
                alertmessage("Login Failed!", "Please check your username, password and Nagios server's URL.");
            }else {
                // 1 - success
                Log.d("---Success---", successUpdate);
                // Only the string "1" counts as success. Any other value, such as "0", is reported
                // as a wrong username or password.
                if (successUpdate.equals("1")) {
                    if(loginCheckType.endsWith("test")){
                        alertmessage("Success!", "Looks Good!.");
                    }else{
                        Intent intent = new Intent(context, DashboardActivity.class);
                        context.startActivity(intent);
                        // finish removes this screen, so pressing back in the dashboard does not
                        // return here.
                        finish();
                    }
                } else {
                    alertmessage("Failed!", "Incorrect username or password.");
                }
            }
        }
    }
}
