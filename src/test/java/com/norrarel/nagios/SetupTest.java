/*
 * Tests server setup in UseOwnActivity. The update button validates four fields and registers a
 * group name with the fcm API. It then saves the slot and makes it the active server, and checks
 * the login against the status page. A failed registration skips the login check but still saves
 * the slot. Slot buttons label themselves from stored names and load their slot into the fields,
 * and close works only with a stored login.
 */
package com.norrarel.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 2: server setup in UseOwnActivity. */
public class SetupTest extends AppTest {

    private UseOwnActivity open() {
        return start(UseOwnActivity.class, new Intent(context(), UseOwnActivity.class));
    }

    /**
     * Fills name, URL, user name and password, in the order the form shows them.
     */
    private static void fill(UseOwnActivity screen, String name, String url, String user, String password) {
        ((EditText) screen.findViewById(R.id.txt_servername_useown)).setText(name);
        ((EditText) screen.findViewById(R.id.txt_serverurl_useown)).setText(url);
        ((EditText) screen.findViewById(R.id.txt_useown_usrname)).setText(user);
        ((EditText) screen.findViewById(R.id.txt_useown_password)).setText(password);
    }

    @Test
    public void updateRegistersTheGroupSavesTheSlotAndChecksTheLogin() {
        UseOwnActivity screen = open();
        fill(screen, "production01", nagiosUrl(), "admin", "secret");
        click(screen, R.id.btn_update_nagios_url);

        // The group name holds the test server's port. For example, port 8080 gives
        // "nc-1270018080n".
        String group = "nc-127001" + server.getAddress().getPort() + "n";
        // Registration comes first and carries appid=1, phonetype=Android and the current instance
        // token.
        assertEquals("/fcm/api.php?tag=register&appid=1&groupname=" + group + "&phonetype=Android&token="
                + FirebaseInstanceId.getInstance().getToken(), requests.get(0));
        // The slot keys are prefixed "nagios1_". The active-server keys ServerUrl, Username and
        // groupname have no prefix.
        assertEquals("production01", sf.getString("nagios1_servername", null));
        assertEquals(nagiosUrl(), sf.getString("nagios1_url", null));
        assertEquals("secret", sf.getString("nagios1_password", null));
        assertEquals(group, sf.getString("nagios1_groupkey", null));
        assertEquals(nagiosUrl(), sf.getString("ServerUrl", null));
        assertEquals("admin", sf.getString("Username", null));
        assertEquals(group, sf.getString("groupname", null));
        // The login check is the second request, after registration.
        assertEquals("/nagios/nath_status.php?tag=login", requests.get(1));
        assertTrue(dialogText().contains("Success!"));
    }

    @Test
    public void theSavedSlotBecomesTheActiveServer() {
        // Slot 1 holds a wrong password. Saving slot 2 replaces the active ServerName and Password
        // with slot 2's values.
        configure(1, "old", "wrong");
        UseOwnActivity screen = open();
        click(screen, R.id.btn_useown_nagios2);
        fill(screen, "backup", nagiosUrl(), "admin", "secret");
        click(screen, R.id.btn_update_nagios_url);
        assertEquals("backup", sf.getString("ServerName", null));
        assertEquals("secret", sf.getString("Password", null));
        assertTrue(dialogText().contains("Success!"));
    }

    @Test
    public void refusedCredentialsFailAndAnUnregisteredGroupSkipsTheCheck() {
        UseOwnActivity screen = open();
        fill(screen, "prod", nagiosUrl(), "admin", "wrong");
        click(screen, R.id.btn_update_nagios_url);
        // The logged entry carries the 401 the test server answered for the refused login.
        assertEquals("401 /nagios/nath_status.php?tag=login", requests.get(1));
        assertTrue(dialogText().contains("Failed!"));

        // An fcm answer without success stops after the register request, yet the password is
        // still saved.
        notification = "{\"msg\":\"error\"}";
        requests.clear();
        fill(screen, "prod", nagiosUrl(), "admin", "secret");
        click(screen, R.id.btn_update_nagios_url);
        assertEquals(1, requests.size());
        assertEquals("secret", sf.getString("nagios1_password", null));
    }

    @Test
    public void badFieldsShowTheirErrorAndSendNothing() {
        UseOwnActivity screen = open();
        // The checks run in order: an empty name, then an empty URL (both shown as field errors),
        // then a malformed URL (shown as a toast). None of them sends a request or saves the slot.
        fill(screen, "", nagiosUrl(), "admin", "secret");
        click(screen, R.id.btn_update_nagios_url);
        assertEquals("Server Name is Empty", ((EditText) screen.findViewById(R.id.txt_servername_useown)).getError());

        fill(screen, "prod", "", "admin", "secret");
        click(screen, R.id.btn_update_nagios_url);
        assertEquals("Server URL is Empty!", ((EditText) screen.findViewById(R.id.txt_serverurl_useown)).getError());

        fill(screen, "prod", "not a url", "admin", "secret");
        click(screen, R.id.btn_update_nagios_url);
        assertEquals("Invalid Nagios Server's URL!", ShadowToast.getTextOfLatestToast());
        assertTrue(requests.isEmpty());
        assertNull(sf.getString("nagios1_servername", null));
    }

    @Test
    public void slotButtonsAreLabelledAndLoadTheirSlot() {
        // Labels are upper-cased and cut to eight characters, so "production01" becomes
        // "PRODUCTI", and an unused slot reads "EMPTY".
        configure(2, "production01", "secret");
        configure(3, "db", "other");
        UseOwnActivity screen = open();
        assertEquals("EMPTY", text(screen, R.id.btn_useown_nagios1));
        assertEquals("PRODUCTI", text(screen, R.id.btn_useown_nagios2));
        assertEquals("DB", text(screen, R.id.btn_useown_nagios3));

        // A stored slot fills the fields, and an empty slot clears them.
        click(screen, R.id.btn_useown_nagios3);
        assertEquals("db", text(screen, R.id.txt_servername_useown));
        assertEquals(nagiosUrl(), text(screen, R.id.txt_serverurl_useown));
        assertEquals("other", text(screen, R.id.txt_useown_password));
        click(screen, R.id.btn_useown_nagios1);
        assertEquals("", text(screen, R.id.txt_servername_useown));
    }

    @Test
    public void closeNeedsAStoredLoginThatTheServerAccepts() {
        UseOwnActivity screen = open();
        // With nothing stored, close shows the failure dialog without contacting the server.
        click(screen, R.id.btn_close_useown);
        assertTrue(dialogText().contains("Login Failed!"));
        assertTrue(requests.isEmpty());

        // Once slot 1 holds a login the server accepts, close opens the dashboard and finishes the
        // screen.
        configure(1, "prod", "secret");
        click(screen, R.id.btn_close_useown);
        assertEquals(DashboardActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
