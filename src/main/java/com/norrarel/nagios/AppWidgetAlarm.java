/*
 * Schedules, fires once and cancels the "com.norrarel.nagios.AUTO_UPDATE" broadcast through
 * AlarmManager. All three methods build the same broadcast intent under the same request code, so
 * their PendingIntents match, which is what lets stopAlarm cancel an alarm set by startAlarm or
 * firstTimeLoad. Each call fetches the AlarmManager again and keeps it in a field.
 */
package com.norrarel.nagios;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class AppWidgetAlarm {

    private final int INTERVAL_MILLIS = 1;

    /**
     * Request code shared by every PendingIntent here; if one method used a different value,
     * cancel would no longer match the scheduled alarm.
     */
    private final int ALARM_ID = 900000;
    private Context mContext;
    private AlarmManager alarmManager;

    public AppWidgetAlarm(Context context) {
        mContext = context;
    }

    public void startAlarm() {
        Log.d("ALARM;","-----startAlarm-----");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The first trigger is the current wall-clock time plus INTERVAL_MILLIS, so with 1 it
        // fires one millisecond from now.
        calendar.add(Calendar.MILLISECOND,INTERVAL_MILLIS);
        Intent intentAlarm = new Intent("com.norrarel.nagios.AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC alarms are not delivered while the device sleeps; they wait until it wakes, unlike
        // the RTC_WAKEUP one-shot in firstTimeLoad.
        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        /**
        Repeats the update broadcast every INTERVAL_MILLIS.
         **/
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL_MILLIS, pendingIntent);
    }

    public void firstTimeLoad() {
        Log.d("ALARM;","-----FirstTimeLoad-----");
        Intent intentAlarm = new Intent("com.norrarel.nagios.AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        /* One-shot update broadcast; the trigger time is already past, so it fires right away */
        alarmManager.set(AlarmManager.RTC_WAKEUP, 5000, pendingIntent);
    }

    public void stopAlarm() {
        Intent intentAlarm = new Intent("com.norrarel.nagios.AUTO_UPDATE");
        // Same action and request code as the scheduling methods, so the AlarmManager cancel below
        // matches and removes the alarm set under them.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

}
