package com.telvobex.android.mon.webapp.moneapi

/**
 * Pairs a bridge handler name with the code run for it, which gets the page's data and a reply
 * callback.
 */
interface MONEAPIHandler {
    val name: String
    val handler: (Any?, (Map<String, Any?>?) -> Unit) -> Unit
}
