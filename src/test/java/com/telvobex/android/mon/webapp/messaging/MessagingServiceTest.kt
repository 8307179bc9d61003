/*
 * Starts MessagingService through Robolectric with a MESSAGING_EVENT intent whose extras carry the
 * push data, then inspects the shadow NotificationManager. A message without notification.body
 * posts nothing. A message with it posts one notification on the fallback channel, and tapping
 * that notification opens MainActivity with the data fields but without the body.
 */
package com.telvobex.android.mon.webapp.messaging

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 4 of issue 8: the service started with a push message, as Firebase starts it. */
@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
    private val app get() = BaseApplication.instance

    /**
     * Each call builds a new service instance, runs create() and then startCommand with flags 0
     * and startId 1, so each message is handled on its own.
     */
    private fun receive(vararg entries: Pair<String, String>) =
        Robolectric.buildService(MessagingService::class.java, Intent("com.google.firebase.MESSAGING_EVENT")
            .apply { entries.forEach { putExtra(it.first, it.second) } }).create().startCommand(0, 1)

    @Test
    fun aNotificationBodyShowsANotificationThatOpensMainWithTheData() {
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        receive("event" to "DAILY_GOALS_ALERT", "userUUID" to "u1")
        // Without notification.body the data is handled silently and the count stays at 0.
        assertEquals(0, manager.size())
        receive("notification.body" to "Your goals", "event" to "DAILY_GOALS_ALERT", "userUUID" to "u1")
        val notification = manager.allNotifications.single()
        assertEquals(app.getString(R.string.fcm_fallback_notification_channel_label), notification.channelId)
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        // The body is not copied into the extras of the intent that the notification opens, so it
        // reads as null.
        assertEquals(listOf("DAILY_GOALS_ALERT", "u1", null), listOf("event", "userUUID", "notification.body").map { opens.getStringExtra(it) })
    }
}
