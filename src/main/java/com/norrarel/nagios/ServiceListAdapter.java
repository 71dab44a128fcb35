/*
 * Turns each service map built by ServiceListActivity into one list row, converting raw status
 * values into display text and colours. getView picks the row's map by position and formats the
 * last and next check times in the device's time zone. It trims the intervals to whole minutes,
 * shows YES for each flag equal to "1" and NO otherwise, and colours the period, downtime and
 * state badges. The adapter keeps a reference to the caller's list and reads it only through
 * getCount and getView.
 */
package com.norrarel.nagios;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ServiceListAdapter extends BaseAdapter {

    // Declare Variables
    Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> data;
    /**
     * Map of the row currently being drawn; each getView call overwrites it.
     */
    HashMap<String, String> resultp = new HashMap<String, String>();

    public ServiceListAdapter(Context context,
                                       ArrayList<HashMap<String, String>> arraylist) {
        this.context = context;
        data = arraylist;
    }

    @Override
    public int getCount() {
        // The row count is simply the size of the list passed in.
        return data.size();
    }

    @Override
    public String getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Declare Variables
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view is inflated on every call and convertView is never reused, so each row
        // starts from the layout's default backgrounds and no colour carries over from another
        // row.
        View itemView = inflater.inflate(R.layout.hosts_service_list_item_activity, parent, false);
        // Get the position
        resultp = data.get(position);

        TextView txt_hostname_servicelist = (TextView) itemView.findViewById(R.id.txt_hostname_servicelist);
        TextView service_description = (TextView) itemView.findViewById(R.id.txt_service_desc_servicedetails);
        TextView plugin_output = (TextView) itemView.findViewById(R.id.txt_plugin_output_servicedetails);
        TextView last_check = (TextView) itemView.findViewById(R.id.txt_last_check_servicedetails);
        TextView next_check = (TextView) itemView.findViewById(R.id.txt_next_check_servicedetails);
        TextView check_interval = (TextView) itemView.findViewById(R.id.txt_check_interval_servicedetails);
        TextView retry_interval = (TextView) itemView.findViewById(R.id.txt_retry_interval_servicedetails);
        TextView notifications_enabled = (TextView) itemView.findViewById(R.id.txt_notification_servicedetails);
        TextView active_checks_enabled = (TextView) itemView.findViewById(R.id.txt_activechecks_servicedetails);
        TextView passive_checks_enabled = (TextView) itemView.findViewById(R.id.txt_passivechecks_servicedetails);
        TextView flap_detection_enabled = (TextView) itemView.findViewById(R.id.txt_flapping_detection_servicedetails);
        TextView is_flapping = (TextView) itemView.findViewById(R.id.txt_flapping_servicedetails);

        TextView check_period = (TextView) itemView.findViewById(R.id.txt_check_period_servicedetails);
        TextView notification_period = (TextView) itemView.findViewById(R.id.txt_notification_period_servicedetails);
        TextView status = (TextView) itemView.findViewById(R.id.txt_statusonoff_servicedetails);
        TextView scheduled_downtime_depth = (TextView) itemView.findViewById(R.id.txt_scheduled_downtime_servicedetails);

        txt_hostname_servicelist.setText(resultp.get(ServiceListActivity.HOST_NAME));
        service_description.setText(resultp.get(ServiceListActivity.SERVICE_DESCRIPTION));
        plugin_output.setText(resultp.get(ServiceListActivity.PLUGIN_OUTPUT));


        TimeZone tz = TimeZone.getDefault();

        final TimeZone timeZone = TimeZone.getTimeZone(tz.getID()); //local time zone

        // last_check and next_check are seconds since the epoch; multiplying by 1000L gives the
        // milliseconds Date expects, e.g. "1500000000" becomes 1500000000000.
        Date last_check_value = new Date(Integer.parseInt(resultp.get(ServiceListActivity.LAST_CHECK))* 1000L);
        // 12-hour clock with an AM/PM marker, in the time zone set on the next line.
        SimpleDateFormat jdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        jdf.setTimeZone(timeZone); //local tzn.


        Date next_check_value = new Date(Integer.parseInt(resultp.get(ServiceListActivity.NEXT_CHECK))* 1000L);


        last_check.setText(jdf.format(last_check_value));
        next_check.setText(jdf.format(next_check_value));

        // Intervals arrive with a decimal part and only the text before the first dot is kept,
        // e.g. "5.000000" gives "5" and shows "5 Min".
        int index = resultp.get(ServiceListActivity.CHECK_INTERVAL).indexOf(".");
        String check_interval_formatted =  resultp.get(ServiceListActivity.CHECK_INTERVAL).substring(0, index);
        int index1 = resultp.get(ServiceListActivity.RETRY_INTERVAL).indexOf(".");
        String retry_interval_formatted =  resultp.get(ServiceListActivity.RETRY_INTERVAL).substring(0, index1);

        check_interval.setText(check_interval_formatted +" Min");
        retry_interval.setText(retry_interval_formatted +" Min");

        // Each flag shows YES only for exactly "1"; any other value, including "0", shows NO.
        if(resultp.get(ServiceListActivity.NOTIFICATIONS_ENABLE).equals("1")){
            notifications_enabled.setText("YES");
        }else{
            notifications_enabled.setText("NO");
        }


        if(resultp.get(ServiceListActivity.ACTIVE_CHECKS_ENABLED).equals("1")){
            active_checks_enabled.setText("YES");
        }else{
            active_checks_enabled.setText("NO");
        }


        if(resultp.get(ServiceListActivity.PASSIVE_CHECKS_ENABLED).equals("1")){
            passive_checks_enabled.setText("YES");
        }else{
            passive_checks_enabled.setText("NO");
        }


        if(resultp.get(ServiceListActivity.FLAP_DETECTION_ENABLED).equals("1")){
            flap_detection_enabled.setText("YES");
        }else{
            flap_detection_enabled.setText("NO");
        }


        if(resultp.get(ServiceListActivity.IS_FLAPPING).equals("1")){
            is_flapping.setText("YES");
        }else{
            is_flapping.setText("NO");
        }

        // The check badge is green with the check period name when active checks are on and red
        // with OFF otherwise; the notification badge below follows the same rule with its own flag
        // and period.
        if(resultp.get(ServiceListActivity.ACTIVE_CHECKS_ENABLE).equals("1")){
            check_period.setText("Check: " + resultp.get(MonitorListActivity.CHECK_PERIOD));
            check_period.setBackgroundResource(R.drawable.round_layout_green);
        }else{
            check_period.setText("Check: OFF");
            check_period.setBackgroundResource(R.drawable.round_layout_red);
        }

        if(resultp.get(ServiceListActivity.NOTIFICATION_ENABLE).equals("1")){
            notification_period.setText("Notification: " + resultp.get(MonitorListActivity.NOTIFICATION_PERIOD));
            notification_period.setBackgroundResource(R.drawable.round_layout_green);
        }else{
            notification_period.setText("Notification: OFF");
            notification_period.setBackgroundResource(R.drawable.round_layout_red);
        }


        // Any depth other than "0" shows YES, since downtimes can overlap; "0" shows NO.
        if(!resultp.get(ServiceListActivity.SCHEDULED_DOWNTIME_DEPTH).equals("0")){
            scheduled_downtime_depth.setText("YES");
            scheduled_downtime_depth.setBackgroundResource(R.drawable.round_layout_red);
        }else{
            scheduled_downtime_depth.setText("NO");
        }

        // States "0", "1" and "2" show OK, WR and CR on green, yellow and red; any other value
        // shows UN on gray. For every state but "0", the plugin output gets the same background
        // colour as the badge.
        String current_status = resultp.get(MonitorListActivity.CURRENT_STATE);
        if(current_status.equals("0")){
            status.setText("OK");
            status.setBackgroundResource(R.drawable.round_layout_green);
        }else if(current_status.equals("1")){
            status.setBackgroundResource(R.drawable.round_layout_yellow);
            plugin_output.setBackgroundResource(R.drawable.round_layout_yellow);
            status.setText("WR");
        }else if(current_status.equals("2")){
            status.setBackgroundResource(R.drawable.round_layout_red);
            plugin_output.setBackgroundResource(R.drawable.round_layout_red);
            status.setText("CR");
        }else{
            status.setBackgroundResource(R.drawable.round_layout_gray);
            plugin_output.setBackgroundResource(R.drawable.round_layout_gray);
            status.setText("UN");
        }

        return itemView;
    }
}
