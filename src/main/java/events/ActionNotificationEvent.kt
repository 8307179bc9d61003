/*
 * Carries one ActionNotificationPayload as an immutable event value.
 */
package events

import com.telvobex.android.mon.webapp.messaging.payload.ActionNotificationPayload

data class ActionNotificationEvent(val notificationAction: ActionNotificationPayload)
