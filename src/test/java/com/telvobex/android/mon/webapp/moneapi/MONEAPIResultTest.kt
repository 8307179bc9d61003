/*
 * Checks that each MONEAPIResult factory turns into a map with a status, holding a success flag
 * and a description, and a data entry; forBadData carries a fixed message and forData counts as a
 * success.
 */
package com.telvobex.android.mon.webapp.moneapi

import org.junit.Assert.assertEquals
import org.junit.Test

class MONEAPIResultTest {
    private fun shape(success: Boolean, description: String?, data: Any?) =
        mapOf("status" to mapOf("success" to success, "description" to description), "data" to data)

    @Test
    fun eachResultHasStatusAndData() {
        assertEquals(shape(true, null, null), MONEAPIResult.forSuccess().toDictionary())
        assertEquals(shape(false, "Oops! Something went wrong.", null), MONEAPIResult.forBadData().toDictionary())
        assertEquals(shape(false, "x", null), MONEAPIResult.forError("x").toDictionary())
        assertEquals(shape(true, null, listOf(1)), MONEAPIResult.forData(listOf(1)).toDictionary())
    }
}
