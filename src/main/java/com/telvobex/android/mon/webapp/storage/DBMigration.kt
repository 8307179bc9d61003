/*
 * Each constant pairs a schema version number with an ordered array of SQLite statements that
 * build the tables expected at that version. The companion's statements(version) finds the
 * constant with that number and returns its array, or null when none matches. A caller can
 * therefore run the arrays one version at a time from initialVersion up to currentVersion. Inside
 * one array the order matters: a table is dropped before it is recreated, and UserData is created
 * before the tables whose foreign keys point at it.
 */
package com.telvobex.android.mon.webapp.storage

/**
 * version is the schema number a constant's statements produce and is read only by the lookup in
 * statements; since find returns the first match, a second constant with the same number would
 * never be reached.
 */
enum class DBMigration(private val version: Int) {

    /**
     * Creates UserData with an autoincrement integer id and CurrentUserId, whose row points at one
     * UserData id; the unique index on userId lets any one user appear there at most once, while
     * the primary key stays on id.
     */
    V2(2) {
        override fun getStatements(): Array<String> {
            return arrayOf(
                """
                    CREATE TABLE IF NOT EXISTS `UserData` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `name` TEXT,
                        `password` TEXT,
                        `cela` TEXT,
                        `node` TEXT
                    )
                """.trimIndent(),
                """
                    CREATE TABLE IF NOT EXISTS `CurrentUserId` (
                        `id` INTEGER NOT NULL,
                        `userId` INTEGER NOT NULL, PRIMARY KEY(`id`),
                        FOREIGN KEY(`userId`)
                        REFERENCES `UserData`(`id`)
                            ON UPDATE NO ACTION ON DELETE NO ACTION
                    )
                """.trimIndent(),
                "CREATE UNIQUE INDEX `index_CurrentUserId_userId` ON " +
                        "`CurrentUserId` (`userId`)",
            )
        }
    },

    /**
     * Both tables use CREATE TABLE IF NOT EXISTS, so on a database that already holds UserData the
     * password-keyed layout below is not applied and the existing table stays as it is. The
     * CurrentUserPassword foreign key cascades deletes, so removing a UserData row also removes
     * its current-user marker while SQLite foreign key enforcement is on.
     */
    V3(3) {
        override fun getStatements(): Array<String> {
            return arrayOf(
                """
                    CREATE TABLE IF NOT EXISTS `UserData` (
                        `password` TEXT NOT NULL,
                        `name` TEXT,
                        `cela` TEXT,
                        `node` TEXT, PRIMARY KEY(`password`)
                    )
                """.trimIndent(),
                """
                    CREATE TABLE IF NOT EXISTS `CurrentUserPassword` (
                        `userPassword` TEXT NOT NULL, PRIMARY KEY(`userPassword`),
                        FOREIGN KEY(`userPassword`)
                        REFERENCES `UserData`(`password`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                """.trimIndent(),
                "CREATE UNIQUE INDEX `index_CurrentUserPassword_userPassword` ON " +
                        "`CurrentUserPassword` (`userPassword`)"
            )
        }
    },

    /**
     * Changes the UserData definition to login plus fullName in place of name, and adds IF NOT
     * EXISTS to the index, so running this array against a database that already has that index
     * does not raise an error.
     */
    V4(4) {
        override fun getStatements(): Array<String> {
            return arrayOf(
                """
                    CREATE TABLE IF NOT EXISTS `UserData` (
                        `password` TEXT NOT NULL, 
                        `login` TEXT, 
                        `cela` TEXT, 
                        `node` TEXT, 
                        `fullName` TEXT, PRIMARY KEY(`password`)
                    )
                """.trimIndent(),
                """
                    CREATE TABLE IF NOT EXISTS `CurrentUserPassword` (
                        `userPassword` TEXT NOT NULL, PRIMARY KEY(`userPassword`), 
                        FOREIGN KEY(`userPassword`)
                        REFERENCES `UserData`(`password`) 
                        ON UPDATE NO ACTION ON DELETE CASCADE 
                    )
                """.trimIndent(),
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_CurrentUserPassword_userPassword` " +
                        "ON `CurrentUserPassword` (`userPassword`)"
            )
        }
    },

    /**
     * Repeats the three V4 statements unchanged and adds PortalSettings, one row per node with a
     * required messageIdle integer, and Sessions, whose start and end may be null while activeTime
     * is required.
     */
    V5(5) {
        override fun getStatements(): Array<String> {
            return arrayOf(
                """
                    CREATE TABLE IF NOT EXISTS `UserData` (
                        `password` TEXT NOT NULL, 
                        `login` TEXT, 
                        `cela` TEXT, 
                        `node` TEXT, 
                        `fullName` TEXT, 
                        PRIMARY KEY(`password`)
                    )
                """.trimIndent(),
                """
                    CREATE TABLE IF NOT EXISTS `CurrentUserPassword` (
                        `userPassword` TEXT NOT NULL, 
                        PRIMARY KEY(`userPassword`), 
                        FOREIGN KEY(`userPassword`) 
                        REFERENCES `UserData`(`password`) ON UPDATE NO ACTION ON DELETE CASCADE 
                    )
                """.trimIndent(),
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_CurrentUserPassword_userPassword` " +
                        "ON `CurrentUserPassword` (`userPassword`)",
                """
                    CREATE TABLE IF NOT EXISTS `PortalSettings` (
                        `node` TEXT NOT NULL, 
                        `messageIdle` INTEGER NOT NULL,
                        PRIMARY KEY(`node`)
                    )
                """.trimIndent(),
                """
                    CREATE TABLE IF NOT EXISTS `Sessions` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `start` INTEGER, 
                        `end` INTEGER, 
                        `activeTime` INTEGER NOT NULL
                    )
                """.trimIndent()
            )
        }
    },

    /**
     * Repeats V5 and adds NotificationSettings, whose userId is TEXT because it references
     * UserData.password. The unique index allows at most one row per non-null userId, although
     * rows with a null userId are not limited by it.
     */
    V6(6) {
        override fun getStatements(): Array<String> {
            return arrayOf(
                """
                    CREATE TABLE IF NOT EXISTS `UserData` (
                        `password` TEXT NOT NULL, 
                        `login` TEXT, 
                        `cela` TEXT, 
                        `node` TEXT, 
                        `fullName` TEXT, 
                        PRIMARY KEY(`password`)
                    )
                """.trimIndent(),
                """
                    CREATE TABLE IF NOT EXISTS `CurrentUserPassword` (
                        `userPassword` TEXT NOT NULL, 
                        PRIMARY KEY(`userPassword`), 
                        FOREIGN KEY(`userPassword`) 
                        REFERENCES `UserData`(`password`) ON UPDATE NO ACTION ON DELETE CASCADE 
                    )
                """.trimIndent(),
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_CurrentUserPassword_userPassword` " +
                        "ON `CurrentUserPassword` (`userPassword`)",
                """
                    CREATE TABLE IF NOT EXISTS `PortalSettings` (
                        `node` TEXT NOT NULL, 
                        `messageIdle` INTEGER NOT NULL,
                        PRIMARY KEY(`node`)
                    )
                """.trimIndent(),
                """
                    CREATE TABLE IF NOT EXISTS `Sessions` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `start` INTEGER, 
                        `end` INTEGER, 
                        `activeTime` INTEGER NOT NULL
                    )
                """.trimIndent(),
                """
                    CREATE TABLE IF NOT EXISTS `NotificationSettings` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `userId` TEXT, 
                        `isStaleItemAlertEnabled` INTEGER NOT NULL, 
                        `stickeToken` TEXT, 
                        `appToken` TEXT, 
                        FOREIGN KEY(`userId`) 
                        REFERENCES `UserData`(`password`) ON UPDATE NO ACTION ON DELETE CASCADE 
                    ) 
                """.trimIndent(),
                "CREATE UNIQUE INDEX `index_NotificationSettings_userId` ON " +
                        "`NotificationSettings` (`userId`)"
            )
        }
    },

    /**
     * Drops NotificationSettings first, so its stored rows are lost but the new column set is
     * certain to exist, and the following CREATE TABLE IF NOT EXISTS cannot keep an older layout.
     * Dropping a table also drops its indexes, so the plain CREATE UNIQUE INDEX afterwards finds
     * no index of that name.
     */
    V7(7) {
        override fun getStatements(): Array<String> {
            return arrayOf(
                "DROP TABLE IF EXISTS `NotificationSettings`",
                """
                    CREATE TABLE IF NOT EXISTS `NotificationSettings` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `userId` TEXT, 
                        `stickeToken` TEXT, 
                        `staleItemAlertSettingsMap` TEXT, 
                        FOREIGN KEY(`userId`) 
                        REFERENCES `UserData`(`password`) ON UPDATE NO ACTION ON DELETE CASCADE 
                    ) 
                """.trimIndent(),
                "CREATE UNIQUE INDEX `index_NotificationSettings_userId` " +
                        "ON `NotificationSettings` (`userId`)"
            )
        }
    },

    /**
     * The same drop-and-recreate pattern replaces the token and map columns with a single nullable
     * isDailyRefresherEnabled integer; every existing notification row is discarded.
     */
    V8(8) {
        override fun getStatements(): Array<String> {
            return arrayOf(
                "DROP TABLE IF EXISTS `NotificationSettings`",
                """
                    CREATE TABLE IF NOT EXISTS `NotificationSettings` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `userId` TEXT, 
                        `isDailyRefresherEnabled` INTEGER, 
                        FOREIGN KEY(`userId`) 
                        REFERENCES `UserData`(`password`) ON UPDATE NO ACTION ON DELETE CASCADE 
                    ) 
                """.trimIndent(),
                "CREATE UNIQUE INDEX `index_NotificationSettings_userId` " +
                        "ON `NotificationSettings` (`userId`)"
            )
        }
    },

    /**
     * Drops and recreates NotificationSettings once more to add askTurnOnNotificationsOnStart next
     * to isDailyRefresherEnabled, again discarding the table's existing rows.
     */
    V9(9) {
        override fun getStatements(): Array<String> {
            return arrayOf(
                "DROP TABLE IF EXISTS `NotificationSettings`",
                """
                    CREATE TABLE IF NOT EXISTS `NotificationSettings` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `userId` TEXT, 
                        `isDailyRefresherEnabled` INTEGER, 
                        `askTurnOnNotificationsOnStart` INTEGER,
                        FOREIGN KEY(`userId`) 
                        REFERENCES `UserData`(`password`) ON UPDATE NO ACTION ON DELETE CASCADE 
                    ) 
                """.trimIndent(),
                "CREATE UNIQUE INDEX `index_NotificationSettings_userId` " +
                        "ON `NotificationSettings` (`userId`)"
            )
        }
    },

    /**
     * Preference stores key/value rows per user. The composite unique index permits one value per
     * key per user: rows (u, "theme") and (v, "theme") can coexist, but a second (u, "theme") is
     * rejected.
     */
    V10(10) {
        override fun getStatements(): Array<String> {
            return arrayOf(
                "DROP TABLE IF EXISTS `Preference`",
                """
                    CREATE TABLE IF NOT EXISTS `Preference` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `userId` TEXT, 
                        `preferenceKey` TEXT, 
                        `preferenceValue` TEXT,
                        FOREIGN KEY(`userId`) 
                        REFERENCES `UserData`(`password`) ON UPDATE NO ACTION ON DELETE CASCADE 
                    ) 
                """.trimIndent(),
                "CREATE UNIQUE INDEX `index_Preference_userId_preferenceKey` " +
                        "ON `Preference` (`userId`, `preferenceKey`)"
            )
        }
    },

    /**
     * Rekeys the schema by uuid. UserData is dropped and recreated with a uuid primary key and a
     * token column, and both earlier current-user tables are dropped in favour of CurrentUserUUID.
     * Sessions, Preference and NotificationSettings are each dropped and rebuilt with a userUUID
     * column referencing UserData.uuid, so rows in all of these tables are discarded. Sessions
     * gets a non-unique index, so one user may have many sessions.
     */
    V11(11) {
        override fun getStatements(): Array<String> {
            return arrayOf(
                "DROP TABLE IF EXISTS `UserData`",
                """
                    CREATE TABLE IF NOT EXISTS `UserData` (
                        `uuid` TEXT NOT NULL, 
                        `token` TEXT, 
                        `login` TEXT, 
                        `node` TEXT, 
                        `fullName` TEXT, 
                        PRIMARY KEY(`uuid`)
                    )
                """.trimIndent(),
                "DROP TABLE IF EXISTS `CurrentUserId`",
                "DROP TABLE IF EXISTS `CurrentUserPassword`",
                """
                    CREATE TABLE IF NOT EXISTS `CurrentUserUUID` (
                        `userUUID` TEXT NOT NULL, 
                        PRIMARY KEY(`userUUID`), 
                        FOREIGN KEY(`userUUID`) 
                        REFERENCES `UserData`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE 
                    )
                """.trimIndent(),
                "CREATE UNIQUE INDEX `index_CurrentUserUUID_userUUID` " +
                        "ON `CurrentUserUUID` (`userUUID`)",
                "DROP TABLE IF EXISTS `Sessions`",
                """
                    CREATE TABLE IF NOT EXISTS `Sessions` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `userUUID` TEXT, 
                        `start` INTEGER, 
                        `end` INTEGER, 
                        `activeTime` INTEGER NOT NULL, 
                        FOREIGN KEY(`userUUID`) 
                        REFERENCES `UserData`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE 
                    ) 
                """.trimIndent(),
                "CREATE INDEX `index_Sessions_userUUID` ON `Sessions` (`userUUID`)",
                "DROP TABLE IF EXISTS `Preference`",
                """
                    CREATE TABLE IF NOT EXISTS `Preference` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `userUUID` TEXT, 
                        `preferenceKey` TEXT, 
                        `preferenceValue` TEXT, 
                        FOREIGN KEY(`userUUID`) 
                        REFERENCES `UserData`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE 
                    ) 
                """.trimIndent(),
                "CREATE UNIQUE INDEX `index_Preference_userUUID_preferenceKey` " +
                        "ON `Preference` (`userUUID`, `preferenceKey`)",
                "DROP TABLE IF EXISTS `NotificationSettings`",
                """
                    CREATE TABLE IF NOT EXISTS `NotificationSettings` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `userUUID` TEXT, 
                        `isDailyRefresherEnabled` INTEGER, 
                        `askTurnOnNotificationsOnStart` INTEGER, 
                        FOREIGN KEY(`userUUID`) 
                        REFERENCES `UserData`(`uuid`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                """.trimIndent(),
                "CREATE UNIQUE INDEX `index_NotificationSettings_userUUID` " +
                        "ON `NotificationSettings` (`userUUID`)",
            )
        }
    };

    /**
     * Every constant overrides this; because each body calls arrayOf, every call builds a new
     * array.
     */
    abstract fun getStatements(): Array<String>

    companion object {
        // These equal the lowest and highest version numbers among the constants (V2 and V11), so
        // statements returns null for any number outside that range.
        const val initialVersion = 2
        const val currentVersion = 11

        @JvmStatic
        fun statements(version: Int): Array<String>? {
            // values() builds a new array and find scans it in declaration order. For example,
            // statements(7) returns V7's drop, create and index statements, while statements(1) or
            // statements(12) returns null.
            return values().find { it.version == version }?.getStatements()
        }
    }
}
