package com.norrarel.nagios;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIDService";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedTokenID = FirebaseInstanceId.getInstance().getId();
        Log.d(TAG, "Refreshed Token ID: " + refreshedTokenID);


        // getToken() can return null while the token is still being generated. The value is passed
        // on unchanged.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Only the token's arrival is logged, never its value.
        Log.d(TAG, "Refreshed Token received");

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Hands the new token on: registers it with the notification API for each slot's saved group
     * key, with the same request that UseOwnActivity sends when a slot is saved.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        SharedPreferences sf = getSharedPreferences("com.norrarel.nagios", 0);
        for (int slot = 1; slot <= 4; slot++) {
            String groupname = sf.getString("nagios" + slot + "_groupkey", null);
            if (groupname != null) {
                String dataUrl = sf.getString("NotificationUrl", "https://alertdesk.example/fcm/api.php") + "?tag=register&appid=1&groupname=" + groupname
                        + "&phonetype=Android&token=" + token;
                new WebServiceForNotificationAdapter().getJSONFromUrl(dataUrl);
                Log.d(TAG, "Token sent for " + groupname);
            }
        }
    }
}
