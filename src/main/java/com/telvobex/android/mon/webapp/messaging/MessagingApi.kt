/*
 * Sets up and tears down push registration and reads the current user's notification preferences.
 * `Settings.getInstance()` holds the push service name and token. `initNotifications` and
 * `unregisterNotifications` both write that state, and the token fields are only touched when
 * `isADMAvailable` is false. The three preference methods look up the current user in
 * `AppDatabase`, then read or write that user's notification settings record.
 */
package com.telvobex.android.mon.webapp.messaging

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.telvobex.android.mon.webapp.Settings
import com.telvobex.android.mon.webapp.storage.AppDatabase
import java.io.IOException

object MessagingApi {
    private val TAG = "MessagingApi"

    fun initNotifications() {
        // A stored token decides the path: null triggers a token request, non-null is written back
        // below.
        var pushToken = Settings.getInstance().pushToken

        // Request a push token when none is stored yet.
        if (pushToken == null) {
            // When the ADM class loads, no token is requested and `Settings` stay unchanged.
            if (isADMAvailable()) {
                Log.i(TAG, "ADM temporary disabled")
                return
            } else {
                Log.i(TAG, "ADM not available, using FCM")

                FirebaseMessaging.getInstance().setAutoInitEnabled(true)
                // The token arrives asynchronously, so this method returns before `Settings` holds
                // it. A failed task only logs and stores nothing.
                FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(OnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.w(TAG, "getInstanceId failed", task.exception)
                            return@OnCompleteListener
                        }

                        // Store the new FCM token
                        val token = task.result
                        Settings.getInstance().pushServiceName = "FCM"
                        Settings.getInstance().pushToken = token
                        Log.d(TAG, "FCM token: $token")
                    })
                return
            }
        }

        // Reached only with an existing token. It re-stores that token with service name "FCM"
        // unless the ADM class loads.
        if (isADMAvailable()) {
            Log.i(TAG, "ADM temporary disabled")
        } else {
            Settings.getInstance().pushServiceName = "FCM"
            Settings.getInstance().pushToken = pushToken
            Log.d(TAG, "FCM token: $pushToken")
        }
    }

    fun unregisterNotifications() {
        // With no stored token, nothing is unregistered.
        if (Settings.getInstance().pushToken == null) return

        if (isADMAvailable()) {
            Log.i(TAG, "ADM temporary disabled")
        } else {
            Log.i(TAG, "ADM not available, using FCM")

            // Only `IOException` is caught. The `Settings` fields below are cleared after the try
            // block, so a caught `IOException` still drops the stored token.
            try {
                FirebaseMessaging.getInstance().setAutoInitEnabled(false)
                FirebaseInstallations.getInstance().delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            Settings.getInstance().pushServiceName = null
            Settings.getInstance().pushToken = null
        }

    }

    /**
     * Reports whether the ADM class can be loaded by name. Only `ClassNotFoundException` maps to
     * false.
     */
    fun isADMAvailable(): Boolean {
        return try {
            Class.forName("com.amazon.device.messaging.ADM")
            true
        } catch (ex: ClassNotFoundException) {
            false
        }
    }

    fun isDailyRefresherEnabled(): Boolean {
        // Returns false with no current user. The `== true` check also turns a null setting into
        // false.
        val user = AppDatabase.getAppDatabase().currentUser ?: return false
        val settings = AppDatabase.getAppDatabase().getNotificationSettingsForUser(user)

        return settings.isDailyRefresherEnabled == true
    }

    fun askTurnOnNotificationsOnStart(): Boolean {
        val user = AppDatabase.getAppDatabase().currentUser ?: return false
        val settings = AppDatabase.getAppDatabase().getNotificationSettingsForUser(user)

        return settings.askTurnOnNotificationsOnStart
    }

    /**
     * Read-modify-write of the user's settings record. With no current user, nothing is saved.
     */
    fun askTurnOnNotificationsOnStartSet(enabled: Boolean) {
        val user = AppDatabase.getAppDatabase().currentUser ?: return
        val settings = AppDatabase.getAppDatabase().getNotificationSettingsForUser(user)
        settings.askTurnOnNotificationsOnStart = enabled
        AppDatabase.getAppDatabase().setNotificationSettings(settings)
    }
}
