/*
 * Runs the native handlers that the web page calls over the bridge, on a MainActivity opened
 * through Page.openNode, with RecordingShadowWebView keeping every message sent to the page. As
 * these tests use it, page.result sends a named call and returns its reply, page.call sends one
 * without waiting, page.event returns a message from native code with a given handlerName,
 * optionally searched from an index, and page.messages lists all messages so far. Effects outside
 * the page are checked through Robolectric shadows: started activities, toasts, permission
 * requests and window flags. Tests that change the global lifecycle mode set it back at the end.
 */
package com.telvobex.android.mon.webapp.moneapi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.WindowManager
import com.google.firebase.messaging.FirebaseMessaging
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.Settings
import com.telvobex.android.mon.webapp.bridge.Page
import com.telvobex.android.mon.webapp.bridge.RecordingShadowWebView
import com.telvobex.android.mon.webapp.lifecycle.MoneLifecycleService
import com.telvobex.android.mon.webapp.messaging.MessagingApi
import com.telvobex.android.mon.webapp.session.SessionTracker
import com.telvobex.android.mon.webapp.ui.Screens.waitFor
import com.telvobex.android.mon.webapp.ui.activities.MainActivity
import com.yariksoffice.lingver.Lingver
import events.HandsFreePlayerPauseEvent
import events.HandsFreePlayerSoundFinishedEvent
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 2 to 5 of issue 7 and the page's push calls of issue 8, from the app's start with a current user. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class MoneApiJobsTest {
    private lateinit var main: MainActivity
    private lateinit var page: Page
    private val app get() = BaseApplication.instance
    /**
     * Written out by hand, not built through MONEAPIResult, so the tests also pin the exact shape
     * of a success reply.
     */
    private val success = mapOf("status" to mapOf("success" to true, "description" to null), "data" to null)
    private val badData = MONEAPIResult.forBadData().toDictionary()

    /**
     * Takes the payload of a reply dictionary, which is null for a plain success.
     */
    private fun data(result: Map<*, *>) = result["data"]

    @Before
    fun start() {
        // initialize runs before every test, so the handlers are registered before any call is
        // sent.
        val (controller, page) = Page.openNode()
        main = controller.get()
        this.page = page
        page.initialize()
    }

    @Test
    fun initializeSendsEachModuleScriptBeforeTheReply() {
        val messages = page.messages
        val complete = messages.indexOfFirst { it["handlerName"] == Javascript.Handler.Global.initializationComplete }
        // initializationComplete must come before the first reply. If no reply exists,
        // indexOfFirst gives -1 and the range 0 until -1 is empty, so that case fails as well.
        assertTrue(complete in 0 until messages.indexOfFirst { it["responseId"] != null })
        val scripts = messages[complete]["data"] as Map<*, *>
        // Exactly these three module scripts are sent, and each must carry its expected content.
        assertEquals(setOf(Javascript.Module.platform, Javascript.Module.lifecycle, Javascript.Module.handsFreePlayer), scripts.keys)
        assertTrue((scripts[Javascript.Module.platform] as String).contains("isAndroid: true,"))
        assertTrue((scripts[Javascript.Module.lifecycle] as String).contains("\"Lifecycle_onApplicationModeChanged\""))
    }

    @Test
    fun saveFileJoinsTheChunksAndOpensTheFile() {
        // NO_WRAP keeps line breaks out of each encoded chunk.
        val parts = listOf("a,b\n", "1,2\n").map { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }
        // Part 2 is sent first: the parts are joined by currentPart, not by the order they arrive
        // in, and each chunk is answered with success straight away.
        assertEquals(success, page.result("Platform_saveFile", mapOf("base64" to parts[1], "filename" to "re/port.csv", "currentPart" to 2, "totalParts" to 2)))
        assertEquals(success, page.result("Platform_saveFile", mapOf("base64" to parts[0], "filename" to "re/port.csv", "currentPart" to 1, "totalParts" to 2)))
        val view = waitFor { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW to "text/csv", view.action to view.type)
        // Dropping the last two path segments of the content URI leaves its scheme and authority,
        // which must be the app's file provider.
        assertEquals("content://com.telvobex.android.mon.webapp.tl.fileprovider", view.data.toString().substringBeforeLast('/').substringBeforeLast('/'))
        // The "/" in "re/port.csv" becomes "-", so the file lands directly in the external cache
        // directory, or in the cache directory when there is no external one.
        assertEquals("a,b\n1,2\n", File(app.externalCacheDir ?: app.cacheDir, "re-port.csv").readText())
        // A chunk without base64 or part numbers is refused with badData.
        assertEquals(badData, page.result("Platform_saveFile", mapOf("filename" to "x.csv")))
        // A chunk that is no base64, and a file no app views, each end with the failure shown.
        fun failed(base64: String, filename: String) {
            // Counts the toasts first, so the wait below ends only when this save has shown a new
            // one.
            val shown = ShadowToast.shownToastCount()
            assertEquals(success, page.result("Platform_saveFile", mapOf("base64" to base64, "filename" to filename, "currentPart" to 1, "totalParts" to 1)))
            waitFor { ShadowToast.shownToastCount().takeIf { it > shown } }
            assertEquals(app.getString(R.string.download_failed_toast_message), ShadowToast.getTextOfLatestToast())
            // The progress view must be hidden again after a failure.
            assertEquals(View.GONE, main.findViewById<View>(R.id.main_progress).visibility)
        }
        failed("QUJDR", "y.csv")
        // With activity checking on, an intent that no activity resolves makes startActivity fail,
        // so viewing z.csv fails even though its data is valid.
        shadowOf(app).checkActivities(true)
        failed(parts[0], "z.csv")
    }

    @Test
    fun preferencesAndOfflineStateAreKept() {
        assertEquals(success, page.result("Platform_setPreference", mapOf("key" to "theme", "value" to "dark")))
        // A value stored through setPreference comes back through getPreference; an unknown key,
        // or a set without a value, gives badData.
        assertEquals("dark", data(page.result("Platform_getPreference", mapOf("key" to "theme"))))
        assertEquals(badData, page.result("Platform_getPreference", mapOf("key" to "unknown")))
        assertEquals(badData, page.result("Platform_setPreference", mapOf("key" to "theme")))
        assertEquals(success, page.result("Platform_setOfflineFilesState", true))
        assertEquals(true, data(page.result("Platform_getOfflineFilesState")))
        assertEquals("WIFI", data(page.result("Platform_getConnectionType")))
    }

    @Test
    fun openUrlShareAndStoreReviewLeaveTheApp() {
        // The reply is not awaited; the started activity's data shows that the URL was opened.
        page.call("Platform_openUrl", "https://example.org/page")
        assertEquals("https://example.org/page", waitFor { shadowOf(main).nextStartedActivity }.dataString)
        assertEquals(badData, page.result("Platform_openUrl"))
        // The shared text joins text, url and the hashtags, each tag prefixed with "#", so this
        // call gives "Hi u #a #b". The started intent wraps the share intent in EXTRA_INTENT.
        assertEquals(success, page.result("Platform_shareSocial", mapOf("text" to "Hi", "url" to "u", "hashtags" to listOf("a", "b"))))
        @Suppress("DEPRECATION")
        val shared = waitFor { shadowOf(main).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Hi u #a #b", shared.getStringExtra(Intent.EXTRA_TEXT))
        // openStoreReview answers badData here, yet it still starts a view intent for this
        // package's store page.
        assertEquals(badData, page.result("Platform_openStoreReview"))
        assertEquals("https://play.google.com/store/apps/details?id=${main.packageName}", waitFor { shadowOf(main).nextStartedActivity }.dataString)
        // A share that cannot start answers once, with the error.
        shadowOf(app).checkActivities(true)
        // With activity checking on, the share cannot start; the reply reports success false, and
        // after the main looper is idled the call still has exactly one reply.
        val share = page.call("Platform_shareSocial", mapOf("text" to "Hi", "url" to "u", "hashtags" to listOf<String>()))
        assertEquals(false, ((page.reply(share) as Map<*, *>)["status"] as Map<*, *>)["success"])
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, page.messages.count { it["responseId"] == share })
    }

    @Test
    fun localeAndMicrophonePermission() {
        // "de_AT" is split into language and country for Lingver. The next line sets the locale
        // back to en_US.
        assertEquals(success, page.result("Platform_updateUserLocale", "de_AT"))
        assertEquals(Locale("de", "AT"), Lingver.getInstance().getLocale())
        Lingver.getInstance().setLocale(main, "en", "US")
        assertEquals(success, page.result("Platform_onPlayerOpened"))
        // Opening the player asks for RECORD_AUDIO only. Granting it through
        // onRequestPermissionsResult shows the granted toast.
        val request = waitFor { shadowOf(main).lastRequestedPermission }
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(main.getString(R.string.audio_permission_granted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lifecycleModeIdleAndModeChanges() {
        assertEquals(MoneLifecycleService.currentApplicationMode.online, (data(page.result("Lifecycle_getApplicationMode")) as Map<*, *>)["online"])
        // Reads the private sessionStart of the SessionTracker object: reporting idle clears it,
        // and reporting not idle sets it again.
        val tracker = SessionTracker::class.java.getDeclaredField("sessionStart").apply { isAccessible = true }
        page.result("Lifecycle_notifyUserIdle", true)
        assertEquals(null, tracker.get(SessionTracker))
        page.result("Lifecycle_notifyUserIdle", false)
        assertTrue(tracker.get(SessionTracker) != null)
        val locked = MoneLifecycleService.currentApplicationMode.locked
        MoneLifecycleService.changeApplicationMode(locked = !locked)
        // Searching from the current message count finds only the event raised by this change; its
        // data holds the new locked value and previous.locked holds the old one.
        val changed = page.event(Javascript.Handler.Lifecycle.onApplicationModeChanged, page.messages.size)
        assertEquals(!locked to locked, (changed["data"] as Map<*, *>)["locked"] to ((changed["data"] as Map<*, *>)["previous"] as Map<*, *>)["locked"])
        MoneLifecycleService.changeApplicationMode(locked = locked)
    }

    @Test
    fun handsFreePlayerSessionAndEvents() {
        assertEquals(success, page.result("HandsFreePlayer_startMediaSession"))
        // waitFor retries until its block gives a non-null value, and takeIf turns the opposite
        // flag state into null. Starting a media session sets FLAG_KEEP_SCREEN_ON and makes
        // inactive time count; stopping it undoes both.
        waitFor { (main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON).takeIf { it != 0 } }
        assertTrue(SessionTracker.includeInactiveTime)
        for (name in listOf("playSound", "trackProgress", "pause", "continue")) assertEquals(success, page.result("HandsFreePlayer_$name"))
        assertEquals(success, page.result("HandsFreePlayer_stopMediaSession"))
        waitFor { (main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON).takeIf { it == 0 } }
        assertEquals(false, SessionTracker.includeInactiveTime)
        // Events posted on the app's event bus reach the page as handler calls; the finished
        // sound's URL arrives as the call's data.
        app.eventBus.post(HandsFreePlayerSoundFinishedEvent("https://x/a.mp3"))
        assertEquals(mapOf("url" to "https://x/a.mp3"), page.event("HandsFreePlayer_onSoundFinished")["data"])
        app.eventBus.post(HandsFreePlayerPauseEvent())
        page.event("HandsFreePlayer_onPause")
    }

    @Test
    fun aSecondInitializeSendsEachEventOnce() {
        // A second initialize must not leave the modules of the first one still sending.
        page.initialize()
        val sent = page.messages.size
        val locked = MoneLifecycleService.currentApplicationMode.locked
        app.eventBus.post(HandsFreePlayerPauseEvent())
        MoneLifecycleService.changeApplicationMode(locked = !locked)
        val names = listOf("HandsFreePlayer_onPause", Javascript.Handler.Lifecycle.onApplicationModeChanged)
        // Each event is awaited from the index taken after the second initialize.
        names.forEach { page.event(it, sent) }
        // Copies from the modules of the first initialize would come as soon.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // After the pause and the idle run, each of the two events must appear exactly once after
        // that index.
        assertEquals(listOf(1, 1), names.map { name -> page.messages.drop(sent).count { it["handlerName"] == name } })
        MoneLifecycleService.changeApplicationMode(locked = locked)
    }

    @Test
    fun subscribeGetAndUnsubscribePush() {
        // A refused permission answers the page at once.
        page.call("Platform_subscribePush")
        val request = waitFor { shadowOf(main).lastRequestedPermission }
        // Denying the permission request answers with badData through the onSubscribePush event.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(badData, page.event(Javascript.Handler.Platform.onSubscribePush)["data"])
        val sent = page.messages.size
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // As on a device, the collector may run between the page's initialize and its subscribe.
        System.gc()
        page.call("Platform_subscribePush")
        // The event's data is a whole result dictionary whose own data holds the subscription.
        val subscribed = page.event(Javascript.Handler.Platform.onSubscribePush, sent)["data"] as Map<*, *>
        val subscription = data(subscribed) as Map<*, *>
        // The token is the one kept in Settings, and the app token, device token and type are
        // fixed values.
        assertEquals(listOf(Settings.getInstance().pushToken, "TL_WEB_APP", "a-device", "FCM"),
            listOf(subscription["token"], subscription["appToken"], subscription["deviceToken"], subscription["type"]))
        assertTrue(MessagingApi.isDailyRefresherEnabled())
        // getPushSubscription answers with the same dictionary that the subscribe event carried.
        assertEquals(subscribed, page.result("Platform_getPushSubscription"))
        assertEquals(success, page.result("Platform_unsubscribePush"))
        val firebase = FirebaseMessaging.getInstance()
        // Unsubscribing clears the stored token and service name and turns off both the daily
        // refresher and Firebase auto-init.
        assertEquals(listOf(null, null, false, false),
            listOf(Settings.getInstance().pushToken, Settings.getInstance().pushServiceName, MessagingApi.isDailyRefresherEnabled(), firebase.isAutoInitEnabled))
        // The installation is deleted, so Firebase issues another token.
        assertNotEquals(subscription["token"], firebase.token.result)
        // With no subscription left, the reply is a success with null data.
        assertEquals(success, page.result("Platform_getPushSubscription"))
    }

    @Test
    fun autosubscribeAsksThePageUntilItAnswers() {
        // With the flag on, every autosubscribeRefresherReady message from the page gets an
        // autosubscribeRefresher request, until the page replies to one of them.
        MessagingApi.askTurnOnNotificationsOnStartSet(true)
        val ready = mapOf("handlerName" to Native.Handler.Global.autosubscribeRefresherReady)
        page.send(ready)
        val ask = page.event(Javascript.Handler.Global.autosubscribeRefresher)
        page.send(ready)
        // The second request is searched for after the first, so it has to be a new message.
        page.event(Javascript.Handler.Global.autosubscribeRefresher, page.messages.indexOf(ask) + 1)
        // A reply to the request's callbackId, even with null data, counts as an answer and turns
        // the flag off.
        page.send(mapOf("responseId" to ask["callbackId"], "responseData" to null))
        assertFalse(MessagingApi.askTurnOnNotificationsOnStart())
        val sent = page.messages.size
        page.send(ready)
        shadowOf(Looper.getMainLooper()).idle()
        // After idling the main looper, one more ready message has sent nothing.
        assertEquals(sent, page.messages.size)
    }
}
