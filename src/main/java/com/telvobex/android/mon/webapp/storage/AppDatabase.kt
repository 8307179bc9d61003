/*
 * Room database holding users, the current-user marker, portal settings, sessions, notification
 * settings and preferences, reached through one lazily built shared instance. Its public methods
 * forward to protected DAO accessors. Several of them look up the current user first and throw
 * IllegalArgumentException when none is set. Queries are allowed on the main thread, so callers
 * use these methods synchronously. getAppDatabase builds the instance on first use and registers
 * the migrations from prepareMigrations, which chain one-step upgrades from
 * DBMigration.initialVersion up to version 11.
 */
package com.telvobex.android.mon.webapp.storage

import android.content.Context
import android.database.SQLException
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.messaging.payload.NotificationPayload
import com.telvobex.android.mon.webapp.storage.dao.CurrentUserUUIDDao
import com.telvobex.android.mon.webapp.storage.dao.NotificationSettingsDao
import com.telvobex.android.mon.webapp.storage.dao.PortalSettingsDao
import com.telvobex.android.mon.webapp.storage.dao.PreferenceDao
import com.telvobex.android.mon.webapp.storage.dao.SessionsDao
import com.telvobex.android.mon.webapp.storage.dao.UserDataDao
import com.telvobex.android.mon.webapp.storage.entity.Converters
import com.telvobex.android.mon.webapp.storage.entity.CurrentUserUUID
import com.telvobex.android.mon.webapp.storage.entity.NotificationSettings
import com.telvobex.android.mon.webapp.storage.entity.PortalSettings
import com.telvobex.android.mon.webapp.storage.entity.Preference
import com.telvobex.android.mon.webapp.storage.entity.Session
import com.telvobex.android.mon.webapp.storage.entity.UserData
import java.util.Date

@Database(entities = [CurrentUserUUID::class, UserData::class, PortalSettings::class, Session::class, NotificationSettings::class, Preference::class], exportSchema = false, version = DBMigration.currentVersion)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    protected abstract fun currentUserUUIDDao(): CurrentUserUUIDDao
    protected abstract fun userDataDao(): UserDataDao
    protected abstract fun portalSettingsDao(): PortalSettingsDao
    protected abstract fun sessionsDao(): SessionsDao
    protected abstract fun notificationSettingsDao(): NotificationSettingsDao
    protected abstract fun preferenceDao(): PreferenceDao

    /**
     * Runs a fresh count query on every read; nothing is cached.
     */
    val allUsersCount: Int get() {
        return userDataDao().getAllCount()
    }

    /**
     * Returned LiveData emits again whenever the user table changes, unlike the one-shot
     * getAllUsers.
     */
    val allUsersData: LiveData<List<UserData>> get() {
        return userDataDao().getAllUsersData()
    }

    fun getAllUsers(): List<UserData> {
        return userDataDao().getAllUsers()
    }

    val currentUserData: LiveData<UserData?> get() {
        return userDataDao().getCurrentUserData()
    }

    val currentUser: UserData? get() {
        return userDataDao().getCurrentUser()
    }

    fun cleanCurrentUser() {
        currentUserUUIDDao().deleteAll()
    }

    /**
     * An insert result of -1 is treated as an already existing row, which is then updated in
     * place. With asCurrent, the current-user marker is cleared only when a different user holds
     * it, and then this user is written as current.
     */
    fun setUser(userData: UserData, asCurrent: Boolean) {
        if (userDataDao().insert(userData) == -1L) {
            userDataDao().update(userData)
        }
        if (asCurrent) {
            val curUser = userDataDao().getCurrentUser()
            if (curUser != null && curUser.uuid != userData.uuid)
                currentUserUUIDDao().deleteAll()
            currentUserUUIDDao().setUserAsCurrent(CurrentUserUUID(userData))
        }
    }

    /**
     * Loads every user and matches the uuid in memory; an unknown uuid deletes nothing.
     */
    fun deleteUser(userUuid: String) {
        getAllUsers().find { it.uuid == userUuid }?.let { userData ->
            userDataDao().deleteUser(userData)
        }
    }

    fun deleteUsersAll() {
        userDataDao().deleteAll()
    }

    /**
     * Writes the node into the caller's own PortalSettings object before storing it, so the caller
     * sees the change.
     */
    fun setPortalSettings(portalSettings: PortalSettings, node: String) {
        portalSettings.node = node
        portalSettingsDao().setPortalSettings(portalSettings)
    }

    val portalSettings: LiveData<PortalSettings> get() {
        return portalSettingsDao().getPortalSettings()
    }

    fun deletePortalSettings() {
        portalSettingsDao().deleteAllPortalSettings()
    }





    /**
     * Throws when no current user is set instead of returning an empty list.
     */
    fun getCurrentUserSessions(): List<Session> {
        val user = userDataDao().getCurrentUser() ?: throw IllegalArgumentException("No current user set")
        return sessionsDao().getForUser(user.uuid)
    }

    /**
     * Takes the user explicitly, so it works whether or not a current user is set.
     */
    fun userSessions(user: UserData) = sessionsDao().getForUser(user.uuid)

    fun getAllSessions() = sessionsDao().getAll()

    fun getCurrentUserSessionsCount(): Int {
        val user = userDataDao().getCurrentUser() ?: throw IllegalArgumentException("No current user set")
        return sessionsDao().getCountForUser(user.uuid)
    }

    fun userSessionsCount(user: UserData) = sessionsDao().getCountForUser(user.uuid)

    fun getAllSessionsCount() = sessionsDao().getCountAll()

    /**
     * The session belongs to whichever user is current at the moment of writing. With no current
     * user it throws, and SessionTracker.stop catches and logs that.
     */
    fun addSessionToCurrentUser(start: Date, end: Date, activeTime: Long) {
        val user = userDataDao().getCurrentUser() ?: throw IllegalArgumentException("No current user set")
        sessionsDao().addSession(Session(user.uuid, start, end, activeTime))
    }

    fun deleteSession(session: Session) {
        sessionsDao().deleteSession(session)
    }

    fun deleteCurrentUserSessions() {
        val user = userDataDao().getCurrentUser() ?: throw IllegalArgumentException("No current user set")
        sessionsDao().deleteForUser(user.uuid)
    }

    fun deleteSessionsAll() {
        sessionsDao().deleteAll()
    }



    fun setNotificationSettings(notificationSettings: NotificationSettings) {
        notificationSettingsDao().setNotificationSettings(notificationSettings)
    }

    /**
     * On the first lookup for a user, defaults are created and stored, so later calls read the
     * saved row.
     */
    fun getNotificationSettingsForUser(userData: UserData): NotificationSettings {
        var notificationSettings = notificationSettingsDao().getNotificationSettingsForUser(userData.uuid)
        if (notificationSettings == null) {
            notificationSettings = NotificationSettings.createDefaultNotificationsSettings(userData)
            setNotificationSettings(notificationSettings)
        }
        return notificationSettings
    }


    fun setPreference(preference: Preference) {
        preferenceDao().setPreference(preference)
    }

    fun getPreferenceForUser(user: UserData, preferenceKey: String) =
            preferenceDao().getPreferenceForUser(user.uuid, preferenceKey)


    /**
     * Returns the first owning user in the order getAllUsers yields, or null if none claims the
     * payload.
     */
    fun getUserForNotification(notification: NotificationPayload): UserData? {
        return getAllUsers().firstOrNull {
            it.ownsNotification(notification)
        }
    }


    fun getUser(uuid: String): UserData? {
        return getAllUsers().firstOrNull {
            it.uuid == uuid
        }
    }



    companion object {
        private const val DB_NAME = "mone-webapp-database"

        private val TAG = AppDatabase::class.java.simpleName

        // For Singleton instantiation
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * inMemory and context only matter when a new instance is built; once one is cached, later
         * calls return it whatever they pass. recreate clears the cached reference so the next
         * build uses the given arguments.
         */
        fun getAppDatabase(context: Context = BaseApplication.context, inMemory: Boolean = false, recreate: Boolean = false): AppDatabase {
            if (recreate)
                INSTANCE = null
            if (INSTANCE == null) {
                // Double-checked locking on the companion, with the @Volatile field, lets only one
                // thread build the database.
                synchronized(this) {
                    // Another thread may have built it while this one waited.
                    INSTANCE?.let { return it }
                    val databaseBuilder = if (inMemory)
                      Room.inMemoryDatabaseBuilder(context.applicationContext, AppDatabase::class.java)
                              .allowMainThreadQueries()
                    else
                        Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                                .allowMainThreadQueries()
                    INSTANCE = databaseBuilder
                            .addMigrations(*prepareMigrations())
                            .build()
                }
            }
            // INSTANCE is non-null here, either from the earlier check or from the build above.
            return INSTANCE!!
        }

        /**
         * Creates one Migration per step, from initialVersion through 10, each going from N to
         * N+1. For example, N = 9 yields the step 9→10 and N = 10 yields 10→11. Room chains these
         * steps to reach the declared version.
         */
        private fun prepareMigrations(): Array<Migration> {
            val migrationsList = arrayListOf<Migration>()
            for (migrateFromVersion in DBMigration.initialVersion..10) {
                val migrateToVersion = migrateFromVersion + 1
                migrationsList.add(object : Migration(migrateFromVersion, migrateToVersion) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        val dbVersion = database.version
                        // execute the queries only if DB version is older than the update
                        if (migrateFromVersion >= dbVersion) {
                            // Fetches the SQL for the target version; a null result means the step
                            // runs nothing.
                            val migrations = DBMigration.statements(migrateToVersion)
                            migrations?.forEach {
                                // Each statement runs on its own. A failing one is logged, and the
                                // remaining statements still run without aborting the migration.
                                try {
                                    database.execSQL(it)
                                } catch (se: SQLException) {
                                    Log.e(TAG, "sql issue: $se")
                                    se.printStackTrace()
                                }
                            }
                        }
                    }
                })
            }

            return migrationsList.toTypedArray()
        }
    }
}
