/*
 * Schedules a fixed downtime for the host named in the launching intent. The start and end buttons
 * each open a date dialog and a time dialog. updateDate and updateTime write the picked values as
 * "M-D-YYYY H:M:00" into the chosen label, and updateTime uses compareDate to reject an end that
 * is not after the start. Submit checks both labels and the comment, then submitDowntimeSchedule
 * reads settings, labels and intent extras on the main thread and sends a GET command to the
 * server's cmd.cgi in the background. The result appears in a dialog. The shared m* fields and
 * StartTimeEnd tie the dialog callbacks to whichever label is being edited.
 */
package com.norrarel.nagios;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.yarolegovich.lovelydialog.LovelyInfoDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the extras "host_name" and "commandno", which are read only when the user submits.
 */
public class ScheduleDowntimeActivity extends Activity {
    Button btn_submit_schedule_downtime, btn_starttime_schedule_downtime, btn_endtime_schedule_downtime;
    ProgressDialog dialog;
    ImageButton btn_close_schedule_downtime;
    TextView txt_starttime_schedule_downtime, txt_endtime_schedule_downtime;
    EditText txt_comment_schedule_downtime;
    CheckBox chk_all_child_schedule_downtime;

    /**
     * Filled in onPreExecute on the main thread, so the background request reads no views.
     */
    private String serverURL, username, password, hostname, comment, startt, endt;

    Context context = this;
    /**
     * Taken once when the activity is built; the m* fields start at that moment so the first
     * dialogs open at the current date and time.
     */
    final Calendar calendar = Calendar.getInstance();
    /**
     * After a pick these keep the last picked values, so start and end dialogs share them and each
     * dialog opens where the previous one left off.
     */
    private int mYear = calendar.get(Calendar.YEAR), mMonth = calendar.get(Calendar.MONTH),
            mDay = calendar.get(Calendar.DAY_OF_MONTH), mHour = calendar.get(Calendar.HOUR_OF_DAY),
            mMinute = calendar.get(Calendar.MINUTE);
    /**
     * Selects the label the dialog callbacks write to: "starttime" means the start label, and any
     * other value means the end label.
     */
    private String StartTimeEnd = "starttime";
    /**
     * Default that onPreExecute replaces with the "commandno" extra before the request is built.
     */
    private String commandno="55";
    /**
     * Sent as childoptions; the checkbox toggles it between "1" and "0".
     */
    private String allchildyesno="0";

    /**
     * Ids accepted by createdDialog.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.schedule_downtime_activity);

        dialog = new ProgressDialog(this);

        btn_close_schedule_downtime = (ImageButton) findViewById(R.id.btn_close_schedule_downtime);
        btn_starttime_schedule_downtime = (Button) findViewById(R.id.btn_starttime_schedule_downtime);
        btn_endtime_schedule_downtime = (Button) findViewById(R.id.btn_endtime_schedule_downtime);
        btn_submit_schedule_downtime = (Button) findViewById(R.id.btn_submit_schedule_downtime);

        txt_comment_schedule_downtime = (EditText) findViewById(R.id.txt_comment_schedule_downtime);
        txt_starttime_schedule_downtime = (TextView) findViewById(R.id.txt_starttime_schedule_downtime);
        txt_endtime_schedule_downtime = (TextView) findViewById(R.id.txt_endtime_schedule_downtime);

        chk_all_child_schedule_downtime = (CheckBox) findViewById(R.id.chk_all_child_schedule_downtime);
        chk_all_child_schedule_downtime.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                CheckBox chk = ((CheckBox) view);
                if(chk.isChecked()) allchildyesno = "1";
                else allchildyesno = "0";
            }
        });

        btn_starttime_schedule_downtime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The date dialog is shown last so it sits on top. The user therefore picks the
                // date first and then the time in the dialog underneath. This order matters
                // because updateDate replaces the text and updateTime appends to its date.
                StartTimeEnd="starttime";
                ScheduleDowntimeActivity.this.createdDialog(TIME_DIALOG_ID).show();
                ScheduleDowntimeActivity.this.createdDialog(DATE_DIALOG_ID).show();
            }
        });
        btn_endtime_schedule_downtime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same dialog order as the start button, but here updateTime also checks the end
                // against the start.
                StartTimeEnd="endtime";
                ScheduleDowntimeActivity.this.createdDialog(TIME_DIALOG_ID).show();
                ScheduleDowntimeActivity.this.createdDialog(DATE_DIALOG_ID).show();
            }
        });

        btn_submit_schedule_downtime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String sTime= String.valueOf(txt_starttime_schedule_downtime.getText());
                String eTime=String.valueOf(txt_endtime_schedule_downtime.getText());
                String comments=String.valueOf(txt_comment_schedule_downtime.getText());

                // This placeholder is what the time callbacks write after a rejected pick, so it
                // marks a time that must be chosen again.
                if(sTime.equals("00-00-0000 00:00:00")||eTime.equals("00-00-0000 00:00:00")){

                    alertmessage("Invalid Time!", "Please check Start time and End Time.");
                }
                else if(comments.equals("")){

                    alertmessage("No Comment!", "Comment was not entered.");
                } else {
                    // The task reads its inputs in onPreExecute, so the labels and comment are
                    // taken as they are at this moment.
                    new submitDowntimeSchedule().execute();

                }
            }
        });

        btn_close_schedule_downtime.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
    }
    /**
     * Builds a new dialog on each call, starting from the m* fields; an unknown id returns null.
     */
    protected Dialog createdDialog(int id)
    {
        Dialog dl = null;
        switch (id)
        {
            case DATE_DIALOG_ID: {
                DatePickerDialog dpDialog = new DatePickerDialog(this, R.style.TimePickerTheme,
                        mDateSetListener, mYear, mMonth, mDay);
                dl=dpDialog;

                // Only dates from now up to one month ahead can be picked
                Calendar maxDate = Calendar.getInstance();
                // Calendar clamps the day when adding a month, so the last day allowed is never
                // past the end of the next month.
                maxDate.add(Calendar.MONTH, 1);
                long maxDateMillis = maxDate.getTimeInMillis();
                dpDialog.getDatePicker().setMaxDate(maxDateMillis);
                // Earlier days cannot be picked, while today stays selectable.
                dpDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                break;
            }
            case TIME_DIALOG_ID: {
                // Shows a 12- or 24-hour clock to match the device setting.
                TimePickerDialog tpDialog = new TimePickerDialog(this, R.style.TimePickerTheme,
                        mTimeSetListener, mHour, mMinute, DateFormat.is24HourFormat(this));
                dl=tpDialog;
                break;
            }
        }
        return dl;
    }

    /**
     * Stores the picked date and rewrites the active label with the date alone; the later time
     * pick completes it.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDate();
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            mHour = hourOfDay;
            mMinute = minute;
            Calendar cal = Calendar.getInstance();
            // Rejects only when the picked day is today and the picked hour is before the current
            // hour; at 14:30, 13:59 is rejected while 14:10 passes this test.
            if(mYear==cal.get(Calendar.YEAR) && mMonth==cal.get(Calendar.MONTH)&&mDay==cal.get(Calendar.DAY_OF_MONTH) && (mHour < cal.get(Calendar.HOUR_OF_DAY)))
            {
                Toast.makeText(ScheduleDowntimeActivity.this, "Please set future time.", Toast.LENGTH_LONG).show();
                // The rejected label gets the placeholder, which the submit button refuses.
                if (StartTimeEnd.equals("starttime")) {
                    txt_starttime_schedule_downtime.setText("00-00-0000 00:00:00");
                } else {
                    txt_endtime_schedule_downtime.setText("00-00-0000 00:00:00");
                }
            } else {
                updateTime();
            }

        }
    };

    /**
     * Calendar months count from 0, hence mMonth + 1; month 2, day 5 gives "3-5-", the year and a
     * trailing space that updateTime splits on.
     */
    private void updateDate()
    {
        if (StartTimeEnd.equals("starttime")) {
            txt_starttime_schedule_downtime.setText(new StringBuilder().append(mMonth + 1).append("-").append(mDay).append("-").append(mYear).append(" "));
        } else {
            txt_endtime_schedule_downtime.setText(new StringBuilder().append(mMonth + 1).append("-").append(mDay).append("-").append(mYear).append(" "));
        }
    }

    /**
     * Keeps the date part of the active label, the text before the first space, and appends the
     * picked time; for the end label it then requires the end to come after the start.
     */
    public void updateTime()
    {
        if (StartTimeEnd.equals("starttime")) {
            // Appends "H:M:00" unpadded to the date, replacing any earlier time; for example, hour
            // 9 and minute 5 give "9:5:00". SimpleDateFormat parsing in compareDate still accepts
            // single digits.
            String timePicked = String.valueOf(new StringBuilder().append(txt_starttime_schedule_downtime.getText().toString().split(" ")[0]).append(" ").append(mHour).append(":").append(mMinute).append(":00"));
            txt_starttime_schedule_downtime.setText(timePicked);
        } else {
            String timePicked = String.valueOf(new StringBuilder().append(txt_endtime_schedule_downtime.getText().toString().split(" ")[0]).append(" ").append(mHour).append(":").append(mMinute).append(":00"));
            txt_endtime_schedule_downtime.setText(timePicked);

            String sTime= String.valueOf(txt_starttime_schedule_downtime.getText());
            String eTime=String.valueOf(txt_endtime_schedule_downtime.getText());
            // The start label is read as it stands, so the end is checked against whatever start
            // was last written.
            String valdata=compareDate(sTime,eTime);
            if(valdata.equals("bigger")) {
                txt_endtime_schedule_downtime.setText(timePicked);
            } else {
                alertmessage("Invalid Time!", "End time can not be smaller than Start time.");
                // A rejected end is reset to the placeholder, so submit stays blocked until a
                // valid end is picked.
                txt_endtime_schedule_downtime.setText("00-00-0000 00:00:00");
            }
        }
    }

    /**
     * Returns "bigger" only when date1 is strictly earlier than date2; equal times give "smaller",
     * so a zero-length downtime is refused.
     */
    private String compareDate(String date1,String date2){
        Log.d("Date1 Date2: ","Date1---"+date1+" Date2--"+date2);
        // The pattern's two-digit fields still parse the single digits updateDate and updateTime
        // write, such as "3-5-" or "9:5".
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        Date d1 = null;
        Date d2 = null;
        String result="";
        try {
            d1 = sdf.parse(date1);
            d2 = sdf.parse(date2);
        } catch (ParseException e) {
            // A start or end without a whole date and time is never accepted.
            e.printStackTrace();
            return "smaller";
        }

        if (d1.getTime() < d2.getTime()) {
            result="bigger";
            Log.d("CurrentTime: ","Bigger");
        } else {
            Log.d("CurrentTime: ","Smaller");
            result="smaller";
        }
        return result;
    }

    private void alertmessage(String title, String msg){
        new LovelyInfoDialog(this)
                .setTopColorRes(R.color.color_uptime_dark_blue)
                .setIcon(R.drawable.logo_small)
                .setTitle(title)
                .setMessage(msg)
                .show();
    }

    /**
     * Sends the downtime command and reports the outcome; jsonProfile carries the raw reply from
     * doInBackground to onPostExecute.
     */
    private class submitDowntimeSchedule extends AsyncTask<Void,Void,Void> {
        String jsonProfile;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SharedPreferences settings = context.getSharedPreferences("com.norrarel.nagios", 0);
            serverURL = settings.getString("ServerUrl", null);
            username = settings.getString("Username", null);
            password = settings.getString("Password", null);
            comment = txt_comment_schedule_downtime.getText().toString();
            startt = txt_starttime_schedule_downtime.getText().toString();
            endt = txt_endtime_schedule_downtime.getText().toString();

            // Extras are read again on each submit, so the intent's command number replaces the
            // field default every time.
            Bundle bundle = getIntent().getExtras();
            hostname= bundle.getString("host_name");
            commandno= bundle.getString("commandno");

            dialog.setMessage("Please wait.\nLoading Status.......");
            // Not cancelable, so the user cannot leave the wait state before onPostExecute
            // dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        }
        @Override
        protected Void doInBackground(Void... params) {

            // Only the comment is URI-encoded; the host name and times go in as they are, and
            // their spaces are escaped on the next line.
            String dataUrl = serverURL+"cgi-bin/cmd.cgi?cmd_typ="+commandno+"&cmd_mod=2&host="+hostname+"&com_data="+Uri.encode(comment)+"&trigger=0&start_time="+startt+"&end_time="+endt+"&fixed=1&childoptions="+allchildyesno+"&btnSubmit=Commit";
            // Spaces come from the time labels, as in "M-D-YYYY H:M:00"; the encoded comment
            // already has none.
            dataUrl=dataUrl.replaceAll(" ", "%20");
            Log.d("Get Dashboard URL: ",dataUrl);
            WebServiceAdapter webSvcObj = new WebServiceAdapter();
            jsonProfile = webSvcObj.getJSONFromUrl(dataUrl, username, password);

            try
            {
                JSONObject obj = new JSONObject(String.valueOf(jsonProfile));

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);

            // Dismissed before the result dialog so the two are never shown together.
            if (dialog.isShowing()){ dialog.dismiss(); }
            // cmd.cgi answers in HTML, so only a missing reply is a failure.
            if (jsonProfile == null) {
                alertmessage("Failed!", "Downtime Schedule could not be updated. Please check the times and the Nagios server.");
            } else {
                alertmessage("Success!", "Downtime Schedule has been updated successfully.");
            }
        }
    }
}
