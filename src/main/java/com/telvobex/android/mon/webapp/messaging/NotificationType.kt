/*
 * Maps push event keys to notification ids. Each constant stores the key from
 * `NotificationPayload` and overrides `notificationId` with a matching constant there. `UNKNOWN`,
 * with id 0, is the type that `RemoteNotificationHandler` rejects.
 */
package com.telvobex.android.mon.webapp.messaging

import com.telvobex.android.mon.webapp.messaging.payload.NotificationPayload

enum class NotificationType constructor(val eventKey: String) {

    STALE_ITEM_ALERT(NotificationPayload.EVENT_STALE_ITEM_ALERT) {
        override fun notificationId() = NotificationPayload.STALE_ITEM_NOTIFICATION_ID
    },
    DAILY_GOALS_ALERT(NotificationPayload.EVENT_DAILY_GOALS_ALERT) {
        override fun notificationId() = NotificationPayload.DAILY_GOALS_NOTIFICATION_ID
    },
    USER_GROUP_MESSAGE_ALERT(NotificationPayload.EVENT_USER_GROUP_MESSAGE_ALERT) {
        override fun notificationId() = NotificationPayload.USER_GROUP_MESSAGE_NOTIFICATION_ID
    },
    USER_CLASS_MESSAGE_ALERT(NotificationPayload.EVENT_USER_CLASS_MESSAGE_ALERT) {
        override fun notificationId() = NotificationPayload.USER_CLASS_MESSAGE_NOTIFICATION_ID
    },
    USER_NEW_ASSIGNMENT_ALERT(NotificationPayload.EVENT_USER_NEW_ASSIGNMENT_ALERT) {
        override fun notificationId() = NotificationPayload.USER_NEW_ASSIGNMENT_NOTIFICATION_ID
    },
    USER_ASSIGNMENT_DUE_ALERT(NotificationPayload.EVENT_USER_ASSIGNMENT_DUE_ALERT) {
        override fun notificationId() = NotificationPayload.USER_ASSIGNMENT_DUE_NOTIFICATION_ID
    },
    /**
     * Fallback type; payloads carrying it are dropped by `RemoteNotificationHandler.handle`.
     */
    UNKNOWN("") {
        override fun notificationId() = 0
    };

    abstract fun notificationId(): Int

    /**
     * Shows the event key rather than the constant name.
     */
    override fun toString(): String {
        return "NotificationType(description='$eventKey')"
    }

}
