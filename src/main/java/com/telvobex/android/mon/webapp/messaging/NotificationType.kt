package com.telvobex.android.mon.webapp.messaging

/**
 * eventKey is the payload value a type is matched by. Each type has a fixed notification id.
 * UNKNOWN has an empty key and id 0, and handle() rejects it.
 */
enum class NotificationType constructor(val eventKey: String) {

    STALE_ITEM_ALERT("STALE_ITEM_ALERT") {
        override fun notificationId() = 58131
    },
    DAILY_GOALS_ALERT("DAILY_GOALS_ALERT") {
        override fun notificationId() = 58132
    },
    USER_GROUP_MESSAGE_ALERT("USER_GROUP_MESSAGE_ALERT") {
        override fun notificationId() = 58133
    },
    USER_CLASS_MESSAGE_ALERT("USER_CLASS_MESSAGE_ALERT") {
        override fun notificationId() = 58134
    },
    USER_NEW_ASSIGNMENT_ALERT("USER_NEW_ASSIGNMENT_ALERT") {
        override fun notificationId() = 58135
    },
    USER_ASSIGNMENT_DUE_ALERT("USER_ASSIGNMENT_DUE_ALERT") {
        override fun notificationId() = 58136
    },
    UNKNOWN("") {
        override fun notificationId() = 0
    };

    abstract fun notificationId(): Int

    /**
     * Shows eventKey, not the enum constant name.
     */
    override fun toString(): String {
        return "NotificationType(description='$eventKey')"
    }

}
