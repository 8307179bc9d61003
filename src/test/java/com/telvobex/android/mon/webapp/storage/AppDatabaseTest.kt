/*
 * Tests AppDatabase under Robolectric: the migration of a hand-built version 10 file, users with a
 * single current mark, preferences and notification settings kept per user, and sessions tied to
 * the current user. memoryDatabase recreates an in-memory instance for each test. The await helper
 * lets LiveData queries be read in line by pumping the main looper.
 */
package com.telvobex.android.mon.webapp.storage

import android.content.Context
import android.database.SQLException
import android.os.Looper
import androidx.lifecycle.LiveData
import com.telvobex.android.mon.webapp.storage.entity.Preference
import com.telvobex.android.mon.webapp.storage.entity.UserData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * recreate = true gives each test an empty database.
     */
    private fun memoryDatabase() = AppDatabase.getAppDatabase(context, inMemory = true, recreate = true)

    // Room's LiveData queries on a worker thread and posts to the main looper.
    private fun <T> LiveData<T>.await(): T? {
        // An empty observer makes the LiveData active, so Room starts its query.
        observeForever {}
        // Up to 100 rounds of idling and 20 ms sleeps, about two seconds; if nothing arrives, the
        // current value, possibly null, is returned.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            value?.let { return it }
            Thread.sleep(20)
        }
        return value
    }

    @Test
    fun version10DatabaseMigratesTo11KeepingPortalSettings() {
        // Deleting the file first means the schema below is built from nothing.
        context.deleteDatabase("mone-webapp-database")
        context.openOrCreateDatabase("mone-webapp-database", Context.MODE_PRIVATE, null).apply {
            // As prepareMigrations does: each step's statements, a failing one skipped.
            for (version in DBMigration.initialVersion..10) {
                DBMigration.statements(version)?.forEach {
                    try { execSQL(it) } catch (e: SQLException) { }
                }
            }
            // This row, with messageIdle 300, must still be there after the migration.
            execSQL("INSERT INTO PortalSettings (node, messageIdle) VALUES (?, ?)", arrayOf("https://node.example/", 300))
            // Setting the SQLite user_version to 10 makes the next open migrate from 10.
            version = 10
            close()
        }

        // Without inMemory, this opens the database file built above, so the migration runs on it.
        val db = AppDatabase.getAppDatabase(context, recreate = true)
        assertEquals(300, db.portalSettings.await()!!.messageIdle)
        // Setting a user must work on the migrated schema.
        db.setUser(UserData("u1"), true)
        assertEquals("u1", db.currentUser!!.uuid)
    }

    @Test
    fun setUserReplacesCurrentMarkAndUpdatesExistingUser() {
        val db = memoryDatabase()
        db.setUser(UserData("a").apply { login = "anna" }, true)
        // Making b current takes the mark away from a, so only one user is current.
        db.setUser(UserData("b"), true)
        assertEquals("b", db.currentUser!!.uuid)
        assertEquals("b", db.currentUserData.await()!!.uuid)

        // With false, b stays current; the same uuid updates a's row instead of adding one, so
        // there are still 2 users.
        db.setUser(UserData("a").apply { login = "anna2" }, false)
        assertEquals(2, db.allUsersCount)
        assertEquals("anna2", db.getUser("a")!!.login)
        assertEquals("b", db.currentUser!!.uuid)

        // Deleting the current user leaves no current user.
        db.deleteUser("b")
        assertNull(db.currentUser)
    }

    @Test
    fun preferencesAndNotificationSettingsArePerUser() {
        val db = memoryDatabase()
        val user = UserData("u")
        db.setUser(user, true)
        db.setUser(UserData("other"), false)
        db.setPreference(Preference("u", "lang", "en"))
        // A second preference with the same user and key replaces the first, so "de" is read back.
        db.setPreference(Preference("u", "lang", "de"))
        assertEquals("de", db.getPreferenceForUser(user, "lang")!!.preferenceValue)
        assertNull(db.getPreferenceForUser(UserData("other"), "lang"))

        // A user with no stored settings gets defaults: the daily refresher off and the
        // ask-on-start flag on.
        val settings = db.getNotificationSettingsForUser(user)
        assertEquals(false, settings.isDailyRefresherEnabled)
        assertEquals(true, settings.askTurnOnNotificationsOnStart)
        settings.isDailyRefresherEnabled = true
        db.setNotificationSettings(settings)
        assertEquals(true, db.getNotificationSettingsForUser(user).isDailyRefresherEnabled)
        // Saving u's settings leaves other at the default.
        assertEquals(false, db.getNotificationSettingsForUser(UserData("other")).isDailyRefresherEnabled)
    }

    @Test
    fun sessionsBelongToTheCurrentUser() {
        val db = memoryDatabase()
        db.setUser(UserData("a"), true)
        // Each session goes to whoever is current when it is added: a here and b below.
        db.addSessionToCurrentUser(Date(1000), Date(5000), 3)
        db.setUser(UserData("b"), true)
        db.addSessionToCurrentUser(Date(7000), Date(9000), 2)

        // The current-user count covers only b's session; the total counts both.
        assertEquals(1, db.getCurrentUserSessionsCount())
        assertEquals(2, db.getAllSessionsCount())
        assertEquals(Date(1000), db.userSessions(UserData("a")).single().start)

        // Only b's session is deleted; deleting user a then removes a's session as well.
        db.deleteCurrentUserSessions()
        assertEquals(1, db.getAllSessionsCount())
        db.deleteUser("a")
        assertEquals(0, db.getAllSessionsCount())

        db.cleanCurrentUser()
        // With no current user, adding a session throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { db.addSessionToCurrentUser(Date(), Date(), 1) }
    }
}
