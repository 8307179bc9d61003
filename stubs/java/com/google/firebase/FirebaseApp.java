/*
 * Stand-in for com.google.firebase.FirebaseApp (Firebase SDK). The real one connects the app to
 * Google's Firebase services through Google Play services, which cannot be had here. This one keeps
 * the application context in which the other Firebase stand-ins store their state.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Each start of the application hands in its context; the latest one is kept. */
    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context);
        return instance;
    }

    public static FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
