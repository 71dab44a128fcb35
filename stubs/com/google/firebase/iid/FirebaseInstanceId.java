/*
 * Stand-in for the Firebase instance ID service, which no registry here serves. It is not the
 * push service: it only gives this install an id and a token, both made once, kept in the app's
 * own preference file "com.google.firebase.iid" and URL-safe.
 */
package com.google.firebase.iid;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private final SharedPreferences store;

    private FirebaseInstanceId(Context context) {
        store = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(AppGlobals.getInitialApplication());
    }

    public String getId() {
        return value("id", 8);
    }

    public String getToken() {
        return value("token", 32);
    }

    /** Returns the stored value under key, made from randomBytes random bytes the first time. */
    private String value(String key, int randomBytes) {
        String value = store.getString(key, null);
        if (value == null) {
            byte[] bytes = new byte[randomBytes];
            new SecureRandom().nextBytes(bytes);
            value = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            store.edit().putString(key, value).commit();
        }
        return value;
    }
}
