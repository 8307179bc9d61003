/*
 * Success flag plus optional description, sent as the nested status map of a result.
 */
package com.telvobex.android.mon.webapp.moneapi

data class MONEAPIStatus(val success: Boolean, val description: String? = null) {

    fun toDictionary(): Map<String, Any?> {
        return mapOf(
            Key.success to success,
            Key.description to description)
    }

    private object Key {
        const val success = "success"
        const val description = "description"
    }
}
