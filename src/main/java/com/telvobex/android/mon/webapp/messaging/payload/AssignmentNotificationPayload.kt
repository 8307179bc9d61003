/*
 * Payload for assignment notifications, carrying optional lesson and class fields read from the
 * bundle. `unpack` builds it from a `Bundle`, and `toDictionary` exports it as type "assignment"
 * with its fields nested under "data".
 */
package com.telvobex.android.mon.webapp.messaging.payload

import android.os.Bundle
import com.telvobex.android.mon.webapp.messaging.NotificationType

class AssignmentNotificationPayload(
        override val type: NotificationType,
        override val userUUID: String,
        val lessonId: String?,
        val lessonType: String?,
        val classCode: String?
) : ActionNotificationPayload(type, userUUID) {

    object ActionKey {
        const val lessonId = "lessonId"
        const val lessonType = "lessonType"
        const val classCode = "classCode"
    }

    /**
     * Absent fields appear in the inner map as null values rather than being left out.
     */
    override fun toDictionary(): Map<String, Any> {
        return mapOf(Pair("type", "assignment"),
                Pair("data", mapOf(Pair(ActionKey.lessonId, lessonId),
                        Pair(ActionKey.lessonType, lessonType),
                        Pair(ActionKey.classCode, classCode))))
    }

    companion object {
        fun unpack(data: Bundle?, type: NotificationType, userUUID: String): AssignmentNotificationPayload? {
            if (data == null) return null

            // An absent key yields null. A key that is present with a null or non-string value
            // makes `!!` throw a `NullPointerException`.
            val lessonId = if (data.containsKey(ActionKey.lessonId)) data.getString(ActionKey.lessonId)!! else null
            val lessonType = if (data.containsKey(ActionKey.lessonType)) data.getString(ActionKey.lessonType)!! else null
            val classCode = if (data.containsKey(ActionKey.classCode)) data.getString(ActionKey.classCode)!! else null

            return AssignmentNotificationPayload(type, userUUID, lessonId, lessonType, classCode)
        }
    }
}
