/*
 * Drives LoginActivity: the help pager, which hides the login button until it is skipped and
 * remembers the skip, the settings button, and a login that sends one request and stores the
 * credentials only when the server accepts them.
 */
package com.norrarel.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

/** Job 3: LoginActivity's help pages, settings and login. */
public class LoginTest extends AppTest {

    private LoginActivity open() {
        return start(LoginActivity.class, new Intent(context(), LoginActivity.class));
    }

    private static void login(LoginActivity screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.txt_username_login)).setText(user);
        ((EditText) screen.findViewById(R.id.txt_password_login)).setText(password);
        click(screen, R.id.btn_login_login);
    }

    @Test
    public void helpPagesShowUntilSkippedAndButtonsWork() {
        LoginActivity screen = open();
        ViewPager pager = screen.findViewById(R.id.view_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_login_login).getVisibility());

        click(screen, R.id.btn_skip_login);
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_login_login).getVisibility());
        // Skipping stores this flag, so a second LoginActivity opens straight to the form.
        assertEquals("Loaded", sf.getString("FirstTimeApp", null));
        assertEquals(View.GONE, open().findViewById(R.id.view_pager).getVisibility());

        click(screen, R.id.btn_help_login);
        assertEquals(View.VISIBLE, pager.getVisibility());
        click(screen, R.id.btn_setting_btn);
        assertEquals(UseOwnActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void acceptedLoginIsSavedAndOpensDashboard() {
        // ServerUrl must be stored before the screen opens, or the login stops at the NAGIOS URL!
        // dialog.
        sf.edit().putString("ServerUrl", nagiosUrl()).commit();
        LoginActivity screen = open();
        login(screen, "admin", "secret");
        assertEquals("/nagios/nath_status.php?tag=login", requests.get(0));
        assertEquals("admin", sf.getString("Username", null));
        assertEquals("secret", sf.getString("Password", null));
        assertEquals("yes", sf.getString("isLoggedIn", null));
        assertEquals(DashboardActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void loginChecksUrlFieldsAndRefusal() {
        LoginActivity screen = open();
        login(screen, "admin", "secret");
        // With no ServerUrl stored, the login stops at a dialog before any request is sent.
        assertTrue(dialogText().contains("NAGIOS URL!"));

        sf.edit().putString("ServerUrl", nagiosUrl()).commit();
        screen = open();
        login(screen, "", "secret");
        // Empty fields are marked with an error on the field itself and send no request.
        assertEquals("Username field is Empty", ((EditText) screen.findViewById(R.id.txt_username_login)).getError());
        login(screen, "admin", "");
        assertEquals("Password field is Empty", ((EditText) screen.findViewById(R.id.txt_password_login)).getError());
        assertTrue(requests.isEmpty());

        // The wrong password reaches the server once and is refused, so no Username is stored and
        // no screen is started.
        login(screen, "admin", "wrong");
        assertEquals(1, requests.size());
        assertTrue(dialogText().contains("Login Failed!"));
        assertNull(sf.getString("Username", null));
        assertNull(nextStarted(screen));
    }
}
