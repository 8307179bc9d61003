/*
 * Drives MainActivity on the central node: page display, offline view and reload, deep links, link
 * handling and back, logout, relogin after a refused token, password-required events, downloads,
 * full-screen video and push notifications routed into the page. Page starts or opens the main
 * screen and gives the tests its WebView and bridge messages. The tests then act through the
 * WebView shadow's clients and listeners, the event bus, new intents on the activity controller,
 * and broadcasts. TypedShadowDownloadManager adds a mime type lookup and keeps every cursor it
 * hands out. There is no @Before; each test's Page call sets up its own state.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.bridge.JSCode
import com.telvobex.android.mon.webapp.bridge.Page
import com.telvobex.android.mon.webapp.bridge.RecordingShadowWebView
import com.telvobex.android.mon.webapp.connection.ConnectionStatus
import com.telvobex.android.mon.webapp.connection.SessionKeeper
import com.telvobex.android.mon.webapp.download.DownloadHelper
import com.telvobex.android.mon.webapp.login.LoginServiceAsync
import com.telvobex.android.mon.webapp.moneapi.Javascript
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.ui.Screens.CENTRAL
import com.telvobex.android.mon.webapp.ui.Screens.nextStarted
import com.telvobex.android.mon.webapp.ui.Screens.waitFor
import events.PasswordRequiredEvent
import events.PasswordRequiredEvent.ActionType
import events.PasswordRequiredResultEvent
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

/** Jobs 1 and 6 to 11 of issue 7 and the notification routing of issue 8, from the app's start with a current user. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class, MainJobsTest.TypedShadowDownloadManager::class])
class MainJobsTest {
    /** Robolectric's DownloadManager has no media type column; this one answers the request's type. */
    @Implements(DownloadManager::class)
    class TypedShadowDownloadManager : ShadowDownloadManager() {
        /**
         * Every cursor that query returns is kept here, in order. The download test checks that
         * all of them are closed.
         */
        val cursors = mutableListOf<Cursor>()

        /**
         * Answers the mime type the queued request was built with, read from its shadow, or null
         * when the request has none.
         */
        @Implementation
        fun getMimeTypeForDownloadedFile(id: Long): String? = shadowOf(getRequest(id)).mimeType?.toString()

        /**
         * Delegates to Robolectric's query and records the cursor before returning it.
         */
        @Implementation
        override fun query(query: DownloadManager.Query): Cursor = super.query(query).also { cursors.add(it) }
    }

    /**
     * Alice's user UUID, and the default recipient for push.
     */
    private val alice = "a11ce000-0000-4000-8000-000000000001"
    /**
     * Getters read the instance on each use rather than once when the test object is built.
     */
    private val app get() = BaseApplication.instance
    private val db get() = AppDatabase.getAppDatabase()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A main-frame GET with a gesture, no redirect and no headers, so only the URL varies between
     * the calls that use it.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * Builds an intent as a notification tap would deliver it: event and userUUID extras plus any
     * extra pairs. Because the vararg follows a default, callers pass the user explicitly whenever
     * they add extras.
     */
    private fun push(event: String, user: String = alice, vararg extras: Pair<String, String>) =
        Intent().putExtra("event", event).putExtra("userUUID", user).apply { extras.forEach { putExtra(it.first, it.second) } }

    /**
     * The last URL handed to loadUrl on this WebView.
     */
    private fun loaded(webView: WebView) = shadowOf(webView).lastLoadedUrl

    @Test
    fun showsTheNodeOnceItsPageFinishes() {
        // The WebView stays GONE until its page finishes. Its user agent string is also sent as
        // the X-User-Agent header.
        val main = Page.startMain().get()
        assertEquals(false, RecordingShadowWebView.debugging)
        val webView = main.findViewById<WebView>(R.id.main_webview)
        assertEquals(webView.settings.userAgentString, shadowOf(webView).lastAdditionalHttpHeaders["X-User-Agent"])
        assertEquals(View.GONE, webView.visibility)
        Page.finishPage(webView, CENTRAL + "game/ng/#/dashboard")
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_progress).visibility)
        // After the page finishes, the bridge script is among the scripts run in it.
        assertTrue(Page(webView).scripts.contains(JSCode.bridge))
    }

    @Test
    fun offlineShowsItsViewAndReloadBringsThePageBack() {
        val (controller, page) = Page.openNode()
        val offline = controller.get().findViewById<View>(R.id.main_no_connection_view)
        // The keeper's pings would answer OK meanwhile; NO_CONNECTION is posted as its 60 s debounce does.
        SessionKeeper.stop()
        // The LiveData is cast to MutableLiveData so the test can post a status directly.
        val status = SessionKeeper.connectionStatus as MutableLiveData
        status.postValue(ConnectionStatus.NO_CONNECTION)
        idle()
        // With no connection, the offline view shows and the WebView is hidden.
        assertEquals(View.VISIBLE to View.GONE, offline.visibility to page.webView.visibility)
        controller.get().findViewById<View>(R.id.main_reload_button).performClick()
        waitFor { shadowOf(page.webView).reloadInvocations.takeIf { it > 0 } }
        // The reload has been called. Five seconds of main-looper time then pass so delayed work
        // runs, and the WebView comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.GONE to View.VISIBLE, offline.visibility to page.webView.visibility)
        // Going offline and then back to OK through SessionKeeper triggers a further reload
        // without tapping the button.
        val reloads = shadowOf(page.webView).reloadInvocations
        status.postValue(ConnectionStatus.NO_CONNECTION)
        idle()
        SessionKeeper.setConnectionStatus(ConnectionStatus.OK)
        waitFor { shadowOf(page.webView).reloadInvocations.takeIf { it > reloads } }
    }

    /** The app's screens Android offers for a link tapped in another app. */
    private fun screens(url: String) = app.packageManager.queryIntentActivities(link(url).addCategory(Intent.CATEGORY_BROWSABLE), 0)
        .map { it.activityInfo.name.substringAfterLast('.') }

    @Test
    fun deepLinksLoadOnceTheNodeIsUpAndOnlyOnItsHost() {
        // Every central-node URL, including hash routes and a login redirect, resolves for a
        // browsable VIEW only to MainActivity.
        for (url in listOf(CENTRAL, CENTRAL + "game/ng/#/browse", CENTRAL + "game/ng/#/login?redirectTo=~2Fresources~2Fmaps"))
            assertEquals(listOf("MainActivity"), screens(url))
        // Login-related links go to a login or new-password screen, including both custom schemes.
        for ((url, screen) in listOf(CENTRAL + "ssoTicketLogin?ticket=t" to "ULLoginActivity", CENTRAL + "moba?jwt=j" to "ULLoginActivity",
                CENTRAL + "game/ng/newPassword?ticket=t" to "ULNewPasswordActivity", "tl://application?authLink=a" to "ULLoginActivity",
                "cl150://application?authLink=a" to "ULLoginActivity"))
            assertEquals(listOf(screen), screens(url))
        val link = CENTRAL + "game/ng/#/browse"
        // A deep link given at start is loaded once the node is up.
        val (controller, page) = Page.openNode(link(link))
        assertEquals(link, loaded(page.webView))
        // Another host, and plain http on the right host, are both ignored, so the loaded URL
        // stays the same.
        controller.newIntent(link("https://elsewhere.example/central/game/ng/#/options"))
        controller.newIntent(link("http://portal.webapp.example/central/game/ng/#/options"))
        assertEquals(link, loaded(page.webView))
        // The login link's redirectTo value, with ~2F read as '/' and %23 as '#', is the URL the
        // WebView loads.
        controller.newIntent(link(CENTRAL + "login?redirectTo=https:~2F~2Fportal.webapp.example~2Fcentral~2Fgame~2Fng~2F%23~2Foptions"))
        assertEquals(CENTRAL + "game/ng/#/options", loaded(page.webView))
    }

    @Test
    fun linksLeaveTheAppOrOpenHelpAndBackStaysInTheWebView() {
        val (controller, page) = Page.openNode()
        val main = controller.get()
        val client = shadowOf(page.webView).webViewClient
        // Another host is overridden and opened outside the app, and a help path opens
        // HelpActivity. A game route returns false, so the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("https://elsewhere.example/")))
        assertEquals("https://elsewhere.example/", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request(CENTRAL + "ng/help/topic")))
        assertEquals(HelpActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request(CENTRAL + "game/ng/#/browse")))
        // With history, back goes back once in the WebView. Without history, on the dashboard,
        // back does not finish the activity.
        shadowOf(page.webView).setCanGoBack(true)
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(1, shadowOf(page.webView).goBackInvocations)
        shadowOf(page.webView).setCanGoBack(false)
        Page.finishPage(page.webView, CENTRAL + "game/ng/#/dashboard")
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
    }

    @Test
    fun logoutUrlSendsTheSessionsClearsTheUserAndOpensTheUserList() {
        val (controller, page) = Page.openNode()
        // Adds one session to the current user, running from a minute ago until now.
        db.addSessionToCurrentUser(Date(System.currentTimeMillis() - 60_000), Date(), 60)
        // The rbdgLogin page counts as a logout once the node is up.
        shadowOf(page.webView).webViewClient.onLoadResource(page.webView, CENTRAL + "game/rbdgLogin")
        // Unit is non-null, so waitFor returns only once the current user has been cleared.
        waitFor { Unit.takeIf { db.currentUser == null } }
        // After the logout, the user keeps no stored sessions and the WebView is set to the app's
        // empty page.
        assertEquals(0, db.userSessionsCount(db.getUser(alice)!!))
        assertEquals(UserListActivity::class.java.name, nextStarted(controller.get()).component!!.className)
        assertEquals(app.emptyPageUrl, loaded(page.webView))
    }

    @Test
    fun refusedTokenAtLogoutAsksForThePasswordAndLogsOutAfterIt() {
        val (controller, page) = Page.openNode()
        // Answers the bridge's initialize first, so the later Platform_onLogout message is
        // handled.
        page.initialize()
        val user = db.currentUser!!
        // The user is suspended through LoginServiceAsync before the token "refused" is stored, so
        // the logout's call with that token is declined.
        runBlocking { LoginServiceAsync.suspend(user).await() }
        db.setUser(user.apply { token = "refused" }, true)
        db.addSessionToCurrentUser(Date(System.currentTimeMillis() - 60_000), Date(), 60)
        page.result("Platform_onLogout")
        // The declined token opens the password screen with action LogoutSynch.
        val password = nextStarted(controller.get())
        assertEquals(ULPasswordActivity::class.java.name, password.component!!.className)
        assertEquals(ActionType.LogoutSynch, password.getSerializableExtra("relogin_action_type"))
        // A fresh token posted as the LogoutSynch result lets the logout finish: the user is
        // cleared, the sessions are gone and the sync success toast shows.
        val token = runBlocking { RestApiAsync.instance(CENTRAL, "alice", "alice-pass").getToken().await() }
        app.eventBus.post(PasswordRequiredResultEvent(ActionType.LogoutSynch, token))
        waitFor { Unit.takeIf { db.currentUser == null } }
        assertEquals(0, db.userSessionsCount(user))
        assertEquals(app.getString(R.string.sync_time_success_toast_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun passwordRequiredOpensReloginWhoseResultRelogsInOrClearsTheUser() {
        val (controller, _) = Page.openNode()
        // An event with no user makes the relogin screen ask for the current user's login and
        // node, with the Default action.
        app.eventBus.post(PasswordRequiredEvent())
        val password = nextStarted(controller.get())
        assertEquals(listOf("alice", CENTRAL, ActionType.Default), listOf(password.getStringExtra("username"), password.getStringExtra("node_url"), password.getSerializableExtra("relogin_action_type")))
        val token = runBlocking { RestApiAsync.instance(CENTRAL, "alice", "alice-pass").getToken().await() }
        app.eventBus.post(PasswordRequiredResultEvent(ActionType.Default, token))
        // After a token result, the stored token changes to one other than the posted token.
        waitFor { db.currentUser?.token?.takeIf { it != token.jwtToken } }
        // A result without a token clears the user and shows the failure toast.
        app.eventBus.post(PasswordRequiredResultEvent(ActionType.Default))
        assertNull(db.currentUser)
        assertEquals(app.getString(R.string.relogin_fail_toast_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadsGoToTheDownloadManagerAndOpenOrSayNoViewer() {
        val (_, page) = Page.openNode()
        // What BaseApplication's foreground does; ProcessLifecycleOwner is wired once per test JVM.
        DownloadHelper.startListenBroadcasts(app)
        val url = CENTRAL + "game/rest/export/scores.csv"
        // A text/csv download of 10 bytes with an empty content disposition is queued and
        // announced by a toast.
        shadowOf(page.webView).downloadListener.onDownloadStart(url, "agent", "", "text/csv", 10)
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.download_toast_message) } }
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Takes the first row's id. use closes the cursor, which the closed-cursor check at the
        // end depends on.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) }
        val queued = shadowOf(manager).getRequest(id)
        // The request carries the WebView's cookie for the URL and the given user agent, in that
        // order.
        assertEquals(listOf("Cookie" to CookieManager.getInstance().getCookie(url), "User-Agent" to "agent"), shadowOf(queued).requestHeaders.map { it.first to it.second })
        // The request is marked successful and then the completion broadcast is sent, after which
        // the app opens a VIEW intent typed text/csv.
        shadowOf(queued).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        val viewer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "text/csv", viewer.action to viewer.type)
        // From here startActivity throws when no activity resolves, so the second download, id +
        // 1, ends in the no-viewer toast.
        shadowOf(app).checkActivities(true)
        shadowOf(page.webView).downloadListener.onDownloadStart(url, "agent", "", "text/csv", 10)
        shadowOf(waitFor { shadowOf(manager).getRequest(id + 1) }).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1))
        idle()
        assertEquals(app.getString(R.string.nocsvviewer_toast_message), ShadowToast.getTextOfLatestToast())
        assertTrue(Shadow.extract<TypedShadowDownloadManager>(manager).cursors.all { it.isClosed })
        // PDF requests are intercepted, and the response body holds a report line for alice.
        val pdf = shadowOf(page.webView).webViewClient.shouldInterceptRequest(page.webView, request(CENTRAL + "game/reports/week.pdf"))!!
        assertTrue(pdf.data.reader().readText().contains("(Report game/reports/week.pdf for alice)"))
    }

    @Test
    fun fullScreenVideoSwitchesTheWindow() {
        val (controller, page) = Page.openNode()
        val chrome = shadowOf(page.webView).webChromeClient
        // The infix and binds tighter than !=, so the test is whether the flags masked by
        // FLAG_FULLSCREEN are non-zero.
        fun fullScreen() = controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
        chrome.onShowCustomView(View(controller.get()), WebChromeClient.CustomViewCallback { })
        assertTrue(fullScreen())
        chrome.onHideCustomView()
        assertFalse(fullScreen())
    }

    @Test
    fun aMessageNotificationThatStartsTheAppReachesThePageOnceItHasInitialized() {
        // The app is started by a group-message tap, but the notification reaches the page only
        // after initialize. The search starts at initializationComplete, so the notification must
        // come after it.
        val (_, page) = Page.openNode(push("USER_GROUP_MESSAGE_ALERT", alice, "rptGroupCode" to "G1", "messageId" to "M9"))
        page.initialize()
        val complete = page.messages.indexOfFirst { it["handlerName"] == Javascript.Handler.Global.initializationComplete }
        assertEquals(mapOf("type" to "groupMessage", "data" to mapOf("rptGroupCode" to "G1", "messageId" to "M9")),
            page.event("Lifecycle_onActionNotification", complete)["data"])
        // A second initialize does not send the notification again.
        page.initialize()
        assertEquals(1, page.messages.count { it["handlerName"] == "Lifecycle_onActionNotification" })
    }

    @Test
    fun notificationsRouteByTypeOnceTheNodeIsUp() {
        val item = CENTRAL + "game/ng/#/item/7"
        // A stale-item tap at start loads the item URL once the node is up.
        val (controller, page) = Page.openNode(push("STALE_ITEM_ALERT", alice, "url" to item))
        assertEquals(item, loaded(page.webView))
        page.initialize()
        controller.newIntent(push("USER_GROUP_MESSAGE_ALERT", alice, "rptGroupCode" to "G1", "messageId" to "M9"))
        assertEquals(mapOf("type" to "groupMessage", "data" to mapOf("rptGroupCode" to "G1", "messageId" to "M9")),
            page.event("Lifecycle_onActionNotification")["data"])
        // The message count so far, so each search looks only at messages sent after this point.
        // An assignment without a lessonType sends it as null.
        var sent = page.messages.size
        controller.newIntent(push("USER_NEW_ASSIGNMENT_ALERT", alice, "lessonId" to "L1", "classCode" to "C1"))
        assertEquals(mapOf("type" to "assignment", "data" to mapOf("lessonId" to "L1", "lessonType" to null, "classCode" to "C1")),
            page.event("Lifecycle_onActionNotification", sent)["data"])
        sent = page.messages.size
        controller.newIntent(push("USER_CLASS_MESSAGE_ALERT", alice, "classCode" to "C1", "messageId" to "M2"))
        assertEquals(mapOf("type" to "classMessage", "data" to mapOf("classCode" to "C1", "messageId" to "M2")),
            page.event("Lifecycle_onActionNotification", sent)["data"])
        // A daily-goals tap with no extras loads the dashboard.
        controller.newIntent(push("DAILY_GOALS_ALERT"))
        assertEquals(CENTRAL + "game/ng/#/dashboard", loaded(page.webView))
        // A tap addressed to another user's UUID only shows a toast, and its URL is not loaded.
        controller.newIntent(push("STALE_ITEM_ALERT", "b0b00000-0000-4000-8000-000000000002", "url" to item + "0"))
        idle()
        assertEquals("The notification is addressed for other user", ShadowToast.getTextOfLatestToast())
        // An intent without an event, or without a userUUID, leaves the loaded page unchanged.
        controller.newIntent(Intent().putExtra("userUUID", alice).putExtra("url", item))
        controller.newIntent(Intent().putExtra("event", "STALE_ITEM_ALERT").putExtra("url", item))
        idle()
        assertEquals(CENTRAL + "game/ng/#/dashboard", loaded(page.webView))
    }
}
