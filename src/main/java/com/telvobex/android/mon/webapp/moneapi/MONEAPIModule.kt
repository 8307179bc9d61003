package com.telvobex.android.mon.webapp.moneapi

/**
 * A named group of bridge handlers plus the script the page gets for it at initialization.
 */
interface MONEAPIModule {
    val name: String
    fun getJavascript(): String
    val handlers: Collection<MONEAPIHandler>
}
