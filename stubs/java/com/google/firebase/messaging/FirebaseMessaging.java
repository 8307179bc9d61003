/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging). The real
 * one gets a push token from Google's servers through Google Play services, which cannot be had
 * here. This one issues a random token, kept with the installation until FirebaseInstallations
 * deletes it, and keeps the auto-init flag in the app's SharedPreferences.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFERENCES = "firebase_messaging";
    private static final String TOKEN = "token";
    private static final String AUTO_INIT = "auto_init_enabled";

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public boolean isAutoInitEnabled() {
        return preferences(PREFERENCES).getBoolean(AUTO_INIT, true);
    }

    public void setAutoInitEnabled(boolean enabled) {
        preferences(PREFERENCES).edit().putBoolean(AUTO_INIT, enabled).apply();
    }

    /** The installation's token, issued on the first call after the installation was (re)created. */
    public Task<String> getToken() {
        SharedPreferences installation = preferences(FirebaseInstallations.PREFERENCES);
        String token = installation.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            installation.edit().putString(TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }

    private static SharedPreferences preferences(String name) {
        return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
