/*
 * Walks the library sign-up flow through real activities. A zip search on LACSearchNodeActivity
 * opens LACLibraryListActivity, and tapping a row opens LACRegisterActivity. The register page's
 * WebView bridge is then fed JSON messages, as the page's script would send them. Every test
 * begins from prepare(), and signUpPage chains the search, the row tap and the bridge's initialize
 * call, so both register tests start after that call has been answered. The WebView shadow named
 * in @Config is what exposes the loaded URL, the evaluated script and the registered JavaScript
 * interface the tests read.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.bridge.RecordingShadowWebView
import com.telvobex.android.mon.webapp.bridge.WebViewJavascriptBridge
import com.telvobex.android.mon.webapp.rest.HttpClientBuilder
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.ui.Screens.CENTRAL
import com.telvobex.android.mon.webapp.ui.Screens.nextStarted
import com.telvobex.android.mon.webapp.ui.Screens.open
import com.telvobex.android.mon.webapp.ui.Screens.prepare
import com.telvobex.android.mon.webapp.ui.Screens.tap
import com.telvobex.android.mon.webapp.ui.Screens.tapRow
import com.telvobex.android.mon.webapp.ui.Screens.token
import com.telvobex.android.mon.webapp.ui.Screens.type
import com.telvobex.android.mon.webapp.ui.Screens.waitFor
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The library sign-up jobs of issue 9, from LACSearchNodeActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class LibrarySignUpJobsTest {
    /**
     * Runs before each test, so every search hits a freshly started backend on Wi-Fi with an empty
     * user table.
     */
    @Before
    fun start() = prepare()

    /**
     * Builds the search screen through its full lifecycle, types the zip and taps search. It
     * returns the screen itself, so callers can read the field error or wait for the intent it
     * starts. The search result is not awaited here; callers wait through nextStarted.
     */
    private fun search(zip: String) = Robolectric.buildActivity(LACSearchNodeActivity::class.java).setup().get().apply {
        type(R.id.lac_zipcode_query, zip)
        tap(R.id.lac_search_button)
    }

    /**
     * Reads the rows the RecyclerView has laid out as children (childCount), not the adapter's
     * item count, so it only suits lists short enough to be shown whole. Each row becomes a
     * title-to-address pair.
     */
    private fun LACLibraryListActivity.rows() = findViewById<RecyclerView>(R.id.lac_library_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .map { it.findViewById<TextView>(R.id.title).text.toString() to it.findViewById<TextView>(R.id.address).text.toString() }
    }

    /** The sign-up page of the first library found for 62701, and the bridge the page talks to. */
    private fun signUpPage(): Pair<LACRegisterActivity, WebViewJavascriptBridge> {
        // For 62701 the list shows two libraries (see the search test), and row 0 is the first of
        // them.
        val list = open<LACLibraryListActivity>(nextStarted(search("62701")))
        list.tapRow(R.id.lac_library_list, 0)
        val page = open<LACRegisterActivity>(nextStarted(list))
        val web = page.findViewById<WebView>(R.id.main_webview)
        // The shadow's debugging flag must still be false once the sign-up page is set up.
        assertEquals(false, RecordingShadowWebView.debugging)
        // The page's bridge is registered under the JavaScript name AndroidBridge. The test calls
        // its handleMessage directly, in place of the page's script.
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as WebViewJavascriptBridge
        bridge.handleMessage("""{"handlerName":"MONEAPI_initialize","callbackId":"init"}""")
        // The bridge answers by evaluating JavaScript in the WebView, and that answer can come
        // later. The test therefore polls the last evaluated script until it carries the callback
        // id "init".
        waitFor { shadowOf(web).lastEvaluatedJavascript?.takeIf { it.contains("init") } }
        return page to bridge
    }

    @Test
    fun searchByZipListsTheLibrariesOrNone() {
        // "123" is three characters, one short of the four the error asks for, so the error is set
        // on the query field itself.
        val short = search("123")
        assertEquals("Zip/postal code must be at least 4 alpha-numeric characters",
            short.findViewById<EditText>(R.id.lac_zipcode_query).error.toString())
        // 99999 yields an empty list, while 62701 yields two rows. The second row's address starts
        // with a suite before the street.
        assertEquals(emptyList<Pair<String, String>>(), open<LACLibraryListActivity>(nextStarted(search("99999"))).rows())
        assertEquals(listOf("Central Library" to "1 Main St, Springfield, IL 62701",
            "North Branch" to "Suite 2, 40 North Ave, Springfield, IL 62701"),
            open<LACLibraryListActivity>(nextStarted(search("62701"))).rows())
    }

    @Test
    fun choosingALibraryOpensItsSignUpPageWithTheRegisterModule() {
        val (page, bridge) = signUpPage()
        val web = shadowOf(page.findViewById<WebView>(R.id.main_webview))
        // The page loads the central node's signup route, built on CENTRAL.
        assertEquals("https://portal.webapp.example/central/game/ng/#/signup", web.lastLoadedUrl)
        // An account-created message whose data is empty names no user or node. The reply to
        // callback "signUp" carries the generic error text.
        bridge.handleMessage("""{"handlerName":"Register_onLibraryAccountCreated","callbackId":"signUp","data":{}}""")
        val reply = waitFor { web.lastEvaluatedJavascript?.takeIf { it.contains("signUp") } }
        assertEquals(true, reply.contains("Oops! Something went wrong."))
    }

    @Test
    fun accountCreatedOnThePageLogsInAndOpensTheEnrollPage() {
        val (page, bridge) = signUpPage()
        // The page's message only logs in with a web session. The test therefore gets alice's JWT
        // and trades it at the mobile auth endpoint for a session cookie. Only the name=value part
        // before ';' is kept and set for the WebView's URL.
        val auth = Request.Builder().url("${CENTRAL}rest/mobile/auth?jwt=${token("alice", "alice-pass")}").build()
        val session = HttpClientBuilder.buildRestClient(null).newCall(auth).execute().header("Set-Cookie")!!.substringBefore(';')
        CookieManager.getInstance().setCookie(page.findViewById<WebView>(R.id.main_webview).url, session)
        // This time the data names alice's UUID and the central node.
        bridge.handleMessage("""{"handlerName":"Register_onLibraryAccountCreated","callbackId":"signUp",""" +
            """"data":{"userUUID":"a11ce000-0000-4000-8000-000000000001","nodeUrl":"$CENTRAL"}}""")
        val main = nextStarted(page)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The enroll URL with code CL is what MainActivity is asked to open.
        assertEquals("${CENTRAL}game/enroll?code=CL", main.dataString)
        assertEquals("alice", AppDatabase.getAppDatabase().currentUser!!.login)
        // The session cookie value must not appear in any log line under the register screen's
        // tag.
        assertTrue(ShadowLog.getLogsForTag(LACRegisterActivity.TAG).none { it.msg.contains(session) })
    }
}
