/*
 * Reads a group message's group code and message id from a notification Bundle and writes them
 * back out as a nested map under a fixed groupMessage type, with unpack as the way in and
 * toDictionary as the way out.
 */
package com.telvobex.android.mon.webapp.messaging.payload

import android.os.Bundle
import com.telvobex.android.mon.webapp.messaging.NotificationType

data class GroupMessageNotificationPayload(
        override val type: NotificationType,
        override val userUUID: String,
        val groupCode: String?,
        val messageId: String?
    ) : ActionNotificationPayload(type, userUUID) {

        /**
         * The nested map can hold null values, because unpack keeps a missing key as null instead
         * of failing.
         */
        override fun toDictionary() = mapOf("type" to "groupMessage",
                                            "data" to mapOf(ActionKey.rptGroupCode to groupCode, ActionKey.messageId to messageId))

        object ActionKey {
            const val rptGroupCode = "rptGroupCode"
            const val messageId = "messageId"
        }

        companion object {
            fun unpack(data: Bundle?, type: NotificationType, userUUID: String) : GroupMessageNotificationPayload? {
                // Past this check a payload is always built, and any absent key just leaves its
                // field null.
                data ?: return null
                val rptGroupCode = if (data.containsKey(NotificationPayload.KEY_GROUP_CODE)) data.getString(NotificationPayload.KEY_GROUP_CODE) else null
                val messageId = if (data.containsKey(NotificationPayload.KEY_MESSAGE_ID)) data.getString(NotificationPayload.KEY_MESSAGE_ID) else null

                return GroupMessageNotificationPayload(type, userUUID, rptGroupCode, messageId)
            }
        }
    }
