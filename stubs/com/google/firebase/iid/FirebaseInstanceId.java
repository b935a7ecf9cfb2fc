// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: makes a random instance id and token once and
// keeps them in the app's private preferences (no push service here), so the same token comes back each time.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null || instance.app != FirebaseApp.getInstance()) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance());
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = app.getApplicationContext()
                .getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        String token = prefs.getString("token", null);
        if (id == null || token == null) {
            id = random(8);
            token = id + ":" + random(96);
            prefs.edit().putString("id", id).putString("token", token).commit();
        }
        final String fid = id, ftoken = token;
        // The task comes back already complete, after the preferences read and commit ran on the
        // calling thread, whereas the Firebase library completes it later off the calling thread.
        return Task.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getId() {
                return fid;
            }

            @Override
            public String getToken() {
                return ftoken;
            }
        });
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
