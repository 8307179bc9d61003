/*
 * Base for payloads that export an action as a map, through `toDictionary`.
 */
package com.telvobex.android.mon.webapp.messaging.payload

import com.telvobex.android.mon.webapp.messaging.NotificationType

abstract class ActionNotificationPayload constructor(override val type: NotificationType, override val userUUID: String) : NotificationPayload(type, userUUID) {
    abstract fun toDictionary(): Map<String, Any?>
}
