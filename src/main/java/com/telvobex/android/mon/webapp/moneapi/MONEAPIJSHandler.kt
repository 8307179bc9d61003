package com.telvobex.android.mon.webapp.moneapi

import com.telvobex.android.mon.webapp.bridge.WebViewJavascriptBridge

/**
 * Names a page-side handler together with the bridge that reaches it.
 */
interface MONEAPIJSHandler {
    val name: String
    val bridge: WebViewJavascriptBridge
}
