/*
 * Decides at launch whether to open the dashboard or the setup screen. If no "Username" is stored
 * it opens UseOwnActivity straight away. Otherwise it waits two seconds, reads the stored
 * username, password and server URL, waits two more seconds and runs loginUser. loginUser calls
 * the server's login script with those credentials and opens DashboardActivity only when the
 * reply's success value is "1". A missing reply, an unparsable reply or any other value leads to
 * UseOwnActivity, and every path finishes the splash screen.
 */
package com.norrarel.nagios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * The credentials are set on the main thread before loginUser is started. success is written
     * in the background and read in onPostExecute.
     */
    public String username, password, serverURL, success;
    SharedPreferences sf;
    ProgressDialog dialog;
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        dialog = new ProgressDialog(this);
        getvalues();

    }

    protected void getvalues() {

        sf = getSharedPreferences("com.norrarel.nagios", 0);

        // Only the username decides this branch. The password and server URL are read later and
        // may still be null.
        if (sf.getString("Username", null) == null) {

            Intent mInHome = new Intent(this, UseOwnActivity.class);
            startActivity(mInHome);
            finish();

        } else {

            // Because the two delays are nested, the login request starts roughly four seconds
            // after onCreate.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    username = sf.getString("Username", null);
                    password = sf.getString("Password", null);
                    serverURL = sf.getString("ServerUrl", null);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new loginUser().execute();
                        }
                    }, 2000);

                }
            }, 2000);

        }
    }


    //Login authorization
    private class loginUser extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Get json response
            String dataUrl = serverURL + "nath_status.php?tag=login";
            Log.d("Get Login URL: ", dataUrl);

            WebServiceAdapter webSvcObj = new WebServiceAdapter();
            String jsonProfile = webSvcObj.getJSONFromUrl(dataUrl, username, password);

            //Authorisation Response
            if (jsonProfile != null) {

                try {
                    JSONObject jsonLoginObject = new JSONObject(jsonProfile);
                    success = jsonLoginObject.getString("success");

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

            // A null success covers a missing reply, invalid JSON and a reply without a success
            // key, and each of these leads back to the setup screen.
            if (success == null) {

                Intent mInHome = new Intent(SplashActivity.this, UseOwnActivity.class);
                startActivity(mInHome);
                finish();

            } else {

                Log.d("---Success---", success);

                if (success.equals("1")) {

                    Log.d("----Login-", "Success");

                    Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                    startActivity(intent);
                    finish();

                } else {

                    Intent mInHome = new Intent(SplashActivity.this, UseOwnActivity.class);
                    startActivity(mInHome);
                    finish();
                }

            }

        }
    }

}
