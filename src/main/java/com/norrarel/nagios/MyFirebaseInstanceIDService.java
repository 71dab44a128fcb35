package com.norrarel.nagios;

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
     * Hook for handing the new token on; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
