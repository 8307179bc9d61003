/*
 * Parses a push-notification data Bundle into a typed payload and maps each known event string to
 * a notification type with a fixed notification id. unpack is the entry point: it requires the
 * event and userToken keys, then reads the url, group code and message id only for the event types
 * that use them. Unrecognized events fall back to UNKNOWN. Callers then read notificationId and
 * eventKey through the type, and isNotificationForUser compares the token without regard to case.
 */
package com.telvobex.android.mon.webapp.messaging

import android.os.Bundle
import android.util.Log

class NotificationPayload(
    val type: NotificationType,
    val userToken: String,
    val webAppUrl: String?,
    val rptGroupCode: String?,
    val messageId: String?
) {

    /**
     * Derived on each read from the type: UNKNOWN yields 0, and the three known types yield 58131
     * to 58133.
     */
    val notificationId: Int
        get() = type.notificationId()

    val eventKey: String
        get() = type.eventKey

    /**
     * The comparison ignores case, so a token "AbC" matches "abc".
     */
    fun isNotificationForUser(userPassword: String): Boolean {
        val ignoreCase = true
        return userToken.equals(userPassword, ignoreCase)
    }

    override fun toString(): String {
        return "NotificationPayload(type='$type', userToken='$userToken', webAppUrl='$webAppUrl', " +
            "rptGroupCode='$rptGroupCode', messageId= '$messageId'"
    }

    enum class NotificationType constructor(val eventKey: String) {
        STALE_ITEM_ALERT(EVENT_STALE_ITEM_ALERT) {
            override fun notificationId(): Int = STALE_ITEM_NOTIFICATION_ID
        },
        DAILY_GOALS_ALERT(EVENT_DAILY_GOALS_ALERT) {
            override fun notificationId(): Int = DAILY_GOALS_NOTIFICATION_ID
        },
        USER_GROUP_MESSAGE_ALERT(EVENT_USER_GROUP_MESSAGE_ALERT) {
            override fun notificationId(): Int = USER_GROUP_MESSAGE_NOTIFICATION_ID
        },
        /**
         * Catch-all for unrecognized event strings; its notification id is 0.
         */
        UNKNOWN("") {
            override fun notificationId(): Int {
                return 0
            }
        };

        override fun toString(): String {
            return "NotificationType(description='$eventKey')"
        }

        abstract fun notificationId(): Int
    }

    companion object {
        private const val KEY_USER_TOKEN = "userToken"
        private const val KEY_WEBAPP_URL = "url"
        private const val KEY_GROUP_CODE = "rptGroupCode"
        private const val KEY_MESSAGE_ID = "messageId"
        private const val KEY_MESSAGE = "message"
        private const val KEY_EVENT = "event"

        private const val TAG = "NotificationPayload"

        private const val EVENT_STALE_ITEM_ALERT = "STALE_ITEM_ALERT"
        private const val STALE_ITEM_NOTIFICATION_ID = 58131

        private const val EVENT_DAILY_GOALS_ALERT = "DAILY_GOALS_ALERT"
        private const val DAILY_GOALS_NOTIFICATION_ID = 58132

        private const val EVENT_USER_GROUP_MESSAGE_ALERT = "USER_GROUP_MESSAGE_ALERT"
        private const val USER_GROUP_MESSAGE_NOTIFICATION_ID = 58133

        /**
         * Returns null for a null bundle, a missing event or userToken key, or any exception
         * raised while parsing, which is logged.
         */
        fun unpack(data: Bundle?): NotificationPayload? {
            try {
                if (data == null) return null

                if (!data.containsKey(KEY_EVENT)) return null
                // containsKey can be true while the stored value is null; then !! throws, and the
                // catch block returns null.
                val event = data.getString(KEY_EVENT)!!

                if (!data.containsKey(KEY_USER_TOKEN)) return null
                val userToken = data.getString(KEY_USER_TOKEN)!!

                // Daily goals alerts never carry a URL, even when the bundle has one; every other
                // event takes it when the key is present.
                val webAppUrl = when {
                    event != EVENT_DAILY_GOALS_ALERT && data.containsKey(KEY_WEBAPP_URL) ->
                        data.getString(KEY_WEBAPP_URL)
                    else -> null
                }

                // Group code and message id are both kept only for user group message alerts.
                val rptGroupCode = when {
                    event == EVENT_USER_GROUP_MESSAGE_ALERT && data.containsKey(KEY_GROUP_CODE) ->
                        data.getString(KEY_GROUP_CODE)
                    else -> null
                }

                val messageId = when {
                    event == EVENT_USER_GROUP_MESSAGE_ALERT && data.containsKey(KEY_MESSAGE_ID) ->
                        data.getString(KEY_MESSAGE_ID)
                    else -> null
                }

                // An unrecognized event still produces a payload, typed UNKNOWN, rather than null.
                val type = when (event) {
                    EVENT_STALE_ITEM_ALERT -> NotificationType.STALE_ITEM_ALERT
                    EVENT_DAILY_GOALS_ALERT -> NotificationType.DAILY_GOALS_ALERT
                    EVENT_USER_GROUP_MESSAGE_ALERT -> NotificationType.USER_GROUP_MESSAGE_ALERT
                    else -> NotificationType.UNKNOWN
                }

                return NotificationPayload(type, userToken, webAppUrl, rptGroupCode, messageId)

            } catch (exception: Exception) {
                Log.e(TAG, "Incorrect notification payload")
                exception.printStackTrace()
                return null
            }
        }
    }
}
