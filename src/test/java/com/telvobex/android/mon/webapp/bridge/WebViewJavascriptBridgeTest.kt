package com.telvobex.android.mon.webapp.bridge

import android.os.Looper
import android.webkit.WebView
import com.telvobex.android.mon.webapp.BaseApplication
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Message routing between the page (JSCode.bridge) and the native handlers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class WebViewJavascriptBridgeTest {
    private lateinit var bridge: WebViewJavascriptBridge
    private lateinit var page: Page

    @Before
    fun setUp() {
        val webView = WebView(BaseApplication.instance)
        bridge = WebViewJavascriptBridge(webView)
        page = Page(webView)
    }

    @Test
    fun pageCallsReachTheirHandlerAndRepliesGoBackEscaped() {
        val received = mutableListOf<Any?>()
        bridge.registerHandler("echo") { data, reply -> received.add(data); reply(data) }
        val tricky = mapOf("text" to "say \"hi\" \\ </script>\n\u2028'", "n" to 2, "list" to listOf(1, "a"))
        val read = mapOf("text" to tricky["text"], "n" to 2.0, "list" to listOf(1.0, "a"))
        assertEquals(read, page.reply(page.call("echo", tricky)))
        assertEquals(listOf(read), received)
        page.send(mapOf("handlerName" to "echo", "data" to "no reply wanted"))
        page.send(mapOf("handlerName" to "missing", "callbackId" to "cb_9_0"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, page.messages.size)
        assertTrue(page.scripts.none { it.contains('\n') })
    }

    @Test
    fun nativeCallsRunOnTheMainThreadAndTheirReplyComesOnce() {
        val replies = mutableListOf<Any?>()
        thread {
            bridge.callHandler("Page_event", mapOf("a" to 1))
            bridge.callHandler("Page_ask", null) { replies.add(it) }
        }.join()
        assertTrue(page.scripts.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        val (event, ask) = page.messages
        assertEquals(mapOf("handlerName" to "Page_event", "data" to mapOf("a" to 1.0)), event)
        assertEquals(setOf("handlerName", "data", "callbackId"), ask.keys)
        page.send(mapOf("handlerName" to "Page_ask", "responseId" to ask["callbackId"], "responseData" to "yes"))
        page.send(mapOf("responseId" to ask["callbackId"], "responseData" to "again"))
        assertEquals(listOf("yes"), replies)
    }
}
