package com.telvobex.android.mon.webapp.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.google.gson.GsonBuilder

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Native side of [JSCode.bridge]. The page sends {handlerName, data, callbackId} or {responseId,
 * responseData} through the "AndroidBridge" interface; native messages go back through
 * [JSCode.dispatchMessage]. Data arrives as Gson reads it: numbers as Double, arrays as ArrayList,
 * objects as Map.
 */
class WebViewJavascriptBridge(private val webView: WebView) {

    private val handlers = ConcurrentHashMap<String, (Any?, (Any?) -> Unit) -> Unit>()
    private val responseCallbacks = ConcurrentHashMap<String, (Any?) -> Unit>()
    private val uniqueId = AtomicLong()
    // Null values are kept, so a MONEAPIResult reaches the page with all its keys.
    private val gson = GsonBuilder().serializeNulls().create()

    init {
        webView.addJavascriptInterface(this, "AndroidBridge")
    }

    fun registerHandler(name: String, handler: (Any?, (Any?) -> Unit) -> Unit) {
        handlers[name] = handler
    }

    fun callHandler(name: String, data: Any?, responseCallback: ((Any?) -> Unit)? = null) {
        val message = mutableMapOf("handlerName" to name, "data" to data)
        if (responseCallback != null) {
            val callbackId = "java_cb_${uniqueId.incrementAndGet()}"
            responseCallbacks[callbackId] = responseCallback
            message["callbackId"] = callbackId
        }
        dispatch(message)
    }

    /**
     * Called by the page on a WebView thread. A reply to a native call is matched by its
     * responseId; any other message goes to the handler registered under its handlerName.
     */
    @JavascriptInterface
    fun handleMessage(json: String) {
        val message = gson.fromJson(json, Map::class.java) ?: return
        val responseId = message["responseId"] as String?
        if (responseId != null) {
            responseCallbacks.remove(responseId)?.invoke(message["responseData"])
            return
        }
        val handler = (message["handlerName"] as? String)?.let { handlers[it] }
        if (handler == null) {
            Log.w(TAG, "No handler for ${message["handlerName"]}")
            return
        }
        val callbackId = message["callbackId"] as String?
        handler(message["data"]) { responseData ->
            if (callbackId != null) dispatch(mapOf("responseId" to callbackId, "responseData" to responseData))
        }
    }

    private fun dispatch(message: Map<String, Any?>) {
        // The JSON goes into a double-quoted JavaScript string literal: backslashes first, then
        // quotes. Gson already writes line breaks and U+2028/U+2029 as escapes.
        val escaped = gson.toJson(message).replace("\\", "\\\\").replace("\"", "\\\"")
        val script = String.format(JSCode.dispatchMessage, escaped)
        Handler(Looper.getMainLooper()).post { webView.evaluateJavascript(script, null) }
    }

    companion object {
        private const val TAG = "WebViewJavascriptBridge"
    }
}
