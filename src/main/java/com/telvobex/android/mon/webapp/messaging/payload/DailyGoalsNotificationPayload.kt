/*
 * Payload for daily goal alerts that carries only the type and user. Its `unpack` returns null for
 * a null bundle and otherwise reads no further keys.
 */
package com.telvobex.android.mon.webapp.messaging.payload

import android.os.Bundle
import com.telvobex.android.mon.webapp.messaging.NotificationType

data class DailyGoalsNotificationPayload constructor(override val type: NotificationType, override val userUUID: String) : NotificationPayload(type, userUUID) {
    companion object {
        fun unpack(data: Bundle?, type: NotificationType, userUUID: String): DailyGoalsNotificationPayload? {
            if (data == null) return null

            return DailyGoalsNotificationPayload(type, userUUID)
        }
    }
}
