/*
 * Stand-in for com.google.firebase.installations.FirebaseInstallations (Firebase SDK). The real one
 * registers this app installation with Google's servers, which cannot be had here. This one keeps
 * the installation's data (the push token issued to it) in the app's SharedPreferences; delete()
 * drops it, so the next token FirebaseMessaging issues is a new one.
 */
package com.google.firebase.installations;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseInstallations {
    /** SharedPreferences file that holds this installation's data. */
    public static final String PREFERENCES = "firebase_installation";

    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<Void> delete() {
        FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
        return Tasks.forResult(null);
    }
}
