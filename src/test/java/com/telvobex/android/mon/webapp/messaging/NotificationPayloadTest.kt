/*
 * NotificationPayload.unpack turns a push Bundle into a typed payload chosen by its "event"
 * string, or into null. The unpack helper always sets userUUID, sets event only when one is given,
 * and adds the other entries as strings. The first test traces each event type, including which
 * fields may be missing; the second lists the inputs that give no payload.
 */
package com.telvobex.android.mon.webapp.messaging

import android.os.Bundle
import com.telvobex.android.mon.webapp.messaging.payload.AssignmentNotificationPayload
import com.telvobex.android.mon.webapp.messaging.payload.ClassMessageNotificationPayload
import com.telvobex.android.mon.webapp.messaging.payload.DailyGoalsNotificationPayload
import com.telvobex.android.mon.webapp.messaging.payload.GroupMessageNotificationPayload
import com.telvobex.android.mon.webapp.messaging.payload.NotificationPayload
import com.telvobex.android.mon.webapp.messaging.payload.StaleItemNotificationPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationPayloadTest {
    private val user = "a11ce000-0000-4000-8000-000000000001"

    /**
     * Passing a null event leaves the "event" key out of the Bundle, rather than storing null
     * under it.
     */
    private fun unpack(event: String?, vararg extras: Pair<String, String>) = NotificationPayload.unpack(Bundle().apply {
        if (event != null) putString("event", event)
        putString("userUUID", user)
        extras.forEach { (key, value) -> putString(key, value) }
    })

    @Test
    fun eachEventUnpacksToItsPayload() {
        assertEquals(
            StaleItemNotificationPayload(NotificationType.STALE_ITEM_ALERT, user, "https://portal.webapp.example/central/"),
            unpack("STALE_ITEM_ALERT", "url" to "https://portal.webapp.example/central/")
        )
        // DAILY_GOALS_ALERT takes no url, so an extra url entry is dropped and the payload equals
        // one built without it.
        assertEquals(DailyGoalsNotificationPayload(NotificationType.DAILY_GOALS_ALERT, user), unpack("DAILY_GOALS_ALERT", "url" to "ignored"))
        assertEquals(
            GroupMessageNotificationPayload(NotificationType.USER_GROUP_MESSAGE_ALERT, user, "G1", "M1"),
            unpack("USER_GROUP_MESSAGE_ALERT", "rptGroupCode" to "G1", "messageId" to "M1")
        )
        // The missing lessonType comes out as null, so an assignment payload unpacks without it.
        val assignment = unpack("USER_NEW_ASSIGNMENT_ALERT", "lessonId" to "L1", "classCode" to "C1") as AssignmentNotificationPayload
        assertEquals(
            listOf(NotificationType.USER_NEW_ASSIGNMENT_ALERT, "L1", null, "C1"),
            listOf(assignment.type, assignment.lessonId, assignment.lessonType, assignment.classCode)
        )
        // The due alert unpacks to the same payload class; only type tells it apart, and lessonId
        // and classCode may both be absent.
        val due = unpack("USER_ASSIGNMENT_DUE_ALERT", "lessonType" to "quiz") as AssignmentNotificationPayload
        assertEquals(listOf(NotificationType.USER_ASSIGNMENT_DUE_ALERT, "quiz"), listOf(due.type, due.lessonType))
        val classMessage = unpack("USER_CLASS_MESSAGE_ALERT", "classCode" to "C1", "messageId" to "M2") as ClassMessageNotificationPayload
        assertEquals(
            listOf(NotificationType.USER_CLASS_MESSAGE_ALERT, user, "C1", "M2"),
            listOf(classMessage.type, classMessage.userUUID, classMessage.classCode, classMessage.messageId)
        )
    }

    @Test
    fun incompleteOrUnknownDataGivesNoPayload() {
        // A null Bundle gives no payload.
        assertNull(NotificationPayload.unpack(null))
        // No event key gives no payload, even though userUUID is present.
        assertNull(unpack(null))
        // A known event without userUUID gives no payload.
        assertNull(NotificationPayload.unpack(Bundle().apply { putString("event", "DAILY_GOALS_ALERT") }))
        // An event name that maps to no NotificationType gives no payload.
        assertNull(unpack("SOMETHING_NEW"))
        // A stale item needs its url.
        assertNull(unpack("STALE_ITEM_ALERT"))
    }
}
