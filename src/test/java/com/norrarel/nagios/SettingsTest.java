/*
 * Tests SettingsActivity's notification controls with only slot 1 stored. The key button asks the
 * fcm API for the group's status and key, and the `notification` body the test server returns
 * fills the key text and the switch. Each switch click sends the new status. Empty slots stay
 * disabled, and the two navigation buttons start their screens.
 */
package com.norrarel.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;

/** Job 11: notification settings in SettingsActivity. */
public class SettingsTest extends AppTest {

    private SettingsActivity screen;
    private String token;

    @Before
    public void open() {
        configure(1, "production", "secret");
        // The token is read before the screen starts. The instance id stub keeps the first token
        // it makes, so this is the same value the app sends.
        token = FirebaseInstanceId.getInstance().getToken();
        screen = start(SettingsActivity.class, new Intent(context(), SettingsActivity.class));
    }

    @Test
    public void keyButtonShowsTheKeyAndTheSwitchSendsTheStatus() {
        assertEquals("PRODUCTION", text(screen, R.id.txt_settings_gn1));
        // The key stays masked until the key button is pressed.
        assertEquals("****-****-****-****", text(screen, R.id.txt_settings_gk1));
        // The test server answers the next fcm call with this body.
        notification = "{\"user\":{\"notify_status\":\"1\",\"groupapikey\":\"AB12-CD34-EF56-GH78\"}}";
        click(screen, R.id.btn_skey_nagios1);
        // The groupname is the key stored for slot 1 by configure(1, ...).
        assertEquals("/fcm/api.php?tag=getstatusgn&groupname=nc-127001n1&token=" + token, requests.get(0));
        assertEquals("AB12-CD34-EF56-GH78", text(screen, R.id.txt_settings_gk1));
        Switch notify = screen.findViewById(R.id.sw_nagios1);
        assertEquals(View.VISIBLE, notify.getVisibility());
        // A notify_status of "1" checks the switch and labels it "ON".
        assertTrue(notify.isChecked());
        assertEquals("ON", notify.getText().toString());

        requests.clear();
        notify.performClick();
        idle();
        // Switching off sends status=0 for the same group and token, and relabels the switch
        // "OFF".
        assertEquals("/fcm/api.php?tag=updatestatusnew&token=" + token + "&groupname=nc-127001n1&status=0", requests.get(0));
        assertEquals("OFF", notify.getText().toString());

        // The switch is turned back on before the log is cleared, so only the next key request is
        // counted.
        notify.performClick();
        idle();
        requests.clear();
        // An answer that is not JSON changes nothing: the earlier key and switch state remain,
        // after exactly one request.
        notification = "not json";
        click(screen, R.id.btn_skey_nagios1);
        assertEquals("AB12-CD34-EF56-GH78", text(screen, R.id.txt_settings_gk1));
        assertTrue(notify.isChecked());
        assertEquals(1, requests.size());
    }

    @Test
    public void emptySlotsAndOtherStatusesStayOff() {
        assertEquals("NAGIOS SERVER 2 - EMPTY", text(screen, R.id.txt_settings_gn2));
        assertFalse(screen.findViewById(R.id.btn_skey_nagios2).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.sw_nagios2).getVisibility());

        // Any status other than "1", here "2", leaves the switch off. The key request is still the
        // only request made.
        notification = "{\"user\":{\"notify_status\":\"2\",\"groupapikey\":\"AB12-CD34-EF56-GH78\"}}";
        click(screen, R.id.btn_skey_nagios1);
        Switch notify = screen.findViewById(R.id.sw_nagios1);
        assertFalse(notify.isChecked());
        assertEquals("OFF", notify.getText().toString());
        assertEquals(1, requests.size());
    }

    @Test
    public void closeAndUpdateUrlOpenTheirScreens() {
        // The update button opens UseOwnActivity. The close button opens the dashboard and
        // finishes the settings screen.
        click(screen, R.id.btn_updateurl_settings);
        assertEquals(UseOwnActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        click(screen, R.id.btn_close_settings);
        assertEquals(DashboardActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
