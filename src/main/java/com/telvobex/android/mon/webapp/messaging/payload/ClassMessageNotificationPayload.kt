/*
 * Payload for class message notifications with an optional class code and message id. `unpack`
 * reads them from a `Bundle`, and `toDictionary` exports them as type "classMessage" with fields
 * under "data", absent ones as null.
 */
package com.telvobex.android.mon.webapp.messaging.payload

import android.os.Bundle
import com.telvobex.android.mon.webapp.messaging.NotificationType

class ClassMessageNotificationPayload(
        override val type: NotificationType,
        override val userUUID: String,
        val classCode: String?,
        val messageId: String?
) : ActionNotificationPayload(type, userUUID) {

    object ActionKey {
        const val classCode = "classCode"
        const val messageId = "messageId"
    }

    override fun toDictionary(): Map<String, Any> {
        return mapOf(Pair("type", "classMessage"),
                Pair("data", mapOf(Pair(ActionKey.classCode, classCode),
                        Pair(ActionKey.messageId, messageId))))
    }

    companion object {
        fun unpack(data: Bundle?, type: NotificationType, userUUID: String): ClassMessageNotificationPayload? {
            if (data == null) return null

            // Without `!!`, a present key with a null or non-string value also yields null.
            val classCode = if (data.containsKey(ActionKey.classCode)) data.getString(ActionKey.classCode) else null
            val messageId = if (data.containsKey(ActionKey.messageId)) data.getString(ActionKey.messageId) else null

            return ClassMessageNotificationPayload(type, userUUID, classCode, messageId)
        }
    }
}
