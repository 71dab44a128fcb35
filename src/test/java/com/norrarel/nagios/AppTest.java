package com.norrarel.nagios;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the tests: an in-test stand-in on 127.0.0.1 for the Nagios server (nath_status.php and
 * cgi-bin/cmd.cgi behind Basic authentication) and the notification API (fcm/api.php), the app's
 * preference file pointed at it, and AsyncTasks run at once on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Bound to port 0, so the system picks a free port; base() reads it back once the server has
     * started.
     */
    HttpServer server;
    /** Path and query of every request that reached the server, in order; "401 " before refused ones. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** The reply of nath_status.php and of api.php. */
    volatile String status = "{\"hosts\":[],\"services\":[]}";
    volatile String notification = "{\"msg\":\"success\"}";
    SharedPreferences sf;

    @Before
    public void startServer() throws IOException {
        // Every AsyncTask runs synchronously on the calling thread, so the network call and the
        // handling of its result finish inside the click that starts them; without this the
        // request would not yet have happened when the test asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler takes every path and its branches are checked in order: api.php is answered
        // before any credential check, and the login tag is tested before the plain
        // nath_status.php prefix, which the login path also matches.
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            // Built the same way WebServiceAdapter builds its header, so only a client configured
            // with user admin and the matching password gets past the check.
            String auth = "Basic " + Base64.encodeToString("admin:secret".getBytes(UTF_8), Base64.NO_WRAP);
            int code = 200;
            String body;
            if (uri.startsWith("/fcm/api.php")) {
                body = notification;
            } else if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // A wrong or absent header gets 401, which WebServiceAdapter turns into null, and
                // the recorded path is prefixed so tests can tell a refused request apart.
                code = 401;
                body = "Authorization Required";
                uri = "401 " + uri;
            } else if (uri.startsWith("/nagios/nath_status.php?tag=login")) {
                body = "{\"success\":\"1\"}";
            } else if (uri.startsWith("/nagios/nath_status.php")) {
                body = status;
            } else {
                body = "<p>Your command request was successfully submitted.</p>";
            }
            requests.add(uri);
            byte[] bytes = body.getBytes(UTF_8);
            // The declared length is the UTF-8 byte count, which can exceed the character count of
            // body.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        sf = context().getSharedPreferences("com.norrarel.nagios", 0);
        // Written before any activity starts, so every test finds the notification URL pointing at
        // this server.
        sf.edit().putString("NotificationUrl", base() + "fcm/api.php").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    String nagiosUrl() {
        return base() + "nagios/";
    }

    /** Stores slot n and makes it the active server, as UseOwnActivity leaves them. */
    void configure(int n, String name, String password) {
        // Writes both the slot keys and the active ServerName, ServerUrl, Username and Password
        // keys, so calling it for slot 2 and then slot 1 leaves both slots filled with slot 1
        // active; the group key follows the slot, e.g. nc-127001n2 for n = 2.
        sf.edit().putString("nagios" + n + "_servername", name)
                .putString("nagios" + n + "_url", nagiosUrl())
                .putString("nagios" + n + "_username", "admin")
                .putString("nagios" + n + "_password", password)
                .putString("nagios" + n + "_groupkey", "nc-127001n" + n)
                .putString("ServerName", name).putString("ServerUrl", nagiosUrl())
                .putString("Username", "admin").putString("Password", password).commit();
    }

    /**
     * Check fields shared by hosts and services; next_check is 300 seconds after last_check, and
     * tests vary one field by replacing these exact substrings.
     */
    private static final String CHECKS = "\"check_period\":\"24x7\",\"notification_period\":\"workhours\","
            + "\"check_interval\":\"5.000000\",\"retry_interval\":\"1.000000\",\"last_check\":\"1700000000\","
            + "\"next_check\":\"1700000300\",\"current_attempt\":\"1\",\"max_attempts\":\"3\","
            + "\"notifications_enabled\":\"1\",\"active_checks_enabled\":\"1\",\"scheduled_downtime_depth\":\"0\"";

    /** A host of nath_status.php's reply, its fields strings as in Nagios's status.dat. */
    static String host(String name, String state, String output) {
        // Values are pasted in unescaped, so a name or output holding a quote or backslash would
        // break the JSON.
        return "{\"host_name\":\"" + name + "\",\"current_state\":\"" + state + "\",\"plugin_output\":\""
                + output + "\"," + CHECKS + "}";
    }

    static String service(String host, String description, String state, String output) {
        return "{\"host_name\":\"" + host + "\",\"service_description\":\"" + description
                + "\",\"current_state\":\"" + state + "\",\"plugin_output\":\"" + output + "\","
                + "\"event_handler\":\"\",\"performance_data\":\"\",\"passive_checks_enabled\":\"0\","
                + "\"event_handler_enabled\":\"1\",\"flap_detection_enabled\":\"1\",\"is_flapping\":\"0\"," + CHECKS + "}";
    }

    /** Serves these hosts and services, each list comma-joined. */
    void serve(String hosts, String services) {
        // An empty string for either argument gives an empty array, e.g. serve(host(...), "")
        // serves hosts with no services.
        status = "{\"hosts\":[" + hosts + "],\"services\":[" + services + "]}";
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then drains the work
        // that was posted to the main looper.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    static Intent intent(Class<?> type, String hostName, String currentState) {
        return new Intent(context(), type).putExtra("host_name", hostName).putExtra("current_state", currentState);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Row position of the list, drawn by the list's adapter. */
    static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /** The given fields of every row of the list: a field's text then " ", each row ending in ";". */
    static String rows(Activity activity, int listId, int... fieldIds) {
        // E.g. two rows whose three fields read 0 1 0 and 1 0 2 give "0 1 0;1 0 2;"; an empty list
        // gives "".
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < ((ListView) activity.findViewById(listId)).getAdapter().getCount(); i++) {
            View row = row(activity, listId, i);
            for (int f = 0; f < fieldIds.length; f++) {
                rows.append(f > 0 ? " " : "").append(text(row, fieldIds[f]));
            }
            rows.append(";");
        }
        return rows.toString();
    }

    /** Every text in the dialog shown last, one a line; "" when none was shown. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    static String texts(View view) {
        // Buttons are TextViews, so their labels are collected too; a TextView ends the recursion.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    static Intent nextStarted(Activity activity) {
        // Each call takes the next intent off Robolectric's queue and returns null when none is
        // left, so repeated calls see successive launches.
        return shadowOf(activity).getNextStartedActivity();
    }
}
