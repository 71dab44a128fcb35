/*
 * Binds each host map built by MonitorListActivity to a list row, and opens ServiceListActivity
 * for a host when its row is tapped. getView reads the map for the position into the shared
 * resultp field and fills the text views. It also converts the epoch-second check times to local
 * date strings and chooses colours from the state and flag strings. The time, state and flag keys
 * must be present; a missing value ends in an exception.
 */
package com.norrarel.nagios;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

/**
 * List adapter showing the hosts loaded from the Nagios Server.
 **/

public class MonitorListAdapter extends BaseAdapter {
    // Declare Variables
    Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> data;
    /**
     * Holds the map of whichever row getView bound last, so it cannot identify a row later; the
     * click listener reloads it by position.
     */
    HashMap<String, String> resultp = new HashMap<String, String>();

    public MonitorListAdapter(Context context,
                              ArrayList<HashMap<String, String>> arraylist) {
        this.context = context;
        data = arraylist;
    }

    @Override
    public int getCount() {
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

    public View getView(final int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored. The red backgrounds
        // below are set but never cleared, so recycling views would carry red into rows of other
        // states.
        View itemView = inflater.inflate(R.layout.monitor_list_item_activity, parent, false);
        resultp = data.get(position);
        TextView host_name = (TextView) itemView.findViewById(R.id.txt_host_name_hostlist);
        TextView plugin_output = (TextView) itemView.findViewById(R.id.txt_plugin_output_hostlist);
        TextView last_check = (TextView) itemView.findViewById(R.id.txt_last_check_hostlist);
        TextView next_check = (TextView) itemView.findViewById(R.id.txt_next_check_hostlist);
        TextView status_up_down = (TextView) itemView.findViewById(R.id.txt_statusonoff_list_item);
        TextView check_period = (TextView) itemView.findViewById(R.id.txt_check_period_hostlist);
        TextView notification_period = (TextView) itemView.findViewById(R.id.txt_notification_period_hostlist);
        TextView service_ok = (TextView) itemView.findViewById(R.id.txt_service_ok_monitorlist);
        TextView service_warning = (TextView) itemView.findViewById(R.id.txt_warning_monitorlist);
        TextView service_critical = (TextView) itemView.findViewById(R.id.txt_critical_monitorlist);
        TextView scheduled_downtime_depth = (TextView) itemView.findViewById(R.id.txt_scheduled_downtime_momitorlist);

        service_ok.setText(resultp.get(MonitorListActivity.OK_COUNT));
        service_warning.setText(resultp.get(MonitorListActivity.WARNING_COUNT));
        service_critical.setText(resultp.get(MonitorListActivity.CRITICAL_COUNT));
        host_name.setText(resultp.get(MonitorListActivity.HOST_NAME));
        plugin_output.setText(resultp.get(MonitorListActivity.PLUGIN_OUTPUT));

        // Dates are shown in the device's zone.
        TimeZone tz = TimeZone.getDefault();
        TimeZone timeZone = TimeZone.getTimeZone(tz.getID());

        // The long literal makes the product long; an int product would overflow above 2,147,483
        // seconds. parseInt still needs the value to be a plain number that fits an int.
        Date lastCheck = new Date(Integer.parseInt(resultp.get(MonitorListActivity.LAST_CHECK)) * 1000L); // *1000 is to convert seconds to milliseconds
        // 12-hour clock with an AM/PM marker.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a"); // the format of your date

        format.setTimeZone(timeZone);

        Date nextCheck = new Date(Integer.parseInt(resultp.get(MonitorListActivity.NEXT_CHECK)) * 1000L); // *1000 is to convert seconds to milliseconds

        last_check.setText(format.format(lastCheck));
        next_check.setText(format.format(nextCheck));
        String current_state = resultp.get(MonitorListActivity.CURRENT_STATE);
        // Only state "1" shows OFF and turns the status and plugin output red; "0" and any other
        // value show ON.
        if (current_state.equals("0")) {
            status_up_down.setText("ON");
        } else if (current_state.equals("1")) {
            status_up_down.setBackgroundColor(Color.RED);
            plugin_output.setBackgroundColor(Color.RED);
            status_up_down.setText("OFF");
        } else {
            status_up_down.setText("ON");
        }
        // Flags are compared with "1": a match shows the period name on a green label, and any
        // other value shows OFF on a red one.
        if (resultp.get(MonitorListActivity.ACTIVE_CHECKS_ENABLE).equals("1")) {
            check_period.setText("Check: " + resultp.get(MonitorListActivity.CHECK_PERIOD));
            check_period.setBackgroundResource(R.drawable.round_layout_green);
        } else {
            check_period.setText("Check: OFF");
            check_period.setBackgroundResource(R.drawable.round_layout_red);
        }
        if (resultp.get(MonitorListActivity.NOTIFICATION_ENABLE).equals("1")) {
            notification_period.setText("Notification: " + resultp.get(MonitorListActivity.NOTIFICATION_PERIOD));
            notification_period.setBackgroundResource(R.drawable.round_layout_green);
        } else {
            notification_period.setText("Notification: OFF");
            notification_period.setBackgroundResource(R.drawable.round_layout_red);
        }
        // Any depth other than "0" shows the downtime marker.
        if (!resultp.get(MonitorListActivity.SCHEDULED_DOWNTIME_DEPTH).equals("0")) {
            scheduled_downtime_depth.setVisibility(View.VISIBLE);
        } else {
            scheduled_downtime_depth.setVisibility(View.GONE);
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reloads the map by the captured position, since resultp may meanwhile hold
                // another row.
                resultp = data.get(position);
                Intent intent = new Intent(context, ServiceListActivity.class);
                intent.putExtra("host_name", resultp.get(MonitorListActivity.HOST_NAME));
                // Opens the service list for this host with no state filter.
                intent.putExtra("current_state", "all");
                context.startActivity(intent);
            }
        });
        return itemView;
    }
}
