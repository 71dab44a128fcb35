/*
 * Drives ScheduleDowntimeActivity with the default zone shifted so local time is noon, which makes
 * 11:00 today a past time and 13:00 a future one whatever the real clock says. pick() answers the
 * date and time dialogs that a start or end button opens. The tests then read the resulting texts,
 * dialogs and toasts, and the cmd.cgi request the submit button sends.
 */
package com.norrarel.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Job 10: ScheduleDowntimeActivity. The zone is chosen so that it is noon here, with a past hour. */
public class DowntimeTest extends AppTest {

    private static final String MARKER = "00-00-0000 00:00:00";
    private TimeZone zone;
    private ScheduleDowntimeActivity screen;

    @Before
    public void noon() {
        zone = TimeZone.getDefault();
        // E.g. at 15:xx UTC the offset is -3, and GMT-3 reads 12:xx; offsets range from -11 to
        // +12.
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        configure(1, "production", "secret");
        screen = start(ScheduleDowntimeActivity.class,
                intent(ScheduleDowntimeActivity.class, "web 1", "all").putExtra("commandno", "86"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Picks the day (0 today, 1 tomorrow) and time with the pickers that the button opens; -1 cancels one. */
    private void pick(int button, int day, int hour, int minute) {
        click(screen, button);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The button shows the time dialog first and the date dialog over it, so the last shown
        // dialog is the date and the one before it is the time; the date is answered first.
        DatePickerDialog date = (DatePickerDialog) shown.get(shown.size() - 1);
        TimePickerDialog time = (TimePickerDialog) shown.get(shown.size() - 2);
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, day);
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        // A negative day presses cancel: the calendar is still moved back, but that date is
        // discarded.
        date.getButton(day < 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Clamped to 0 so the picker gets a valid hour; a negative hour only selects the cancel
        // button.
        time.updateTime(Math.max(hour, 0), minute);
        time.getButton(hour < 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String tomorrow() {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar months are zero-based, hence the +1; fields stay unpadded to match the screen's
        // month-day-year text.
        return (when.get(Calendar.MONTH) + 1) + "-" + when.get(Calendar.DAY_OF_MONTH) + "-" + when.get(Calendar.YEAR);
    }

    @Test
    public void downtimeIsScheduledWithTheChosenTimes() {
        pick(R.id.btn_starttime_schedule_downtime, 1, 8, 0);
        // Cancelling the date keeps tomorrow from the first pick, while the new time 9:05 replaces
        // 8:00 and is shown unpadded as 9:5:00.
        pick(R.id.btn_starttime_schedule_downtime, -1, 9, 5);
        pick(R.id.btn_endtime_schedule_downtime, 1, 10, 30);
        assertEquals(tomorrow() + " 9:5:00", text(screen, R.id.txt_starttime_schedule_downtime));
        assertEquals(tomorrow() + " 10:30:00", text(screen, R.id.txt_endtime_schedule_downtime));
        ((EditText) screen.findViewById(R.id.txt_comment_schedule_downtime)).setText("disk swap");
        click(screen, R.id.chk_all_child_schedule_downtime);
        click(screen, R.id.btn_submit_schedule_downtime);

        // Spaces go out as %20, the checked all-children box gives childoptions=1, and fixed and
        // trigger carry 1 and 0.
        assertEquals("/nagios/cgi-bin/cmd.cgi?cmd_typ=86&cmd_mod=2&host=web%201&com_data=disk%20swap&trigger=0"
                + "&start_time=" + tomorrow() + "%209:5:00&end_time=" + tomorrow() + "%2010:30:00&fixed=1"
                + "&childoptions=1&btnSubmit=Commit", requests.get(0));
        assertTrue(dialogText().contains("Success!"));

        // The wrong password gets a 401 from the server, which the screen reports as Failed!.
        sf.edit().putString("Password", "wrong").commit();
        click(screen, R.id.btn_submit_schedule_downtime);
        assertTrue(dialogText().contains("Failed!"));
    }

    @Test
    public void timesAndCommentAreChecked() {
        click(screen, R.id.btn_submit_schedule_downtime);
        assertTrue(dialogText().contains("Invalid Time!"));

        // The start has tomorrow as its date but its time cancelled, and an end of tomorrow 14:00
        // is still refused.
        pick(R.id.btn_starttime_schedule_downtime, 1, -1, 0);
        pick(R.id.btn_endtime_schedule_downtime, 1, 14, 0);
        assertTrue(dialogText().contains("End time can not be smaller"));

        // 11:00 is before noon, so the start is rejected with a toast and its text is reset to the
        // marker.
        pick(R.id.btn_starttime_schedule_downtime, 0, 11, 0);
        assertEquals("Please set future time.", ShadowToast.getTextOfLatestToast());
        assertEquals(MARKER, text(screen, R.id.txt_starttime_schedule_downtime));

        pick(R.id.btn_starttime_schedule_downtime, 0, 13, 0);
        // An end equal to the start is refused like an earlier one and is not stored.
        pick(R.id.btn_endtime_schedule_downtime, 0, 13, 0);
        assertTrue(dialogText().contains("End time can not be smaller"));
        assertEquals(MARKER, text(screen, R.id.txt_endtime_schedule_downtime));

        pick(R.id.btn_endtime_schedule_downtime, 0, 14, 0);
        click(screen, R.id.btn_submit_schedule_downtime);
        assertTrue(dialogText().contains("No Comment!"));
        // None of the refused inputs let a request through, so the server saw nothing.
        assertTrue(requests.isEmpty());
    }
}
