/*
 * Token or ticket error carrying a message and a value parsed from a dotted error string.
 */
package com.telvobex.android.mon.webapp.errors

class TokenError(override val message: String, val value: TokenErrorValue): WebAppError(message) {
    enum class TokenErrorValue(val value: String) {
        TICKET_INVALID("error.ticket.invalid"),
        TOKEN_INVALID("error.refresh.token.invalid"),
        TICKET_MISSING("error.ticket.missing"),
        TOKEN_MISSING("error.refresh.token.missing"),
        USER_MISSING("error.user.missing"),
        OTHER("error.other");

        companion object {
            /**
             * Matches the dotted strings like "error.ticket.invalid". Null or any unmatched input
             * gives OTHER.
             */
            fun fromValue(value: String?): TokenErrorValue {
                return value?.let {
                    try {
                        // first throws NoSuchElementException when nothing matches, which the
                        // catch turns into OTHER. For example, "error.user.missing" gives
                        // USER_MISSING and "error.foo" gives OTHER.
                        values().first { it.value == value }
                    } catch (ignored: Exception) {
                        OTHER
                    }
                } ?: OTHER
            }
        }
    }
}
