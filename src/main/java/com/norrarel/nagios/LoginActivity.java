/*
 * Login screen that first shows a five-page image help pager and, once that is skipped, a username
 * and password form. Preferences in the "com.norrarel.nagios" file carry state between runs:
 * FirstTimeApp hides the pager once written, and onResume reloads the saved Username, Password and
 * ServerUrl. Pressing login checks the server URL and both fields, then runs the loginUser
 * AsyncTask, which calls the login endpoint off the main thread and records the "success" field.
 * When that field is "1", the credentials are saved and DashboardActivity replaces this screen.
 */
package com.norrarel.nagios;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.yarolegovich.lovelydialog.LovelyInfoDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays a login screen to the user.
 */
public class LoginActivity extends AppCompatActivity {
    // UI references.
    ProgressDialog dialog;
    TextView UserName,PassWord;
    Button loginButton,btn_skip_login;
    ImageButton btn_setting_btn,btn_help_login;
    /**
     * Drawable ids for the help pages; showhelpview fills it before attaching the adapter, which
     * reads its length and entries.
     */
    private int[] mImages;
    ViewPager viewPager;
    /**
     * last and current are the page indexes compared and updated by calcPosition.
     */
    public int last;
    public int current;
    FrameLayout fl1,fl2,fl3,fl4,fl5,fl_dot_view;
    public String username, password;
    Context context = this;
    SharedPreferences sf;
    /**
     * success is written by loginUser in the background and read in onPostExecute; null there
     * means no usable answer.
     */
    public String success,token,firsttimeApp;
    /**
     * serverURL is loaded in onResume; null means no saved URL and blocks the login request.
     */
    public String activationCode,serverURL,activationObj;
    private static final String TAG = "LoginActivity";
    private boolean isReceiverRegistered;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // One progress dialog reused by every loginUser run.
        dialog = new ProgressDialog(this);
        fl1 = (FrameLayout)findViewById(R.id.fl1);
        fl2 = (FrameLayout)findViewById(R.id.fl2);
        fl3 = (FrameLayout)findViewById(R.id.fl3);
        fl4 = (FrameLayout)findViewById(R.id.fl4);
        fl5 = (FrameLayout)findViewById(R.id.fl5);
        fl_dot_view = (FrameLayout)findViewById(R.id.fl_dot_view);
        loginButton = (Button)findViewById(R.id.btn_login_login);
        btn_skip_login = (Button)findViewById(R.id.btn_skip_login);
        btn_setting_btn = (ImageButton)findViewById(R.id.btn_setting_btn);
        btn_help_login = (ImageButton)findViewById(R.id.btn_help_login);
        UserName = (EditText) findViewById(R.id.txt_username_login);
        PassWord = (EditText) findViewById(R.id.txt_password_login);
        btn_help_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showhelpview();
            }
        });

        btn_setting_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UseOwnActivity.class);
                context.startActivity(intent);
            }
        });
        // Hides the pager and writes FirstTimeApp, so later launches open straight on the login
        // form.
        btn_skip_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                loginButton.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                fl_dot_view.setVisibility(View.GONE);

                // Saving into preference
                sf = context.getSharedPreferences("com.norrarel.nagios", Context.MODE_PRIVATE);
                // commit writes the preference synchronously before the click handler returns.
                SharedPreferences.Editor ed = sf.edit();
                ed.putString("FirstTimeApp","Loaded");
                ed.commit();
            }
        });

        // Checks run in order: server URL, then username, then password; only when all three are
        // present does a request start. For example, an empty username sets an error on that field
        // and the password is not checked.
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                username = UserName.getText().toString();
                password = PassWord.getText().toString();

                // serverURL comes from onResume, which has run before any click can reach this
                // handler.
                if(serverURL==null)
                {
                    alertmessage("NAGIOS URL!","Nagios server's URL missing. Go to setting and update Nagios server's URL.");
                }
                else {
                    // Check if username, password is filled
                    if (TextUtils.isEmpty(username)) {
                        UserName.setError("Username field is Empty");
                    } else if (TextUtils.isEmpty(password)) {
                        PassWord.setError("Password field is Empty");
                    }

                    else {
                        // A new task object per click, because an AsyncTask instance can be
                        // executed only once.
                        new loginUser().execute();
                    }
                }
            }
        });


        // Found after the listeners are set; they touch viewPager only when clicked, after
        // onCreate has finished.
        viewPager   = (ViewPager)findViewById(R.id.view_pager);

        sf = context.getSharedPreferences("com.norrarel.nagios", Context.MODE_PRIVATE);

        // show the help pages until they have been skipped once
        firsttimeApp = sf.getString("FirstTimeApp", null);

        // Any stored value counts as skipped; only a missing key shows the help pages.
        if(firsttimeApp == null)
        {
            showhelpview();
        }
        else {

            loginButton.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            fl_dot_view.setVisibility(View.GONE);

        }

    }

    /**
     * Builds a fresh adapter each call, so the help button can reopen the pages after they were
     * skipped; FirstTimeApp is not reset here.
     */
    private void showhelpview() {
        mImages = new int[]{R.drawable.img1, R.drawable.img2, R.drawable.img3, R.drawable.img4,R.drawable.img5};
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);

        loginButton.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        fl_dot_view.setVisibility(View.VISIBLE);

        // Setting a new listener replaces the one from an earlier call, so repeated help views do
        // not stack listeners.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {

                // Positions 0 to 4 each pick a background colour and light the matching dot fl1 to
                // fl5; for example, selecting page 2 turns the pager yellow and lights only fl3.
                // Any other position changes nothing.
                if(position==0)
                {

                    viewPager.setBackgroundColor(Color.GREEN);
                    fl1.setBackground(getResources().getDrawable(R.drawable.dot_selected));
                    fl2.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl3.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl4.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl5.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));

                }
                else if(position==1)
                {
                    viewPager.setBackgroundColor(Color.BLUE);
                    fl1.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl2.setBackground(getResources().getDrawable(R.drawable.dot_selected));
                    fl3.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl4.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl5.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));

                }
                else if(position==2)
                {
                    viewPager.setBackgroundColor(Color.YELLOW);
                    fl1.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl2.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl3.setBackground(getResources().getDrawable(R.drawable.dot_selected));
                    fl4.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl5.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));

                }
                else if(position==3)
                {
                    viewPager.setBackgroundColor(Color.DKGRAY);
                    fl1.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl2.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl3.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl4.setBackground(getResources().getDrawable(R.drawable.dot_selected));
                    fl5.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));

                }
                else if(position==4)
                {
                    viewPager.setBackgroundColor(Color.CYAN);
                    fl1.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl2.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl3.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl4.setBackground(getResources().getDrawable(R.drawable.dot_not_selected));
                    fl5.setBackground(getResources().getDrawable(R.drawable.dot_selected));

                }

            }
        });

    }

    /**
     * Advances one page when the pager has not moved since the last call, except on pages 0 and 1.
     * For example, last=2 and current=2 gives current=3, moves the pager to page 3 and stores
     * last=3; last=1 with current=1 resets both to 0.
     */
    public void calcPosition() {
        current = viewPager.getCurrentItem();
        if((last==current) && (current!=1 && current!=0)){
            current = current+1;
            viewPager.setCurrentItem(current);
        }
        if(last==1 && current==1){
            last = 0;
            current = 0;
        }
        last = current;
    }

    /**
     * Shows a styled info dialog with the given title and message over this activity.
     */
    private void alertmessage(String title, String message) {
        new LovelyInfoDialog(LoginActivity.this)
                .setTopColorRes(R.color.color_uptime_dark_blue)
                .setIcon(R.drawable.logo_small)
                .setTitle(title)
                .setMessage(message)
                .show();
    }

    /**
     * Runs on every return to this screen, so a server URL or credentials saved elsewhere are
     * picked up before the next login press.
     */
    @Override
    public void onResume(){
        super.onResume();

        sf = context.getSharedPreferences("com.norrarel.nagios", Context.MODE_PRIVATE);

        // get saved credentials and server URL from the preference file
        UserName.setText(sf.getString("Username", null));
        PassWord.setText(sf.getString("Password", null));
        serverURL = sf.getString("ServerUrl", null);

    }

    /**
     * Clears the registration flag along with unregistering the local receiver.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

    /**
     * ImagePagerAdapter
     */
    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * Page count follows the image array, five entries as filled by showhelpview.
         */
        @Override
        public int getCount () {
            return mImages.length;
        }

        /**
         * Each page's key object is its ImageView itself, so identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(@SuppressWarnings("NullableProblems") View view, @SuppressWarnings("NullableProblems") Object object) {
            return view == object;
        }

        /**
         * Creates a centre-cropped ImageView for the page, adds it to the pager and returns it as
         * the page key.
         */
        @SuppressWarnings("NullableProblems")
        @Override
        public Object instantiateItem(@SuppressWarnings("NullableProblems") ViewGroup container, int position) {
            Context context = LoginActivity.this;
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(mImages[position]);
            container.addView(imageView, 0);
            return imageView;
        }

        /**
         * Removes the view that instantiateItem returned for this page.
         */
        @Override
        public void destroyItem (ViewGroup container,int position, Object object){
            container.removeView((View) object);
        }
    }

    /**
     * Sends the login request on a background thread, keeping the progress dialog up until the
     * result is handled on the UI thread.
     */
    private class loginUser extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared so the result of an earlier attempt cannot be read as this one.
            success = null;
            dialog.setMessage("Please wait........");
            // Not cancelable, so the user cannot leave the dialog while the request runs.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... url) {

            // serverURL is joined as it is, so it needs its own trailing slash for the file name
            // to start a new path segment.
            String dataUrl = serverURL +"nath_status.php?tag=login";

            Log.d("Get Login URL: ", dataUrl);
            WebServiceAdapter webSvcObj = new WebServiceAdapter();
            String jsonProfile = webSvcObj.getJSONFromUrl(dataUrl,username,password);

            // A null response skips parsing and leaves success null.
            if (jsonProfile != null) {

                try {
                    JSONObject jsonLoginObject = new JSONObject(jsonProfile);

                    // getString throws JSONException when the key is missing; the catch below
                    // leaves success null in that case.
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

            // Null covers no response, JSON that fails to parse and a missing "success" key alike.
            if (success == null) {
                alertmessage("Login Failed!", "Please check your username, password and Nagios server's URL.");
            }

            else {
                    Log.d("---Success---", success);
                    // Only the exact string "1" is a successful login; any other value, such as
                    // "0", is reported as wrong credentials.
                    if (success.equals("1")) {

                        Log.d("----Login-", "Success");

                        // Saving into preference
                        sf = context.getSharedPreferences("com.norrarel.nagios", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sf.edit();
                        ed.putString("Username", username);
                        ed.putString("Password", password);
                        ed.putString("Token", token);
                        ed.putString("isLoggedIn", "yes");
                        // Credentials and the logged-in flag are written before the dashboard
                        // opens.
                        ed.commit();

                        Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                        startActivity(intent);

                        // finish removes the login screen, so Back from the dashboard does not
                        // return here.
                        finish();

                    }

                    else {
                        alertmessage("Failed!", "Incorrect username or password.");
                    }

            }


            }
        }

}
