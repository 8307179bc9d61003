/*
 * Logs alice in against the backend, starts the main screen, and checks that in the foreground the
 * session keeper reports OK, the WebView gets the session cookie, the announced mode becomes
 * online, logged in and active, and the session tracker holds the node's idle limit. It then
 * records a touch and sends the app to the background, where the keeper stops and one stored
 * session's active time equals its length. The service the app then started sends that session to
 * the portal and deletes it. The test reads its steps through the modes list and the tracker's
 * private fields.
 */
package com.telvobex.android.mon.webapp

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.CookieManager
import androidx.startup.InitializationProvider
import com.telvobex.android.mon.webapp.connection.ConnectionStatus
import com.telvobex.android.mon.webapp.connection.SessionKeeper
import com.telvobex.android.mon.webapp.lifecycle.ApplicationMode
import com.telvobex.android.mon.webapp.login.LoginServiceAsync
import com.telvobex.android.mon.webapp.session.SessionTracker
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.sync.BackgroundService
import com.telvobex.android.mon.webapp.ui.Screens
import com.telvobex.android.mon.webapp.ui.Screens.CENTRAL
import com.telvobex.android.mon.webapp.ui.Screens.waitFor
import com.telvobex.android.mon.webapp.ui.activities.MainActivity
import events.ApplicationModeChangedEvent
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Issue 10's jobs that follow the process lifecycle, from the app's start with alice (central, whose
 * messageIdle is 900 s) as the current user; in a sandbox of its own, as BaseApplicationTest says.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["events.lifecycle"])
class ProcessLifecycleJobsTest {
    /**
     * Every mode announced after registration, in order; the checks read only its last entry.
     */
    private val modes = mutableListOf<ApplicationMode>()

    @Subscribe
    fun onModeChanged(event: ApplicationModeChangedEvent) {
        modes.add(event.newApplicationMode)
    }

    /**
     * Reads a private field of the SessionTracker object by reflection, since the test has no
     * accessor for it.
     */
    private fun tracker(field: String) =
        SessionTracker::class.java.getDeclaredField(field).apply { isAccessible = true }.get(SessionTracker)

    @Test
    fun theForegroundKeepsAndTimesTheSessionAndTheBackgroundSendsIt() {
        val app = BaseApplication.instance
        Screens.prepare()
        // Logs in before the activity is built, so alice is already the current user when the main
        // screen starts.
        val alice = runBlocking { LoginServiceAsync.login(CENTRAL, Screens.token("alice", "alice-pass")).await() }
        // Registered before startup so that no mode change from the start is missed.
        app.eventBus.register(this)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${BuildConfig.APPLICATION_ID}.androidx-startup")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Drains every screen the main screen queued, so none is left for later checks.
        while (shadowOf(main.get()).nextStartedActivity != null) continue

        // The keeper's check answers OK and the session cookie reaches the WebView; the mode follows.
        waitFor { SessionKeeper.connectionStatus.value.takeIf { it == ConnectionStatus.OK && SessionKeeper.isStarted } }
        // Kept for the portal request at the end, which must carry the same session.
        val cookie = waitFor { CookieManager.getInstance().getCookie(CENTRAL)?.takeIf { it.contains("JSESSIONID=") } }
        waitFor { modes.lastOrNull()?.takeIf { it.online && it.logged_in && it.active } }
        assertEquals("Update available", shadowOf(waitFor { ShadowAlertDialog.getLatestAlertDialog() }).title)
        assertEquals(900L, tracker("maxIdleTimeAllowed"))

        // A touch, then the app goes to the background: the keeper stops and the session is stored.
        val now = SystemClock.uptimeMillis()
        // A touch at (0, 0) with no meta state; its down time and event time are both now.
        main.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(true, tracker("userActivityReported"))
        Thread.sleep(2000)
        main.pause().stop()
        // Runs the main-looper work due within one second, which includes the background
        // transition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(SessionKeeper.isStarted)
        assertFalse(modes.last().active)
        val session = AppDatabase.getAppDatabase().userSessions(alice).single()
        // Whole seconds, truncated: a start of 10 000 ms and an end of 12 500 ms give 2.
        assertEquals((session.end.time - session.start.time) / 1000, session.activeTime)

        // Android starts the service the app asked for; the session reaches the portal and leaves the database.
        Robolectric.buildService(BackgroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The session counts as sent once the service has removed it from the database.
        waitFor { AppDatabase.getAppDatabase().userSessions(alice).takeIf { it.isEmpty() } }
        val tracked = URL(CENTRAL + "game/rest/session-tracker/MOBILE").openConnection()
            .apply { setRequestProperty("Cookie", cookie) }.getInputStream().reader().readText()
        // Times in seconds, with the keys in the order the portal writes them.
        val sent = "{\"startTime\":${session.start.time / 1000},\"endTime\":${session.end.time / 1000},\"activeTime\":${session.activeTime}}"
        assertTrue(tracked.contains(sent))
    }
}
