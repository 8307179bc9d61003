package com.telvobex.android.mon.webapp.session

import android.provider.Settings
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.Session
import com.telvobex.android.mon.webapp.storage.entity.UserData
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
class SessionTrackerTest {
    private val central = "https://portal.webapp.example/central/"
    private val user = UserData("a11ce000-0000-4000-8000-000000000001").apply {
        login = "alice"
        node = central
        token = "a token the backend never issued"
    }
    private lateinit var database: AppDatabase

    @Before
    fun currentUser() {
        database = AppDatabase.getAppDatabase(inMemory = true, recreate = true)
        database.setUser(user, true)
        SessionTracker.setMaxIdleTime(1)
        SessionTracker.includeInactiveTime = false
    }

    /** Tracks a session of three seconds or more and returns it as stored. */
    private fun trackedSession(during: () -> Unit = {}): Session {
        SessionTracker.start()
        Thread.sleep(3100)
        during()
        SessionTracker.stop()
        return database.userSessions(user).last()
    }

    private val Session.seconds get() = (end.time - start.time) / 1000

    @Test
    fun activeTimeFollowsTheIdleLimit() {
        // Without reported activity the time is capped at the idle limit.
        assertEquals(1L, trackedSession().activeTime)
        // Reported activity lifts the cap; of a gap between events only the excess over the limit
        // is left out.
        val active = trackedSession {
            val now = System.currentTimeMillis() / 1000
            SessionTracker.onUserActivity(now - 2, now)
        }
        assertEquals(active.seconds - 1, active.activeTime)
        // Media sessions count the whole time.
        SessionTracker.includeInactiveTime = true
        val media = trackedSession()
        assertEquals(media.seconds, media.activeTime)
        // A session shorter than a second is not saved.
        SessionTracker.start()
        SessionTracker.stop()
        assertEquals(3, database.userSessionsCount(user))
    }

    @Test
    fun sessionsAreDeletedOnlyOnceTheServerHasThem() {
        BackendServer.start()
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        database.addSessionToCurrentUser(Date(1_700_000_000_000), Date(1_700_000_600_000), 600)
        // While the node can't be reached, the session stays for the next try.
        user.node = "https://unreachable.example/central/"
        SessionTimeService.sendSessionData(user)
        assertEquals(1, database.userSessionsCount(user))

        user.node = central
        user.token = runBlocking { RestApiAsync.instance(central, "alice", "alice-pass").getToken().await().jwtToken }
        database.setUser(user, true)
        SessionTimeService.sendSessionData(user)
        assertEquals(0, database.userSessionsCount(user))
    }
}
