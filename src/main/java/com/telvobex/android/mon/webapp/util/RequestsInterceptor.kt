/*
 * Loads script files from the app's assets into a WebView and gives those scripts a bridge object
 * whose methods write captured request and response details to the debug log. injectDebugger first
 * registers JS_INTERFACE on the WebView under the name "mone", then evaluates the asset scripts
 * one after another. Each bridge method logs only the arguments it actually receives, all under
 * one tag. The whole step is guarded by a companion flag that is cleared after it runs, so it
 * happens at most once while the flag stays false.
 */
package com.telvobex.android.mon.webapp.util

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.IOException
import java.io.InputStream

class RequestsInterceptor {
    companion object {
        private val xhookReady = true
        /**
         * Guards injectDebugger, which resets it to false after injecting, so later calls do
         * nothing until it is set to true again.
         */
        private var injectDebugger = false
        private val TAG = "RequestsInterceptor"

        class JS_INTERFACE(internal var context: Context) {
            @JavascriptInterface
            fun onRequest(method_: String?, origin_: String?, headers_: String?, request_: String?) {
                Log.d(TAG, "REQUEST")
                // Method and origin are logged only as a pair, so a call missing either one skips
                // that line; each other argument is logged on its own whenever it is non-null.
                if (origin_ != null && method_ != null)
                    Log.d(TAG, "\n$method_ $origin_\n")
                if (headers_ != null)
                    Log.d(TAG, "\nheaders: \n$headers_")
                if (request_ != null)
                    Log.d(TAG, "\npayload: \n$request_")
            }

            @JavascriptInterface
            fun onResponse(method_: String?, origin_: String?, headers_: String?, response_: String?) {
                Log.d(TAG, "RESPONSE")
                if (origin_ != null && method_ != null)
                    Log.d(TAG, "\n$method_ $origin_\n")
                if (headers_ != null)
                    Log.d(TAG, "\nheaders: \n$headers_")
                if (response_ != null)
                    Log.d(TAG, "\npayload: \n$response_")
            }

            @JavascriptInterface
            fun dumpRequest(method_: String?, origin_: String?, headers_: String?, request_: String?, response_: String?) {
                if (origin_ != null && method_ != null)
                    Log.d(TAG, "\n$method_ $origin_\n")
                if (headers_ != null)
                    Log.d(TAG, "\nheaders: \n$headers_")
                if (request_ != null)
                    Log.d(TAG, "\nrequest: \n$request_")
                if (response_ != null)
                    Log.d(TAG, "\nresponse: \n$response_")
            }
        }

        /**
         * Reads the whole asset into a string in the platform default charset; on an IOException
         * it prints the trace and returns an empty string, which executeInjection then evaluates
         * as empty code.
         */
        private fun loadCodeFromAssets(name: String, context: Context): String {
            return try {
                val inputStream: InputStream = context.assets.open(name);
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                inputStream.close()
                String(buffer)
            } catch(exp: IOException) {
                exp.printStackTrace()
                return ""
            }
        }

        fun executeInjection(webView: WebView, context: Context, name: String) {
            webView.evaluateJavascript(loadCodeFromAssets(name, context), null)
        }

        @JvmStatic
        fun injectDebugger(webView: WebView, context: Context) {
            if (injectDebugger) {
                webView.addJavascriptInterface(
                    JS_INTERFACE(context),
                    "mone"
                )
                if (xhookReady) {
                    // xhook.min.js is evaluated before injections_xh.js, and no result callback is
                    // passed, so script errors are not reported back here.
                    executeInjection(webView, context, "xhook.min.js")
                    executeInjection(webView, context, "injections_xh.js")
                } else {
                    executeInjection(webView, context, "injections.js")
                }
                injectDebugger = false
            }
        }
    }
}
