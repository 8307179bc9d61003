/*
 * Builds the stale item payload, which carries only the web app url read from the notification
 * Bundle.
 */
package com.telvobex.android.mon.webapp.messaging.payload

import android.os.Bundle
import com.telvobex.android.mon.webapp.messaging.NotificationType

data class StaleItemNotificationPayload(override val type: NotificationType,
                                        override val userUUID: String,
                                        val url: String?) : NotificationPayload(type, userUUID) {

    companion object {
        fun unpack(data: Bundle?, type: NotificationType, userUUID: String): StaleItemNotificationPayload? {
            data ?: return null

            // Without the url key there is no payload, and a key holding null instead makes !!
            // throw, which NotificationPayload.unpack catches.
            if (!data.containsKey(NotificationPayload.KEY_WEBAPP_URL)) return null
            val url = data.getString(NotificationPayload.KEY_WEBAPP_URL)!!

            return StaleItemNotificationPayload(type, userUUID, url)
        }
    }
}
