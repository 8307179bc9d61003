/*
 * Turns a push notification Bundle into a typed payload. The shared unpack checks for the event
 * and user keys, maps the event string to a NotificationType, and then hands the Bundle to the
 * matching subclass's unpack. Each subclass keeps the type and user id in the fields declared
 * here, so notificationId and eventKey both come from the type. Analytics events are logged
 * through FAHelper along the way, and an exception thrown during dispatch ends in a null result
 * instead of reaching the caller.
 */
package com.telvobex.android.mon.webapp.messaging.payload

import android.os.Bundle
import android.util.Log
import com.telvobex.android.mon.webapp.analytics.FAHelper
import com.telvobex.android.mon.webapp.messaging.NotificationType

open class NotificationPayload(open val type: NotificationType, open val userUUID: String) {
    /**
     * This is worked out from type on each read, so a payload stores no id of its own.
     */
    val notificationId: Int
        get() {
            return type.notificationId()
        }

    val eventKey: String
        get() {
            return type.eventKey
        }

    companion object {
        private val TAG = "NotificationPayload"

        // Event constants
        const val EVENT_STALE_ITEM_ALERT        = "STALE_ITEM_ALERT"
        const val EVENT_DAILY_GOALS_ALERT       = "DAILY_GOALS_ALERT"
        const val EVENT_USER_GROUP_MESSAGE_ALERT        =   "USER_GROUP_MESSAGE_ALERT"
        const val EVENT_USER_NEW_ASSIGNMENT_ALERT       =   "USER_NEW_ASSIGNMENT_ALERT"
        const val EVENT_USER_ASSIGNMENT_DUE_ALERT       =   "USER_ASSIGNMENT_DUE_ALERT"
        const val EVENT_USER_CLASS_MESSAGE_ALERT        =  "USER_CLASS_MESSAGE_ALERT"

        // Notification Ids
        const val STALE_ITEM_NOTIFICATION_ID        =   58131
        const val DAILY_GOALS_NOTIFICATION_ID       =   58132

        const val USER_GROUP_MESSAGE_NOTIFICATION_ID        =   58133
        const val USER_NEW_ASSIGNMENT_NOTIFICATION_ID       =   58135
        const val USER_ASSIGNMENT_DUE_NOTIFICATION_ID       =   58136
        const val USER_CLASS_MESSAGE_NOTIFICATION_ID       =   58134

        // Data keys
        const val KEY_EVENT         =   "event"
        const val KEY_MESSAGE       =   "message"
        const val KEY_USER_UUID     =   "userUUID"
        const val KEY_WEBAPP_URL    =   "url"


        /**
         * This is the same string as GroupMessageNotificationPayload.ActionKey.rptGroupCode, so
         * the key read from the Bundle is also the key that toDictionary writes.
         */
        const val KEY_GROUP_CODE  = "rptGroupCode"
        const val KEY_LESSON_ID  = "lessonId"
        const val KEY_LESSON_TYPE  = "lessonType"
        const val KEY_MESSAGE_ID    = "messageId"
        const val KEY_CLASS_CODE    = "classCode"

        // Unpack Notification Payload
        fun unpack(data: Bundle?): NotificationPayload? {
            data ?: return null

            // Get event
            if (!data.containsKey(KEY_EVENT))  return null
            // A key that is present but holds a null or non-String value makes this throw, and
            // because it sits outside the try below, that exception reaches the caller.
            val event = data.getString(KEY_EVENT)!!

            // Get UUID
            if (!data.containsKey(KEY_USER_UUID)) return null
            val userUUID = data.getString(KEY_USER_UUID)!!

            // All Event
            FAHelper.logEvent(TAG, "PushNotification_all")

            try {
                // An unknown event string leaves the method here with null, before any subclass is
                // tried.
                val notificationType = when (event) {
                    EVENT_STALE_ITEM_ALERT -> NotificationType.STALE_ITEM_ALERT
                    EVENT_DAILY_GOALS_ALERT -> NotificationType.DAILY_GOALS_ALERT
                    EVENT_USER_GROUP_MESSAGE_ALERT -> NotificationType.USER_GROUP_MESSAGE_ALERT
                    EVENT_USER_NEW_ASSIGNMENT_ALERT -> NotificationType.USER_NEW_ASSIGNMENT_ALERT
                    EVENT_USER_ASSIGNMENT_DUE_ALERT -> NotificationType.USER_ASSIGNMENT_DUE_ALERT
                    EVENT_USER_CLASS_MESSAGE_ALERT ->  NotificationType.USER_CLASS_MESSAGE_ALERT
                    else -> return null
                }

                // Each branch logs its per-type event after the subclass unpack, so the event is
                // logged even when that unpack returns null, as the stale item one does when the
                // url is missing.
                return when (event) {
                    EVENT_STALE_ITEM_ALERT -> {
                        val payload = StaleItemNotificationPayload.unpack(data, notificationType, userUUID)
                        FAHelper.logEvent(TAG, "PushNotification_StaleItem")
                        payload
                    }
                    EVENT_DAILY_GOALS_ALERT -> {
                        val payload = DailyGoalsNotificationPayload.unpack(data, notificationType, userUUID)
                        FAHelper.logEvent(TAG, "PushNotification_DailyGoals")
                        payload
                    }
                    EVENT_USER_GROUP_MESSAGE_ALERT -> {
                        val payload = GroupMessageNotificationPayload.unpack(data, notificationType, userUUID)
                        FAHelper.logEvent(TAG, "PushNotification_GroupMessage")
                        payload
                    }
                    EVENT_USER_NEW_ASSIGNMENT_ALERT -> {
                        // Both assignment events share one subclass, and only the notificationType
                        // passed in tells them apart.
                        val payload = AssignmentNotificationPayload.unpack(data, notificationType, userUUID)
                        FAHelper.logEvent(TAG, "PushNotification_NewAssignment")
                        payload
                    }
                    EVENT_USER_ASSIGNMENT_DUE_ALERT -> {
                        val payload = AssignmentNotificationPayload.unpack(data, notificationType, userUUID)
                        FAHelper.logEvent(TAG, "PushNotification_AssignmentDue")
                        payload
                    }
                    EVENT_USER_CLASS_MESSAGE_ALERT -> {
                        val payload = ClassMessageNotificationPayload.unpack(data, notificationType, userUUID)
                        FAHelper.logEvent(TAG, "PushNotification_ClassMessage")
                        payload
                    }
                    else -> {
                        null
                    }
                }
            } catch (ex: Exception) {
                // Exceptions from the subclass unpack calls, such as a failed !! on a null value,
                // end here, and the method then falls through to return null.
                Log.e(TAG, "Incorrect notification payload")
                ex.printStackTrace()
            }

            return null
        }
    }
}
