/*
 * The reply a handler sends to the page: a status and optional data. toDictionary flattens it into
 * a map with status and data keys, and the status is itself a nested map.
 */
package com.telvobex.android.mon.webapp.moneapi

data class MONEAPIResult(val status: MONEAPIStatus, val data: Any? = null) {

    fun toDictionary(): Map<String, Any?> {
        return mapOf(Key.status to status.toDictionary(), Key.data to data)
    }

    companion object {

        fun forSuccess(): MONEAPIResult {
            return MONEAPIResult(status = MONEAPIStatus(success = true))
        }

        /**
         * Uses a fixed generic description rather than one from the caller.
         */
        fun forBadData(): MONEAPIResult {
            return MONEAPIResult(status = MONEAPIStatus(success = false, description = "Oops! Something went wrong."))
        }

        fun forError(errorDescription: String): MONEAPIResult {
            return MONEAPIResult(status = MONEAPIStatus(success = false, description = errorDescription))
        }

        /**
         * Takes non-null data; a success without data comes from forSuccess.
         */
        fun forData(data: Any): MONEAPIResult {
            return MONEAPIResult(status = MONEAPIStatus(success = true), data = data)
        }
    }

    private object Key {
        const val status = "status"
        const val data = "data"
    }
}
