package com.telvobex.android.mon.webapp.moneapi

/**
 * name keys javascript in the initializationComplete map. Each handler is registered separately
 * under its own name.
 */
internal interface MONEAPIModule {
    val name: String
    val javascript: String
    val handlers: Collection<MONEAPIHandler>
}
