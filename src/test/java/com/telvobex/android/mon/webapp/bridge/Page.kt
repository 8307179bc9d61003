package com.telvobex.android.mon.webapp.bridge

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.login.LoginServiceAsync
import com.telvobex.android.mon.webapp.ui.Screens
import com.telvobex.android.mon.webapp.ui.activities.MainActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script evaluated in a WebView; Robolectric's own shadow keeps only the last. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        var debugging: Boolean? = null

        /** Keeps the flag, which ShadowWebView drops; Boolean, as Kotlin refuses ShadowWebView's own signature here. */
        @JvmStatic
        @Implementation
        fun setWebContentsDebuggingEnabled(enabled: Boolean): Boolean {
            debugging = enabled
            return enabled
        }
    }
}

/**
 * The page as JSCode.bridge runs it: it sends through the "AndroidBridge" interface and reads the
 * messages native dispatches, decoded as its JSON.parse would.
 */
class Page(val webView: WebView) {
    private val gson = Gson()
    private var ids = 0
    private val prefix = JSCode.dispatchMessage.substringBefore("%s")

    val scripts: List<String> get() = Shadow.extract<RecordingShadowWebView>(webView).scripts.toList()

    val messages: List<Map<*, *>>
        get() = scripts.filter { it.startsWith(prefix) }.map { script ->
            val literal = script.removePrefix(prefix).removeSuffix("\");")
            gson.fromJson(Regex("\\\\(.)", RegexOption.DOT_MATCHES_ALL).replace(literal) { it.groupValues[1] }, Map::class.java)
        }

    fun send(message: Map<String, Any?>) =
        (shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebViewJavascriptBridge).handleMessage(gson.toJson(message))

    /** Calls a native handler with a reply callback and returns the callback's id. */
    fun call(handlerName: String, data: Any? = null): String =
        "cb_${++ids}_0".also { send(mapOf("handlerName" to handlerName, "data" to data, "callbackId" to it)) }

    fun reply(callbackId: String): Any? = Screens.waitFor { messages.find { it["responseId"] == callbackId } }["responseData"]

    fun result(handlerName: String, data: Any? = null) = reply(call(handlerName, data)) as Map<*, *>

    fun event(handlerName: String, after: Int = 0): Map<*, *> =
        Screens.waitFor { messages.drop(after).find { it["handlerName"] == handlerName } }

    /** MONEAPI_initialize as the page sends it once it has the bridge. */
    fun initialize() = reply(call("MONEAPI_initialize"))

    companion object {
        /** The app started with alice as the current user, up to the load of her node. */
        fun startMain(intent: Intent? = null): ActivityController<MainActivity> {
            Screens.prepare()
            // Robolectric keeps statics between tests: FileProvider's cached roots name an earlier test's folders.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            runBlocking { LoginServiceAsync.login(Screens.CENTRAL, Screens.token("alice", "alice-pass")).await() }
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            // The user list may open on the first resume, before the current user is read, and closes itself.
            while (shadowOf(controller.get()).nextStartedActivity != null) continue
            val webView = controller.get().findViewById<WebView>(R.id.main_webview)
            Screens.waitFor { shadowOf(webView).lastLoadedUrl.takeIf { it == Screens.CENTRAL } }
            return controller
        }

        /** As startMain, then the node's dashboard has finished loading. */
        fun openNode(intent: Intent? = null): Pair<ActivityController<MainActivity>, Page> {
            val controller = startMain(intent)
            val page = Page(controller.get().findViewById(R.id.main_webview))
            finishPage(page.webView, Screens.CENTRAL + "game/ng/#/dashboard")
            return controller to page
        }

        /** The WebView shows url and reports it finished. */
        fun finishPage(webView: WebView, url: String) {
            webView.loadUrl(url)
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
