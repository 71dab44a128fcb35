/*
 * Checks that MyFirebaseInstanceIDService is declared for the INSTANCE_ID_EVENT action. When the
 * service is started, it must register the current token once for each stored slot, here slots 1
 * and 3.
 */
package com.norrarel.nagios;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 13: a refreshed token is registered again for each saved slot. */
public class TokenTest extends AppTest {

    @Test
    public void refreshedTokenIsRegisteredForEachSlot() throws InterruptedException {
        configure(1, "production", "secret");
        configure(3, "backup", "secret");
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context().getPackageName());
        // Resolution goes through the app's manifest, so this fails if the service is not declared
        // for the action.
        ResolveInfo service = context().getPackageManager().resolveService(event, 0);
        assertEquals(MyFirebaseInstanceIDService.class.getName(), service.serviceInfo.name);

        // The service base stub calls onTokenRefresh on a new thread, so the test has to wait for
        // the requests.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
        // The test waits at most 100 times 50 ms, about 5 s, and stops as soon as two requests are
        // logged.
        for (int wait = 0; wait < 100 && requests.size() < 2; wait++) {
            Thread.sleep(50);
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals("/fcm/api.php?tag=register&appid=1&groupname=nc-127001n1&phonetype=Android&token=" + token,
                requests.get(0));
        assertEquals("/fcm/api.php?tag=register&appid=1&groupname=nc-127001n3&phonetype=Android&token=" + token,
                requests.get(1));
        // Slot 2 is empty, so it gets no registration and exactly two requests are sent.
        assertEquals(2, requests.size());
    }
}
