/*
 * Turns a NotificationPayload into a nested map tagged "groupMessage", copying the event key, user
 * token, URL, group code and message id under "data".
 */
package com.telvobex.android.mon.webapp.messaging

class NotificationAction(val payload: NotificationPayload) {

    private object Key {
        const val event = "event"
        const val userToken = "userToken"
        const val url = "url"
        const val rptGroupCode = "rptGroupCode"
        const val messageId = "messageId"
    }

    /**
     * The inner map is inferred as Map<String, Any?>, so the url, group code and message id
     * entries stay present with null values when the payload lacks them.
     */
    fun toDictionary(): Map<String, Any> {
        return mapOf(
            "type" to "groupMessage",
            "data" to
                mapOf(
                    Key.event to payload.eventKey,
                    Key.userToken to payload.userToken,
                    Key.url to payload.webAppUrl,
                    Key.rptGroupCode to payload.rptGroupCode,
                    Key.messageId to payload.messageId
                )
        )
    }
}
