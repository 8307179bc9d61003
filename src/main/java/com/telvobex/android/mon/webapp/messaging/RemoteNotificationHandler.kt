/*
 * Turns a notification bundle into a payload, or null. `handle` returns null and logs when
 * `NotificationPayload.unpack` yields nothing or the type is `UNKNOWN`. Callers therefore only see
 * payloads with a known type.
 */
package com.telvobex.android.mon.webapp.messaging

import android.os.Bundle
import android.util.Log
import com.telvobex.android.mon.webapp.messaging.payload.NotificationPayload

class RemoteNotificationHandler {
    companion object {
        private val TAG = "RemoteNotificationHandler"

        fun handle(data: Bundle?) : NotificationPayload? {
            val payload = NotificationPayload.unpack(data)

            if (payload == null) {
                Log.d(TAG, "Incorrect notification data " + data)
                return null
            }

            if (payload.type == NotificationType.UNKNOWN) {
                Log.d(TAG, "Unexpected notificationType: " + payload.eventKey)
                return null
            }

            return payload
        }

    }
}
