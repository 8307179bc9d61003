/*
 * Receives push messages and shows each one as a system notification. `onMessageReceived` passes
 * the notification body and data map to `sendNotification`. That method takes a new id from
 * `getNextNotifId`, builds an intent to `MainActivity` carrying the data as string extras, and
 * posts the notification. The id counter lives in default shared preferences, so it persists
 * across service instances.
 */
package com.telvobex.android.mon.webapp.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.activities.MainActivity

class MessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MessagingService"
    }

    /**
     * Shared-preferences key holding the last notification id handed out.
     */
    private val PREFERENCE_LAST_NOTIF_ID = "PREFERENCE_LAST_NOTIF_ID"

    /**
     * Only messages with a notification payload and a non-null body are shown. Data-only messages
     * are just logged.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        // Check if message contains a notification payload.
        remoteMessage.notification?.let { notification ->
            val body = notification.body
            if (body != null) {
                Log.d(TAG, "Message Notification Body: " + body)
                sendNotification(body, remoteMessage.data)
            }
        }
    }

    /**
     * The first call returns 1, since a missing value reads as 0. A stored 41 yields 42. A stored
     * `Int.MAX_VALUE - 1` gives `MAX_VALUE`, which wraps to 0. The value is saved with `apply()`,
     * so the write is asynchronous.
     */
    private fun getNextNotifId(context: Context): Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val result = sharedPreferences.getInt(PREFERENCE_LAST_NOTIF_ID, 0) + 1
        val resultInRange = if (result == Int.MAX_VALUE) 0 else result
        sharedPreferences.edit().putInt(PREFERENCE_LAST_NOTIF_ID, resultInRange).apply()
        return resultInRange
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String, messageData: Map<String, String>) {
        // This id serves as both the `PendingIntent` request code and the notification id. Each
        // notification therefore gets its own intent, and `FLAG_UPDATE_CURRENT` does not overwrite
        // another notification's extras.
        val notifId = getNextNotifId(this@MessagingService)

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each data entry becomes a string extra that `MainActivity` can read.
        val bs = Bundle()
        for (e : Map.Entry<String, String> in messageData)
            bs.putString(e.key, e.value)
        intent.putExtras(bs)

        val pendingIntent = PendingIntent.getActivity(
            this, notifId /* Request code */, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The same string resource serves as the channel id for both the builder and the channel.
        val channelId = getString(R.string.fcm_fallback_notification_channel_label)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset its user-changed settings,
            // so doing this per message is allowed.
            val channel = NotificationChannel(
                channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(notifId /* ID of notification */, notificationBuilder.build())
    }
}
