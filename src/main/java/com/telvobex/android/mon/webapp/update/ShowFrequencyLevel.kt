/*
 * Frequency levels, each keyed by an integer code.
 */
package com.telvobex.android.mon.webapp.update

enum class ShowFrequencyLevel(val code: Int) {
    ALWAYS(1),
    DAILY(2),
    WEEKLY(3),
    ONCE(4);

    companion object {
        /**
         * Null or unknown codes, e.g. 7, give ALWAYS.
         */
        fun fromCode(code: Int?): ShowFrequencyLevel =
            values().find { it.code == code } ?: ALWAYS
    }
}
